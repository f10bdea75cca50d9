/*
 * Keeps per-user achievement badges in the achievement table of a content provider, shows each
 * newly earned badge, and sends it to the paired watch. Broadcast actions come into a receiver,
 * which turns them into handler messages, and the handler runs the matching badge update. Each
 * update reads the badge's row, then inserts it or raises its counter, and on unlock sets status
 * to 1, shows a popup or notification, and sends a two-byte command. Watch replies come back
 * through a registered callback. A success sets watch_dirty to 1, and a failure sends the badge
 * again. Each run pass sends again every unlocked badge whose watch_dirty is still 0.
 */
package com.obdarel.wearable.smartband2.achievement;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.ActivityTracker;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NotificationUtil;

import java.util.Calendar;

/**
 * Task that owns the badge logic. onCreate must run before any broadcast or watch reply is
 * handled, because the resolver, the time store and the receiver are only set up there.
 */
public class AchievementTask extends Task {
    /**
     * Taken from the context in onCreate; every badge query, insert and update in this class goes
     * through it.
     */
    private ContentResolver contentResolver;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs this task, and badge updates run there one message at a time.
     */
    private BadgeHandler messageHandler = new BadgeHandler();
    /**
     * Holds the time of the last counted daily goal for each user; -1 from getBadgeTime means no
     * time is stored yet.
     */
    private AchievementTimeStore badgeRecords = null;
    /**
     * Guards the read-check-save of the daily goal time, so two broadcasts handled at once cannot
     * both count the same day.
     */
    private Object dailyGoalLock = new Object();

    private static final String TAG = "AchievementTask";

    /**
     * Values of Message.what that the receiver posts to BadgeHandler; each selects one kind of
     * badge update.
     */
    private static final int MSG_DAILY = 0;
    private static final int MSG_SHARE_SOCIAL = 1;
    private static final int MSG_WATCH_FACE = 2;
    private static final int MSG_FALL_IN_LOVE = 3;
    private static final int WORKOUT_MSG = 4;
    /**
     * Bundle key for the workout duration, as a long, carried from the receiver to the handler.
     */
    private static final String KEY_WORKOUT_MSG = "key_workout_duration";
    /**
     * First byte of a watch reply that means the badge was stored; any other value makes the badge
     * be sent again.
     */
    private static final int TYPE_RESULT_SUCCESS = 1;

