package com.obdarel.wearable.smartband2.settingssync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.CloudTargetManager;

/**
 * Process-wide singleton owning a looper thread. Sync requests go out as
 * ACTION_BLE_SYNC_SETTINGS_PROFILE broadcasts keyed by "extra.sync.event.id".
 */
public class SettingsSyncManager {

    private static SettingsSyncManager instance;
    private Context context;
    private SettingsChangeListener listener = null;
    private SyncThread syncThread;
    private SyncHandler syncHandler;
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("SettingsSyncManager", "====> intent: " + intent);
            // A missing extra yields event id 0.
            int eventId = intent.getIntExtra("extra.sync.event.id", 0);
            onSyncEvent(eventId);
        }
    };

    private SettingsSyncManager(Context context) {
        this.context = context;

        // syncHandler is assigned on the new thread, so it may still be null right after the
        // constructor returns.
        this.syncThread = new SyncThread("setting_sync_thread");
        this.syncThread.start();

        initListener();
    }

    /**
     * Quits the looper, which drops pending delayed syncs. The next getInstance builds a new
     * manager with a new thread.
     */
    public static void release() {
        synchronized (SettingsSyncManager.class) {
            if (null != instance) {
                instance.cleanup();
                if (null != instance.syncThread) {
                    instance.syncThread.interrupt();
                    instance.syncThread = null;
                }

                instance = null;
            }
        }
    }

    /**
     * The argument is ignored. Only the application context is kept, which is why getInstance()
     * can pass null.
     */
    public static SettingsSyncManager getInstance(Context context) {
        synchronized (SettingsSyncManager.class) {
            if (null == instance) {
                instance = new SettingsSyncManager(WearableApplication.getInstance().getApplicationContext());
            }

            return instance;
        }
    }

    public static SettingsSyncManager getInstance() {
        return getInstance(null);
    }

    private void notifyListener() {
        // Read once so the null check and the call see the same listener.
        SettingsChangeListener listener = this.listener;
        if (null != listener) {
            listener.onChanged();
        }
    }

    private void onSyncTick() {

    }

    private void scheduleSync() {
        syncHandler.sendEmptyMessageDelayed(MSG_SYNC_PERIOD, 30 * 1000l);
    }

    private void onSyncEvent(int eventId) {

    }

    private void initListener() {

    }

    private void cleanup() {

    }

    public void syncAlarmReminderStatus() {
        Log.i("SettingsSyncManager", "---syncAlarmReminderStatus---");
        // Each sync method sends the same action with its own event id; this one uses 128.
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 128);
        context.sendBroadcast(syncIntent);
    }

    public void syncAntiLossReminderStatus() {
        Log.i("SettingsSyncManager", "---syncAntiLossReminderStatus---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 129);
        context.sendBroadcast(syncIntent);
    }

    public void syncActivateOnWristRaiseStatus() {
        Log.i("SettingsSyncManager", "---syncActivateOnWristRaiseStatus---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 138);
        context.sendBroadcast(syncIntent);
    }

    public void syncInactivityReminderStatus() {
        Log.i("SettingsSyncManager", "---syncInactivityReminderStatus---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 130);
        context.sendBroadcast(syncIntent);
    }

    public void syncCalendarReminderStatus() {
        Log.i("SettingsSyncManager", "---syncCalendarReminderStatus---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 133);
        context.sendBroadcast(syncIntent);
    }

    /**
     * Static so it can be sent with any context, without creating the manager.
     */
    public static void syncPersonalInfo(Context context) {
        Log.i("SettingsSyncManager", "---syncPersonalInfo---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 5);
        context.sendBroadcast(syncIntent);
    }

    public void syncTargetValue() {
        Log.i("SettingsSyncManager", "---syncTargetValue---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 10);
        context.sendBroadcast(syncIntent);

        // The band broadcast always goes out; the cloud copy is updated only when logged in.
        if (CloudRequest.isLoggedIn()) {
            CloudTargetManager.updateCloudTarget(context);
        }
    }

    public void syncBlackLight() {
        Log.i("SettingsSyncManager", "---Black light---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 12);
        context.sendBroadcast(syncIntent);
    }

    public void syncHomeTimeZone() {
        Log.i("SettingsSyncManager", "---Home Time Zone---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 164);
        context.sendBroadcast(syncIntent);
    }

    public void syncTemperatureUnit() {
        Log.i("SettingsSyncManager", "---Temperature Unit---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 17);
        context.sendBroadcast(syncIntent);
    }

    public void syncDailyGoalReminder() {
        Log.i("SettingsSyncManager", "---Daily Goal Reminder---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        syncIntent.putExtra("extra.sync.event.id", 140);
        context.sendBroadcast(syncIntent);
    }

    private static final int MSG_SYNC_EVENT_POST = 1;
    private static final int MSG_SYNC_PERIOD = 2;

    /**
     * Each MSG_SYNC_EVENT_POST starts its own 30 s chain. A chain reposts itself until the looper
     * quits.
     */
    private class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SYNC_EVENT_POST:
                    scheduleSync();
                    break;
                case MSG_SYNC_PERIOD:
                    onSyncTick();
                    notifyListener();
                    syncHandler.sendEmptyMessageDelayed(MSG_SYNC_PERIOD, 30 * 1000);
                    break;
            }
        }
    }

    private class SyncThread extends Thread {
        private Looper looper;

        public SyncThread(String threadName) {
            super(threadName);
        }

        /**
         * Quits the looper first so Looper.loop() returns and the thread ends. looper is set in
         * run().
         */
        @Override
        public void interrupt() {
            looper.quit();
            super.interrupt();
        }

        @Override
        public void run() {
            // Must precede creating SyncHandler, whose no-argument Handler constructor needs this
            // thread's looper.
            Looper.prepare();

            looper = Looper.myLooper();
            syncHandler = new SyncHandler();

            Looper.loop();
        }
    }
}
