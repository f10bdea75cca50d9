/*
 * Keeps one process-wide view of the band's Bluetooth LE connection state. It binds to
 * BleCmdService, wraps the binder in a BleDeviceHelper and turns the raw state codes it reports
 * into a small set of status codes. A receiver registered for the app's own broadcasts does three
 * things: it records the watch type, stores an override status taken from connection-status
 * broadcasts, and rebinds when the command service is created or destroyed. getBleState returns
 * the override for watch type 4 and the mapped code otherwise. It also caches the latest real-time
 * sleep value under a lock, and the value expires by time of day and age.
 */
package com.obdarel.wearable.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.ble.BleCmdService;
import com.obdarel.wearable.smartband2.ble.BleDeviceHelper;
import com.obdarel.wearable.smartband2.ble.BleProtocol;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;

public class BleStateManager {
        
    private BleDeviceHelper bleClient;

    /**
     * Every action is this prefix plus a suffix, so ACTION_BLE_CONNECT_STATUS is
     * "action.com.obdarel.wearable.common.BleStateManager.ble.connect.status"; renaming or moving
     * the class changes every action string.
     */
    private static final String ACTION_PREFIX = "action." + BleStateManager.class.getName()
            + ".";

    public static final String ACTION_STBLE_ON_CREATE = ACTION_PREFIX
            + "stbleservice.oncreate";

    public static final String ACTION_STBLE_ON_DESTROY = ACTION_PREFIX
            + "stbleservice.ondestory";

    public static final String ACTION_MTK_SERVICE_ON_CREATE = ACTION_PREFIX
            + "mtkservice.oncreate";

    public static final String ACTION_BLE_ALARM_TIMER = ACTION_PREFIX
            + "bleservice.alarm.timer";

    public static final String ACTION_BLE_HIGH_SPEED = ACTION_PREFIX
            + "ble.high.speed";

    public static final String ACTION_ACTIVITY_BACKGROUND = ACTION_PREFIX
            + "activity.background";

    public static final String ACTION_BLE_NEED_BIND = ACTION_PREFIX
            + "ble.need.bind";

    public static final String ACTION_BLE_BIND_RESULT = ACTION_PREFIX
            + "ble.bind.result";

    public static final String ACTION_OTA_COMMAND = ACTION_PREFIX
            + "ota.command";

    public static final String ACTION_OTA_RESULT = ACTION_PREFIX + "ota.RESULT";
    public static final String ACTION_OTA_PROGRESS = ACTION_PREFIX + "ota.Progress";

    public static final String ACTION_BLE_CONNECT_COMMAND = ACTION_PREFIX
            + "ble.connect.command";

    public static final String ACTION_BLE_SPEED_TEST = ACTION_PREFIX
            + "ble.SpeedTest";

    /** Signature permission (see the manifest) that a sender to the app's receivers must hold. */
    public static final String PERMISSION_BROADCAST = "com.obdarel.wearable.smartband2.permission.BROADCAST";

    public static final String ACTION_BLE_TEST_RESULT = ACTION_PREFIX
            + "ble.Test.result";
    
    //Memory Dump
    public static final String ACTION_MEMORY_DUMP_SUCCESS = ACTION_PREFIX + "memoryDump.success";
    public static final String ACTION_MEMORY_DUMP_FAIL = ACTION_PREFIX + "memoryDump.fail";
    public static final String ACTION_MEMORY_DUMP_PROGRESS = ACTION_PREFIX + "memoryDump.progress";
    public static final String ACTION_MEMORY_DUMP_START = ACTION_PREFIX + "memoryDump.start";
    public static final String ACTION_MEMORY_DUMP_VALUE = ACTION_PREFIX + "memoryDump.value";
    //band_fs
    public static final String ACTION_BAND_FS_SUCCESS = ACTION_PREFIX + "BAND_FS.success";
    public static final String ACTION_BAND_FS_FAIL = ACTION_PREFIX + "BAND_FS.fail";
    public static final String ACTION_BAND_FS_PROGRESS = ACTION_PREFIX + "BAND_FS.progress";
    public static final String ACTION_BAND_FS_START = ACTION_PREFIX + "BAND_FS.start";
    public static final String ACTION_BAND_FS_VALUE = ACTION_PREFIX + "BAND_FS.value";

    public static final String ACTION_BLE_READ_RSSI = ACTION_PREFIX
            + "ble.connect.readRssi";

