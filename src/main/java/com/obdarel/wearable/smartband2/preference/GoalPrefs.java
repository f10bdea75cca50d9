/*
 * Stores daily goals for steps, calories, distance, duration and sleep in a SharedPreferences file
 * whose name includes the device serial, and packs them into a 20-byte array. The step, calorie,
 * duration and sleep getters pass the stored value to an isValueInRange check. When the check
 * fails they write the default back and return it, so a read can also be a write. toBytes calls
 * the getters in turn and lays out each result as a little-endian 32-bit int. nextStepGoal moves a
 * step goal one rung up the STEP_TARGETS ladder.
 */
package com.obdarel.wearable.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.GoalsSetActivity;
import com.obdarel.wearable.smartband2.ui.activities.NewGoalsSetActivity;

public final class GoalPrefs {

    /**
     * Ascending values 2000 apart; nextStepGoal only moves between these exact values.
     */
    public static final int[] STEP_TARGETS = { 4000, 6000, 8000, 10000, 12000, 14000, 16000, 18000,
        20000, 22000, 24000
    };

    private static final String DAILY_STEPS  = "daily_steps";
    private static final String DAILY_CALORIES = "daily_calories";
    private static final String DAILY_DISTANCE_M = "daily_distance_m";
    private static final String DAILY_DURATION_TIME = "daily_duration_time";
    private static final String DAILY_SLEEP_TIME = "daily_sleep_time";

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context appContext;

    private GoalPrefs(Context context) {
        appContext = WearableApplication.getInstance().getApplicationContext();
        String perfName = "target_info_" + Tracker.getDeviceSerialId();
        prefs = new NamedPreferences(context, perfName);
        editor = prefs.edit();
    }

    // Creates a fresh instance on every call, always bound to the application context
    public static synchronized GoalPrefs getInstance(Context context) {

        return new GoalPrefs(WearableApplication.getInstance().getApplicationContext());
    }

    public static void init() {
    }



    public void setDailySteps(int dailySteps) {
        editor.putInt(DAILY_STEPS, dailySteps).commit();
    }

    public int getDailySteps() {
        // 6000 is both the default for a missing key and the value restored when the check fails:
        // a stored value rejected by isValueInRange with 1 is overwritten with 6000, and 6000 is
        // returned.
        int dailySteps = prefs.getInt(DAILY_STEPS, 6000);

        if (NewGoalsSetActivity.isValueInRange(dailySteps, 1)) {
            dailySteps = prefs.getInt(DAILY_STEPS, 6000);
        } else {
            setDailySteps(6000);
            dailySteps = 6000;
        }

        return dailySteps;

    }

    public void setDailyCalories(int dailyCalories) {

        editor.putInt(DAILY_CALORIES, dailyCalories).commit();

    }

    public int getDailyCalories() {

        // Same pattern as steps, with 250 as the default and the replacement, and 2 as the range
        // selector.
        int dailyCalories = prefs.getInt(DAILY_CALORIES, 250);

        if (NewGoalsSetActivity.isValueInRange(dailyCalories, 2)) {
            dailyCalories = prefs.getInt(DAILY_CALORIES, 250);
        } else {
            setDailyCalories(250);
            dailyCalories = 250;
        }

        return dailyCalories;

    }

    public void setDailyDistance(int dailyDist) {
        editor.putInt(DAILY_DISTANCE_M, dailyDist).commit();
    }

    public int getDailyDistance() {
        // Unlike the other goals, distance is returned without a range check or write-back; the
        // default is 7000.
        return prefs.getInt(DAILY_DISTANCE_M, 7000);
    }

    public void setDailyDuration(int dailyDuration) {
        editor.putInt(DAILY_DURATION_TIME, dailyDuration).commit();
    }

    public int getDailyDuration() {
        // toBytes divides this value by 1000, so the default 5400000 goes to the band as 5400.
        int dailyDuration = prefs.getInt(DAILY_DURATION_TIME, 5400000);

        if (NewGoalsSetActivity.isValueInRange(dailyDuration, 4)) {
            dailyDuration = prefs.getInt(DAILY_DURATION_TIME, 5400000);
        } else {
            setDailyDuration(5400000);
            dailyDuration = 5400000;
        }

        return dailyDuration;
    }

