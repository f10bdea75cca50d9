package com.obdarel.wearable.smartband2.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.smartband2.ble.BleProtocol;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's client of its notification settings and of the band's notification frames.
 *
 * Each supported app has a notification type (its order in the app list); types up to 19 are the
 * ones a band (device type 1) shows, the watch shows all. The user's choice is kept in
 * WearableSettings twice: a set of makeKey(package, package) keys for the apps, and a "type:flag;"
 * string for the types. With nothing chosen yet every app counts as chosen.
 *
 * Frames ('Q' group):
 * <ul>
 * <li>SEND_POSTED_NOTIFICATIONS: type, posted time in seconds (4 bytes little-endian), title length,
 * title (UTF-8), text length, text (UTF-8), cut to the link's payload.</li>
 * <li>SEND_REMOVED_NOTIFICATIONS: type and posted time as above; no data removes all.</li>
 * <li>SEND_STATUS_NOTIFICATIONS: the count of chosen types, then the types.</li>
 * <li>SEND_NOTIFICATIONS_SNS_ICONS_START / _ICONS / _END: an app's icon for a type (the watch only):
 * start carries type, width, height and size (2 bytes little-endian), then the RGB565
 * little-endian pixels in payload-sized chunks, each after the last one went through, then end
 * with the type. The watch answers SEND_NOTIFICATIONS_SNS_ICONS_SUCCESS or _FAILURE.</li>
 * <li>SEND_NOTIFICATIONS_SNS_ORDER: the count of types, then the types in list order.</li>
 * </ul>
 * An icon is sent when NOTIFICATION_SEND_SELECTED_PIC_ACTION names a type, and by startSync for every
 * chosen type the watch has not got yet (WearableSettings.getNotiSendedSns). While one is on its way
 * isFinishPicFlag is false and NOTIFICATION_UPDATE_DIALOG_ACTION tells the app list to show its
 * loading dialog (1), and to hide it when done (2).
 */
public class NotificationsManagerClient {
    private static final String TAG = "NotificationsManagerClient";

    private static final int ICON_SIZE = 32;
    private static final int MAX_TITLE_BYTES = 32;

    /**
     * Package -> notification type of the apps the band knows. The phone's in-call screen is left
     * out on purpose: NotificationsListener maps its removal to type 1 itself.
     */
    private static final Map<String, Integer> APP_TYPES = new LinkedHashMap<String, Integer>();

    static {
        APP_TYPES.put("com.android.dialer", 1);
        APP_TYPES.put("com.google.android.dialer", 1);
        APP_TYPES.put("com.android.phone", 1);
        APP_TYPES.put("com.android.server.telecom", 1);
        APP_TYPES.put("com.android.calendar", 2);
        APP_TYPES.put("com.google.android.calendar", 2);
        APP_TYPES.put("com.facebook.katana", 3);
        APP_TYPES.put("com.twitter.android", 4);
        APP_TYPES.put("com.whatsapp", 5);
        APP_TYPES.put("com.android.email", 6);
        APP_TYPES.put("com.tct.email", 6);
        APP_TYPES.put("com.google.android.email", 6);
        APP_TYPES.put("com.samsung.android.email.provider", 6);
        APP_TYPES.put("com.android.mms", 7);
        APP_TYPES.put("com.android.messaging", 7);
        APP_TYPES.put("com.google.android.apps.messaging", 7);
        APP_TYPES.put("com.samsung.android.messaging", 7);
        APP_TYPES.put("com.facebook.orca", 8);
        APP_TYPES.put("com.tencent.mm", 9);
        APP_TYPES.put("com.tencent.mobileqq", 10);
        APP_TYPES.put("com.skype.raider", 11);
        APP_TYPES.put("jp.naver.line.android", 12);
        APP_TYPES.put("com.google.android.talk", 13);
        APP_TYPES.put("com.instagram.android", 14);
        APP_TYPES.put("com.viber.voip", 15);
        APP_TYPES.put("com.google.android.apps.plus", 16);
        APP_TYPES.put("com.linkedin.android", 17);
        APP_TYPES.put("com.kakao.talk", 18);
        APP_TYPES.put("com.google.android.gm", 19);
        APP_TYPES.put("org.telegram.messenger", 21);
        APP_TYPES.put("com.snapchat.android", 23);
        APP_TYPES.put("com.sina.weibo", 34);
        APP_TYPES.put("com.google.android.apps.googlevoice", 44);
        APP_TYPES.put("com.microsoft.office.outlook", 72);
        APP_TYPES.put("com.yahoo.mobile.client.android.mail", 84);
    }

