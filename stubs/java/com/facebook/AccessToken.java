/*
 * Stand-in for com.facebook.AccessToken of the Facebook Android SDK (not served as a usable jar).
 * Written from its callers in this app: the current token (getCurrentAccessToken(), and
 * getCurrentAccessToken(true), which reads it again from storage first), its user id and its
 * permissions. The stand-in's LoginManager makes the token when it signs the local user in; it is
 * kept in the app's private preferences, so it outlives the process, and dropped on logout.
 */
package com.facebook;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "token_user_id";
    private static final String KEY_PERMISSIONS = "token_permissions";

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;

    AccessToken(String token, String userId, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * With loadFromCache, the token is read again from storage first, for a process that has not
     * initialized the SDK or where another component changed it.
     */
    public static AccessToken getCurrentAccessToken(boolean loadFromCache) {
        if (loadFromCache) {
            loadCurrentAccessToken();
        }
        return getCurrentAccessToken();
    }

    static synchronized void loadCurrentAccessToken() {
        SharedPreferences prefs = FacebookSdk.getPreferences();
        if (prefs == null) {
            return;
        }
        String token = prefs.getString(KEY_TOKEN, null);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (token == null || userId == null) {
            currentAccessToken = null;
        } else {
            currentAccessToken = new AccessToken(token, userId,
                    prefs.getStringSet(KEY_PERMISSIONS, Collections.<String>emptySet()));
        }
    }

    /**
     * Makes token the current one (null signs out), stores it and tells the trackers.
     */
    static void setCurrentAccessToken(final AccessToken token) {
        final AccessToken old;
        synchronized (AccessToken.class) {
            old = currentAccessToken;
            currentAccessToken = token;
            SharedPreferences prefs = FacebookSdk.getPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (token == null) {
                    editor.remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_PERMISSIONS);
                } else {
                    editor.putString(KEY_TOKEN, token.token)
                            .putString(KEY_USER_ID, token.userId)
                            .putStringSet(KEY_PERMISSIONS, new HashSet<String>(token.permissions));
                }
                editor.commit();
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessTokenTracker.notifyChanged(old, token);
            }
        });
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " permissions:" + permissions + "}";
    }
}
