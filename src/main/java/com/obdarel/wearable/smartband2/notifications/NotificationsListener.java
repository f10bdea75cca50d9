/*
 * Receives the notifications other apps post and remove, maps each package to a numeric type
 * through NotificationsManagerClient, filters them by flags and repeats, and rebroadcasts title,
 * text and ticker as intents limited to this app's own package. Type 1 and type 7 posts are not
 * sent at once: they are held, and later sent from mHandler when the call-log or SMS content
 * observers see a missed count rise. Removals pass through removeHandler with an 800 ms delay and
 * are dropped if the same type was posted within that window. onCreate registers the observers and
 * a log-packaging receiver, and onDestroy unregisters them.
 */
package com.obdarel.wearable.smartband2.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * receiver the posted notifications
 */
public class NotificationsListener extends NotificationListenerService {

    static private final String TAG = "NotificationsListener";

    /**
     * Values for Message.what on mHandler, sent by the call-log and SMS observers.
     */
    static private final int MSG_NEED_UPDATE_MISSED_CALL = 100;
    static private final int MSG_NEED_UPDATE_MISSED_SMS = 200;
    /**
     * Values for Message.arg1 on removeHandler; on that handler, Message.what always carries the
     * notification type.
     */
    private static final int NEED_UPDATE_REMOVE = 1;
    private static final int NOT_UPDATE_REMOVE = 2;
    private static final int DO_UPDATE_REMOVE = 3;

    private NotificationsManagerClient mNotificationsManagerClient;

    /**
     * Types posted in the last 800 ms. While a type is listed here, removal broadcasts for that
     * type are held back.
     */
    private ArrayList<Integer> notUpdateRemovedNotiTypes = new ArrayList<Integer>();

    private Handler removeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The type travels in what, so removeMessages(type) can cancel every pending message
            // for one type at once.
            int type = msg.what;

