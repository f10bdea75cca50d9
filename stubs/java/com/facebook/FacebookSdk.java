/*
 * Stand-in for com.facebook.FacebookSdk of the Facebook Android SDK, which is not served as a
 * usable jar. Written from its callers in this app: sdkInitialize(context) and
 * setApplicationName(name). The stand-in SDK is a local sign-in service: the signed-in user, the
 * token and the shared photos live in this app's private storage (see AccessToken, LoginManager,
 * ShareApi).
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class FacebookSdk {
    static final String PREFS = "com.facebook.stand_in";

    private static volatile Context applicationContext;
    private static volatile String applicationName;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
            AccessToken.loadCurrentAccessToken();
        }
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }

    static String getApplicationName() {
        return applicationName;
    }

    /** The application context, taken from context when the SDK was not initialized yet. */
    static Context getApplicationContext(Context context) {
        if (applicationContext == null && context != null) {
            sdkInitialize(context);
        }
        return applicationContext;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    static SharedPreferences getPreferences() {
        Context context = applicationContext;
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The folder the photos shared by the signed-in user are kept in. */
    public static File getSharedPhotoFolder(Context context) {
        return new File(context.getFilesDir(), "facebook_shared_photos");
    }
}
