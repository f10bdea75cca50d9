/*
 * Stand-in for com.facebook.Profile of the Facebook Android SDK (not served as a usable jar).
 * Written from its callers in this app: the signed-in user's profile and its name. The stand-in's
 * LoginManager sets it when it signs the local user in; it is kept with the token.
 */
package com.facebook;

import android.content.SharedPreferences;

public final class Profile {
    private static final String KEY_ID = "profile_id";
    private static final String KEY_NAME = "profile_name";

    private final String id;
    private final String name;

    Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The signed-in user's profile, null when nobody is signed in. */
    public static Profile getCurrentProfile() {
        SharedPreferences prefs = FacebookSdk.getPreferences();
        if (prefs == null || AccessToken.getCurrentAccessToken() == null) {
            return null;
        }
        String id = prefs.getString(KEY_ID, null);
        return id == null ? null : new Profile(id, prefs.getString(KEY_NAME, null));
    }

    static void setCurrentProfile(Profile profile) {
        SharedPreferences prefs = FacebookSdk.getPreferences();
        if (prefs == null) {
            return;
        }
        if (profile == null) {
            prefs.edit().remove(KEY_ID).remove(KEY_NAME).commit();
        } else {
            prefs.edit().putString(KEY_ID, profile.id).putString(KEY_NAME, profile.name).commit();
        }
    }
}