    public static final String ACTION_BLE_CONNECT_INFORMATION = ACTION_PREFIX
            + "ble.connect.information";

    /**
     * Read here with the int extras "extra.connect.status" (default -1) and
     * "extra.connect.watch_type" (default 0); CoreService also reads "extra.connect.reason" from
     * it.
     */
    public static final String ACTION_BLE_CONNECT_STATUS = ACTION_PREFIX
            + "ble.connect.status";
    public static final String ACTION_BLE_SCAN_STATE = ACTION_PREFIX
            + "ble.scan.state";

    public static final String ACTION_BLE_DEVICE_INFORMATION = ACTION_PREFIX
            + "ble.device.information";

    public static final String ACTION_BLE_CHECK_PROTOCOL_COMPLETE = ACTION_PREFIX
            + "ble.check.protocol.complete";

    public static final String ACTION_BLE_SYNC_SETTINGS_PROFILE = ACTION_PREFIX
            + "ble.sync.settings.profile";

    public static final String ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS = ACTION_PREFIX
            + "ble.sync.settings.profile.success";

    /**
     * SettingTask reports a failed settings sync under this action, apart from the success one.
     */
    public static final String ACTION_BLE_SYNC_SETTINGS_PROFILE_FAILURE = ACTION_PREFIX
            + "ble.sync.settings.profile.failure";

    public static final String ACTION_WATCH_ROM_CHANGE = ACTION_PREFIX
            + "watch.rom.change";

    /**
     * Created lazily by the synchronized getInstance and then shared for the life of the process.
     */
    private static BleStateManager sInstance;

    private ServiceConnection bleConnection;

    private Context appContext = null;

    /**
     * Each raw code the helper reports goes through updateBleState; onComplete drops the client
     * and the binding together.
     */
    private BleDeviceHelper.StateCallbackAdapter stateCallback = new BleDeviceHelper.StateCallbackAdapter() {
        @Override
        public void onCode(final int code) {
            Log.d("JRDApp/BTState", "onCurrentState " + BleDeviceHelper.stateName(code));
            updateBleState(code);
        }

        @Override
        public void onComplete() {
            unbindBleService();
        }
    };

    /**
     * With a live client the cached code is refreshed from the helper first. Without one, binding
     * is only started, so that call still returns the previous value. The choice between the two
     * values reads the field directly, not getCurrentWatchType, so a type of 0 here is not
     * reloaded from Tracker.
     */
    public int getBleState() {
        if (bleClient != null) {
            updateBleState(bleClient.getState());
        } else {
            if (Tracker.isTrackerReady(appContext)) {
                bindBleService(appContext);
            }
        }
        Log.d("JRDApp/BTState", "getBleState:" + currentWatchType + "," + bleStateCode + "," + bleStateOverride + " " + bleClient);
        if (currentWatchType == 4) {
            return bleStateOverride;
        } else {
            return bleStateCode;
        }
    }
    
    /**
     * 0 means not yet known; the receiver overwrites it on each status broadcast.
     */
    private int currentWatchType = 0;
    private void setCurrentWatchType(final int watchType) {
        currentWatchType = watchType;
    }
    
    /**
     * Loads the type from Tracker while the cached value is 0, so a stored type of 0 is read again
     * on every call.
     */
    public int getCurrentWatchType() {
        if (currentWatchType == 0) {
            currentWatchType = Tracker.getWatchType(appContext);
        }
        
        return currentWatchType;
    }
    
    /**
     * Both start at -1; bleStateCode becomes -2 when the helper reports -1, and bleStateOverride
     * changes only on status broadcasts 1 or 12.
     */
    private int bleStateCode = -1;
    private int bleStateOverride = -1;
    private void setStateOverride(final int code) {
        bleStateOverride = code;
    }

    // Maps a raw state code from the BLE service to a connection status.
    private void updateBleState(final int code) {
        // The order of the branches matters: a code that passes hasLowBits maps to 1 even if it
        // lies in the range that would give 6. A code that matches no branch, such as 0 when
        // hasLowBits rejects it, leaves the previous value unchanged.
        if (code == -1) {
            bleStateCode = -2;
        } else if (BleDeviceHelper.hasLowBits(code) || code == 10) {
            bleStateCode = 1;
        } else if (code == 1048576
                || code == 983040) {
            bleStateCode = 12;
        } else if (code >= 196608
                && code < 983040) {
            bleStateCode = 6;
        }
    }