    public void setDailySleep(int dailySleep) {
        editor.putInt(DAILY_SLEEP_TIME, dailySleep).commit();
    }

    public int getDailySleep() {
        int dailySleep = prefs.getInt(DAILY_SLEEP_TIME, 28800000);
        // Sleep is checked through GoalsSetActivity.isValueInRange with 3, while the other checks
        // go through NewGoalsSetActivity.
        if (GoalsSetActivity.isValueInRange(dailySleep, 3)) {
            dailySleep = prefs.getInt(DAILY_SLEEP_TIME, 28800000);
        } else {
            setDailySleep(28800000);
            dailySleep = 28800000;
        }

        return dailySleep;
    }

    /**
     * Returns the next ladder value when current is exactly one of the values below the top.
     * Example: 8000 gives 10000; 24000 (the last entry) and 9000 (not on the ladder) come back
     * unchanged.
     */
    public long nextStepGoal(long current) {
        long goal = current;
        int index = -1;

        // The loop has no break, but the table's values are distinct, so at most one index
        // matches.
        for (int i = 0; i < STEP_TARGETS.length; i++) {
            if (goal == STEP_TARGETS[i]) {
                index = i;
            }
        }
        if (index != -1 && index != STEP_TARGETS.length - 1) {
            goal = STEP_TARGETS[index + 1];
        }
        return goal;
    }

    public byte[] toBytes() {
        // Five 4-byte slots in a fixed order: steps at 0-3, calories at 4-7, distance at 8-11,
        // duration/1000 at 12-15, sleep/1000 at 16-19.
        byte[] byteInfo = new byte[20];

        int tmpSteps = getDailySteps();
        // Low byte first: 6000 = 0x1770 is stored as 70 17 00 00.
        byteInfo[0] = (byte) (tmpSteps & 0xff);
        byteInfo[1] = (byte) ((tmpSteps >> 8) & 0xff);
        byteInfo[2] = (byte) ((tmpSteps >> 16) & 0xff);
        byteInfo[3] = (byte) ((tmpSteps >> 24) & 0xff);

        int tmpcal = getDailyCalories();
        byteInfo[4] = (byte) (tmpcal & 0xff);
        byteInfo[5] = (byte) ((tmpcal >> 8) & 0xff);
        byteInfo[6] = (byte) ((tmpcal >> 16) & 0xff);
        byteInfo[7] = (byte) ((tmpcal >> 24) & 0xff);

        int tmpDist = getDailyDistance();
        byteInfo[8]  = (byte) (tmpDist & 0xff);
        byteInfo[9]  = (byte) ((tmpDist >> 8) & 0xff);
        byteInfo[10] = (byte) ((tmpDist >> 16) & 0xff);
        byteInfo[11] = (byte) ((tmpDist >> 24) & 0xff);
        Log.i("devuser", "intBits = " + tmpDist);

        // Integer division truncates: 5400000 / 1000 = 5400 = 0x1518, stored as 18 15 00 00, and
        // any remainder below 1000 is dropped.
        int tmpDuration = getDailyDuration()/1000;
        byteInfo[12] = (byte) (tmpDuration & 0xff);
        byteInfo[13] = (byte) ((tmpDuration >> 8) & 0xff);
        byteInfo[14] = (byte) ((tmpDuration >> 16) & 0xff);
        byteInfo[15] = (byte) ((tmpDuration >> 24) & 0xff);

        // The default 28800000 / 1000 = 28800 = 0x7080, stored as 80 70 00 00.
        int tmpsleep = getDailySleep()/1000;
        byteInfo[16] = (byte) (tmpsleep & 0xff);
        byteInfo[17] = (byte) ((tmpsleep >> 8) & 0xff);
        byteInfo[18] = (byte) ((tmpsleep >> 16) & 0xff);
        byteInfo[19] = (byte) ((tmpsleep >> 24) & 0xff);

        // Builds a hex dump for the log only. Formatter treats a Byte as unsigned for %x, so each
        // byte prints as two digits, negatives included.
        String tmp = "";
        for (byte b : byteInfo) {
            tmp += String.format("%02x ", b);
        }
        Log.i("devuser", "byteInfo = " + tmp);

        return byteInfo;

    }

}
