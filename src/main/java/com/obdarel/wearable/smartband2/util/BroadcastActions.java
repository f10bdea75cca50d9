/*
 * Defines broadcast action names and one extra key as strings built from a shared prefix derived
 * from the class name. Because ACTION_PREFIX calls getName during class initialization, none of
 * these fields is a compile-time constant: they cannot serve as switch case labels or annotation
 * values, and readers load this class to obtain them.
 */
package com.obdarel.wearable.smartband2.util;

public class BroadcastActions {

    /**
     * This evaluates to "action.com.obdarel.wearable.smartband2.util.BroadcastActions.", so
     * STEP_COLLECT_ACTION becomes that prefix followed by "STEP_COLLECT". Renaming or moving this
     * class changes every action string. Senders and receivers therefore have to use these
     * constants instead of writing literals.
     */
    public static final String ACTION_PREFIX =
            "action." + BroadcastActions.class.getName() + '.';

    /**
     * Suffixes differ in style: some already start with ACTION_, giving values such as the prefix
     * plus ACTION_PROFILE_CHANGE, so a receiver must match the full field value rather than
     * rebuild it.
     */
    public static final String STEP_COLLECT_ACTION = ACTION_PREFIX + "STEP_COLLECT";
    public static final String TRANSACTION_SLEEPSTATE_ACTION =  ACTION_PREFIX
                + "ACTION_TRANSACTION_SLEEPSTATE";
    /**
     * Uses the same prefix, so its value ends in EXTRA_TRANSACTION_SLEEPSTATE after the class name
     * and a dot.
     */
    public static final String TRANSACTION_SLEEPSTATE_EXTRA = ACTION_PREFIX
                + "EXTRA_TRANSACTION_SLEEPSTATE";
    public static final String BRACELET_DATA_COLLECT_ACTION = ACTION_PREFIX
        + "BRACELET_DATA_COLLECT";
    public static final String PROFILE_CHANGE_ACTION =  ACTION_PREFIX
            + "ACTION_PROFILE_CHANGE";
    public static final String PLAN_INIT_CHANGE_ACTION =  ACTION_PREFIX
            + "ACTION_PLAN_INIT_CHANGE";
    public static final String WARN_FINISH_RATE_ACTION = ACTION_PREFIX
            + "ACTION_WARN_FINISH_RATE";
    public static final String UPDATE_WARN_ACTIVITY_ACTION = ACTION_PREFIX
            + "ACTION_UPDATE_WARN_ACTIVITY";
    public static final String GET_DATA_FOREGROUND_ACTION = ACTION_PREFIX
        + "ACTION_GET_DATA_FOREGROUND";
    public static final String GET_DATA_AT_ONCE_ACTION = ACTION_PREFIX
        + "ACTION_GET_DATA_AT_ONCE";
    public static final String ALLOW_SYNC_DATA_ACTION =  ACTION_PREFIX
            + "ACTION_ALLOW_SYNC_DATA";
    /**
     * This suffix is mixed case, so the value ends in .SyncDataComplete; intent actions are
     * compared case-sensitively.
     */
    public static final String SYNC_DATA_COMPLETE_ACTION =  ACTION_PREFIX
            + "SyncDataComplete";
    public static final String GET_DATA_BACKGROUND_ACTION = ACTION_PREFIX
        + "ACTION_GET_DATA_BACKGROUND";
    public static final String SLEEP_SETTING_COMPLETE_ACTION = ACTION_PREFIX
            + "ACTION_SLEEP_SETTING_COMPLETE";
    public static final String SENSOR_DATA_DEBUG_ACTION = ACTION_PREFIX
            + "ACTION_SENSOR_DATA_DEBUG";
    public static final String SENSOR_SYNC_SUM_ACTION = ACTION_PREFIX
            + "ACTION_SENSOR_SYNC_SUM";
    /**
     * Lower-case suffix: the value ends in .apk_crash.
     */
    public static final String APK_CRASH_ACTION = ACTION_PREFIX
            + "apk_crash";
    /**
     * The ACHIEVEMENT suffixes repeat the word ACTION at their end, and that word is part of the
     * value.
     */
    public static final String ACHIEVEMENT_DAILY_GOAL_ACTION = ACTION_PREFIX
            + "ACHIEVEMENT_DAILY_GOAL_ACTION";
    public static final String ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION = ACTION_PREFIX
            + "ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION";
    public static final String ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION = ACTION_PREFIX
            + "ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION";
    public static final String ACHIEVEMENT_FALL_IN_LOVE_ACTION = ACTION_PREFIX
            + "ACHIEVEMENT_FALL_IN_LOVE_ACTION";
    public static final String ACHIEVEMENT_WORKOUT_ACTION = ACTION_PREFIX
            + "ACHIEVEMENT_WORKOUT_ACTION";
    /**
     * Neither NOTIFICATION suffix contains the word ACTION.
     */
    public static final String NOTIFICATION_UPDATE_DIALOG_ACTION = ACTION_PREFIX
    		+ "NOTIFICATION_UPDATE_DIALOG";
    public static final String NOTIFICATION_SEND_SELECTED_PIC_ACTION = ACTION_PREFIX
    		+ "NOTIFICATION_SEND_SELECTED_PIC";


}