    /**
     * The context is ignored; the instance always takes the application context in its
     * constructor.
     */
    public static BleStateManager getInstance(Context context) {
        return BleStateManager.getInstance();
    }

    /**
     * Synchronized so that two first callers cannot build two instances, and so two receivers and
     * two bindings.
     */
    public static synchronized BleStateManager getInstance() {
        if (sInstance == null) {
            sInstance = new BleStateManager();
        }
        return sInstance;
    }

    private static class BleStateHandler extends Handler {
        public BleStateHandler(final Looper looper) {
            super(looper);
        }
    }

    private HandlerThread stateThread;
    private Handler stateHandler;
    
    /**
     * WearableApplication must already exist. appContext is set before the receiver is built
     * because BleStateReceiver registers itself with appContext inside its constructor.
     */
    BleStateManager() {
        appContext = WearableApplication.getInstance().getApplicationContext();
        
        stateThread = new HandlerThread("BluetoothState");
        stateThread.start();
        stateHandler = new BleStateHandler(stateThread.getLooper());
        
        stateReceiver = new BleStateReceiver();
        // Binding starts only once Tracker reports a ready tracker; otherwise a later getBleState
        // or broadcast starts it.
        if (Tracker.isTrackerReady(appContext)) {
            bindBleService(appContext);
        }
        
        // Only for these device names is the packet length changed; elsewhere BleProtocol keeps
        // its own default.
        if (Build.DEVICE.contains("hw") || Build.DEVICE.contains("t0ltetmo")) {
            BleProtocol.setPktLength(400);
        }
    }

