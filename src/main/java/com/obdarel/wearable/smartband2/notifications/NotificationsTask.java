/*
 * Relays phone notification events to a connected wearable and keeps per-app notification settings
 * in step with package installs, removals and replacements. onCreate builds a
 * NotificationsManagerClient, registers data listeners for the two notification commands, and
 * registers two receivers; onDestroy undoes the registrations and stops listening.
 * notificationReceiver turns posted and removed notification extras into packets, tracks posted
 * ones as pending, and sends them according to watch type; it also clears the record of sent SNS
 * types on some BLE events. packageReceiver rewrites the stored "type:value;" app info string and
 * the set of checked apps, carrying a removed app's value over to a later replacement. onConnect
 * waits one second before pushing notification state to the watch.
 */
package com.obdarel.wearable.smartband2.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.HashSet;

public class NotificationsTask extends Task {

    private static final String TAG = "NotificationsTask";

    /**
     * Created when the task is constructed, so it is bound to the looper of that thread; used only
     * for the delayed work in onConnect.
     */
    private Handler handler = new Handler();

    private TelephonyManager telephonyManager;

    private NotificationsManagerClient notificationsManager;

    /**
     * Set to true and saved to settings on pairing and ROM-change events.
     */
    private boolean blePaired = false;

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "NotificationsChangedReceiver intent:" + intent);

            // The "type" extra picks how the packet is built: 1 is a missed call, 7 is unread SMS,
            // and any other value, including -1 when the extra is absent, encodes the extras as
            // they come.
            if (intent.getAction().equals("obdarel.smartband2.ACTION_NOTIFICATIONS_POSTED")) {

                int pkgType = intent.getExtras().getInt("type", -1);
                byte[] bytes;
                if (pkgType == 1) {

                    // Fetched again on each missed-call event.
                    telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        // Skip while a call is ringing or active
                        return;
                    }

                    // Nothing is sent while a call is ringing or active, or when the missed-call
                    // count is zero.
                    if (0 == notificationsManager.getMissedCallCount()) {
                        return;
                    }

                    bytes = notificationsManager.encodeBundle(notificationsManager.buildMissedCallBundle(context));

                } else if (pkgType == 7) {
                    // A null packet from the SMS builder means there is nothing to send, so the
                    // event ends here.
                    bytes = notificationsManager.buildUnreadSmsPacket(context,
                            intent.getExtras());
                    if (bytes == null) {
                        return;
                    }

                } else {
                    bytes = notificationsManager.encodeBundle(intent.getExtras());
                }

                if (bytes == null) {
                    return;
                }

                // The packet is kept as pending before any send check, so it is kept even when the
                // watch-type rules below skip the send.
                if (Tracker.hasAddress(NotificationsTask.this.context)) {
                    notificationsManager.addPendingPacket(pkgType, bytes);
                }
                
                // Watch type 1 sends only types up to 19; other watch types send only once the
                // finish-pic flag is set. Example: a type 25 packet on watch type 1 is kept as
                // pending but never sent here.
                if (Tracker.getWatchType(NotificationsTask.this.context) == 1) {
                    if (pkgType <= 19) {
                        notificationsManager.sendCommand(Command.SEND_POSTED_NOTIFICATIONS, bytes);
                    }
                } else {
                    Logger.log(TAG, "NotificationsManagerClient.getFinishPicFlag(): " + notificationsManager.isFinishPicFlag());
                    if (notificationsManager.isFinishPicFlag()) {
                        notificationsManager.sendCommand(Command.SEND_POSTED_NOTIFICATIONS, bytes);
                    }
                }

            } else if (intent.getAction().equals("obdarel.smartband2.ACTION_NOTIFICATIONS_REMOVED")) {

                // Encoded before the pending entry is dropped, and the pending entry is dropped
                // even when encoding yields null.
                byte[] bytes = notificationsManager.encodeNotification(intent.getExtras());
                // Bundle.getInt without a default yields 0 when "type" is absent.
                int removeType = intent.getExtras().getInt("type");
                notificationsManager.removePendingPacket(removeType);

                Log.i(TAG, "remove getNotificationsToLocal:"
                        + notificationsManager.getPendingPackets());

                if (bytes == null) {
                    return;
                }

                if (Tracker.getWatchType(NotificationsTask.this.context) == 1) {
                    if (removeType <= 19) {
                        notificationsManager.sendCommand(Command.SEND_REMOVED_NOTIFICATIONS, bytes);
                    }
                } else {
                    if (notificationsManager.isFinishPicFlag()) {
                        notificationsManager
                                .sendCommand(Command.SEND_REMOVED_NOTIFICATIONS, bytes);
                    }
                }
            } else if (intent.getAction().equals(BleStateManager.ACTION_BLE_CONNECT_STATUS)) {
                int ble_status = intent.getIntExtra("extra.connect.status", -1);
                Log.d(TAG, "ble_status: " + ble_status);
                // Only status 12 with reason 13 or 15 clears the sent-SNS record and marks the
                // band paired; a missing reason defaults to 16 and does nothing.
                if (12 == ble_status) {
                    int reason = intent.getIntExtra("extra.connect.reason", 16);
                    Log.d(TAG, "reason: " + reason);
                    switch (reason) {
                        case 13:
                        case 15:
                            WearableSettings settings = WearableSettings.getInstance(context);
                            settings.setNotiSendedSns(null);
                            blePaired = true;
                            settings.setNotiBlePair(blePaired);
                            Logger.log(TAG, "IsBlePair: " + blePaired);
                            break;
                        default:
                            break;
                    }
                }
            } else if (intent.getAction().equals(BleStateManager.ACTION_BLE_CONNECT_COMMAND)) {
                int connect_command = intent.getIntExtra("extra.connect.command", -1);
                Log.d(TAG, "command = " + connect_command);
                // Command 6 clears the sent-SNS record, so every SNS type counts as unsent again.
                if (connect_command == 6) {
                    WearableSettings settings = WearableSettings.getInstance(context);
                    settings.setNotiSendedSns(null);
                }
            } else if (intent.getAction().equals("key_setting_sns_reminder")) {
                WearableSettings settings = WearableSettings.getInstance(context);
                boolean isChecked = settings.isSnsReminder();
                Log.d(TAG, "mms_status: " + isChecked);

                // Unchecked cast; the stored set may be null, which the check below treats as
                // "nothing sent yet".
                HashSet<String> sendedSns = (HashSet<String>) settings.getNotiSendedSns();
                // Type 7 is switched on or off to match the reminder setting, and the new checked
                // state is sent before the picture request below.
                notificationsManager.updateCheckedType(7, isChecked);
                notificationsManager.sendCheckedStatus();
                // A picture for type 7 is requested only when the reminder is on and "7" is not
                // yet in the sent set.
                if (isChecked && (sendedSns == null || !sendedSns.contains(Integer.toString(7)))) {
                    Intent i = new Intent(BroadcastActions.NOTIFICATION_SEND_SELECTED_PIC_ACTION);
                    i.putExtra("notification_send_selected_pic", 7);
                    NotificationsTask.this.context.sendBroadcast(i);
                }
            } else if (intent.getAction().equals(BleStateManager.ACTION_WATCH_ROM_CHANGE)) {
                // A watch ROM change resets the sent-SNS record and marks the band paired, the
                // same as a pairing event.
                WearableSettings settings = WearableSettings.getInstance(context);
                settings.setNotiSendedSns(null);
                blePaired = true;
                settings.setNotiBlePair(blePaired);
                Logger.log(TAG, "ver_changed_IsBlePair: " + blePaired);
            }
        }
    };

    /**
     * Handles install, removal and replacement of apps that have a notification type; packages
     * whose type is not positive are ignored.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        // These two fields live as long as this receiver and link a removal to a later replacement
        // of an app with the same type; -1 and null mean nothing is remembered.
        int lastPackageType = -1;
        String lastPackageOpened = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                Uri dataUri = intent.getData();
                String packageName = dataUri.getSchemeSpecificPart();
                Log.d(TAG, "removed_packageName = " + packageName);
                int notificationType = notificationsManager
                        .getNotificationTypeSimple(packageName);
                if (notificationType > 0) {
                    WearableSettings settings = WearableSettings.getInstance(context);

                    HashSet<String> notificationApps = (HashSet<String>) settings
                            .getNotificationApps();
                    // The checked-app key is built from the package name passed as both arguments.
                    String key = notificationsManager.makeKey(packageName, packageName);

                    String info = settings.getNotificationAppInfo();
                    if (info != null) {
                        StringBuffer sb = new StringBuffer();
                        // Each "type:value" entry of another positive type is kept; the entry of
                        // the removed type is dropped and its value remembered; malformed entries
                        // and non-positive types are dropped. Example: "3:1;5:0;" with type 3
                        // removed becomes "5:0;" and remembers 3 and "1". A non-numeric type makes
                        // Integer.valueOf throw NumberFormatException.
                        for (String cfgApp : info.split(";")) {
                            if (cfgApp == null) {
                                continue;
                            }
                            String[] splitValue = cfgApp.split(":");
                            if (splitValue.length != 2 || splitValue[0].equals("") || splitValue[1].equals("")) {
                                // do nothing
                            } else {
                                int type = Integer.valueOf(splitValue[0]);
                                if (type != notificationType && type > 0) {
                                    // save other apps
                                    String broadcast = cfgApp + ";";
                                    sb.append(broadcast);
                                } else if (type == notificationType) {
                                    // handle removed apps
                                    // record
                                    lastPackageType = notificationType;
                                    lastPackageOpened = splitValue[1];
                                }
                            }
                        }
                        // Stored only when some info already existed; with null info nothing is
                        // rewritten, but the checked set below is still updated.
                        settings.setNotificationAppInfo(sb.toString());
                    }

                    // handle check box
                    if (notificationApps == null) {
                        notificationApps = new HashSet<String>();
                    }
                    if (notificationApps.contains(key)) {
                        notificationApps.remove(key);
                    }
                    // The set is saved even when the key was not in it, then the checked state is
                    // sent.
                    settings.setNotificationApps(notificationApps);
                    notificationsManager.sendCheckedStatus();
                }

            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                Uri dataUri = intent.getData();
                String packageName = dataUri.getSchemeSpecificPart();
                Log.d(TAG, "added_packageName = " + packageName);
                int notificationType = notificationsManager
                        .getNotificationTypeSimple(packageName);
                // found it
                if (notificationType > 0) {
                    // add new info to settings
                    WearableSettings settings = WearableSettings.getInstance(context);

                    String info = settings.getNotificationAppInfo();
                    // Example: type 5 appends "5:0;". Nothing is stored when no info string exists
                    // yet, and an existing entry of that type is not checked for.
                    String addition = Integer.toString(notificationType) + ":0;";
                    if (info != null) {
                        info += addition;
                        settings.setNotificationAppInfo(info);
                    }
                }

            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                Uri dataUri = intent.getData();
                String packageName = dataUri.getSchemeSpecificPart();
                Log.d(TAG, "replaced_packageName = " + packageName);
                Log.d(TAG, "lastPackageType = " + lastPackageType + "," +
                        "lastPackageOpened = " + lastPackageOpened);
                int newInstallType = notificationsManager
                        .getNotificationTypeSimple(packageName);
                // Restores settings only when the replaced package has the same positive type as
                // the last removal and a value was remembered for it.
                if (newInstallType > 0 && lastPackageType == newInstallType && lastPackageOpened != null) {
                    WearableSettings settings = WearableSettings.getInstance(context);
                    // handle setting
                    String info = settings.getNotificationAppInfo();
                    if (info != null) {
                        StringBuffer sb = new StringBuffer();
                        for (String cfgApp : info.split(";")) {
                            if (cfgApp == null) {
                                continue;
                            }
                            String[] splitValue = cfgApp.split(":");
                            if (splitValue.length != 2 || splitValue[0].equals("") || splitValue[1].equals("")) {
                                // do nothing
                            } else {
                                int type = Integer.valueOf(splitValue[0]);
                                // Entries of other positive types are kept; each entry of this
                                // type gets the remembered value. Example: "3:0;5:0;" with 3 and
                                // "1" remembered becomes "3:1;5:0;".
                                if (type != newInstallType && type > 0) {
                                    // save other apps
                                    String broadcast = cfgApp + ";";
                                    sb.append(broadcast);
                                } else if (type == newInstallType) {
                                    // handle new installed app
                                    // restore original settings
                                    String broadcast = Integer.valueOf(splitValue[0]).intValue()
                                            + ":" + lastPackageOpened + ";";
                                    sb.append(broadcast);
                                }
                            }
                        }
                        settings.setNotificationAppInfo(sb.toString());
                    }
                    
                    // handle check box
                    HashSet<String> notificationApps = (HashSet<String>) settings
                            .getNotificationApps();
                    String key = notificationsManager.makeKey(packageName, packageName);
                    if (notificationApps == null) {
                        notificationApps = new HashSet<String>();
                    }
                    // The app is checked again only when the remembered value is "1".
                    if (lastPackageOpened.equals("1") && !notificationApps.contains(key)) {
                        notificationApps.add(key);
                    }
                    settings.setNotificationApps(notificationApps);
                    notificationsManager.sendCheckedStatus();

                    // Reset variables
                    lastPackageType = -1;
                    lastPackageOpened = null;
                }
            }
        }
    };

    @Override
    public void onCreate(final Context context) {
        super.onCreate(context);

        this.context = context;
        Log.d(TAG, "onCreate: " );

        // The manager must exist and be listening before the receivers are registered, because
        // both receivers call it.
        notificationsManager = new NotificationsManagerClient(context);
        notificationsManager.initAppLists(context);
        notificationsManager.startListening();

        // Both listeners accept data and ignore it.
        CommandProtocol.Command.SEND_POSTED_NOTIFICATIONS
                .registerCallback(new PostedNotificationsListener());
        CommandProtocol.Command.SEND_REMOVED_NOTIFICATIONS
                .registerCallback(new RemovedNotificationsListener());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("obdarel.smartband2.ACTION_NOTIFICATIONS_POSTED");
        intentFilter.addAction("obdarel.smartband2.ACTION_NOTIFICATIONS_REMOVED");
        intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
        intentFilter.addAction("key_setting_sns_reminder");
        intentFilter.addAction(BleStateManager.ACTION_WATCH_ROM_CHANGE);
        context.registerReceiver(notificationReceiver, intentFilter);

        IntentFilter intentFilterPackage = new IntentFilter();
        intentFilterPackage.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilterPackage.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilterPackage.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a "package:" URI, so the filter needs this scheme to match
        // them; the package name is read from that URI.
        intentFilterPackage.addDataScheme("package");
        context.registerReceiver(packageReceiver, intentFilterPackage);
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onCreate having run.
        context.unregisterReceiver(notificationReceiver);
        context.unregisterReceiver(packageReceiver);

        if (notificationsManager != null) {
            notificationsManager.stopListening();
        }

        super.onDestroy();
    }

    @Override
    public void onConnect() {
        super.onConnect();

        // Runs one second after connecting: a removed-notifications command with no payload goes
        // first, then watch type 1 gets all posted notifications and other types start a sync.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationsManagerClient.sendCommand(Command.SEND_REMOVED_NOTIFICATIONS, (byte[]) null);

                int watchType = Tracker.getWatchType(context);
                Log.d(TAG, "watchType: " + watchType);
                if (watchType == 1) {
                    notificationsManager.sendPostedNotifications();
                } else {
                    notificationsManager.startSync();
                }
            }
        }, 1000);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
    }


    /**
     * Returns true and reads neither the timestamp nor the data.
     */
    class PostedNotificationsListener implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long timestamp, int command, byte[] data) {

            return true;
        }
    }

    /**
     * Also returns true without looking at the data.
     */
    class RemovedNotificationsListener implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long timestamp, int command, byte[] data) {


            return true;
        }
    }

    @Override
    public void run() {
        // Delegates each run to update().
        update();
    }

}
