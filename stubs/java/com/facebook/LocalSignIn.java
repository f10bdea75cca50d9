/*
 * Part of the stand-in for the Facebook Android SDK (not served as a usable jar): the local
 * sign-in service behind the stand-in's LoginManager. It signs in this install's local user: an
 * id made once per install and kept in the app's private preferences, shown as "User <id>". A
 * sign-in grants the permissions asked for on top of those the current token already holds.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class LocalSignIn {
    private static final String KEY_LOCAL_USER = "local_user_id";
    private static final SecureRandom random = new SecureRandom();

    private LocalSignIn() {
    }

    private static String localUserId(SharedPreferences prefs) {
        String id = prefs.getString(KEY_LOCAL_USER, null);
        if (id == null) {
            id = String.valueOf(100000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000L);
            prefs.edit().putString(KEY_LOCAL_USER, id).commit();
        }
        return id;
    }

    /**
     * Signs the local user in with these permissions (and "public_profile"), makes the new token
     * current and returns it.
     *
     * @throws FacebookException when the SDK has no context to keep the user in
     */
    public static AccessToken signIn(Context context, Collection<String> permissions) {
        FacebookSdk.getApplicationContext(context);
        SharedPreferences prefs = FacebookSdk.getPreferences();
        if (prefs == null) {
            throw new FacebookException("The SDK has not been initialized");
        }
        String userId = localUserId(prefs);
        Set<String> granted = new HashSet<String>();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && userId.equals(current.getUserId())) {
            granted.addAll(current.getPermissions());
        }
        granted.add("public_profile");
        if (permissions != null) {
            granted.addAll(permissions);
        }
        byte[] data = new byte[24];
        random.nextBytes(data);
        AccessToken token = new AccessToken(
                Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                userId, granted);
        Profile.setCurrentProfile(new Profile(userId, "User " + userId));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    /** Signs the current user out. */
    public static void signOut() {
        Profile.setCurrentProfile(null);
        AccessToken.setCurrentAccessToken(null);
    }
}
