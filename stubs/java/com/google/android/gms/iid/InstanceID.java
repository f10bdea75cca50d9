/*
 * Stand-in for com.google.android.gms.iid.InstanceID of Google Play services, which is not served
 * on Maven Central. Written from its callers in this app: getInstance(context) and
 * getToken(authorizedEntity, scope, extras), which gives the push token of this install. The
 * install gets a random id once; each (authorizedEntity, scope) pair gets a token made of that id
 * and a random part (hex, so it goes into a URL as it is), kept in the app's private preferences
 * for as long as the app's data lives. Handing out a token opens the install's push delivery
 * (com.google.android.gms.gcm.PushDelivery) for it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.PushDelivery;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.stand_in";
    private static final String KEY_ID = "instance_id";
    private static final String KEY_TOKEN = "token|";

    private static final SecureRandom random = new SecureRandom();
    private static InstanceID instance;

    private final Context context;
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // one per application (a test's new Application gets its own)
        if (instance == null || instance.context != app) {
            instance = new InstanceID(app);
        }
        return instance;
    }

    private static String randomString(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The id of this install, made on first use. */
    private String getId() {
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = randomString(8);
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /**
     * The token of this install for the sender authorizedEntity and the scope, the same on every
     * call.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras)
            throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = KEY_TOKEN + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = getId() + randomString(24);
            prefs.edit().putString(key, token).commit();
        }
        PushDelivery.start(context, token);
        return token;
    }
}