    private final Context context;

    private ArrayList<AppInfo> appList;

    /**
     * The last posted packet of each type, sent again when the band connects.
     */
    private final LinkedHashMap<Integer, byte[]> pendingPackets = new LinkedHashMap<Integer, byte[]>();

    /**
     * Types whose icon is still to be sent, and the one on its way (-1 when none).
     */
    private final LinkedList<Integer> iconQueue = new LinkedList<Integer>();
    private int iconType = -1;
    private volatile boolean finishPicFlag = true;
    private boolean listening = false;
    /** Set by startSync until the icons are through and the order and notifications sent. */
    private boolean syncPending = false;

    private final CommandProtocol.DataListener iconSuccessListener = new CommandProtocol.DataListener() {
        @Override
        public boolean onData(long timestamp, int command, byte[] data) {
            onIconDone(true);
            return true;
        }
    };

    private final CommandProtocol.DataListener iconFailureListener = new CommandProtocol.DataListener() {
        @Override
        public boolean onData(long timestamp, int command, byte[] data) {
            onIconDone(false);
            return true;
        }
    };

    private final BroadcastReceiver picReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("notification_send_selected_pic", -1);
            Logger.log(TAG, "send selected pic type: " + type);
            // A band (device type 1) shows no icons.
            if (type > 0 && getDeviceType() != 1) {
                queueIcon(type);
            }
        }
    };

    public NotificationsManagerClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void openNotifications(Activity activity) {
        activity.startActivity(new Intent(activity, chooseApplicationActivity.class));
    }

    /**
     * Whether the user let the listener service of this app (className) read notifications.
     */
    public static boolean isNotificationListenerEnabled(Context context, String className) {
        ComponentName listener = new ComponentName(context.getPackageName(), className);
        if (Build.VERSION.SDK_INT >= 27) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm.isNotificationListenerAccessGranted(listener);
        }
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (enabled == null) {
            return false;
        }
        for (String name : enabled.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(name);
            if (listener.equals(cn)) {
                return true;
            }
        }
        return false;
    }

    public static long sendCommand(Command command, byte[] data) {
        return CommandManager.getInstance().sendCommand(command, data);
    }

    // ---- settings ----

    public String makeKey(String name, String number) {
        return "@name_" + name.trim() + "@number_" + number.trim();
    }

    /**
     * The type of an app whatever the user chose, -1 for an app the band does not know.
     */
    public int getNotificationTypeSimple(String packageName) {
        Integer type = packageName == null ? null : APP_TYPES.get(packageName);
        return type == null ? -1 : type;
    }

    /**
     * The type of an app the user chose (the phone always counts as chosen: its calls are sent
     * through the call log), else -1.
     */
    public int getNotificationType(String packageName) {
        int type = getNotificationTypeSimple(packageName);
        if (type <= 1) {
            return type;
        }
        Set<String> apps = WearableSettings.getInstance(context).getNotificationApps();
        if (apps != null && !apps.contains(makeKey(packageName, packageName))) {
            return -1;
        }
        return type;
    }

    /**
     * The device type of the bound band (Tracker's watch type): 1 for a band, which shows types up
     * to 19 and takes no icons.
     */
    public int getDeviceType() {
        return Tracker.getWatchType(context);
    }

    /**
     * The type of the band on the link now, as BleStateManager reports it.
     */
    public int getTrackerMode() {
        return BleStateManager.getInstance().getCurrentWatchType();
    }

    /**
     * Notifications go to the band once one is bound and the user has notify-on-watch on.
     */
    public boolean isSupported() {
        return Tracker.hasAddress(context) && WearableSettings.getInstance(context).isNotifyOnWatch();
    }

    /**
     * Messages on the watch, as CommunicationActivity stores it.
     */
    public boolean isMmsEnabled() {
        return WearableSettings.getInstance(context).isSnsReminder();
    }

    /**
     * From the "type:flag;" string; with nothing stored every type counts as chosen.
     */
    public boolean isTypeSelected(int type) {
        String info = WearableSettings.getInstance(context).getNotificationAppInfo();
        if (info == null || info.length() == 0) {
            return true;
        }
        for (String entry : info.split(";")) {
            String[] parts = entry.split(":");
            if (parts.length == 2 && parts[0].equals(Integer.toString(type))) {
                return parts[1].equals("1");
            }
        }
        return false;
    }

    private List<Integer> getSelectedTypes() {
        List<Integer> types = new ArrayList<Integer>();
        String info = WearableSettings.getInstance(context).getNotificationAppInfo();
        if (info == null) {
            return types;
        }
        for (String entry : info.split(";")) {
            String[] parts = entry.split(":");
            if (parts.length == 2 && parts[1].equals("1")) {
                try {
                    int type = Integer.parseInt(parts[0]);
                    if (type > 0 && !types.contains(type)) {
                        types.add(type);
                    }
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "bad entry " + entry);
                }
            }
        }
        return types;
    }

    /**
     * Sets the flag of one type in the "type:flag;" string, adding the entry when missing.
     */
    public void updateCheckedType(int type, boolean checked) {
        WearableSettings settings = WearableSettings.getInstance(context);
        String info = settings.getNotificationAppInfo();
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        if (info != null) {
            for (String entry : info.split(";")) {
                String[] parts = entry.split(":");
                if (parts.length != 2 || parts[0].equals("") || parts[1].equals("")) {
                    continue;
                }
                if (parts[0].equals(Integer.toString(type))) {
                    found = true;
                    sb.append(type).append(checked ? ":1;" : ":0;");
                } else {
                    sb.append(entry).append(';');
                }
            }
        }
        if (!found) {
            sb.append(type).append(checked ? ":1;" : ":0;");
        }
        settings.setNotificationAppInfo(sb.toString());
    }

    /**
     * Tells the band which types the user chose.
     */
    public void sendCheckedStatus() {
        List<Integer> types = getSelectedTypes();
        if (getDeviceType() == 1) {
            List<Integer> bandTypes = new ArrayList<Integer>();
            for (Integer type : types) {
                if (type <= 19) {
                    bandTypes.add(type);
                }
            }
            types = bandTypes;
        }
        sendCommand(Command.SEND_STATUS_NOTIFICATIONS, countAndTypes(types));
    }

    private static byte[] countAndTypes(List<Integer> types) {
        byte[] data = new byte[types.size() + 1];
        data[0] = (byte) types.size();
        for (int i = 0; i < types.size(); i++) {
            data[i + 1] = (byte) (int) types.get(i);
        }
        return data;
    }

    // ---- app list ----

    /**
     * Lists the installed apps the band knows, by type then label. The first time, every one of
     * them is chosen.
     */
    public void initAppLists(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        for (Map.Entry<String, Integer> entry : APP_TYPES.entrySet()) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(entry.getKey(), 0);
                apps.add(new AppInfo(entry.getKey(), String.valueOf(pm.getApplicationLabel(info)),
                        pm.getApplicationIcon(info), entry.getValue()));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        Collections.sort(apps);
        appList = apps;

        WearableSettings settings = WearableSettings.getInstance(context);
        if (settings.getNotificationApps() == null) {
            HashSet<String> keys = new HashSet<String>();
            StringBuilder info = new StringBuilder();
            List<Integer> types = new ArrayList<Integer>();
            for (AppInfo app : apps) {
                keys.add(makeKey(app.getPackageName(), app.getPackageName()));
                if (!types.contains(app.getOrder())) {
                    types.add(app.getOrder());
                    info.append(app.getOrder()).append(":1;");
                }
            }
            settings.setNotificationApps(keys);
            settings.setNotificationAppInfo(info.toString());
        }
        Logger.log(TAG, "initAppLists: " + apps.size() + " apps");
    }

    public ArrayList<AppInfo> getAppList() {
        return appList;
    }

    // ---- phone state ----

    /**
     * Missed calls not yet seen by the user.
     */
    public int getMissedCallCount() {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID },
                    CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                    new String[] { Integer.toString(CallLog.Calls.MISSED_TYPE), "1" }, null);
            return c == null ? 0 : c.getCount();
        } catch (SecurityException e) {
            Logger.warn(TAG, "getMissedCallCount " + e);
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Unread messages in the SMS inbox.
     */
    public int getMissedSmsCount() {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { Telephony.Sms._ID },
                    Telephony.Sms.READ + " = ?", new String[] { "0" }, null);
            return c == null ? 0 : c.getCount();
        } catch (SecurityException e) {
            Logger.warn(TAG, "getMissedSmsCount " + e);
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A type 1 notification for the latest missed call: the caller's name (or number) as title,
     * the number and the count of missed calls as text.
     */
    public Bundle buildMissedCallBundle(Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putLong("postedTime", System.currentTimeMillis());
        bundle.putString("tickerText", "");
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE },
                    CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                    new String[] { Integer.toString(CallLog.Calls.MISSED_TYPE), "1" },
                    CallLog.Calls.DATE + " DESC");
            if (c != null && c.moveToFirst()) {
                String number = c.getString(0);
                String name = c.getString(1);
                bundle.putLong("postedTime", c.getLong(2));
                bundle.putString(Notification.EXTRA_TITLE, name != null && name.length() > 0 ? name : number);
                bundle.putString(Notification.EXTRA_TEXT, (number != null ? number : "") + " (" + c.getCount() + ")");
            }
        } catch (SecurityException e) {
            Logger.warn(TAG, "buildMissedCallBundle " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bundle;
    }

    /**
     * The message notification's packet, or null when no message is unread any more.
     */
    public byte[] buildUnreadSmsPacket(Context context, Bundle extras) {
        if (getMissedSmsCount() == 0) {
            return null;
        }
        return encodeBundle(extras);
    }

    // ---- packets ----

    private static byte[] utf8(String s, int maxBytes) {
        if (s == null) {
            return new byte[0];
        }
        try {
            byte[] bytes = s.getBytes("UTF-8");
            if (bytes.length <= maxBytes) {
                return bytes;
            }
            // Cut before a continuation byte so no character is split.
            int end = maxBytes;
            while (end > 0 && (bytes[end] & 0xC0) == 0x80) {
                end--;
            }
            byte[] cut = new byte[end];
            System.arraycopy(bytes, 0, cut, 0, end);
            return cut;
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    private static void putTime(byte[] data, int offset, long millis) {
        long seconds = millis / 1000;
        data[offset] = (byte) seconds;
        data[offset + 1] = (byte) (seconds >> 8);
        data[offset + 2] = (byte) (seconds >> 16);
        data[offset + 3] = (byte) (seconds >> 24);
    }

    /**
     * A posted notification's packet, null without a type.
     */
    public byte[] encodeBundle(Bundle bundle) {
        if (bundle == null || bundle.getInt("type", -1) < 0) {
            return null;
        }
        String title = bundle.getString(Notification.EXTRA_TITLE);
        String text = bundle.getString(Notification.EXTRA_TEXT);
        if ((title == null || title.length() == 0) && (text == null || text.length() == 0)) {
            text = bundle.getString("tickerText");
        }
        int room = Math.min(BleProtocol.maxPayloadLength(), 255 + MAX_TITLE_BYTES + 7);
        byte[] titleBytes = utf8(title, MAX_TITLE_BYTES);
        byte[] textBytes = utf8(text, Math.min(255, room - 7 - titleBytes.length));
        byte[] data = new byte[7 + titleBytes.length + textBytes.length];
        data[0] = (byte) bundle.getInt("type");
        putTime(data, 1, bundle.getLong("postedTime"));
        data[5] = (byte) titleBytes.length;
        System.arraycopy(titleBytes, 0, data, 6, titleBytes.length);
        data[6 + titleBytes.length] = (byte) textBytes.length;
        System.arraycopy(textBytes, 0, data, 7 + titleBytes.length, textBytes.length);
        return data;
    }

    /**
     * A removed notification's packet: its type and posted time, null without a type.
     */
    public byte[] encodeNotification(Bundle bundle) {
        if (bundle == null || bundle.getInt("type", -1) < 0) {
            return null;
        }
        byte[] data = new byte[5];
        data[0] = (byte) bundle.getInt("type");
        putTime(data, 1, bundle.getLong("postedTime"));
        return data;
    }

    public synchronized void addPendingPacket(int type, byte[] packet) {
        pendingPackets.remove(type);
        pendingPackets.put(type, packet);
    }

    public synchronized void removePendingPacket(int type) {
        pendingPackets.remove(type);
    }

    public synchronized Map<Integer, byte[]> getPendingPackets() {
        return new LinkedHashMap<Integer, byte[]>(pendingPackets);
    }

    /**
     * Sends the kept notifications again, those a band can show on a band.
     */
    public void sendPostedNotifications() {
        boolean band = getDeviceType() == 1;
        for (Map.Entry<Integer, byte[]> entry : getPendingPackets().entrySet()) {
            if (!band || entry.getKey() <= 19) {
                sendCommand(Command.SEND_POSTED_NOTIFICATIONS, entry.getValue());
            }
        }
    }

    // ---- notification texts ----

    /**
     * The texts of the notification's normal view, in layout order, or null.
     */
    public String[] getContentViewTexts(Notification notification) {
        return getTexts(notification, false);
    }

    /**
     * The texts of the notification's expanded view, in layout order, or null.
     */
    public String[] getBigContentViewTexts(Notification notification) {
        return getTexts(notification, true);
    }

    /**
     * The notification's own view, or the one its builder makes (API 24+, where apps set none).
     */
    private String[] getTexts(Notification notification, boolean big) {
        try {
            RemoteViews views = big ? notification.bigContentView : notification.contentView;
            if (views == null && Build.VERSION.SDK_INT >= 24) {
                Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification);
                views = big ? builder.createBigContentView() : builder.createContentView();
            }
            if (views == null) {
                return null;
            }
            View view = views.apply(context, new FrameLayout(context));
            List<String> texts = new ArrayList<String>();
            collectTexts(view, texts);
            return texts.isEmpty() ? null : texts.toArray(new String[texts.size()]);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "getTexts " + e);
            return null;
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public String getTitle(String[] texts) {
        return texts != null && texts.length > 0 ? texts[0] : null;
    }

    public String getText(String[] texts) {
        return texts != null && texts.length > 1 ? texts[1] : null;
    }

    /**
     * The body of an expanded view: its last text after the title.
     */
    public String selectText(int type, String[] texts) {
        return texts != null && texts.length > 1 ? texts[texts.length - 1] : null;
    }

    // ---- icons and sync ----

    public void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        Command.SEND_NOTIFICATIONS_SNS_ICONS_SUCCESS.registerCallback(iconSuccessListener);
        Command.SEND_NOTIFICATIONS_SNS_ICONS_FAILURE.registerCallback(iconFailureListener);
        context.registerReceiver(picReceiver, new IntentFilter(BroadcastActions.NOTIFICATION_SEND_SELECTED_PIC_ACTION));
    }

    public void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;
        Command.SEND_NOTIFICATIONS_SNS_ICONS_SUCCESS.unregisterCallback(iconSuccessListener);
        Command.SEND_NOTIFICATIONS_SNS_ICONS_FAILURE.unregisterCallback(iconFailureListener);
        context.unregisterReceiver(picReceiver);
    }

    /**
     * False while an icon is on its way to the watch.
     */
    public boolean isFinishPicFlag() {
        return finishPicFlag;
    }

    /**
     * On connecting a watch: the chosen types, the icons it lacks, the order of the types, then the
     * kept notifications.
     */
    public void startSync() {
        sendCheckedStatus();
        Set<String> sent = WearableSettings.getInstance(context).getNotiSendedSns();
        synchronized (this) {
            syncPending = true;
            // All are queued before the first goes, so the sync cannot finish half-way.
            for (Integer type : getSelectedTypes()) {
                if ((sent == null || !sent.contains(Integer.toString(type))) && type != iconType
                        && !iconQueue.contains(type)) {
                    iconQueue.add(type);
                }
            }
            if (iconType == -1 && !iconQueue.isEmpty()) {
                sendNextIcon();
            }
        }
        finishSyncIfIdle();
    }

    private void finishSyncIfIdle() {
        synchronized (this) {
            if (!syncPending || iconType != -1 || !iconQueue.isEmpty()) {
                return;
            }
            syncPending = false;
        }
        List<Integer> order = new ArrayList<Integer>();
        if (appList == null) {
            initAppLists(context);
        }
        for (AppInfo app : appList) {
            if (!order.contains(app.getOrder()) && isTypeSelected(app.getOrder())) {
                order.add(app.getOrder());
            }
        }
        sendCommand(Command.SEND_NOTIFICATIONS_SNS_ORDER, countAndTypes(order));
        sendPostedNotifications();
    }

    private synchronized void queueIcon(int type) {
        if (type == iconType || iconQueue.contains(type)) {
            return;
        }
        iconQueue.add(type);
        if (iconType == -1) {
            sendNextIcon();
        }
    }

    private void sendUpdateDialog(int value) {
        Intent intent = new Intent(BroadcastActions.NOTIFICATION_UPDATE_DIALOG_ACTION);
        intent.putExtra("notification_update_dialog", value);
        context.sendBroadcast(intent);
    }

    private synchronized void sendNextIcon() {
        while (!iconQueue.isEmpty()) {
            int type = iconQueue.removeFirst();
            byte[] pixels = iconPixels(type);
            if (pixels == null) {
                Logger.warn(TAG, "no icon for type " + type);
                continue;
            }
            iconType = type;
            finishPicFlag = false;
            sendUpdateDialog(1);
            byte[] start = new byte[] { (byte) type, (byte) ICON_SIZE, (byte) ICON_SIZE, (byte) pixels.length,
                    (byte) (pixels.length >> 8) };
            sendIconPart(Command.SEND_NOTIFICATIONS_SNS_ICONS_START, start, pixels, 0);
            return;
        }
        iconType = -1;
        finishPicFlag = true;
        sendUpdateDialog(2);
    }

    /**
     * Sends one frame of the icon; when it went through, the next chunk from offset, then the end.
     */
    private void sendIconPart(Command command, byte[] data, final byte[] pixels, final int offset) {
        final int type = iconType;
        CommandManager.getInstance().sendCommand(command, data, new CommandManager.ResultCallback() {
            @Override
            public void onResult(long sid) {
                if (type != iconType) {
                    return;
                }
                if (offset < pixels.length) {
                    int length = Math.min(BleProtocol.maxPayloadLength(), pixels.length - offset);
                    byte[] chunk = new byte[length];
                    System.arraycopy(pixels, offset, chunk, 0, length);
                    sendIconPart(Command.SEND_NOTIFICATIONS_SNS_ICONS, chunk, pixels, offset + length);
                } else if (offset == pixels.length) {
                    sendIconPart(Command.SEND_NOTIFICATIONS_SNS_ICONS_END, new byte[] { (byte) type }, pixels,
                            offset + 1);
                }
            }

            @Override
            public void onResultCode(long sid, int code) {
                Logger.warn(TAG, "icon of type " + type + " not sent: " + code);
                if (type == iconType) {
                    onIconDone(false);
                }
            }
        });
    }

    private void onIconDone(boolean success) {
        synchronized (this) {
            if (iconType == -1) {
                return;
            }
            Logger.log(TAG, "icon of type " + iconType + (success ? " stored" : " failed"));
            if (success) {
                WearableSettings settings = WearableSettings.getInstance(context);
                Set<String> sent = settings.getNotiSendedSns();
                HashSet<String> updated = sent == null ? new HashSet<String>() : new HashSet<String>(sent);
                updated.add(Integer.toString(iconType));
                settings.setNotiSendedSns(updated);
            }
            iconType = -1;
            sendNextIcon();
        }
        finishSyncIfIdle();
    }

    /**
     * The icon of an installed app of the type, ICON_SIZE square, as RGB565 little-endian, or null.
     */
    private byte[] iconPixels(int type) {
        PackageManager pm = context.getPackageManager();
        for (Map.Entry<String, Integer> entry : APP_TYPES.entrySet()) {
            if (entry.getValue() != type) {
                continue;
            }
            Drawable icon;
            try {
                icon = pm.getApplicationIcon(entry.getKey());
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
            icon.draw(canvas);
            byte[] data = new byte[ICON_SIZE * ICON_SIZE * 2];
            int i = 0;
            for (int y = 0; y < ICON_SIZE; y++) {
                for (int x = 0; x < ICON_SIZE; x++) {
                    int argb = bitmap.getPixel(x, y);
                    int rgb565 = ((argb >> 8) & 0xF800) | ((argb >> 5) & 0x07E0) | ((argb >> 3) & 0x001F);
                    data[i++] = (byte) rgb565;
                    data[i++] = (byte) (rgb565 >> 8);
                }
            }
            bitmap.recycle();
            return data;
        }
        return null;
    }
}