    /**
     * Registers the reply callback for SEND_ACHIEVEMENT_TYPE before any badge can be sent, so
     * every watch answer reaches markWatchDirty or a resend.
     */
    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        Logger.info(TAG, "AchievementTask onCreate");
        CommandProtocol.Command.SEND_ACHIEVEMENT_TYPE.registerCallbackList(new SendResultCallback());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACHIEVEMENT_DAILY_GOAL_ACTION);
        filter.addAction(BroadcastActions.ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION);
        filter.addAction(BroadcastActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
        filter.addAction(BroadcastActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION);
        filter.addAction(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION);
        // The receiver is registered only with actions in this filter; onDestroy unregisters it,
        // and the two calls must stay paired.
        context.registerReceiver(receiver, filter);
        contentResolver = context.getContentResolver();
        badgeRecords = AchievementTimeStore.getInstance(this.context);
    }

    @Override
    public void onConnect() {
        Logger.info(TAG, "onConnect call changed");
        super.onConnect();
    }

    /**
     * After the base update, any unlocked badge not yet acknowledged by the watch is sent again,
     * which covers sends lost while the watch was away.
     */
    @Override
    public void run() {
        update();
        Logger.info(TAG, "run --> queryNotSendMedla()");
        queryUnsentMedals();
    }


    /**
     * Unregisters the receiver added in onCreate; Android throws IllegalArgumentException if the
     * receiver was never registered.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        context.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Runs badge updates off the receiver path. Because each message runs to the end before the
     * next one starts, two updates of the same badge never interleave on this handler.
     */
    class BadgeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // One counted daily goal moves every day-streak badge forward by one in this
                // order. Each badge keeps its own counter row, so day 7 unlocks on the seventh
                // counted day whatever happened to the day 1 row.
                case MSG_DAILY:
                    Logger.info(TAG, "MSG_DAILY start");
                    updateDay1Badge();
                    updateDay7Badge();
                    updateDay30Badge();
                    updateDay90Badge();
                    updateDay180Badge();
                    updateDay365Badge();
                    Logger.info(TAG, "MSG_DAILY end");
                    break;

                case MSG_SHARE_SOCIAL:
                    updateSocialShareBadge();
                    break;

                case MSG_WATCH_FACE:
                    updateWatchFaceBadge();
                    break;

                case MSG_FALL_IN_LOVE:
                    updateFallInLoveBadge();
                    break;

                case WORKOUT_MSG:
                    Logger.info(TAG, "WORKOUT_MSG");
                    // A missing key gives 0, which updateWorkoutBadge maps to no badge.
                    long durationTime = msg.getData().getLong(KEY_WORKOUT_MSG, 0);
                    updateWorkoutBadge(durationTime);
                    break;

                default:
                    break;
            }
        }
    }


    // Daily goal badges are counted at most once per day
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Runs for each registered action. Actions other than the daily goal always post a
        // message. The daily goal posts only when no time is stored or the stored time is before
        // today's local midnight.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BroadcastActions.ACHIEVEMENT_DAILY_GOAL_ACTION)) {
                // The user id is read on each broadcast, so a login change is picked up at once
                // and each user keeps a separate daily record.
                synchronized (dailyGoalLock) {
                    int userId = CloudLoginPrefs.getInstance(AchievementTask.this.context).getUserId();
                    long recordTime = badgeRecords.getBadgeTime(userId);
                    Logger.debug(TAG, "recordTime = " + recordTime);
                    // First daily goal ever for this user: the current time is stored and the
                    // streak badges get their first count.
                    if (recordTime == -1) {
                        Logger.debug(TAG, "recordTime == -1L");
                        long newTime = System.currentTimeMillis();
                        badgeRecords.saveBadgeTime(userId, newTime);
                        messageHandler.sendEmptyMessage(MSG_DAILY);
                    } else {
                        long todayTime = getTodayStartTime();
                        Logger.debug(TAG, "todayTime = " + todayTime);
                        // Example: the stored time is 18:00 yesterday and today starts at 00:00,
                        // so todayTime is greater and the day counts. A second goal at 09:00 today
                        // stores 09:00, and any later goal today finds todayTime smaller and is
                        // dropped.
                        if (todayTime > recordTime) {
                            Logger.debug(TAG, "new daily goal");
                            long newTime = System.currentTimeMillis();
                            badgeRecords.saveBadgeTime(userId, newTime);
                            messageHandler.sendEmptyMessage(MSG_DAILY);
                        }
                    }
                }
            } else if (action.equals(BroadcastActions.ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION)) {
                messageHandler.sendEmptyMessage(MSG_SHARE_SOCIAL);
            } else if (action.equals(BroadcastActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION)) {
                messageHandler.sendEmptyMessage(MSG_WATCH_FACE);
            } else if (action.equals(BroadcastActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION)) {
                messageHandler.sendEmptyMessage(MSG_FALL_IN_LOVE);
            } else if (action.equals(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION)) {
                // update workout badge
                String duration = intent.getStringExtra("workout_duration");
                // The extra is a string and is parsed here; a null or non-numeric value makes
                // parseLong throw NumberFormatException, and no workout message is sent.
                long durationTime = Long.parseLong(duration);
                Message msg = new Message();
                msg.what = WORKOUT_MSG;
                Bundle bundle = new Bundle();
                bundle.putLong(KEY_WORKOUT_MSG, durationTime);
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
            }
        }

    };

    /**
     * Returns local midnight of the current day in the default time zone. It takes year, month and
     * day from one Calendar, then sets the hour, minute, second and millisecond fields to zero on
     * a second one.
     */
    private long getTodayStartTime() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        Calendar startTime = Calendar.getInstance();
        startTime.set(year, month, day, 0, 0, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        return startTime.getTimeInMillis();
    }

    /**
     * Unlocks at the first count. With no row, it inserts value 1 and status 1 and announces the
     * badge at once. With a row, the stored value plus one is written only if it is at most 1.
     * Example: value 0 becomes 1, which unlocks; value 1 becomes 2, so nothing is written.
     */
    private void updateDay1Badge() {
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.DAY_1, CloudLoginPrefs.getInstance(context).getUserId());

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("value"));
            count++;
            Logger.info(TAG, "Goal1 value = " + count);
            // Once the counter has passed the goal, the row is left untouched, so update_time
            // keeps the unlock time and the badge is never announced twice.
            if (count > 1) {
                Logger.info(TAG, "Goal1 medal has got");
                cursor.close();
                return;
            }

            Logger.info(TAG, "Goal1 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", count);
            values.put("update_time", time);
            values.put("dirty", 0);
            // Status 1 is the unlocked state that queryUnsentMedals looks for when it sends badges
            // to the watch again.
            if (1 == count) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievements.Medal.DAY_1.getCode());
            }

            AchievementUtil.updateByBadge(contentResolver, Achievements.Medal.DAY_1,
                    CloudLoginPrefs.getInstance(context).getUserId(), values);
            // The popup or notification and the watch command follow the database write, so a
            // failed send can find the row with status 1.
            if (1 == count) {
                notifyBadge(Achievements.Medal.DAY_1.getCode(), time);
                sendBadgeToWatch(Achievements.Medal.DAY_1.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.DAY_1.getCode(), 1, time, 1));
            notifyBadge(Achievements.Medal.DAY_1.getCode(), time);
            sendBadgeToWatch(Achievements.Medal.DAY_1.getCode());
            onBadgeUnlocked(time, Achievements.Medal.DAY_1.getCode());
        }
        cursor.close();
    }

    /**
     * Same counter pattern as the day 1 badge with a goal of 7. The first insert stores value 1
     * with status 0, so only later increments can unlock it. Example: value 6 plus one gives 7,
     * which sets status 1 and announces the badge; a stored 7 gives 8, which returns without
     * writing.
     */
    private void updateDay7Badge() {
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.DAY_7, CloudLoginPrefs.getInstance(context).getUserId());

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("value"));
            count++;
            Logger.info(TAG, "Goal7 value = " + count);
            if (count > 7) {
                Logger.info(TAG, "Goal7 medal has got");
                cursor.close();
                return;
            }

            Logger.info(TAG, "Goal7 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", count);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (7 == count) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievements.Medal.DAY_7.getCode());
            }

            AchievementUtil.updateByBadge(contentResolver, Achievements.Medal.DAY_7,
                    CloudLoginPrefs.getInstance(context).getUserId(), values);
            if (7 == count) {
                notifyBadge(Achievements.Medal.DAY_7.getCode(), time);
                sendBadgeToWatch(Achievements.Medal.DAY_7.getCode());
            }
        } else {
            // Starting row for the streak: value 1 counts today, and status 0 keeps the badge
            // locked and out of the watch resend.
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.DAY_7.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Day counter with a goal of 30. It inserts value 1 and status 0 on first use, increments once
     * per counted day, and unlocks and announces when the new value is exactly 30.
     */
    private void updateDay30Badge() {
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.DAY_30, CloudLoginPrefs.getInstance(context).getUserId());

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("value"));
            count++;
            Logger.info(TAG, "Goal30 value = " + count);
            if (count > 30) {
                Logger.info(TAG, "Goal30 medal has got");
                cursor.close();
                return;
            }

            Logger.info(TAG, "Goal30 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", count);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (30 == count) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievements.Medal.DAY_30.getCode());
            }

            AchievementUtil.updateByBadge(contentResolver, Achievements.Medal.DAY_30,
                    CloudLoginPrefs.getInstance(context).getUserId(), values);
            if (30 == count) {
                notifyBadge(Achievements.Medal.DAY_30.getCode(), time);
                sendBadgeToWatch(Achievements.Medal.DAY_30.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.DAY_30.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Day counter with a goal of 90, in the same pattern; values above 90 return early without
     * writing.
     */
    private void updateDay90Badge() {
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.DAY_90, CloudLoginPrefs.getInstance(context).getUserId());

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("value"));
            count++;
            Logger.info(TAG, "Goal90 value = " + count);
            if (count > 90) {
                Logger.info(TAG, "Goal90 medal has got");
                cursor.close();
                return;
            }

            Logger.info(TAG, "Goal90 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", count);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (90 == count) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievements.Medal.DAY_90.getCode());
            }

            AchievementUtil.updateByBadge(contentResolver, Achievements.Medal.DAY_90,
                    CloudLoginPrefs.getInstance(context).getUserId(), values);
            if (90 == count) {
                notifyBadge(Achievements.Medal.DAY_90.getCode(), time);
                sendBadgeToWatch(Achievements.Medal.DAY_90.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.DAY_90.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Day counter with a goal of 180, in the same pattern; the unlock happens only on the
     * increment that reaches exactly 180.
     */
    private void updateDay180Badge() {
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.DAY_180, CloudLoginPrefs.getInstance(context).getUserId());

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("value"));
            count++;
            Logger.info(TAG, "Goal180 value = " + count);
            if (count > 180) {
                Logger.info(TAG, "Goal180 medal has got");
                cursor.close();
                return;
            }

            Logger.info(TAG, "Goal180 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", count);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (180 == count) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievements.Medal.DAY_180.getCode());
            }

            AchievementUtil.updateByBadge(contentResolver, Achievements.Medal.DAY_180,
                    CloudLoginPrefs.getInstance(context).getUserId(), values);
            if (180 == count) {
                notifyBadge(Achievements.Medal.DAY_180.getCode(), time);
                sendBadgeToWatch(Achievements.Medal.DAY_180.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.DAY_180.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    /**
     * Day counter with a goal of 365, in the same pattern; each counted daily goal adds at most
     * one.
     */
    private void updateDay365Badge() {
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.DAY_365, CloudLoginPrefs.getInstance(context).getUserId());

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("value"));
            count++;
            Logger.info(TAG, "Goal365 value = " + count);
            if (count > 365) {
                Logger.info(TAG, "Goal365 medal has got");
                cursor.close();
                return;
            }

            Logger.info(TAG, "Goal365 DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", count);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (365 == count) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievements.Medal.DAY_365.getCode());
            }

            AchievementUtil.updateByBadge(contentResolver, Achievements.Medal.DAY_365,
                    CloudLoginPrefs.getInstance(context).getUserId(), values);
            if (365 == count) {
                notifyBadge(Achievements.Medal.DAY_365.getCode(), time);
                sendBadgeToWatch(Achievements.Medal.DAY_365.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.DAY_365.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    // ================others: social share start============================
    private void updateSocialShareBadge() {
        // Counts social shares toward a goal of 30 in the same way as the day counters, but every
        // share broadcast counts, with no once-per-day limit. The first share inserts value 1 and
        // status 0, and the thirtieth sets status 1 and announces the badge.
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.OTHERS_SOCIAL_SHARE_30_TIMES, CloudLoginPrefs
                        .getInstance(context).getUserId());

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("value"));
            count++;
            Logger.info(TAG, "Share Social value = " + count);
            if (count > 30) {
                Logger.info(TAG, "Share Social medal has got");
                cursor.close();
                return;
            }

            Logger.info(TAG, "Share Social DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", count);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (30 == count) {
                values.put("status", 1);
                onBadgeUnlocked(time, Achievements.Medal.OTHERS_SOCIAL_SHARE_30_TIMES.getCode());
            }

            AchievementUtil.updateByBadge(contentResolver,
                    Achievements.Medal.OTHERS_SOCIAL_SHARE_30_TIMES, CloudLoginPrefs.getInstance(
                            context).getUserId(), values);
            if (30 == count) {
                notifyBadge(Achievements.Medal.OTHERS_SOCIAL_SHARE_30_TIMES.getCode(), time);
                sendBadgeToWatch(Achievements.Medal.OTHERS_SOCIAL_SHARE_30_TIMES.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.OTHERS_SOCIAL_SHARE_30_TIMES.getCode(), 1, time, 0));
        }
        cursor.close();
    }

    // ================Others: social share end===============================

    // ================Others: Watch face start===========================
    private void updateWatchFaceBadge() {
        // Counts watch face changes toward a goal of 40. Every broadcast adds one, the fortieth
        // unlocks and announces, and later ones return without writing.
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.OTHERS_WATCH_FACE_CHANGE_40_TIMES, CloudLoginPrefs.getInstance(
                        context).getUserId());

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("value"));
            count++;
            Logger.info(TAG, "Watch Face value = " + count);
            if (count > 40) {
                Logger.info(TAG, "Watch Face medal has got");
                cursor.close();
                return;
            }

            Logger.info(TAG, "Watch Face DB update");
            long time = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("value", count);
            values.put("update_time", time);
            values.put("dirty", 0);
            if (40 == count) {
                values.put("status", 1);
                onBadgeUnlocked(time,
                        Achievements.Medal.OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode());
            }

            AchievementUtil.updateByBadge(contentResolver,
                    Achievements.Medal.OTHERS_WATCH_FACE_CHANGE_40_TIMES, CloudLoginPrefs
                            .getInstance(context).getUserId(), values);
            if (40 == count) {
                notifyBadge(Achievements.Medal.OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode(), time);
                sendBadgeToWatch(Achievements.Medal.OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode());
            }
        } else {
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.OTHERS_WATCH_FACE_CHANGE_40_TIMES.getCode(), 1, time,
                            0));
        }
        cursor.close();
    }

    /**
     * One-shot badge: if any row exists it is already earned; otherwise a row with value 1 and
     * status 1 is inserted and announced right away.
     */
    private void updateFallInLoveBadge() {
        Cursor cursor = AchievementUtil.queryValueByBadge(contentResolver,
                Achievements.Medal.OTHERS_FALL_IN_LOVE, CloudLoginPrefs.getInstance(context)
                        .getUserId());

        if (cursor.moveToFirst()) {
            Logger.info(TAG, "myLove medal has got");
            cursor.close();
        } else {
            long time = System.currentTimeMillis();
            contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                    buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                            Achievements.Medal.OTHERS_FALL_IN_LOVE.getCode(), 1, time, 1));
            notifyBadge(Achievements.Medal.OTHERS_FALL_IN_LOVE.getCode(), time);
            sendBadgeToWatch(Achievements.Medal.OTHERS_FALL_IN_LOVE.getCode());
            onBadgeUnlocked(time, Achievements.Medal.OTHERS_FALL_IN_LOVE.getCode());
            cursor.close();
        }
    }

    // Longer workouts also earn the shorter workout badges, unless a longer badge is already owned
    private void updateWorkoutBadge(long durationTime) {
        Cursor cursor = null;
        int ret = 0;
        // Maps the duration to a level: under 600 gives 0, 600 up to but not including 2700 gives
        // 1, 2700 up to but not including 5400 gives 2, and 5400 or more gives 3. Example: 3000
        // gives level 2.
        ret = (durationTime >= 600 && durationTime < 2700) ? 1 : ((durationTime >= 2700 && durationTime < 5400) ? 2
                : ((durationTime >= 5400) ? 3 : 0));
        // Cases fall through on purpose from the longest badge down. Finding a badge already owned
        // breaks out and skips the shorter ones. Example: level 2 with no 45 minute row inserts
        // it, then falls into case 1 and checks the 10 minute badge.
        switch (ret) {
            case 3:
                cursor = AchievementUtil.queryValueByBadge(contentResolver,
                        Achievements.Medal.WORKOUT_90MIN, CloudLoginPrefs
                                .getInstance(context).getUserId());
                if (cursor.moveToFirst()) {
                    Logger.info(TAG, "workout 90 mins medal has got");
                    cursor.close();
                    break;
                } else {
                    Logger.info(TAG, "workout 90 mins medal insert");
                    long time = System.currentTimeMillis();
                    contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                            buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                                    Achievements.Medal.WORKOUT_90MIN.getCode(), 1, time, 1));
                    notifyBadge(Achievements.Medal.WORKOUT_90MIN.getCode(), time);
                    sendBadgeToWatch(Achievements.Medal.WORKOUT_90MIN.getCode());
                    onBadgeUnlocked(time, Achievements.Medal.WORKOUT_90MIN.getCode());
                    cursor.close();
                }
            // Reached directly for level 2, or by falling through after the 90 minute badge was
            // newly inserted.
            case 2:
                cursor = AchievementUtil.queryValueByBadge(contentResolver,
                        Achievements.Medal.WORKOUT_45MIN, CloudLoginPrefs
                                .getInstance(context).getUserId());
                if (cursor.moveToFirst()) {
                    Logger.info(TAG, "workout 45 mins medal has got");
                    cursor.close();
                    break;
                } else {
                    Logger.info(TAG, "workout 45 mins medal insert");
                    long time = System.currentTimeMillis();
                    contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                            buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                                    Achievements.Medal.WORKOUT_45MIN.getCode(), 1, time, 1));
                    notifyBadge(Achievements.Medal.WORKOUT_45MIN.getCode(), time);
                    sendBadgeToWatch(Achievements.Medal.WORKOUT_45MIN.getCode());
                    onBadgeUnlocked(time, Achievements.Medal.WORKOUT_45MIN.getCode());
                    cursor.close();
                }
            // Reached directly for level 1, or after a longer badge was newly inserted in this
            // call.
            case 1:
                cursor = AchievementUtil.queryValueByBadge(contentResolver,
                        Achievements.Medal.WORKOUT_10MIN, CloudLoginPrefs.getInstance(context).getUserId());

                if (cursor.moveToFirst()) {
                    Logger.info(TAG, "workout 10 mins medal has got");
                    cursor.close();
                    break;
                } else {
                    Logger.info(TAG, "workout 10 mins medal insert");
                    long time = System.currentTimeMillis();
                    contentResolver.insert(CloudProviderContract.AchievementTable.CONTENT_URI,
                            buildBadgeValues(CloudLoginPrefs.getInstance(context).getUserId(),
                                    Achievements.Medal.WORKOUT_10MIN.getCode(), 1, time, 1));
                    notifyBadge(Achievements.Medal.WORKOUT_10MIN.getCode(), time);
                    sendBadgeToWatch(Achievements.Medal.WORKOUT_10MIN.getCode());
                    onBadgeUnlocked(time, Achievements.Medal.WORKOUT_10MIN.getCode());
                }
            // Level 0 arrives here with cursor still null, so nothing is queried or written. After
            // an insert in case 1, this branch closes that cursor.
            default://AchievementUtil.queryValueByBadge creat a cursor object, if cursor is not null,close cursor is neccesary
                if(cursor!=null){
                    cursor.close();
                }
                break;
        }
    }

    // ================Others: Watch face end===========================

    private void onBadgeUnlocked(long time, int badgeId) {
        // Does nothing
    }

    /**
     * Builds a complete new row. Creation and update times are equal, and both dirty flags start
     * at 0, so a row inserted with status 1 is picked up by queryUnsentMedals until the watch
     * acknowledges it.
     */
    private ContentValues buildBadgeValues(int userId, int badgeId, int value, long time, int status) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("badge_id", badgeId);
        values.put("create_time", time);
        values.put("update_time", time);
        values.put("value", value);
        values.put("status", status);
        values.put("dirty", 0);
        values.put("watch_dirty", 0);
        return values;
    }

    /**
     * Handles watch replies to SEND_ACHIEVEMENT_TYPE. The reply carries a result byte and the
     * badge id byte, which mirror the layout built by buildBadgeMessage.
     */
    class SendResultCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int flags, byte[] buf) {
            Logger.info(TAG, "buf[0] = " + buf[0] + " buf[1] = " + buf[1]);
            // Success marks the row as delivered so that run no longer sends it again. The id
            // comes from a signed byte, so values above 127 read back as negative numbers.
            if (TYPE_RESULT_SUCCESS == buf[0]) {
                Logger.info(TAG, "send success");
                int badgeID = buf[1];
                markWatchDirty(badgeID);
                Logger.info(TAG, "save success");
            } else {
                Logger.info(TAG, "send failed");
                // Any failure sends the same badge id again at once, with no limit on the number
                // of tries in this method.
                sendBadgeToWatch(buf[1]);
            }
            return false;
        }
    }

    /**
     * Fire-and-forget send; delivery is known only when SendResultCallback receives the matching
     * reply.
     */
    private void sendBadgeToWatch(int badgeId) {
        byte[] buffer = buildBadgeMessage(badgeId);
        Logger.dumpBytes(TAG, buffer, buffer.length);
        CommandManager.getInstance().sendCommand(CommandProtocol.Command.SEND_ACHIEVEMENT_TYPE, buffer);
    }

    /**
     * Two-byte payload: a fixed 1 first, then the badge id cast to a byte, which keeps only its
     * low eight bits.
     */
    private byte[] buildBadgeMessage(int badgeId) {
        byte[] buf = new byte[2];
        buf[0] = 1;
        buf[1] = (byte) (badgeId);
        return buf;
    }

    /**
     * Walks every achievement row of the current user and sends each one that is unlocked and not
     * yet acknowledged by the watch. OTHERS_POST_COMMENTS_50_TIMES is always excluded from this
     * resend.
     */
    private void queryUnsentMedals() {
        Logger.info(TAG, "queryNotSendMedla start");
        Cursor cursor = AchievementUtil.queryByUserId(contentResolver,
                CloudLoginPrefs.getInstance(context).getUserId());
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                int watch_dirty = cursor.getInt(cursor.getColumnIndex("watch_dirty"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                int badgeId = cursor.getInt(cursor.getColumnIndex("badge_id"));
                // watch_dirty 0 with status 1 means unlocked but not yet stored on the watch; rows
                // still counting toward a goal have status 0 and are skipped.
                if (watch_dirty == 0 && 1 == status
                        && badgeId != Achievements.Medal.OTHERS_POST_COMMENTS_50_TIMES.getCode()) {
                    Logger.info(TAG, "queryNotSendMedla [NOT_WATCH_SYNC]");
                    sendBadgeToWatch(badgeId);
                }
                cursor.moveToNext();
            }

        } else {
            Logger.info(TAG, "no medal item");
        }
        cursor.close();
    }

    /**
     * Sets watch_dirty to 1 for the badge of the current user, but only if its row exists. The
     * update uses the user id read at reply time, which may differ from the user who earned the
     * badge if the login changed in between.
     */
    public void markWatchDirty(int badgeID) {
        Cursor cursor = AchievementUtil.queryByBadgeAndUser(contentResolver, badgeID,
                CloudLoginPrefs.getInstance(context).getUserId());
        if (cursor.moveToFirst()) {
            Logger.info(TAG, badgeID + " watch dirty update to 1");
            ContentValues values = new ContentValues();
            values.put("watch_dirty", 1);
            AchievementUtil.updateByBadgeAndUser(contentResolver, badgeID, CloudLoginPrefs
                    .getInstance(context).getUserId(), values);
        } else {
            Logger.info(TAG, "upadte watch dirty error");
        }
        cursor.close();
    }

    /**
     * Shows the unlock to the user. With the app in the foreground it starts the popup activity,
     * passing the position and time; otherwise it posts a notification that opens the achievement
     * list.
     */
    private void notifyBadge(int id, long time) {
        NotificationManager nm = null;
        // The badge code minus 30 is used as the position in Achievements.Medal.values(), both for
        // the popup extra and for the notification icon and title. A code that is not a listed
        // badge gives an out-of-range index.
        int index = id - 30;

        Logger.verbose(TAG, " abc AppManager.getAppManager().currentActivity() = " + ActivityTracker.getInstance().getCurrentActivity());
        Logger.verbose(TAG, " abc AppManager.getAppManager().isActivityForeground() = " + ActivityTracker.getInstance().isInForeground());

        if (ActivityTracker.getInstance().isInForeground()) {
            Logger.debug(TAG, " application is Foreground ");
            // FLAG_ACTIVITY_NEW_TASK is needed because the task's context may not be an activity.
            Intent popupIntent = new Intent(context, AchievementPopupActivity.class);
            popupIntent.putExtra("badges_position", index);
            popupIntent.putExtra("badges_get_time", time);
            popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(popupIntent);
        } else {
            Logger.debug(TAG, " application is backgroud ");
            // Request code 0 and a fixed notification id, R.string.app_name, are reused for every
            // badge, so a newer badge notification replaces the one already shown.
            nm = NotificationUtil.getNotificationManager(context);
            Intent i = new Intent(context, AchievementActivity.class);
            PendingIntent intent = PendingIntent.getActivity(context, 0, i,
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // The notification clears itself when tapped; setWhen shows the unlock time and not
            // the time of posting.
            nm.notify(
                    R.string.app_name,
                    NotificationUtil.createNotificationBuilder(context).setAutoCancel(true)
                            .setSmallIcon(Achievements.Medal.values()[index].getSmallImageRes())
                            .setContentTitle(context.getResources().getString(Achievements.Medal.values()[index].getNameRes()))
                            .setWhen(time).setDefaults(3).setContentIntent(intent).build());
        }
    }

}
