/*
 * Keeps the time each badge was earned in a private SharedPreferences file, through one lazily
 * created shared instance. Each key is the badge id plus "_time", so badge 3 maps to "3_time".
 */
package com.obdarel.wearable.smartband2.achievement;

import android.content.Context;
import android.content.SharedPreferences;

public class AchievementTimeStore {

    private Context appContext;
    private static AchievementTimeStore instance = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Object lock = new Object();


    private AchievementTimeStore(Context context) {
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences("go_watch_achievement_share_preferences",
                Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static synchronized AchievementTimeStore getInstance(Context context) {
        if (instance == null) {
            instance = new AchievementTimeStore(context);
        }
        return instance;
    }

    public void saveBadgeTime(int badgeID, long time) {
        synchronized (lock) {
            // commit writes synchronously; the lock serialises writes and reads that go through
            // the shared editor.
            editor.putLong(String.valueOf(badgeID) + "_time", time).commit();
        }
    }
    
    public long getBadgeTime(int badgeID) {
        synchronized (lock) {
            // -1 means no time has been saved for this badge.
            return prefs.getLong(String.valueOf(badgeID) + "_time", -1);
        }
    }
    
}