            // A type of -1 marks an untracked notification, so it never changes the suppression
            // list.
            if(type == -1){
                return;
            }
            switch (msg.arg1) {
                case NEED_UPDATE_REMOVE:
                    // The position is looked up first because remove(int) on an ArrayList removes
                    // by position, not by value, so passing the type directly would delete the
                    // wrong entry.
                    int index = notUpdateRemovedNotiTypes.indexOf(type);
                    if(index >= 0){
                        notUpdateRemovedNotiTypes.remove(index);
                    }
                    Log.d(TAG, "NEED_UPDATE_REMOVE notUpdateRemovedNotiTypes:"+notUpdateRemovedNotiTypes.toString()+",type:"+type);
                    break;
                case NOT_UPDATE_REMOVE:
                    // Cancels every pending message of this type, including a queued
                    // DO_UPDATE_REMOVE and an older expiry. The 800 ms window therefore restarts
                    // on each repost. Example: post at 0 ms, removal queued at 100 ms for 900 ms,
                    // repost at 500 ms cancels that removal, and the marker now expires at 1300
                    // ms.
                    removeHandler.removeMessages(type);
                    if(!notUpdateRemovedNotiTypes.contains(type)){
                        notUpdateRemovedNotiTypes.add(type);
                    }
                    Log.d(TAG, "NOT_UPDATE_REMOVE notUpdateRemovedNotiTypes:"+notUpdateRemovedNotiTypes.toString()+",type:"+type);
                    Message msgNeedUpdate = removeHandler.obtainMessage(type);
                    msgNeedUpdate.arg1 = NEED_UPDATE_REMOVE;
                    removeHandler.sendMessageDelayed(msgNeedUpdate, 800);
                    break;
                case DO_UPDATE_REMOVE:
                    Log.d(TAG, "DO_UPDATE_REMOVE notUpdateRemovedNotiTypes:"+notUpdateRemovedNotiTypes.toString()+",type:"+type);
                    // The marker is checked again at delivery time because a post may have arrived
                    // during the 800 ms delay.
                    if(!notUpdateRemovedNotiTypes.contains(type)) {
                        StatusBarNotification sbn = (StatusBarNotification) msg.obj;
                        if (sbn != null) {
                            sendNotificationsInfors(sbn, "obdarel.smartband2.ACTION_NOTIFICATIONS_REMOVED", type);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Static map from type to recent records {title, content, ticker, summary}. checkNotiFilter
     * reads it to spot repeats, a posted broadcast appends to it, and a removed broadcast clears
     * that type's entry.
     */
    private static HashMap<Integer, List<String[]>> mLastNotificationsList = new HashMap<Integer, List<String[]>>();

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log(TAG, "onCreate!");

        // The client must exist before the observers are registered, because their onChange
        // callbacks query it.
        mNotificationsManagerClient = new NotificationsManagerClient(this.getApplicationContext());
        mContentResolver = this.getApplicationContext().getContentResolver();
        mMCOberserver = new CallLogContentObserver(mHandler);
        // Call-log changes are watched on the exact URI only, while SMS changes include descendant
        // URIs. Both observers run onChange on mHandler, the same handler they post their delayed
        // messages to.
        mContentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, false, mMCOberserver);
        mSmsOberserver = new SmsContentObserver(mHandler);
        mContentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, mSmsOberserver);

        // Lets Logger.ACTION_PACKAGED_LOGS broadcasts trigger log packaging while the service
        // runs.
        registerReceiver(mBroadcastReceiver,new IntentFilter(Logger.ACTION_PACKAGED_LOGS));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification arg0) {
        Notification mNotification = arg0.getNotification();
        // A result of -1 means the package is not tracked, and later checks skip it.
        int type = mNotificationsManagerClient.getNotificationType(arg0.getPackageName());
        Logger.log(TAG, "arg0.getPackageName():" + arg0.getPackageName());
        Logger.log(TAG, "onNotificationPosted_type:" + type);

        Logger.log(TAG,"mNotification.flags:"+mNotification.flags);

        // When the device type is not 1, a simple lookup that returns 7 replaces the type: it
        // becomes 7 if MMS is enabled and -1 otherwise. Any other simple result leaves the
        // original type unchanged.
        if(mNotificationsManagerClient.getDeviceType() != 1){
            int simpletype = mNotificationsManagerClient.getNotificationTypeSimple(arg0.getPackageName());
            if(simpletype == 7){

                if(mNotificationsManagerClient.isMmsEnabled()){
                    type = simpletype;
                }else{
                    type = -1;
                }
            }
        }

        // Type 1 is excluded here and handled in the else branch without any flag or support
        // check.
        if (type != -1 && type != 1
                && mNotification != null && mNotificationsManagerClient.isSupported()){

            if(checkNotificationType(type, mNotification, arg0.getPackageName())){
                // A type 7 post is only stored. The MSG_NEED_UPDATE_MISSED_SMS handling sends it
                // later, and only if the SMS observer has seen the missed count rise.
                if (type == 7) {
                    mSmsNotification = arg0;
                } else {
                    sendNotificationsInfors(arg0,
                            "obdarel.smartband2.ACTION_NOTIFICATIONS_POSTED", type);
                }
                // Opens the 800 ms suppression window for this type, even for a held type 7 post,
                // so that a removal which would cancel the fresh post is not broadcast.
                Message msg = removeHandler.obtainMessage(type);
                msg.arg1 = NOT_UPDATE_REMOVE;
                removeHandler.sendMessage(msg);
            }

        } else if (type == 1) {
            // Only the latest type 1 notification is kept. The call-log observer decides whether
            // and when it is broadcast.
            this.mPhoneNotification = arg0;
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification arg0) {

        Notification mNotification = arg0.getNotification();
        int type = mNotificationsManagerClient
                .getNotificationType(arg0.getPackageName());
        Logger.log(TAG, "onNotificationRemoved_package:" + arg0.getPackageName());
        Logger.log(TAG, "onNotificationRemoved_type:" + type);
        Logger.log(TAG, "mNotification.flags:" + mNotification.flags);

        // Same type override as in onNotificationPosted, so a post and its removal map to the same
        // type.
        if(mNotificationsManagerClient.getDeviceType() != 1){
            int simpletype = mNotificationsManagerClient.getNotificationTypeSimple(arg0.getPackageName());
            if(simpletype == 7){
                if(mNotificationsManagerClient.isMmsEnabled()){
                    type = simpletype;
                }else{
                    type = -1;
                }
            }
        }

        // An untracked notification from this package is treated as type 1, so its removal goes
        // through the post-time check below.
        if ("com.android.incallui".equals(arg0.getPackageName())
                && type == -1) {
            type = 1;
        }

        if (type != -1 && type != 1
                && mNotification != null && mNotificationsManagerClient.isSupported()){
            // A notification that isNotiRemoeved reports as still live produces no removal
            // broadcast.
            if (isNotiRemoeved(type, arg0, mNotification)) {
                sendRemovedNotificationsInfors(arg0,
                        "obdarel.smartband2.ACTION_NOTIFICATIONS_REMOVED", type);
            } else {
                Logger.log(TAG, "onNotificationRemoved: check Noti not removed, return");
            }
        } else if (type == 1) {
            // Only the removal of the very notification whose post time mHandler recorded when
            // broadcasting it is forwarded. Before any missed-call broadcast the stored time is 0.
            if (mPhoneNotificationTime == arg0.getPostTime()) {
                sendRemovedNotificationsInfors(arg0,
                        "obdarel.smartband2.ACTION_NOTIFICATIONS_REMOVED", type);
            }
        }
    }

    /**
     * Returns false only when the type is 7, the removed notification's flags equal exactly 17,
     * and a clearable active notification from the same package remains. Every other case,
     * including a null or empty active list, returns true.
     */
    private boolean isNotiRemoeved(int type, StatusBarNotification arg0, Notification mNotification) {
        // a clearable notification of the same package still showing means it was not removed
        boolean stillLive = false;
        StatusBarNotification[] activeNotification = this.getActiveNotifications();
        if (activeNotification != null && activeNotification.length > 0) {
            if (type == 7) {
                if (mNotification.flags == 17) {
                    for (int i = 0; i < activeNotification.length; ++i) {
                        if (activeNotification[i].isClearable() && activeNotification[i].getPackageName().equals(arg0.getPackageName())) {
                            return stillLive;
                        }
                    }
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy!");
        // Unregisters the observers and receiver that onCreate registered, before the superclass
        // tears the service down.
        mContentResolver.unregisterContentObserver(mMCOberserver);
        mMCOberserver = null;

        mContentResolver.unregisterContentObserver(mSmsOberserver);
        mSmsOberserver = null;

        mContentResolver = null;

        unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * Latest type 7 post waiting for confirmation from the SMS observer; it is cleared once sent.
     */
    private StatusBarNotification mSmsNotification;
    /**
     * Latest type 1 post; it is never cleared, so each rise in missed calls resends it.
     */
    private StatusBarNotification mPhoneNotification;
    /**
     * Post time of the type 1 notification last broadcast, matched against removals.
     */
    private long mPhoneNotificationTime;

    private CallLogContentObserver mMCOberserver = null;
    private SmsContentObserver mSmsOberserver = null;
    private ContentResolver mContentResolver = null;

    /**
     * Set by the SMS observer when the missed count rises. It is cleared after sending, or when a
     * type 7 removal is broadcast.
     */
    private boolean newMissedSms = false;

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_NEED_UPDATE_MISSED_CALL:
                    // Resends whatever type 1 post was stored last, and records its post time so
                    // that only its removal gets forwarded.
                    if (mPhoneNotification != null) {
                        long currentTime = mPhoneNotification.getPostTime();
                        mPhoneNotificationTime = currentTime;
                        sendNotificationsInfors(mPhoneNotification,
                                "obdarel.smartband2.ACTION_NOTIFICATIONS_POSTED",
                                1);
                    }
                    break;
                case MSG_NEED_UPDATE_MISSED_SMS:
                    Log.i(TAG, "mSmsNotification:" + mSmsNotification);
                    if (mSmsNotification != null) {
                        Log.i(TAG, "post newMissedSms:" + newMissedSms);
                        // Both a stored notification and a count rise are needed. If either is
                        // missing, the stored notification waits for a later message.
                        if (newMissedSms) {
                            sendNotificationsInfors(mSmsNotification,
                                    "obdarel.smartband2.ACTION_NOTIFICATIONS_POSTED",
                                    7);
                            mSmsNotification = null;
                            newMissedSms = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private class CallLogContentObserver extends ContentObserver {
        private Handler handler;

        /**
         * Starts at 0, so the first change that finds any missed calls counts as a rise.
         */
        private int previousCallCount = 0;

        public CallLogContentObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int missedcallCount = mNotificationsManagerClient.getMissedCallCount();

            // Sends only when tracker mode is not 1 or type 1 is selected, and the count is
            // non-zero and higher than before. Example: previous 2 and now 3 schedules a message
            // after 1000 ms; previous 3 and now 3 schedules nothing.
            if ((mNotificationsManagerClient.getTrackerMode() != 1
                    || mNotificationsManagerClient.isTypeSelected(1))
                    && missedcallCount != 0 && previousCallCount < missedcallCount) {
                Message message = new Message();
                message.what = MSG_NEED_UPDATE_MISSED_CALL;
                handler.sendMessageDelayed(message, 1000);
            }
            // The baseline updates on every change, even when nothing is sent, so a drop to 0 lets
            // the next rise trigger again.
            previousCallCount = missedcallCount;
        }
    }

    private class SmsContentObserver extends ContentObserver {
        private Handler handler;

        private int previousSmsCount = 0;

        public SmsContentObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int missedsmsCount = mNotificationsManagerClient.getMissedSmsCount();
            int mode = mNotificationsManagerClient.getTrackerMode();

            Log.i(TAG, "MissedSmsContentOberserver previousSmsCount:" + previousSmsCount
                    + ",missedsmsCount:" + missedsmsCount);

            // Returning here skips the baseline update, so previousSmsCount keeps its older value
            // while type 7 is not selected in mode 1.
            if (mode == 1) {
                if (!mNotificationsManagerClient.isTypeSelected(7)) {
                    return;
                }
            }

            // Only an increase sets the flag. An equal or lower count leaves any earlier flag as
            // it is.
            if (missedsmsCount > previousSmsCount) {
                newMissedSms = true;
                Log.i(TAG, "onChange newMissedSms:" + newMissedSms);
            }

            previousSmsCount = missedsmsCount;

            // A message is scheduled whenever the count is non-zero, even without a rise, and the
            // handler sends only if the flag is set. The first message that finds both the flag
            // and a stored notification sends it and clears both, so later messages do nothing.
            // The 1500 ms delay lets a type 7 post that arrives after the database change still be
            // stored before the handler checks.
            if (missedsmsCount != 0) {
                Message message = new Message();
                message.what = MSG_NEED_UPDATE_MISSED_SMS;
                handler.sendMessageDelayed(message, 1500);
            }
        }
    }

    /**
     * queue the removed notification with a delay of 800 ms, unless its type is being suppressed
     */
    private void sendRemovedNotificationsInfors(StatusBarNotification arg0, String msg, int type) {
        // Type 44 skips the check at queue time, but DO_UPDATE_REMOVE checks the marker again at
        // delivery, and a repost cancels the queued message.
        Log.d(TAG, "sendRemovedNotificationsInfors notUpdateRemovedNotiTypes:"+notUpdateRemovedNotiTypes.toString()+",type:"+type);
        if(!notUpdateRemovedNotiTypes.contains(type) || type == 44){
            Message removemsg = removeHandler.obtainMessage(type);
            removemsg.arg1 = DO_UPDATE_REMOVE;
            removemsg.obj = arg0;
            removeHandler.sendMessageDelayed(removemsg,800);
        }
    }

    /**
     * send notification intent
     *
     * @param arg0 the notification
     * @param msg  the intent action
     * @param type the notification type
     */
    @SuppressLint("NewApi")
    private void sendNotificationsInfors(StatusBarNotification arg0,
                                         String msg, int type) {
        // True means the broadcast is suppressed, either as a repeat of a stored record or by
        // filterNoUse.
        boolean setfalg = false;
        if (type != -1) {
            long postime = arg0.getPostTime();
            String title = null;
            String content = null;
            String summaryText = null;
            try {

                // Any exception during extraction is logged and leaves title, content and summary
                // at whatever values were set before the failure; the broadcast still goes ahead.
                String[] contentview = mNotificationsManagerClient.getContentViewTexts(arg0.getNotification());
                title = mNotificationsManagerClient.getTitle(contentview);
                content = mNotificationsManagerClient.getText(contentview);
                Log.i(TAG, "title:" + title);
                Log.i(TAG, "content:" + content);

                // For types 6, 8, 9 and 19, content is chosen from the big view's texts, falling
                // back to the normal view when the choice is null or a single space. The title
                // falls back the other way.
                if (type == 6 || type == 8
                        || type == 9
                        || type == 19) {
                    String[] bigcontentview = mNotificationsManagerClient.getBigContentViewTexts(arg0.getNotification());
                    content = mNotificationsManagerClient.selectText(type, bigcontentview);

                    if (content == null || content.equals(" ")) {
                        content = mNotificationsManagerClient.getText(contentview);
                    }
                    if (title == null || title.equals(" ")) {
                        title = mNotificationsManagerClient.getTitle(bigcontentview);
                    }
                    // The summary is the big view's second text only for type 9; the other three
                    // types get a single space.
                    if (bigcontentview != null && type == 9) {
                        summaryText = bigcontentview[1];
                    } else {
                        summaryText = " ";
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "getNotificationException!");
            }
            Log.d(TAG, "title22:" + title);
            Log.d(TAG, "content22:" + content);

            CharSequence tickertext = arg0.getNotification().tickerText;

            Bundle notificationsBundle = new Bundle();
            notificationsBundle.putInt("type", type);
            notificationsBundle.putLong("postedTime", postime);
            // The bundle always carries the notification's own ticker text, or an empty string.
            // The tricktext changes below only affect the repeat check.
            notificationsBundle.putString("tickerText", tickertext != null ? tickertext.toString() : "");

            String tricktext = tickertext != null ? tickertext.toString() : "";
            // On API 21 and above, the extras title and text replace the extracted values when
            // present. The summary is always replaced, by the summary extra or by null.
            if (Build.VERSION.SDK_INT >= 21) {
                Bundle extras = arg0.getNotification().extras;
                Log.i(TAG, "notificationsBundle21:"+extras);
                CharSequence notifications_title = extras.getCharSequence(Notification.EXTRA_TITLE);
                title = notifications_title != null ? notifications_title.toString() : title;
                CharSequence notifications_content = extras.getCharSequence(Notification.EXTRA_TEXT);
                content = notifications_content != null ? notifications_content.toString() : content;
                CharSequence notifications_summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
                summaryText = notifications_summaryText != null ? notifications_summaryText.toString() : null;

                CharSequence notifications_tricktext = extras.getCharSequence("tickerText");
                tricktext = notifications_tricktext != null ? notifications_tricktext.toString() : tricktext;

                // For types 6, 19 and 84, the big text becomes the summary when present, and the
                // title replaces the ticker in the repeat record.
                if (type == 6 || type == 19 || type == 84) {
                    CharSequence notifications_bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                    summaryText = notifications_bigText != null ? notifications_bigText.toString() : summaryText;
                    tricktext = title;
                }
                Log.i(TAG, "notifications_title:"+title);
                Log.i(TAG, "notifications_content:"+content);
                Log.i(TAG, "notifications_summaryText:"+notifications_summaryText);
            }

            // Keys are added only for non-null values, so receivers may find the title or text
            // missing.
            if (title != null) {
                notificationsBundle.putString(Notification.EXTRA_TITLE,
                        title);
            }

            if (content != null) {
                notificationsBundle.putString(Notification.EXTRA_TEXT,
                        content);
            }

            Logger.log(TAG, "notificationsBundle:"+notificationsBundle);

            try {

                if (msg.equals("obdarel.smartband2.ACTION_NOTIFICATIONS_POSTED")) {
                    // The repeat check applies only to posted broadcasts of these types. Any other
                    // type is always broadcast.
                    if(type == 6 || type == 8
                            || type == 19 || type == 9
                            || type == 12 || type == 5
                            || type == 44 || type == 72
                            || type == 84) {

                        // A type 9 post whose summary equals its content returns here, with no
                        // broadcast and no record stored.
                        if (Build.VERSION.SDK_INT >= 21 && type == 9
                                && summaryText != null && summaryText.equals(content)) {
                            return;
                        }
                        // The order of these fields must match the positions that checkNotiFilter
                        // compares, where position 1 is content.
                        String[] msgInfos = new String[]{title, content, tricktext, summaryText};

                        if (Build.VERSION.SDK_INT >= 21) {
                            if (type == 9) {
                                // Fixed values in the ticker and summary slots mean type 9 records
                                // are compared on title and content only.
                                msgInfos[2] = "trick";
                                msgInfos[3] = "notifiCount";
                            }
                        }

                        if (checkNotiFilter(type, msgInfos) || true == filterNoUse(type, arg0, tricktext)) {
                            setfalg = true;
                        }

                        if (!setfalg) {

                            // A new record is appended to the type's history. For types 9, 12, 5,
                            // 44, 72 and 84 the oldest entry is dropped once five are stored; for
                            // example, a sixth type 12 record removes entry 0 and leaves five.
                            // Types 6, 8 and 19 grow without a cap until a removal clears them.
                            List<String[]> lastTwoNotifications = new ArrayList<String[]>();
                            if (mLastNotificationsList.get(type) != null) {
                                lastTwoNotifications = mLastNotificationsList.get(type);
                            }

                            if (lastTwoNotifications.size() >= 5 && (type == 9 || type == 12 ||
                                    type == 5 || type == 44 || type == 72 || type == 84)) {
                                lastTwoNotifications.remove(0);
                            }

                            lastTwoNotifications.add(msgInfos);
                            mLastNotificationsList.put(type, lastTwoNotifications);
                        }
                    }

                } else if (msg.equals("obdarel.smartband2.ACTION_NOTIFICATIONS_REMOVED")) {
                    // Clearing the history means the same content posted after a removal is
                    // broadcast again.
                    mLastNotificationsList.remove(type);
                    if (type == 7) {
                        newMissedSms = false;
                    }
                }
            } catch (Exception e) {
            }

            // setPackage restricts the broadcast to this app's own package.
            if(!setfalg){
                Intent i = new Intent(msg);
                i.setPackage(getPackageName());
                i.putExtras(notificationsBundle);
                sendBroadcast(i);
            }
        }
    }

    /**
     * @param type        the notification type
     * @param arg0        the notification
     * @param packageName the package that posted the notification
     */
    private boolean checkNotificationType(int type, Notification arg0, String packageName) {
        // Decides from Notification.flags whether a post of this type is forwarded. In every case
        // flags equal to exactly 32 are rejected, although 32 combined with other bits can pass.
        // Examples: type 2 with flags 17 passes because bit 1 is set, while flags 16 fails; type 3
        // also accepts exactly 16; types 4 and 12 reject bit 2; type 5 also rejects 0.
        boolean flagCheck = false;
        switch (type) {
            case 2:
            case 23:
                if (arg0.flags != 32 && (arg0.flags & 1) == 1)
                    flagCheck = true;
                break;
            case 3:
            case 18:
                if (arg0.flags != 32 && (((arg0.flags & 1) == 1) || (arg0.flags == 16)))
                    flagCheck = true;
                break;
            case 4:
            case 12:
                if (arg0.flags != 32 && ((arg0.flags & 2) != 2))
                    flagCheck = true;
                break;
            case 5:
                if (arg0.flags != 32 && arg0.flags != 0 && ((arg0.flags & 2) != 2))
                    flagCheck = true;
                break;
            case 6:
                if (arg0.flags != 32) {
                    // On API 21 and above, this one package passes type 6 only with flags exactly
                    // 16 or 17; every other package passes whenever flags are not 32.
                    if (Build.VERSION.SDK_INT >= 21 && packageName.equals("com.tct.email")) {
                        if (arg0.flags == 16 || arg0.flags == 17) {
                            flagCheck = true;
                        }
                    } else {
                        flagCheck = true;
                    }
                }
                break;
            case 13:
                if (arg0.flags != 32 && ((arg0.flags & 2) != 2)) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        // Type 13 on API 21 and above additionally rejects flags 537 and 793.
                        if (537 != arg0.flags && 793 != arg0.flags) {
                            flagCheck = true;
                        }
                    } else flagCheck = true;
                }
                break;
            case 16:
                // Type 16 rejects one extra exact value: 354 on API 21 and above, 98 below it.
                if (arg0.flags != 32) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (354 != arg0.flags) {
                            flagCheck = true;
                        }
                    } else {
                        if (98 != arg0.flags) {
                            flagCheck = true;
                        }
                    }
                }
                break;
            case 19:
                if (arg0.flags != 32) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (16 == arg0.flags || 17 == arg0.flags) {
                            flagCheck = true;
                        }
                    } else {
                        flagCheck = true;
                    }
                }
                break;
            case 21:
                // Both API branches reject 529, so type 21 behaves the same on every version.
                if (arg0.flags != 32) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (529 != arg0.flags) {
                            flagCheck = true;
                        }
                    } else {
                        if (529 != arg0.flags) {
                            flagCheck = true;
                        }
                    }
                }
                break;
            case 34:
                if (arg0.flags != 32 && arg0.flags != 513) {
                    flagCheck = true;
                }
                break;
            default:
                if (arg0.flags != 32) {
                    flagCheck = true;
                }
                break;
        }

        return flagCheck;
    }


    /**
     * Returns true only for a type 9 post with flags exactly 98 and a null or empty ticker, and
     * the caller then suppresses it.
     */
    private boolean filterNoUse(int type, StatusBarNotification arg0, String tricktext) {
        if (type == 9
                && 98 == arg0.getNotification().flags) {
            if (tricktext == null || tricktext.equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * check whether the notification has post twice
     *
     * @param type    the notification type
     * @param newMsgs the config infos of the notification
     */
    private boolean checkNotiFilter(int type, String[] newMsgs) {
        boolean duplicate = false;

        // Returns true when any stored record of this type matches the new one in every field. Any
        // exception is logged and treated as no match.
        List<String[]> lastTwoNotifications = mLastNotificationsList.get(type);
        try {
            if (lastTwoNotifications != null) {
                for (String[] lastnoti : lastTwoNotifications) {

                    if (lastnoti == null) {
                        continue;
                    }

                    Log.i(TAG, "checkNotiFilter_lastnoti[0]:" + lastnoti[0] + ",title:" + newMsgs[0]);
                    Log.i(TAG, "checkNotiFilter_lastnoti[1]:" + lastnoti[1] + ",content:" + newMsgs[1]);
                    Log.i(TAG, "checkNotiFilter_lastnoti[2]:" + lastnoti[2] + ",tricktext:" + newMsgs[2]);
                    Log.i(TAG, "checkNotiFilter_lastnoti[3]:" + lastnoti[3] + ",notiCount:" + newMsgs[3]);

                    boolean matched = true;
                    for (int i = 0; i < lastnoti.length; i++) {
                        if (i == 1 && type == 44) {
                            // content compared with digits ignored
                            if (!isStringAlike(lastnoti[i], newMsgs[i])) {
                                matched = false;
                                break;
                            }
                        } else if (!(lastnoti[i] == null || lastnoti[i].equals(newMsgs[i])) ||
                                (lastnoti[i] == null && newMsgs[i] != null)) {
                            matched = false;
                            break;
                        }
                    }

                    if (matched) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "checkNotiFilter error!" + e);
        }
        return duplicate;
    }

    /**
     * Strips ASCII digits and trims both strings before comparing. For example, "3 new messages"
     * and "12 new messages" both become "new messages" and match. If either is null, the result is
     * true only when both are null.
     */
    private boolean isStringAlike(String s, String t) {

        if (s != null && t != null) {
            String new_s = s.replaceAll("[0-9]", "").trim();
            String new_t = t.replaceAll("[0-9]", "").trim();
            return new_s.equals(new_t);
        }

        return s == t;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The log-packaging action hands the work to Logger.packageLogs with the receiving
            // context.
            if (Logger.ACTION_PACKAGED_LOGS.equals(action)) {
                Logger.packageLogs(context);
            }
        }
    };
}
