/*
 * Singleton that asks for settings to be pushed to the band by broadcasting a sync action with an
 * event id, and re-sends each request until the band confirms it. Its receiver hears every such
 * broadcast, including its own, adds each id to pendingEvents, and removes it on a success
 * broadcast. A looper thread owns SyncHandler, whose first message starts a 30 s tick; each tick
 * re-broadcasts pending ids in one BLE state, drops those at MAX_SYNC_TRIES, notifies the listener
 * and reschedules itself. release() unregisters the receiver, clears the queue and quits the
 * looper.
 */
package com.obdarel.wearable.smartband2.settingssync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.CloudTargetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsSyncManager {

    private static SettingsSyncManager instance;
    private Context context;
    private SettingsChangeListener listener = null;
    private SyncThread syncThread;
    private SyncHandler syncHandler;
    /**
     * Registered without a handler, so onReceive runs on the main thread; pendingEvents is
     * therefore guarded by a lock it shares with the sync thread.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("SettingsSyncManager", "====> intent: " + intent);
            // An intent without the extra is tracked as event 0.
            int eventId = intent.getIntExtra("extra.sync.event.id", 0);
            onSyncEvent(intent.getAction(), eventId);
        }
    };

    private SettingsSyncManager(Context context) {
        this.context = context;

        // The thread starts before any handler exists; syncHandler stays null until run() creates
        // it, which onSyncEvent checks for.
        this.syncThread = new SyncThread("setting_sync_thread");
        this.syncThread.start();

        initListener();
    }

    public static void release() {
        synchronized (SettingsSyncManager.class) {
            // The receiver is unregistered and queued messages removed before the looper quits; a
            // later getInstance builds a new manager with a new thread.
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

    public static SettingsSyncManager getInstance(Context context) {
        synchronized (SettingsSyncManager.class) {
            if (null == instance) {
                // The context argument is not used and the manager always holds the application
                // context, which is why getInstance() can pass null.
                instance = new SettingsSyncManager(WearableApplication.getInstance().getApplicationContext());
            }

            return instance;
        }
    }

    public static SettingsSyncManager getInstance() {
        return getInstance(null);
    }

    private void notifyListener() {
        // Read once into a local, so a change to the field between the check and the call cannot
        // null it.
        SettingsChangeListener listener = this.listener;
        if (null != listener) {
            listener.onChanged();
        }
    }

    /**
     * Sends again every request the band has not confirmed yet, while the band is logged in. An
     * event gets MAX_SYNC_TRIES sends in all; after that it is dropped.
     */
    private void onSyncTick() {
        // In any other BLE state the tick is skipped without counting a try, and the chain still
        // reposts.
        if (BleStateManager.getInstance().getBleState() != 12) {
            return;
        }
        List<Integer> resend = new ArrayList<Integer>();
        synchronized (pendingEvents) {
            // Iterates a copy of the keys because entries are removed inside the loop. Example: a
            // new request holds 1; the first tick makes it 2 and re-sends, the second makes it 3
            // and re-sends, and the third sees 3 and drops it.
            for (Integer eventId : new ArrayList<Integer>(pendingEvents.keySet())) {
                int tries = pendingEvents.get(eventId);
                if (tries >= MAX_SYNC_TRIES) {
                    Log.w("SettingsSyncManager", "sync event " + eventId + " dropped after " + tries + " tries");
                    pendingEvents.remove(eventId);
                } else {
                    pendingEvents.put(eventId, tries + 1);
                    resend.add(eventId);
                }
            }
        }
        // Broadcasts go out after the lock is released; the receiver sees them as requests but
        // leaves their counts alone, since the ids are already pending.
        for (Integer eventId : resend) {
            Log.i("SettingsSyncManager", "---resync event " + eventId + "---");
            Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
            syncIntent.putExtra("extra.sync.event.id", eventId.intValue());
            context.sendBroadcast(syncIntent);
        }
    }

    private void scheduleSync() {
        // 30 * 1000l is 30000 ms as a long.
        syncHandler.sendEmptyMessageDelayed(MSG_SYNC_PERIOD, 30 * 1000l);
    }

    /**
     * A request (from this manager or any screen) is kept as pending until SettingTask reports
     * the band's confirmation; a failure leaves it pending for the next tick. The first pending
     * request starts the 30 s tick chain.
     */
    private void onSyncEvent(String action, int eventId) {
        if (BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE.equals(action)) {
            synchronized (pendingEvents) {
                // A repeated request keeps its current count, so it does not restart its tries.
                if (!pendingEvents.containsKey(eventId)) {
                    pendingEvents.put(eventId, 1);
                }
            }
            Handler handler = syncHandler;
            // The field is read once because it may still be null before the thread's run() sets
            // it; without a handler the event stays pending but no tick starts.
            if (handler != null && !handler.hasMessages(MSG_SYNC_PERIOD)
                    && !handler.hasMessages(MSG_SYNC_EVENT_POST)) {
                handler.sendEmptyMessage(MSG_SYNC_EVENT_POST);
            }
        } else if (BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS.equals(action)) {
            // Removing an id that is not pending does nothing; the failure action is registered
            // but falls through both branches.
            synchronized (pendingEvents) {
                pendingEvents.remove(eventId);
            }
        }
    }

    private void initListener() {
        IntentFilter filter = new IntentFilter(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        filter.addAction(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS);
        filter.addAction(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_FAILURE);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(syncReceiver, filter);
        }
    }

    private void cleanup() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is logged so release can go on.
            context.unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException e) {
            Log.w("SettingsSyncManager", "receiver not registered", e);
        }
        if (syncHandler != null) {
            // A null token removes every queued message, which ends the tick chain.
            syncHandler.removeCallbacksAndMessages(null);
        }
        synchronized (pendingEvents) {
            pendingEvents.clear();
        }
    }

    public void syncAlarmReminderStatus() {
        Log.i("SettingsSyncManager", "---syncAlarmReminderStatus---");
        Intent syncIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        // Each sync method broadcasts its own fixed event id, which the receiver then tracks like
        // any other request.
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
     * Static and uses the given context, so it needs no instance; the broadcast is still tracked
     * whenever an instance's receiver is registered.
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

        // The target is also pushed to the cloud, but only while logged in there.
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
    private static final int MAX_SYNC_TRIES = 3;

    /** Event id -> sends so far, for requests the band has not confirmed. */
    private final Map<Integer, Integer> pendingEvents = new HashMap<Integer, Integer>();

    /**
     * Each MSG_SYNC_EVENT_POST starts its own 30 s chain, and onSyncEvent posts one only while no
     * chain runs. A chain reposts itself until the looper quits.
     */
    private class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SYNC_EVENT_POST:
                    // The first tick is posted 30 s later, not run at once.
                    scheduleSync();
                    break;
                case MSG_SYNC_PERIOD:
                    onSyncTick();
                    notifyListener();
                    // Reposts even when pendingEvents is empty, so after the first request the
                    // tick and the listener notification keep running every 30 s.
                    syncHandler.sendEmptyMessageDelayed(MSG_SYNC_PERIOD, 30 * 1000);
                    break;
            }
        }
    }

    private class SyncThread extends Thread {
        /**
         * Written and read under the thread's own lock, which interrupt() and run() share.
         */
        private Looper looper;

        public SyncThread(String threadName) {
            super(threadName);
        }

        /**
         * Quits the looper first so Looper.loop() returns and the thread ends. looper is set in
         * run(); if run() has not set it yet, run() sees the interrupt and never loops.
         */
        @Override
        public synchronized void interrupt() {
            if (looper != null) {
                looper.quit();
            }
            super.interrupt();
        }

        @Override
        public void run() {
            // Prepared before the lock so the SyncHandler built below binds to this thread's
            // looper.
            Looper.prepare();

            synchronized (this) {
                if (isInterrupted()) {
                    return;
                }
                looper = Looper.myLooper();
                // Created here and not in the constructor because Handler() takes the current
                // thread's looper.
                syncHandler = new SyncHandler();
            }

            Looper.loop();
        }
    }
}
