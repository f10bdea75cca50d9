/*
 * Stand-in for com.facebook.appevents.AppEventsLogger of the Facebook Android SDK (not served as a
 * usable jar). Written from its callers in this app: activateApp/deactivateApp around the app's
 * screens, and a logger for SDK events. The stand-in has no analytics server: the events go to
 * the Android log under the tag "AppEventsLogger".
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static long activatedAt = 0;

    private final String packageName;

    private AppEventsLogger(Context context) {
        this.packageName = context == null ? null : context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public static synchronized void activateApp(Context context) {
        activatedAt = SystemClock.elapsedRealtime();
        Log.d(TAG, "activateApp " + context);
    }

    public static synchronized void deactivateApp(Context context) {
        long session = activatedAt == 0 ? 0 : SystemClock.elapsedRealtime() - activatedAt;
        activatedAt = 0;
        Log.d(TAG, "deactivateApp " + context + " after " + session + " ms");
    }

    public void logSdkEvent(String eventName, Double valueToSum, Bundle parameters) {
        Log.d(TAG, packageName + " event " + eventName + " value=" + valueToSum + " " + parameters);
    }
}