    /**
     * Connecting creates a fresh helper on the binder and subscribes stateCallback, so state codes
     * arrive only while this binding is live.
     */
    class BleServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName componentName,
                final IBinder iBinder) {
            Log.d("JRDApp/BTState", "onServiceConnected ");
            bleClient = new BleDeviceHelper(iBinder);
            bleClient.registerListener(stateCallback);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Log.d("JRDApp/BTState", "onServiceDisconnected ");
            if (bleClient != null) {
                bleClient.release();
                bleClient = null;
            }
            // Nothing is rebound here; a new binding comes only from a later getBleState, a
            // status-12 broadcast, or a create/destroy broadcast.
            unbindBleService();
        }
    }

    /**
     * Any existing binding is dropped first, so at most one BleServiceConnection is bound at a
     * time. The context argument is used only if appContext is still null.
     */
    private void bindBleService(final Context context) {
        if (bleConnection != null) {
            unbindBleService();
        }
        if (appContext == null) {
            appContext = context;
        }
        Intent intent = new Intent(appContext, BleCmdService.class);

        bleConnection = new BleServiceConnection();
        appContext.bindService(intent, bleConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The helper is released before unbinding so it stops delivering callbacks to this instance.
     */
    private void unbindBleService() {
        if (bleClient != null) {
            bleClient.release();
            bleClient = null;
        }
        // An unbind failure is only logged, so callers such as onComplete never see it.
        try {
            if (appContext != null && bleConnection != null) {
                appContext.unbindService(bleConnection);
                bleConnection = null;
            }
        } catch (Exception e) {
            Log.e("JRDApp/BTState", e.toString(), e);
        }
    }

    public void setTrackerEnabled(boolean enable){
        Tracker.setOtaRunning(enable);
    }
    
    public boolean isTrackerEnabled(){
        return Tracker.isOtaRunning();
    }
    
    /**
     * True only with a bound helper that itself reports ready; a pending bind counts as not
     * connected.
     */
    public boolean isBleConnected(){
        return bleClient != null && bleClient.isReady();
    }

    /**
     * The type, value and timestamp are written together under realTimeSleepLock so a reader never
     * pairs a new value with an old timestamp.
     */
    private int realTimeSleepType;
    private long realTimeSleepTimestamp;
    private long realTimeSleepValue = 0;
    private Object realTimeSleepLock = new Object();
    
    // The cached value counts only if it was set within the last hour of the current sleep window.
    public long getRealTimeSleep() {
        boolean isExpired = true;
        long actualSleep = 0;

        // With both day starts at midnight, at 14:00 a value set at 13:30 is returned. One set at
        // 11:30 gives 0 because it precedes noon. One set at 12:10 gives 0 because it is over an
        // hour old. Before noon the window opens at noon of the previous day.
        final boolean isAfterNoon = System.currentTimeMillis() > DateTimeUtil.todayStartMillis() + 12 * 60 * 60 * 1000;
        synchronized (realTimeSleepLock) {
            if (isAfterNoon) {
                isExpired = realTimeSleepTimestamp < DateTimeUtil.currentDayStart()
                        + 12 * 60 * 60 * 1000;
            } else {
                isExpired = realTimeSleepTimestamp < DateTimeUtil.currentDayStart()
                        - 12 * 60 * 60 * 1000;
            }
            if (!isExpired
                && System.currentTimeMillis() > realTimeSleepTimestamp
                && System.currentTimeMillis() - realTimeSleepTimestamp < 1 * 60 * 60 * 1000) {
                actualSleep = realTimeSleepValue;
            } else {
                actualSleep = 0;
            }
            
        }
        return actualSleep;
    }

    /**
     * The timestamp is taken from the wall clock here, so the value's age in getRealTimeSleep
     * counts from this call.
     */
    public void setRealTimeSleep(int type, long value) {
        synchronized (realTimeSleepLock) {
            this.realTimeSleepType = type;
            this.realTimeSleepValue = value;
            this.realTimeSleepTimestamp = System.currentTimeMillis();
            Logger.info("JRDApp/BTState", "setRealTimeSleep " + type + " " + value);
        }
    }
    
    /**
     * Runs on the main thread of appContext, and its binds and unbinds change the same fields as
     * the service connection.
     */
    private class BleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            Log.d("JRDApp/BTState", "onReceive " + action);

            if (ACTION_BLE_CONNECT_STATUS.equals(action)) {
                final int code = intent
                        .getIntExtra(
                                "extra.connect.status", -1);
                // A missing type is guessed from the stored tracker name: 2 for a go watch, 1 for
                // a smart band, otherwise it stays 0.
                int type = intent.getIntExtra("extra.connect.watch_type", 0);
                if (type == 0) {
                    if (BleDeviceHelper.isGoWatch(Tracker.getName(appContext))) {
                        type = 2;
                    } else if (BleDeviceHelper.isSmartBand(Tracker.getName(appContext))) {
                        type = 1;
                    }
                }
                Logger.info("JRDApp/BTState", "BLE_CONNECT_STATUS =" + code + " " + type);
                // Every status broadcast overwrites the watch type that getCurrentWatchType reports.
                setCurrentWatchType(type);
                
                // Only statuses 1 and 12 change the override; 12 also starts a bind when no client
                // exists, so a reported connection gets a live helper.
                switch (code) {
                    case 1:
                        setStateOverride(1);
                        break;
                    case 12:
                        setStateOverride(12);
                        if (bleClient == null) {
                            bindBleService(appContext);
                        }
                        break;
                    default:
                        break;
                }
            } else if (ACTION_STBLE_ON_CREATE.equals(action)) {
                // A create broadcast always ends with a fresh binding, even if an old connection
                // object is still held.
                if (bleConnection == null) {
                    bindBleService(appContext);
                } else {
                    unbindBleService();
                    bindBleService(appContext);
                }
            } else if (ACTION_STBLE_ON_DESTROY.equals(action)) {
                // After a destroy broadcast, rebinding is tried only for a ready tracker;
                // bindAutoCreate then brings the service back up.
                if (Tracker.isTrackerReady(appContext)) {
                    if (bleConnection == null) {
                        bindBleService(appContext);
                    } else {
                        unbindBleService();
                        bindBleService(appContext);
                    }
                }
            }
        }

        /**
         * Each call registers this same receiver with its own one-action filter. From Android 13
         * it is registered as not exported, so it gets only broadcasts sent within the app.
         */
        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(this, filter);
            }
        }

        /**
         * ACTION_MTK_SERVICE_ON_CREATE is registered too, but onReceive only logs it.
         */
        BleStateReceiver() {
            registerAction(ACTION_BLE_CONNECT_STATUS);
            registerAction(ACTION_STBLE_ON_CREATE);
            registerAction(ACTION_MTK_SERVICE_ON_CREATE);
            registerAction(ACTION_STBLE_ON_DESTROY);

        }
    }
    /**
     * This initializer runs before the constructor body, so the receiver assigned there is not
     * overwritten with null.
     */
    private BleStateReceiver stateReceiver = null;
}
