/*
 * Runs the Bluetooth LE link to a band or watch as an Android service. It scans for the device,
 * connects, enables notifications, checks the app/firmware protocol version, then logs in or
 * binds, and while logged in feeds queued commands to the BleCmdManager singleton. All link work
 * is serialized as messages on the "ble-Hand" HandlerThread, and BleHandler runs each message
 * under mMutex. BleCmdManager reports progress back through the BleCallback methods, which post
 * the next message, so the link moves one step at a time through the integer state held in
 * mStatus. Every state change goes to remote CmdCallback listeners and out as
 * ACTION_BLE_CONNECT_STATUS intents. App broadcasts drive scanning, connecting, binding and
 * unbinding, and reconnects use handler delays or, past one minute, an AlarmManager wake-up.
 */
package com.obdarel.wearable.smartband2.ble;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.TaskManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NotificationUtil;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements BleCallback so that getBluetoothAdapter can register this object with
 * BleCmdManager.setListener. Link events then arrive through the overridden callback methods
 * further down.
 */
public class BleCmdService extends Service implements BleCallback {
    /** Debug switches. **/
    private static final String TAG = "ST/" + BleCmdService.class.getSimpleName();
    private static final boolean DEBUG_VERBOSE = false;
    private static final boolean DEBUG_SAVE_TOAST = false;
    private static final boolean DEBUG_SHOW_TOAST = (DEBUG_VERBOSE);
    
    /** message interface **/
    private static final int MSG_DO_DISCOVERY = 0;
    private static final int MSG_DO_RE_DISCOVERY = 1;
    private static final int MSG_DO_STOP_DISCOVERY = 2;
    private static final int MSG_DO_CONNECT = 3;
    private static final int MSG_DO_RECONNECT = 4;
    private static final int MSG_DO_LOGIN = 5;
    private static final int MSG_DO_BINDING = 6;
    private static final int MSG_DO_ENABLE_NTF = 7;
    private static final int MSG_DO_IDLE = 8;
    private static final int MSG_DO_SCHEDULE = 9;
    private static final int MSG_CHAR_TASK_TIMEOUT = 10;
    private static final int MSG_COMMAND_QUEUE_TIMEOUT = 11;
    private static final int MSG_DO_QUICK_BINDING = 12;
    private static final int MSG_DO_LOGIN_ERROR = 13;
    private static final int MSG_CHAR_CHANNEL_IDLE = 14;
    private static final int MSG_COMMAND_CHANNEL_IDLE = 15;
    private static final int MSG_RESTART_BT_SWITCH = 16;
    private static final int MSG_TURN_OFF_BT_SWITCH = 17;
    private static final int MSG_CHANGE_SPEED_NORMAL = 18;
    private static final int MSG_UPDATE_TASK = 19;
    private static final int MSG_DO_CONNECTING_TIMEOUT = 20;
    private static final int MSG_DO_DISCOVERY_PAUSE_SCAN = 21;
    private static final int MSG_DO_CHECK_BLE_SPEED_MODE = 22;
    private static final int MSG_DO_CHANGE_SPEED_TIMEOUT = 23;
    private static final int MSG_DO_SPEED_MODE_IDLE = 24;
    private static final int MSG_DO_REMOVE_BOUND = 25;
    private static final int MSG_DO_UNBIND = 26;
    private static final int MSG_SET_TIME = 27;
    private static final int MSG_CHECK_SCHEDULE = 28;
    private static final int MSG_POWER_AWAKE_RELEASE = 29;
    private static final int MSG_CHANGE_SPEED_HIGH = 30;
    private static final int MSG_BIND_SERVICE = 31;
    private static final int MSG_CHECK_CONNECTING = 32;
    private static final int MSG_DO_CONNECT_FAIL = 33;
    private static final int MSG_DO_IDLE_DELAY = 1000;
    /**
     * Despite the MSG_ prefix, this value is a delay, not a message code. It is the 180000 ms (3
     * minute) watchdog that handleSchedule arms as MSG_CHECK_SCHEDULE whenever it cannot send.
     */
    private static final int MSG_DO_CHECK_SCHEDULE_INTERVAL = 180000;
    private static final int MSG_DO_SCHEDULE_INTERVAL = 5000;
    private static final int OFF = 0;
    private static final int ON = 1;
    /** delay time **/
    private static final int DO_RECONNECT_DELAY = 2 * 1000;
    private static final int DO_NFC_PAIR_DELAY = 3  * 1000;
    private static final int DO_BT_TURN_ON_DELAY = 3  * 1000;
    /**
     * After MSG_TURN_OFF_BT_SWITCH disables the adapter, MSG_RESTART_BT_SWITCH turns it back on 10
     * s later.
     */
    private static final int DO_BT_ENABLE_DELAY = 10 * 1000;
    private static final int DO_BT_TURN_OFF_DELAY = 100;
    private static final int DO_BT_OFF_DELAY = 1000;
    private static final int DO_LOGIN_DELAY = 1 * 1000;
    private static final int DO_DISCOVERY_DELAY = 500;
    private static final int DO_CONNECT_DELAY = 200;
    private static final int DO_IDLE_DELAY = 500;
    /** timeout **/
    private static final int DO_LOGIN_TIMEOUT = 20 * 1000;
    /**
     * Minimum scan length. handleDiscovery raises any shorter requested timeout to 8000 ms. The
     * same value is the period at which reLEScan restarts the scan.
     */
    private static final int DO_DISCOVERY_TIMEOUT = 8 * 1000;
    private static final int DO_DISCOVERY_INTERVAL = DO_DISCOVERY_TIMEOUT;
    /**
     * Time a queued command may hold the command channel (5 s), or a task the char channel (3 s),
     * before the matching timeout message frees it.
     */
    private static final int DO_TASK_INTERVAL = 5 * 1000;
    private static final int DO_CHAR_TASK_INTERVAL = 3 * 1000;
    private static final int DO_CONNECT_TIMEOUT = 50 * 1000;
    /**
     * Used only when BleCmdManager.connect returns false. MSG_DO_CONNECTING_TIMEOUT then forces a
     * reconnect after 30 s.
     */
    private static final int DO_CONNECTING_TIMEOUT = 30 * 1000;
    /**
     * Constant true, so onNotificationEnabled always creates mCommandReSendQueue and
     * handleSchedule always checks it first.
     */
    private static final boolean RESEND_ENABLE = true;
    /** Whether login is requested after the notifications are enabled. **/
    private static boolean mNEED_LOGIN = true;
    /**
     * mResendCount counts resends since connect and is only logged. mTryResendCount is compared
     * with RESEND_MAX and is cleared by onDeviceConnected, setBtOk and the overflow branch in
     * handleSchedule.
     */
    private int mResendCount = 0;
    private int mTryResendCount = 0;
    /**
     * Counts reconnects made under reason 5 while mNeedRestartBTCaseByLoginError is set. Once the
     * count passes RETRY_MAX (10), handleIdle restarts the Bluetooth adapter instead.
     */
    private int mReconnectCount = 0;
    private final int RETRY_MAX = 10;
    /**
     * handleLoginError retries while the count is below 2 before the increment. That gives three
     * login attempts in total (counts 0 and 1 retry, count 2 gives up). onNotificationEnabled
     * clears it.
     */
    private int mLoginTryCount = 0;
    private final int LoginTryMax = 2;
    /**
     * Never set to true in this class. It gates every foreground-notification path in
     * onLoginSuccess, onDeviceDisconnected and broadcastCurrentStatus.
     */
    private boolean startForegroundEnable = false;

    // Watch address
    private static final String DISCOVERY_ADDRESS = "address";
    // Binding name
    private static final String DISCOVERY_NAME = "user_name";
    // Whether do binding
    private static final String DISCOVERY_BIND = "bind";
    // NFC pairing binding
    private static final String DISCOVERY_NFC_BIND = "NFC_bind";
    // Do reconnect
    private static final String DISCOVERY_AUTO = "auto";
    // Do connect
    private static final String DISCOVERY_AUTO_CONNECT = "auto connect";
    // RSSI for scan
    private static final String DISCOVERY_RSSI = "rssi";
    // Scan timeout
    private static final String DISCOVERY_TIMEOUT = "timeout";
    // Use to TEST
    private boolean mSpeedTest = false;
    // Whether the device gets a system bond
    private boolean mBoundEnable = false;

    // Maximum of resends before the connection is treated as broken
    private final int RESEND_MAX = 30;
    // The flag to set whether need restart BT:
    // if resending fails too often
    private boolean mNeedRestartBTCaseByReTrySend = false;
    // The flag to set whether need restart BT:
    // if login fails too many times
    private boolean mNeedRestartBTCaseByLoginError = false;
    // The flag to set whether open speed mode control
    private boolean SPEED_MODE = false;
    /**
     * Speed mode bookkeeping. mSpeedMode is the mode the band has confirmed. mSpeedModeToSet is
     * the last one requested. mSpeedModeToSetTime is when it was requested. mSpeedModeToSetting is
     * true from the send result until onSetSpeedRsp or the 10 s timeout. onDeviceConnected resets
     * all four to INVALID, 0 or false.
     */
    private int mSpeedMode;
    private int mSpeedModeToSet;
    private long mSpeedModeToSetTime;
    private boolean mSpeedModeToSetting;
    /**
     * Failed speed requests retried so far. onSetSpeedRsp allows 3 for high speed and 10 for
     * normal, and resets the count on any success.
     */
    private int mTrySetCount = 0;
    /**
     * These values also become the one-byte payload of SPEED_CONTROL_REQ in setBleSpeed (1 for
     * high, 0 for normal). INVALID (-1) means no mode has been confirmed since connect.
     */
    private final int HighSpeed = 1;
    private final int Normal = 0;
    private final int INVALID = - 1;
    // The time that set the high speed mode by send command (Delay)
    private final int SpeedModeDelay = 10 * 1000;
    /**
     * Minimum gap of 15 s between two speed requests. doSetHighSpeed re-posts itself
     * SpeedModeDelay (10 s) later when asked too soon.
     */
    private final int SpeedModeNextSetTime = 15 * 1000;
    // token check if need to login when do connected
    private final boolean NEED_LOGIN = false;
    //Toast switch of speed control respond
    private boolean mToastSpeedControlRespond = false;
    /**
     * Last startId passed to onStartCommand. It is only stored.
     */
    private int mStartId = 0;
    // The state of Screen 0=off, 1=on
    private int mScreenState = - 1;
    // To count the try that remove bound device
    private int mNeedRemoveBoundCount = 0;
    // Login reason
    private final int LOGIN_OK = 0;
    /**
     * Which path reached login. broadcastCurrentStatus maps the values to the
     * "extra.connect.reason" extra: BIND_OK→13, LOGIN_OK→14, NFC_BIND_OK→15, UNKNOWN→16.
     */
    private final int BIND_OK = 1;
    private final int NFC_BIND_OK = 2;
    private final int UNKNOWN = - 1;
    private int mConnectedReason = UNKNOWN;
    // Devices that have to scan before connecting
    private boolean mNeedScanConnect =  false;
    /**
     * elapsedRealtime of the last handleConnect run. MSG_DO_CONNECT uses it to allow at most one
     * connect attempt every 5 s.
     */
    private long mConnectTimestamp = 0;
    
    private BluetoothAdapter.LeScanCallback mLEScanCallback;
    private BluetoothManager mBluetoothManager;
    private BluetoothDevice mDevice;
    /**
     * Starts at construction time and is reset in handleIdle when a logged-in link drops.
     * isBtIssue and the reason 5 back-off measure elapsed time from it.
     */
    private long mDisconnectedTime = System.currentTimeMillis();
    /**
     * These three flags come from the discovery Bundle. They decide, after a failed login, whether
     * onBindLoginCallback falls back to NFC binding, normal binding or giving up, and whether
     * handleIdle reconnects.
     */
    private boolean mQuickNfcBind = false;
    private boolean mShouldAutoReconnect = false;
    private boolean mAutoBind;
    public static final String TAG_CONNECT_TIME = "[connectTime]";
    public static final String TAG_RESEND = "[resend]";
    /**
     * True when the end of a scan should lead straight into handleConnect, rather than leaving the
     * results for the UI in state 2.
     */
    private boolean mAutoConnect = false;
    /**
     * Scan results sorted strongest RSSI first, so index 0 is the default connect choice. Every
     * access should hold mLockBleCandidateList.
     */
    private ArrayList<CandidateDevice> mBleCandidateList = new ArrayList<CandidateDevice>();
    private Object mLockBleCandidateList = new Object();
    /**
     * Wall-clock milestones of one connect cycle. showConnectTime logs the differences between
     * them and then zeroes them.
     */
    private long mScanStartTime;
    private long mScanFoundTime;
    private long mConnectingTime;
    private long mConnectedTime;
    private long mConnectFoundServicesTime;
    private long mConnectLoginTime;

    /**
     * Sids of packets to resend, polled ahead of every other command. The queue is null before
     * notifications are enabled and after clearQueue, and addReSendQueue drops ids while it is
     * null.
     */
    private ArrayDeque<Integer> mCommandReSendQueue;
    private final Object mMutexReSend = new Object();

    /**
     * One scan hit. The name is captured when it is found, and the age comes from wall-clock time.
     * Sorting with this comparison orders higher RSSI first: comparing an entry at -40 with one at
     * -70 gives -70 - (-40) = -30, so the -40 entry comes first.
     */
    private class CandidateDevice implements Comparable {
        /**
         * 16 s is twice the 8 s rescan period, so a device that misses one scan cycle is still
         * kept.
         */
        final int expiryMs = 16 * 1000; // accept device for 16 secs
        private BluetoothDevice device;
        private int rssi;
        private String name;
        long foundTime;
        public CandidateDevice(BluetoothDevice d, int r) {
            device = d;
            rssi = r;
            name = d.getName();
            foundTime = System.currentTimeMillis();
        }
        /**
         * Uses System.currentTimeMillis, so a wall-clock change can make entries expire early or
         * late.
         */
        public boolean isExpired() {
            return (System.currentTimeMillis() - foundTime) > expiryMs;
        }
        public BluetoothDevice getDevice() {
            return device;
        }
        public int getRssi() {
            return rssi;
        }
        public String getName() {
            return name;
        }
        @Override
        public String toString() {
            String s = "DEV name: ";
            s += device.getName() + ", address: " + device.getAddress();
            s += ", RSSI: " + rssi;
            return s + "";
        }
        public int compareRssi(CandidateDevice c) {
            return c.getRssi() - rssi;
        }
        @Override
        public int compareTo(Object o) {
            return compareRssi((CandidateDevice)o);
        }
    }

    /**
     * Holds the service's integer link state. Any reader sees 0 while the adapter is off. A change
     * is broadcast only when the value really differs.
     */
    class BleState {
        private int state;
        private boolean stateChanged;
        private Object lock;
        public BleState() {
            state = 0;
            stateChanged = false;
            lock = new Object();
        }
        /**
         * Once the state is -1 (set in onCreate when BLE is unsupported) the value can no longer
         * change. The broadcast happens inside the lock, so listeners receive changes in the order
         * they were made.
         */
        public void setState(int s) {
            synchronized (lock) {
                Logger.v(TAG, "change state to " + BleDeviceHelper.stateName(s) + " from " + BleDeviceHelper.stateName(state));
                if (-1 != state) {
                    if (state != s)
                        stateChanged = true;
                    state = s;
                }
                // showToast only logs, so each state change leaves a "[MSG]state = ..." log line.
                BleCmdService.this.showToast("state = " + toString());
                notifyStateChanged();
            }
        }
        /**
         * Returns 0 whenever the default adapter is disabled or missing (the NullPointerException
         * is caught). Every guard that rejects state 0 therefore also rejects work while Bluetooth
         * is off.
         */
        public int getState() {
            try {
                if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                    return state;
            } catch (NullPointerException e) {
                Log.w(TAG, "", e);
            }
            return 0;
        }
        /**
         * Clears the flag after broadcasting, so repeated setState calls with the same value
         * produce one broadcast only.
         */
        public void notifyStateChanged() {
            if (stateChanged) {
                broadcastCurrentStatus(state);
                stateChanged = false;
            }
        }
        @Override
        public String toString() {
            return BleDeviceHelper.stateName(state);
        }
    }

    private BleState mStatus = new BleState();
    private BluetoothDevice mTargetDevice;
    private String mDeviceAddress;
    private String mUserName;
    private int mScanMiniRssi;
    /**
     * Static so that startService can clear it before a new instance starts. stopMySelf stops the
     * service only while it is true.
     */
    private static boolean mNeedStop = false;
    private Handler mHandler;
    private Handler mTaskHandler;
    private HandlerThread mHandlerThread;
    private HandlerThread mHandlerTaskThread;
    /**
     * Held for the whole of each BleHandler message, and also by any code that synchronizes on it,
     * so link steps never overlap.
     */
    private final Object mMutex = new Object();
    /**
     * Guards mCommandQueue. pollFirstByType expects its caller to already hold this lock.
     */
    private final Object mMutexCommand = new Object();
    /**
     * 1 or 2, sent in every status intent. onCreate sets it from the stored tracker name, and
     * resistHandingInfo sets it after a bind or login.
     */
    private int mWatchType = 1;
    private BleCmdManager mBleCmdManager;
    /**
     * Created fresh in onNotificationEnabled, and nulled by clearQueue on disconnect or idle.
     * While it is null, queued logins, binds and appended commands are dropped.
     */
    private List<QueuedCommand> mCommandQueue ;
    private BleServiceConnection mConnection;
    private CommandReceiver mReceiver;
    private String mRemoveDevice;
    private Toast mToast;
    private static boolean isCreate = false;
    /**
     * Both start busy and become false only in onNotificationEnabled or the idle handlers. Until
     * then handleSchedule sends nothing.
     */
    private boolean mCommandChannelBusy = true;
    private boolean mCharChannelBusy = true;
    private boolean mBleSupported = true;
    private boolean mFactoryMode = false;
    /**
     * Notification ids 1 and 2. The foreground and status notifications share id 1, so each post
     * replaces the previous one.
     */
    private int FOREGROUND_NOTIFICATION = 1;
    private int INFORMATION_NOTIFICATION = FOREGROUND_NOTIFICATION + 1;
    /**
     * Makes the "disconnected" notification appear once per drop. onLoginSuccess clears it.
     */
    private boolean sendDisconnectedNotification;
    /**
     * Settings.System key that holds the last logged-in watch address. It is written only when
     * empty and cleared by handleUnbinding.
     */
    private final String CONNECTED_WATCH_BT_MAC_ADDRESS = "ConnectedWatchBtMacAddress";

    public BleCmdService() {
        super();
    }

    /**
     * Reports the isCreate flag, which onCreate sets and onDestroy clears.
     */
    public static boolean isMainServiceActive() {
        synchronized (BleCmdService.class) {
            return isCreate;
        }
    }

    /**
     * Context.startService is asynchronous, so on a first start this returns false: the new
     * instance's onCreate runs later on the main thread.
     */
    public static boolean startService(Context c) {
        synchronized (BleCmdService.class) {
            mNeedStop = false;
            c.startService(new Intent(c, BleCmdService.class));
            return isCreate;
        }
    }

    /**
     * Use broadcast to send the scan device found information.
     * @param device
     * @param isGone
     */
    private void sendBroadcastScanResult(CandidateDevice device, boolean isGone) {
        // Status 5 marks a "gone" report and 4 a live one. The "extra.device.state.gone" extra
        // comes from the candidate's own expiry, not from isGone.
        Intent intent = new Intent(BleStateManager.ACTION_BLE_SCAN_STATE);
        if (isGone) {
            intent.putExtra("extra.connect.status", 5);
        } else {
            intent.putExtra("extra.connect.status", 4);
        }

        intent.putExtra("extra.connect.watch_type", mWatchType);
        if (device != null) {
            intent.putExtra("extra.scan.state", 0);
            intent.putExtra("extra.scan.state.device.address", device.getDevice().getAddress());
            intent.putExtra("extra.scan.state.device.name", device.getName());
            intent.putExtra("extra.scan.state.device.rssi", device.getRssi());
            intent.putExtra("extra.device.state.gone", device.isExpired());
            // Besides the intent, each non-null candidate is pushed to the remote listeners
            // through onNotify.
            onScanDeviceFound(device.getName(), device.getDevice().getAddress(),
                    device.getRssi());
            Logger.v(TAG, String.format("ACTION_BLE_SCAN_RESULT (%d) SUCCESS "
                    + device.getDevice().getAddress() + ", "
                    + device.getName() + ", rssi=%d", isGone ? 1 : 0, device.getRssi())
                    + " isGone:" + device.isExpired());
        } else {
            intent.putExtra("extra.scan.state", -1);
            Logger.v(TAG,
                    String.format("ACTION_BLE_SCAN_RESULT (%d) INVALID", isGone ? 1 : 0));
        }
        sendBroadcast(intent);
    }


    /**
     * RemoteCallbackList allows only one broadcast at a time, and a second beginBroadcast throws
     * IllegalStateException. Every broadcast in this class therefore runs under mMutexCallback. A
     * failing listener is logged and skipped.
     */
    private void onScanDeviceFound(String name, String address, int rssi) {
        synchronized (mMutexCallback) {
            final int N = mCmdCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++){
                try {
                    mCmdCallbacks.getBroadcastItem(i).onNotify(name, address, rssi);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.w(TAG, "", e);
                }
            }
            mCmdCallbacks.finishBroadcast();
        }
    }

    private void clearBleCandidateList() {
        synchronized (mLockBleCandidateList) {
            mBleCandidateList.clear();
        }
    }

    /**
     * Replaces any earlier entry with the same address and appends the new one (callers sort
     * afterwards). It returns false when the RSSI moved by less than 10, so no rebroadcast is
     * made. Example: old -60 and new -65 differ by 5, so false; new -75 differs by 15, so true. An
     * address not seen before returns true.
     */
    private boolean addBleCandidateList(CandidateDevice device) {
        boolean ret = true;
        synchronized (mLockBleCandidateList) {
            for (int i = 0; i < mBleCandidateList.size(); i ++) {
                CandidateDevice cd = mBleCandidateList.get(i);
                if (cd.getDevice().getAddress().equals(device.getDevice().getAddress())) {
                    mBleCandidateList.remove(cd);
                    if (Math.abs(cd.getRssi() - device.getRssi()) < 10) {
                        ret = false;
                    }
                }
            }
            mBleCandidateList.add(device);
        }
        return ret;
    }

    /**
     * Gives log names for the listed codes. Any other code, such as 1 (MSG_DO_RE_DISCOVERY),
     * becomes "unknown message 1".
     */
    private static String msgIdToString(int msgId) {
        String name = "unknown message " + msgId;
        switch(msgId) {
        case MSG_DO_DISCOVERY:
            name = "MSG_DO_DISCOVERY";
            break;
        case MSG_DO_STOP_DISCOVERY:
            name = "MSG_DO_STOP_DISCOVERY";
            break;
        case MSG_DO_CONNECT:
            name = "MSG_DO_CONNECT";
            break;
        case MSG_DO_RECONNECT:
            name = "MSG_DO_RECONNECT";
            break;
        case MSG_DO_LOGIN:
            name = "MSG_DO_LOGIN";
            break;
        case MSG_DO_BINDING:
            name = "MSG_DO_BINDING";
            break;
        case MSG_DO_ENABLE_NTF:
            name = "MSG_DO_ENABLE_NTF";
            break;
        case MSG_DO_IDLE:
            name = "MSG_DO_IDLE";
            break;
        case MSG_DO_SCHEDULE:
            name = "MSG_DO_SCHEDULE";
            break;
        case MSG_CHAR_TASK_TIMEOUT:
            name = "MSG_CHAR_TASK_TIMEOUT";
            break;
        case MSG_COMMAND_QUEUE_TIMEOUT:
            name = "MSG_COMMAND_QUEUE_TIMEOUT";
            break;
        case MSG_DO_LOGIN_ERROR:
            name = "MSG_DO_LOGIN_ERROR";
            break;
        }
        return name;
    }

    /**
     * Remote listeners get onCode for every state. Only the values handled in the switch also
     * produce an intent, and any exception is logged rather than thrown back into setState.
     */
    private void broadcastCurrentStatus(int state) {
        try {
            try {
                synchronized (mMutexCallback) {
                    final int N = mCmdCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++){
                        try {
                            mCmdCallbacks.getBroadcastItem(i).onCode(state);
                        } catch (RemoteException e) {
                            Logger.w(TAG, "", e);
                        } catch (Exception e) {
                            Logger.w(TAG, "", e);
                        }
                    }
                    mCmdCallbacks.finishBroadcast();
                }
            } catch (Exception e) {
                Logger.w(TAG, "", e);
                mCmdCallbacks.finishBroadcast();
            }
            switch (state) {
            // Each of these states is reported as connect status 1. The first such state after a
            // login also replaces the foreground notification with the "disconnected" text and
            // then drops foreground mode.
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
                Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 1);
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                if (startForegroundEnable && !sendDisconnectedNotification) {
                    sendForegroundNotification(getString(R.string.str_bluetooth_disconnected));
                    stopForeground(true);
                    removeNotification(FOREGROUND_NOTIFICATION);
                    sendDisconnectedNotification = true;
                }
                break;
            // State 2 reports the list head, the strongest candidate after the last sort, as a
            // "gone" (status 5) scan result. An empty list gives scan.state -1.
            case 2:
                //scan data
                CandidateDevice device = null;
                synchronized (mLockBleCandidateList) {
                    if (mBleCandidateList.size() > 0)
                        device = mBleCandidateList.get(0);
                }
                sendBroadcastScanResult(device, true);
                break;
            case 5:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", -1);
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                break;
            case 9:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 2);
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                break;
            case 196608:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 6);
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                break;
            case 458752:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 7);
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                break;
            case 655360:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 8);
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                break;
            case 720896:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 9);
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                break;
            // These two states carry the device address, taken from mDevice.
            case 917504:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 10);
                intent.putExtra("extra.need.bind.device.address", mDevice.getAddress());
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                break;
            case 983040:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 11);
                intent.putExtra("extra.connect.status.device.address", mDevice.getAddress());
                intent.putExtra("extra.connect.watch_type", mWatchType);
                sendBroadcast(intent);
                break;
            // Status 12 carries the login reason. The first login after unbinding stores the
            // device address in Settings.System. Writing system settings needs the WRITE_SETTINGS
            // permission, so a SecurityException or any other failure is only logged.
            case 1048576:
                intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                intent.putExtra("extra.connect.status", 12);
                intent.putExtra("extra.connect.watch_type", mWatchType);
                if (mConnectedReason == BIND_OK) {
                    intent.putExtra("extra.connect.reason", 13);
                } else if (mConnectedReason == LOGIN_OK){
                    intent.putExtra("extra.connect.reason", 14);
                } else if (mConnectedReason == NFC_BIND_OK) {
                    intent.putExtra("extra.connect.reason", 15);
                } else {
                    intent.putExtra("extra.connect.reason", 16);
                }
                if (mDevice != null) {
                    try {
                        intent.putExtra("extra.connect.status.device.address", mDevice.getAddress());
                        Log.i("nfctest", "mDevice.getAddress() = " + mDevice.getAddress());
                        String mBtAddress = Settings.System.getString(getContentResolver(), CONNECTED_WATCH_BT_MAC_ADDRESS);
                        Log.i("nfctest", "mBtAddress = " + mBtAddress);
                        if (mBtAddress == null || mBtAddress.equals("")) {
                            Settings.System.putString(getContentResolver(), CONNECTED_WATCH_BT_MAC_ADDRESS, mDevice.getAddress());
                        }
                    } catch (Exception e) {
                        Logger.w(TAG, "Settings.System.putString Exception", e);
                    }
                }
                sendBroadcast(intent);
                break;
            default:
                break;
            }
        } catch (Exception e1) {
            Logger.w(TAG, "broadcastCurrentStatus ", e1);
        }
        // Logs the state in hex; for example 1048576 prints as 100000.
        Logger.v(TAG, "broadcastCurrentStatus " + String.format("%04X", state));
    }

    /**
     * Runs on the handler thread and starts one discovery cycle. It resolves the target from the
     * Bundle or, with a null Bundle, from the previous fields. Then it either connects straight to
     * a bonded or stored device or scans until the timeout.
     */
    private void handleDiscovery(Bundle bundle) {
        mHandler.removeMessages(MSG_DO_DISCOVERY);
        Logger.d(TAG, "====> handle discovery");
        // Proceeds only from 10 or from a state BleDeviceHelper.hasLowBits accepts, never from 0
        // (which includes adapter off) or 65536, the scanning state set just below. A second
        // discovery request therefore cannot restart a running scan.
        if (mStatus.getState() == 0 || 65536 == mStatus.getState() || !(BleDeviceHelper.hasLowBits(mStatus.getState()) || mStatus.getState() == 10)) {
            Logger.d(TAG, "====> current state(" + mStatus.toString() + ") is not idle, abort");
            return;
        }
        if (mBluetoothManager == null) {
            getBluetoothAdapter();
        }
        // With a null Bundle, auto-connect follows whether a non-empty address is already known.
        if (mDeviceAddress != null)
            mAutoConnect = !mDeviceAddress.equals("");
        int tout = 0;
        if (bundle != null) {
            mDeviceAddress = bundle.getString(DISCOVERY_ADDRESS);
            mUserName = bundle.getString(DISCOVERY_NAME);
            mAutoBind = bundle.getBoolean(DISCOVERY_BIND);
            mQuickNfcBind = bundle.getBoolean(DISCOVERY_NFC_BIND);
            mShouldAutoReconnect = bundle.getBoolean(DISCOVERY_AUTO);
            mAutoConnect = bundle.getBoolean(DISCOVERY_AUTO_CONNECT);
            mScanMiniRssi = bundle.getInt(DISCOVERY_RSSI);
            // Example: 0 (extra not given) becomes -100 and -40 becomes -51, while -80 stays.
            // ScanCallback then ignores weaker results.
            if (0 == mScanMiniRssi)
                mScanMiniRssi = -100;
            else if (mScanMiniRssi > -51)
                mScanMiniRssi = -51;
            tout = bundle.getInt(DISCOVERY_TIMEOUT);
        }
        // Example: startScanDevice(-100, 3000, true) still scans for 8000 ms.
        if (tout < DO_DISCOVERY_TIMEOUT)
            tout = DO_DISCOVERY_TIMEOUT;
        if (Tracker.isTrackerReady(this))
            mShouldAutoReconnect = true;
        Logger.i(TAG, "handleDiscovery:"
                + ",Address = " + mDeviceAddress
                + ",UserName =" + mUserName
                + ",AutoBind = " + mAutoBind
                + ",mQuickNfcBind = " + mQuickNfcBind
                + ",ShouldAutoReconnect = " + mShouldAutoReconnect
                + ",AutoConnect = " + mAutoConnect
                + ",ScanMiniRssi  = " + mScanMiniRssi
                + ",Scan Timeout  = " + tout);

        // Drops any current GATT link before scanning. The connected-device lists are only logged.
        mStatus.setState(65536);
        mBleCmdManager.disconnect();
        List<BluetoothDevice> conn = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice bd:conn) {
            Logger.w(TAG, "GATT getConnectedDevices:" + bd.getName() + " " + bd.getAddress());
        }
        List<BluetoothDevice> serverConn = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        for (BluetoothDevice bd:serverConn) {
            Logger.w(TAG, "GATT_SERVER getConnectedDevices:" + bd.getName() + " " + bd.getAddress());
        }

        mTargetDevice = null;
        mDevice = null;
        // A known address is first matched against the system's bonded devices, so a bonded band
        // connects without scanning.
        if (!"".equals(mDeviceAddress)) {
            for (BluetoothDevice bd: BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                Logger.v(TAG, bd.getName() + " " + bd.getAddress());
                if (mDeviceAddress.equals(bd.getAddress())) {
                    mTargetDevice = bd;
                    Logger.i(TAG, "[MSG]BondedDevices Connecting ...");
                    // Scan start and found times are set to the same moment, so the connect-time
                    // log shows a 0 ms scan for this path.
                    mScanStartTime = mScanFoundTime = System.currentTimeMillis();
                    break;
                }
            }
        }
        // Falls back to the device saved by Tracker. It is used only when its address matches
        // Tracker's and system bonding is off for this phone.
        if (Tracker.isTrackerReady(this) && mTargetDevice == null) {
            BluetoothDevice bd = Tracker.loadBluetoothDevice(this);
            if (bd != null) {
                if (bd.getAddress().equals(Tracker.getAddress(this))) {
                    if (!mBoundEnable)
                        mTargetDevice = bd;

                    Logger.i(TAG, "[MSG]Tracker.loadDevice:" + bd.getAddress() + " mBoundEnable:" + mBoundEnable);
                } else {
                    Logger.i(TAG, "[MSG]Tracker.loadDevice:" + bd.getAddress() + "," + Tracker.getAddress(this));
                }
            }
        }
        if (mNeedScanConnect) {
            mTargetDevice = null;
            Logger.i(TAG, "mNeedScanConnect" + " is " + mNeedScanConnect + ", SDK_INT="
                    + Build.VERSION.SDK_INT + " , " + "Build.DEVICE=" + Build.DEVICE);
        }
        // A direct target becomes the single candidate with RSSI 0 and is connected after 500 ms.
        // Otherwise the scan runs and MSG_DO_STOP_DISCOVERY ends it after tout ms, unless
        // ScanCallback finds the target first.
        if (mTargetDevice != null) {
            addBleCandidateList(new CandidateDevice(mTargetDevice, 0));
            mHandler.sendEmptyMessageDelayed(MSG_DO_CONNECT, DO_DISCOVERY_DELAY);
        } else {
            Logger.i(TAG, TAG_CONNECT_TIME + "Disconnect to scan time " + (System.currentTimeMillis() - mDisconnectedTime));
            mScanStartTime = System.currentTimeMillis();
            reLEScan();
            mHandler.removeMessages(MSG_DO_STOP_DISCOVERY);
            sendEmptyMessageDelayed(MSG_DO_STOP_DISCOVERY, tout);
        }
    }

    /**
     * Pauses scanning and books a fresh scan DO_DISCOVERY_INTERVAL (8 s) later. It skips the stop
     * call while the adapter reports STATE_OFF.
     */
    private void stopLEScan() {
        mHandler.removeMessages(MSG_DO_DISCOVERY_PAUSE_SCAN);
        Logger.d(TAG, "stopLEScan");
        try {
            if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_OFF) {
                stopLeScan();
            }
        } catch (NullPointerException e) {
            Log.w(TAG, "", e);
        }
        mHandler.removeMessages(MSG_DO_RE_DISCOVERY);
        sendEmptyMessageDelayed(MSG_DO_RE_DISCOVERY, DO_DISCOVERY_INTERVAL);
    }

    /**
     * Called every 8 s while discovering. It reports every candidate, drops expired ones and
     * restarts the scan. It stops rescheduling itself once the state reaches 196608, the value
     * handleConnect sets, or more.
     */
    private void reLEScan() {
        Logger.d(TAG, "[MSG] reLEScan");
        mHandler.removeMessages(MSG_DO_RE_DISCOVERY);
        if (mStatus.getState() >= 196608) {
            Logger.d(TAG, "wrong state");
            return;
        }
        synchronized (mLockBleCandidateList) {
            // Iterates backwards so that removing an expired entry does not shift the entries
            // still to be visited. Expired entries get one last broadcast before removal.
            for (int i = mBleCandidateList.size() -1; i >= 0; i --) {
                CandidateDevice cd = mBleCandidateList.get(i);
                sendBroadcastScanResult(cd, false);
                if (cd.isExpired()) {
                    mBleCandidateList.remove(cd);
                    Logger.d(TAG, cd.toString() + " is gone");
                }
            }
        }

        try {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // Each restart uses a new ScanCallback and stops the old one through stopLeScan,
                // so only one callback is registered with the adapter.
                stopLeScan();
                mLEScanCallback = new ScanCallback();
                BluetoothAdapter.getDefaultAdapter().startLeScan(mLEScanCallback);
            }
        } catch (NullPointerException e) {
            Log.w(TAG, "", e);
        }
        mHandler.removeMessages(MSG_DO_RE_DISCOVERY);
        sendEmptyMessageDelayed(MSG_DO_RE_DISCOVERY, DO_DISCOVERY_INTERVAL);
    }

    /**
     * Per-callback monitor, so results for one callback are processed one at a time. A result
     * arriving after mLEScanCallback was nulled makes this callback unregister itself.
     */
    class ScanCallback implements BluetoothAdapter.LeScanCallback{
        @Override
        public synchronized void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            try {
                if (mLEScanCallback == null) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
                    Logger.i(TAG, "[MSG] stopLeScan mLEScanCallback=null " + hashCode());
                    return;
                }
                // Any advertisement clears the retry-send restart flag. handleDiscoveryStop
                // therefore restarts Bluetooth only when the scan saw no device at all.
                mNeedRestartBTCaseByReTrySend = false;
                Logger.v(TAG, "LEScan:" + device.getAddress() + " " + "name: " +
                        device.getName() + " rssi: " + rssi);
                Logger.d(TAG, scanRecord);
                if (mScanMiniRssi > -51)
                    mScanMiniRssi = -51;
                Logger.i(TAG, "[MSG] LEScan:" + device.getAddress() + " " + "name: " +
                        device.getName() + " rssi: " + rssi
                        + " " + (rssi < mScanMiniRssi ? "rssi < min Rssi":""));
                if (device != null
                        && BleDeviceHelper.isWatchDevice(device.getName())
                        && rssi >= mScanMiniRssi) {
                    CandidateDevice candidate;
                    boolean changed;
                    // Three cases: the target address is listed; another device is ignored while
                    // an address is set; with an empty address (open scan from startScanDevice)
                    // every watch at or above the RSSI floor is listed.
                    if (mDeviceAddress.equals(device.getAddress())) {
                        candidate = new CandidateDevice(device, rssi);
                        changed = addBleCandidateList(candidate);
                        mScanFoundTime = System.currentTimeMillis();
                        Logger.i(TAG, TAG_CONNECT_TIME + "ScanFound: " + (mScanFoundTime - mScanStartTime));
                    } else if (!mDeviceAddress.equals("") && !mDeviceAddress.equals("")) {
                        // this is not our target
                        Logger.d(TAG, "mDeviceAddress: " + device.getAddress() + " not equ target " + mDeviceAddress);
                        candidate = null;
                        changed = false;
                    } else {
                        candidate = new CandidateDevice(device, rssi);
                        changed = addBleCandidateList(candidate);
                        mScanFoundTime = System.currentTimeMillis();
                        Logger.i(TAG, TAG_CONNECT_TIME + "ScanFound: " + (mScanFoundTime - mScanStartTime));
                    }
                    // Keeps the strongest RSSI at index 0, which handleConnect and state 2 reports
                    // rely on.
                    synchronized (mLockBleCandidateList) {
                        Collections.sort(mBleCandidateList);
                        for (int i = 0; i < mBleCandidateList.size(); i ++) {
                            Logger.d(TAG, "====> BLE SCAN: [" + i + "] " + mBleCandidateList.get(i));
                        }
                    }
                    // Any accepted result sets 131072. The UI hears about it only for a new device
                    // or an RSSI move of 10 or more.
                    if (candidate != null) {
                        mStatus.setState(131072);
                        if (changed)
                            sendBroadcastScanResult(candidate, false);
                    }
                    synchronized (mLockBleCandidateList) {
                        // Prunes only expired entries, so the list can stay at 20 or more when all
                        // entries are recent.
                        if (mBleCandidateList.size() >= 20) { // limit size of map
                            for (int i = mBleCandidateList.size() -1; i >= 0; i --) {
                                CandidateDevice cd = mBleCandidateList.get(i);
                                if (cd.isExpired()) {
                                    mBleCandidateList.remove(cd);
                                    Logger.d(TAG, cd.toString() + " is gone");
                                }
                            }
                        }
                    }
                    // Seeing the target ends discovery at once instead of waiting for tout.
                    // handleDiscoveryStop then connects if auto-connect is set.
                    if (mDeviceAddress.equals(device.getAddress())) {
                        Logger.d(TAG, "mDeviceAddress = " + mDeviceAddress + " ," + mBleCandidateList.size());
                        mHandler.removeMessages(MSG_DO_STOP_DISCOVERY);
                        mHandler.sendEmptyMessage(MSG_DO_STOP_DISCOVERY);
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "LeScanCallback", e);
            }
        }
    }

    /**
     * Decides what follows a scan. Empty and not auto: idle reason 2. Empty and auto with the
     * retry-send flag: Bluetooth off after 1 s, then on again. Empty and auto otherwise: state 2.
     * Non-empty and auto: connect after 200 ms. Non-empty and not auto: state 2 with results kept.
     */
    private void handleDiscoveryStop() {
        mHandler.removeMessages(MSG_DO_STOP_DISCOVERY);
        Logger.d(TAG, "====> handle discovery stop");
        if (mBleCandidateList.size() == 0) {
            if (!mAutoConnect) {
                Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(2));
                mHandler.sendMessage(msg);
            } else {
                if (mNeedRestartBTCaseByReTrySend) {
                    Logger.i(TAG, "do BT disable Discovery no device");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TURN_OFF_BT_SWITCH), DO_BT_OFF_DELAY);
                    mNeedRestartBTCaseByReTrySend = false;
                } else {
                    Logger.v(TAG, "discovery stop, device list size is zero!");
                    mStatus.setState(2);
                }
            }
        } else {
            if (mAutoConnect)
                sendEmptyMessageDelayed(MSG_DO_CONNECT, DO_CONNECT_DELAY);
            else {
                Logger.v(TAG, "mAutoConnect = false");
                mStatus.setState(2);
            }
        }
    }

    /**
     * Clears every pending connect-related timer first, so only this attempt's timers stay armed.
     */
    private void handleConnect() {
        mHandler.removeMessages(MSG_DO_CONNECT);
        mHandler.removeMessages(MSG_DO_RECONNECT);
        mHandler.removeMessages(MSG_DO_CONNECTING_TIMEOUT);
        mHandler.removeMessages(MSG_CHECK_CONNECTING);
        mHandler.removeMessages(MSG_DO_IDLE);
        Logger.d(TAG, "====> handle connect");
        // Refuses while already at 196608, from 458752 upward, and at 0 or below (which includes
        // adapter off and the -1 state).
        if (mStatus.getState() == 196608 || mStatus.getState() >= 458752 || mStatus.getState() <= 0) {
            Logger.d(TAG, "Handle connecting ( " + mStatus.toString() + " )");
            return;
        }

        // A link to a different device is dropped. The GATT client is closed as well unless a band
        // is stored in Tracker.
        if (mDevice != null && mTargetDevice != mDevice) {
            mBleCmdManager.disconnect();
            if (!Tracker.hasAddress(BleCmdService.this)) {
                mBleCmdManager.close();
            }
        }
        // Already attached to the target: reason 10, which reconnects when auto-reconnect is on.
        // No candidates: reason 3.
        if (mDevice != null && mDevice == mTargetDevice) {
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(10));
            mHandler.sendMessage(msg);
        } else if (mBleCandidateList.size() == 0) {
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(3));
            mHandler.sendMessage(msg);
        } else {
            synchronized (mLockBleCandidateList) {
                // Defaults to the strongest candidate but prefers the entry matching
                // mDeviceAddress, whatever its RSSI.
                mDevice = mBleCandidateList.get(0).getDevice();
                for (CandidateDevice device:mBleCandidateList) {
                    if (device.getDevice().getAddress().equals(mDeviceAddress)) {
                        mDevice = device.getDevice();
                        break;
                    }
                }
            }
            if (mDevice == null) {
                Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(3));
                mHandler.sendMessage(msg);
            } else {
                mStatus.setState(196608);
                Logger.i(TAG, "====> Connecting: " + mDevice.getAddress());
                // Stops the scan, then blocks the handler thread for 100 ms before connecting.
                // Messages queued meanwhile wait.
                stopLeScan();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // autoConnect is used only for a stored band that is the direct target or already
                // bonded, and never on scan-first devices.
                boolean autoConnect = false;
                if (!mNeedScanConnect) {
                    autoConnect = Tracker.isTrackerReady(this)
                            && ((mTargetDevice != null && mDevice.equals(mTargetDevice)) || mDevice.getBondState() != BluetoothDevice.BOND_NONE);
                }
                boolean ret = mBleCmdManager.connect(getApplicationContext(), mDevice, autoConnect);
                mConnectingTime = System.currentTimeMillis();
                Logger.i(TAG, TAG_CONNECT_TIME + "Found->Connecting:" + (mConnectingTime - mScanFoundTime));
                mHandler.removeMessages(MSG_DO_STOP_DISCOVERY);
                mHandler.removeMessages(MSG_DO_RE_DISCOVERY);
                mHandler.removeMessages(MSG_DO_RECONNECT);
                mHandler.removeMessages(MSG_DO_CONNECTING_TIMEOUT);
                mHandler.removeMessages(MSG_POWER_AWAKE_RELEASE);
                mDoConnectingTime = SystemClock.elapsedRealtime();
                // On success, MSG_CHECK_CONNECTING and an alarm fire after 5 minutes, or after 1
                // hour once more than 6 check cycles gave up, and the wake lock is released 60 s
                // out. If connect returns false, a reconnect is forced after 30 s and the wake
                // lock is released after 180 s.
                if (ret) {
                    int time = 5 * 60 * 1000;
                    if (mConnectingCount > 6) {
                        time = 60 * 60 * 1000;
                    }
                    sendEmptyMessageDelayed(MSG_CHECK_CONNECTING, time);
                    sendAlarmManager(time);
                    Logger.i(TAG, "It will do MSG_CHECK_CONNECTING after " + time);
                    sendEmptyMessageDelayed(MSG_POWER_AWAKE_RELEASE, DO_LOGIN_TIMEOUT + 40 * 1000);
                } else {
                    sendEmptyMessageDelayed(MSG_DO_CONNECTING_TIMEOUT, DO_CONNECTING_TIMEOUT);
                    sendEmptyMessageDelayed(MSG_POWER_AWAKE_RELEASE, DO_LOGIN_TIMEOUT + 160 * 1000);
                }
            }
        }
    }

    /**
     * elapsedRealtime when handleConnect last called connect. MSG_CHECK_CONNECTING measures the
     * 10-minute give-up from it.
     */
    private long mDoConnectingTime;
    /**
     * Times MSG_CHECK_CONNECTING gave up on a stuck connect. It lengthens later check delays and
     * is reset by onDeviceConnected.
     */
    private int mConnectingCount;

    /**
     * Runs after onDeviceFound. BleCmdManager answers through onNotificationEnabled.
     */
    private void handleEnableNotification() {
        Logger.d(TAG, "====> handle enable notification");
        mHandler.removeMessages(MSG_DO_CONNECT);
        mStatus.setState(393216);
        mBleCmdManager.enableCmdNotification();
    }

    /**
     * Acts only if login is still unanswered (655360) when the 20 s timer fires. Up to two retries
     * 1 s apart, then reason 5 with the login-error restart flag set.
     */
    private void handleLoginError() {
        if (mStatus.getState() == 655360){
            mStatus.setState(589824);
            Logger.i(TAG, "====>handleLoginError");
            if (mLoginTryCount++ < LoginTryMax) {
                mHandler.removeMessages(MSG_DO_LOGIN);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DO_LOGIN), DO_LOGIN_DELAY);
            } else {
                mNeedRestartBTCaseByLoginError = true;
                mHandler.removeMessages(MSG_DO_IDLE);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(5)), DO_BT_OFF_DELAY);
            }
        }
    }

    /**
     * Does nothing if mHandler is not yet created. It always builds a message with a null obj,
     * unlike sendEmptyMessage below, which has no null check.
     */
    private void sendEmptyMessageDelayed(int what, long delay) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = what;
            msg.obj = null;
            mHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Runs after notifications are enabled and after each version answer. It skips states below
     * 458752 and states where login is sent or done.
     */
    private void handleLogin() {
        Logger.d(TAG, "====> handle login ,Status = " + mStatus.toString());
        if (mStatus.getState() < 458752 || mStatus.getState() == 1048576 || mStatus.getState() == 655360 ) {
            Logger.i(TAG, "handle login wrong state " + mStatus.getState());
        } else if (!mBleCmdManager.isVersionChecked() && mSendApkVersionCount < 3) {
            sendAPKVersion();
            mHandler.removeMessages(MSG_DO_LOGIN);
            sendEmptyMessageDelayed(MSG_DO_LOGIN, 5 * 1000);
        } else if (!Tracker.isTrackerReady(this)) {
            if (BleDeviceHelper.isSmartBand(mBleCmdManager.getDeviceName())) {
                mTaskManager.createTasks(this, 1);
            } else {
                mTaskManager.createTasks(this, 2);
            }
            onBindLoginCallback(0,false, -1);
        } else {
            // The login request is queued rather than sent directly, so it goes out through
            // handleSchedule once the channels are free. The 20 s error timer is cancelled by a
            // bind or login success.
            mStatus.setState(655360);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mBleCmdManager.requestLogin(mUserName);
                    showToast("request Login");
                }
            };
            synchronized (mMutexCommand) {
                if (mCommandQueue != null)
                    mCommandQueue.add(new QueuedCommand(runnable, 0));
            }
            sendEmptyMessage(MSG_DO_SCHEDULE);
            sendEmptyMessageDelayed(MSG_DO_LOGIN_ERROR, DO_LOGIN_TIMEOUT);
        }
    }

    private void handleQuickBinding() {
        Logger.d(TAG, "====> handle quick binding");
        // Needs notifications enabled. It queues the NFC bind with the user name and the phone
        // adapter's name, and onBindQuickBindCallback gets the result.
        if (mStatus.getState() >= 458752) {
            mStatus.setState(851968);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mBleCmdManager.requestNfcBind(mUserName, BluetoothAdapter.getDefaultAdapter().getName());
                    showToast("request NFC Bind");
                }
            };
            synchronized (mMutexCommand) {
                if (mCommandQueue != null)
                    mCommandQueue.add(new QueuedCommand(runnable, 0));
            }
            sendEmptyMessage(MSG_DO_SCHEDULE);
        } else {
            Logger.d(TAG, "wrong state");
        }
    }

    /**
     * With no stored band it only stops the service, or resets if stopping is refused. Otherwise
     * it sends UNBIND when logged in, clears every stored band setting and schedules disconnect,
     * bond removal and stop.
     */
    private void handleUnbinding() {
        Logger.d(TAG, "====> handle unbinding");
        if (!Tracker.hasAddress(BleCmdService.this)) {
            mNeedStop = true;
            if (!stopMySelf())
                doReset(0);
            return;
        }
        mRemoveDevice = Tracker.getAddress(this);

        // If not logged in, or enable() reports false, the bond is removed at once. Either UNBIND
        // result also removes it, so removal runs whether or not the band answers.
        if (mStatus.getState() != 1048576 || !BluetoothAdapter.getDefaultAdapter().enable()) {
            Logger.d(TAG, "wrong state");
            sendEmptyMessageDelayed(MSG_DO_REMOVE_BOUND, 0);
            doDisconnect(0);
        } else {
            CommandProtocol.Command cmd = CommandProtocol.Command.UNBIND;
            CommandManager.getInstance().sendCommand(cmd, BleProtocol.buildAuthPayloadAlt(mUserName, BluetoothAdapter.getDefaultAdapter().getName()), new CommandManager.ResultCallback() {
                @Override
                public void onResult(long timeStamp) {
                    Logger.i(TAG, "UNBIND onSuccess");
                    sendEmptyMessage(MSG_DO_REMOVE_BOUND);
                    doDisconnect(0);
                }

                @Override
                public void onResultCode(long timeStamp, int code) {
                    Logger.i(TAG, "UNBIND onFailure:" + code);
                    sendEmptyMessage(MSG_DO_REMOVE_BOUND);
                    doDisconnect(0);
                }
            });
        }
        // Runs right after UNBIND is queued, without waiting for its answer. The 5 s disconnect,
        // the bond removal and the 6 s stop are backstops for a band that never answers.
        Tracker.saveTracker(getApplicationContext(), "", "", 0);
        WearableSettings.getInstance(getApplicationContext()).setMainCodeVersion("");
        VersionUtil.setAllNeedUpdate(false);
        doDisconnect(5 * 1000);
        sendEmptyMessageDelayed(MSG_DO_REMOVE_BOUND, 5 * 1000);
        // During an NFC pairing, mDoNfcBind makes stopMySelf refuse, so the service stays up for
        // the new band.
        mNeedStop = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopMySelf();
            }
        }, 1 * 6000);

        Log.i("nfctest", "watch do unbind");
        try {
            Settings.System.putString(getContentResolver(), CONNECTED_WATCH_BT_MAC_ADDRESS, "");
        } catch (Exception e) {
            Logger.w(TAG, "", e);
        }
    }

    /**
     * Sends BIND directly, bypassing the queue. A send success moves to 917504 unless already
     * logged in, and a send failure sets 7. The band's verdict comes later through
     * onBindBindCallback.
     */
    private void handleBinding() {
        Logger.d(TAG, "====> handle binding");
        if (mStatus.getState() < 458752 || mStatus.getState() == 851968 || mStatus.getState() == 1048576){
            Logger.d(TAG, "wrong state");
            return;
        }
        mStatus.setState(851968);
        mBleCmdManager.sendCommand(BleCommand.fromName("BIND"), BleProtocol.buildAuthPayload(mUserName, BluetoothAdapter.getDefaultAdapter().getName()), new BleCmdManager.CmdCallback() {
            @Override
            public void onSuccess(long stamp) {
                if (mStatus.getState() != 1048576)
                    mStatus.setState(917504);
            }

            @Override
            public void onFailure(long stamp, int code) {
                mStatus.setState(7);
            }
        });
        showToast("request Bind");
        sendEmptyMessage(MSG_DO_SCHEDULE);
    }

    /**
     * Removes the bond of every bonded device with this address. An address not bonded does
     * nothing.
     */
    private void removeBond(String address) {
        BluetoothManager btMgr = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        for (BluetoothDevice bd: btMgr.getAdapter().getBondedDevices()) {
            if (address.equals(bd.getAddress())) {
                Log.d(TAG, "createBond: remove " + bd.getName() + " " + bd.getAddress());
                removeBond(bd);
            }
        }
    }

    /**
     * removeBond is not public BluetoothDevice API, so it is found by reflection. Any failure,
     * including a missing method, is only printed.
     */
    private void removeBond(BluetoothDevice bd) {
        try {
            Logger.i(TAG, "removeBond " + bd.getAddress());
            Method m = bd.getClass().getMethod("removeBond");
            m.invoke(bd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Central settle point for every link outcome. Reason 1048576 finishes a login. Any other
     * reason tears the link down, drains the command queue and then reconnects, stops or just
     * records the reason. Repeating the current state is ignored.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleIdle(int state) {
        mHandler.removeMessages(MSG_DO_IDLE);
        if (!mBleSupported){
            return;
        }
        Logger.i(TAG, "======================================================> handle idle reason: " + BleDeviceHelper.stateName(state));
        if (mStatus.getState() == state) {
            return;
        }
        // Login finish. The device and address are taken from BleCmdManager so that later
        // reconnects target it.
        if (state == 1048576) {
            mReconnectCount = 0;
            onLoginSuccess();
            mDevice = mBleCmdManager.getDevice();
            try {
                if (mDevice != null) {
                    mDeviceAddress = mDevice.getAddress();
                    mTargetDevice = mDevice;
                   // createBond is public from API 19, hence the SDK check. A system bond is
                   // requested only when this phone wants bonding, the band is unbonded and its
                   // name is a watch.
                   if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && mBoundEnable && mDevice.getBondState() == BluetoothDevice.BOND_NONE && BleDeviceHelper.isWatchDevice(mBleCmdManager.getDeviceName())) {
                    mDevice.createBond();
                       Logger.i(TAG, "createBond");
                   } else {
                       Logger.i(TAG, "createBond not run ,because mBoundEnable=" + mBoundEnable + ","+mDevice.getBondState()
                               + ", SDK_INT=" + Build.VERSION.SDK_INT + " , " + "Build.DEVICE=" + Build.DEVICE);
                   }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        } else {
            // Marks both channels busy so handleSchedule sends nothing while tearing down.
            setCommandChannelBusy("handleIdle");
            mCharChannelBusy = true;
            stopAll();
            mHandler.removeMessages(MSG_DO_STOP_DISCOVERY);
            mHandler.removeMessages(MSG_DO_RECONNECT);
            mHandler.removeMessages(MSG_DO_CONNECT);
            mHandler.removeMessages(MSG_DO_RE_DISCOVERY);
            // Runs every queued command, highest priority first, and then drops both queues. This
            // happens on its own thread so the handler thread does not wait for them.
            new Thread() {
                @Override
                public void run() {
                   try {
                       runAllCommandRunnable();
                       clearQueue();
                   } catch (Exception e) {
                       Logger.w(TAG, "", e);
                   }
                }
            }.start();

            mFactoryMode = false;
            mTargetDevice = null;
            // Leaving a logged-in link logs how long it lasted, resets the failure counters and
            // restarts the disconnect clock.
            if (mStatus.getState() == 1048576) {
                long now = System.currentTimeMillis();
                Logger.i(TAG, TAG_CONNECT_TIME + "Disconnected, keep connected :"
                        + (now - mConnectLoginTime));
                showConnectTime();
                mDisconnectedTime = now;
                mConnectionFail = 0;
                mConnectionError = 0;
            }
            // Reason 10 with auto-reconnect reconnects after 2 s and returns early, so the state
            // stays 1 rather than 10.
            if (state == 10) {
                if (mShouldAutoReconnect) {
                    mStatus.setState(1);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DO_RECONNECT), DO_RECONNECT_DELAY);
                    return;
                } else {
                    Logger.i(TAG, "mShouldAutoReconnect is " + mShouldAutoReconnect);
                }
            } else {
                Logger.i(TAG, "handleIdle:" + state + " " + mShouldAutoReconnect);
                if (5 == state) {
                    Logger.i(TAG, TAG_CONNECT_TIME + "Disconnected by " + mStatus.toString() + " "
                            + (System.currentTimeMillis() - mConnectingTime)
                            + " mShouldAutoReconnect="+mShouldAutoReconnect);
                    if (mShouldAutoReconnect) {
                        // Example: login kept failing, so the flag is set, and this is the 12th
                        // reason 5. Bluetooth is switched off and back on instead of reconnecting.
                        // The counter increments only while the flag is set.
                        if (mNeedRestartBTCaseByLoginError && mReconnectCount++ > RETRY_MAX) {
                            mNeedRestartBTCaseByLoginError = false;
                            Logger.i(TAG, "do BT disable reconnect > RETRY_MAX");
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TURN_OFF_BT_SWITCH), DO_BT_OFF_DELAY);
                            mReconnectCount = 0;
                        } else {
                            // Back-off: failing mid-connect with more than 10 fails or errors, and
                            // more than 3 minutes since the last logged-in drop, waits 2 minutes
                            // (through the alarm). Otherwise the wait is 10 s. Example: state
                            // 655360, 12 errors, last drop 4 minutes ago gives 120000 ms.
                            if (mStatus.getState() >= 196608 &&
                                mStatus.getState() < 1048576 &&
                                (mConnectionFail > 10 || mConnectionError > 10) &&
                                System.currentTimeMillis() - mDisconnectedTime > 3 * 60 * 1000) {
                                doReconnect(2 * 60 * 1000);

                            } else {
                                doReconnect(DO_RECONNECT_DELAY * 5);
                            }
                        }
                    }
                } else if (7 == state){
                    // Reason 7 (a refused bind) turns auto-reconnect off, so the service stops
                    // below if no band is stored.
                    mShouldAutoReconnect = false;
                }
                if (!mShouldAutoReconnect) {
                    if (!Tracker.hasAddress(BleCmdService.this)) {
                        mNeedStop = true;
                        stopMySelf();
                    }
                }
            }
        }
        mStatus.setState(state);
    }

    /**
     * Logs, in ms: disconnect→scan, scan→found, found→connecting, connecting→connected,
     * connected→services, services→login, connecting→login and login→now. It then zeroes all
     * marks, so a cycle is printed once and skipped while mScanStartTime is 0.
     */
    private void showConnectTime() {
        if (mScanStartTime > 0) {
            String s = DateTimeUtil.formatLogTimestamp(mScanStartTime);
            s += String.format(" %d " + " %d " + " %d "
                    + " %d "+ " %d "+ " %d "+ " %d "
                    + " %d ",
                    mScanStartTime - mDisconnectedTime, mScanFoundTime - mScanStartTime,
                    mConnectingTime - mScanFoundTime, mConnectedTime - mConnectingTime,
                    mConnectFoundServicesTime - mConnectedTime, mConnectLoginTime - mConnectFoundServicesTime,
                    mConnectLoginTime - mConnectingTime, System.currentTimeMillis() - mConnectLoginTime);
            mScanStartTime = mScanFoundTime = mConnectingTime = mConnectedTime = mConnectFoundServicesTime = mConnectLoginTime = 0;
            Logger.d(TAG, TAG_CONNECT_TIME + s);
        }
    }

    /**
     * Synchronized on the service. Nulling the callback also makes any ScanCallback that still
     * gets results unregister itself.
     */
    private synchronized void stopLeScan() {
        if (mLEScanCallback != null) {
            try {
                BluetoothAdapter.getDefaultAdapter().stopLeScan(mLEScanCallback);
                Logger.d(TAG, "stopLeScan");
            } catch (NullPointerException e) {
                Log.w(TAG, "", e);
            }
            mLEScanCallback = null;
        }
    }

    /**
     * Does nothing while the adapter reports STATE_OFF. A bond left by a phone that does not want
     * bonding is removed. The GATT client is closed only when no band is stored.
     */
    private void stopAll() {
        if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_OFF) {
            mBleCmdManager.disconnect();
            stopLeScan();
            if (mDevice != null) {
                if (!mBoundEnable && mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    removeBond(mDevice);
                }
                mDevice = null;
            }
            if (!Tracker.isTrackerReady(this))
                mBleCmdManager.close();
        }
    }

    /**
     * The tag is ignored. commandChannelIdle or the 5 s queue timeout clears the flag again.
     */
    @Override
    public void setCommandChannelBusy(String tag) {
        mCommandChannelBusy = true;
    }

    /**
     * One unit of work for handleSchedule. Higher priority runs first, and acknowledges gain one
     * level. Example: an acknowledge appended with priority 0 becomes 1 and outruns a common
     * command at 0.
     */
    static class QueuedCommand implements Runnable {
        private static final int TYPE_COMMON = 0;
        private static final int TYPE_ACKNOWLEDGE = 1 ;
        private static final int TYPE_TRANS = 3;

        private long startTime;
        private long endTime;
        private int type = TYPE_COMMON;
        private int priority = 0;
        /**
         * Static, so it holds the start time of the most recent run across all queued commands.
         */
        private static long lastRunTime;
        private long createdTime = System.currentTimeMillis();
        private Runnable task;
        QueuedCommand(Runnable r, int p) {
            task = r;
            priority = p;
            type = TYPE_COMMON;
        }
        
        QueuedCommand(Runnable r, int p, int t) {
            task = r;
            // acknowledges run before other commands of the same priority
            if (TYPE_ACKNOWLEDGE == t) {
                priority = p + 1;
            } else {
                priority = p;
            }
            type = t;
        }
        
        public int getType() {
            return type;
        }

        @Override
        public void run() {
            // A null task is a no-op; only a real run updates the timestamps.
            if (task != null) {
                startTime = System.currentTimeMillis();
                task.run();
                endTime = System.currentTimeMillis();
                lastRunTime = startTime;
            }
        }
    }

    /**
     * Bound to the taskHand thread's looper in onCreate, and its thread is quit in onDestroy.
     */
    private class TaskHandler extends Handler {
        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!mBleSupported)
                return;
            switch(msg.what) {

            }
        }
    }

    /**
     * Runs on the ble-Hand thread. Exceptions are logged so the looper keeps running, and no
     * message is handled while BLE is unsupported.
     */
    private class BleHandler extends Handler {
        public BleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!mBleSupported)
                return;
            synchronized (mMutex) {
                try {
                    switch(msg.what) {
                    case MSG_DO_DISCOVERY:
                        handleDiscovery((Bundle)msg.obj);
                        break;
                    case MSG_DO_RE_DISCOVERY:
                        reLEScan();
                        break;
                    case MSG_DO_STOP_DISCOVERY:
                        handleDiscoveryStop();
                        break;
                    case MSG_DO_CONNECT:
                        // Allows at most one handleConnect per 5 s, otherwise retries every
                        // second. Example: a connect at 0 s and another at 3 s; the second runs on
                        // the first retry after 5 s has passed.
                        if (Math.abs(SystemClock.elapsedRealtime()
                                - mConnectTimestamp) > 5 * 1000) {
                            handleConnect();
                            mConnectTimestamp = SystemClock.elapsedRealtime();
                        } else {
                            sendEmptyMessageDelayed(MSG_DO_CONNECT, 1000);
                        }
                        break;
                    // Both the 50 s watchdog and the 30 s connect-failed timer restart the link:
                    // state 3, disconnect, then rediscover after 100 ms.
                    case MSG_DO_RECONNECT:
                    case MSG_DO_CONNECTING_TIMEOUT:
                        mStatus.setState(3);
                        Logger.i(TAG, "MSG_DO_RECONNECT " + msg.what);
                        mBleCmdManager.disconnect();
                        doReconnect(100);
                        break;
                    case MSG_DO_LOGIN:
                        handleLogin();
                        break;
                    case MSG_DO_BINDING:
                        removeMessages(MSG_DO_BINDING);
                        handleBinding();
                        break;
                    case MSG_DO_ENABLE_NTF:
                        handleEnableNotification();
                        break;
                    case MSG_DO_IDLE:
                        // The obj is the Integer reason passed to handleIdle. Every sender of
                        // MSG_DO_IDLE in this class supplies one.
                        handleIdle(((Integer) msg.obj).intValue());
                        break;
                    case MSG_DO_SCHEDULE:
                        handleSchedule();
                        break;
                    case MSG_CHAR_TASK_TIMEOUT:
                    case MSG_CHAR_CHANNEL_IDLE:
                        charChannelIdle();
                        break;
                    // A command that did not report completion within 5 s frees the channel as if
                    // it had finished.
                    case MSG_COMMAND_QUEUE_TIMEOUT:
                    case MSG_COMMAND_CHANNEL_IDLE:
                        commandChannelIdle();
                        onSendCommandChannelIdle();
                        break;
                    case MSG_DO_QUICK_BINDING:
                        handleQuickBinding();
                        break;
                    case MSG_DO_LOGIN_ERROR:
                        handleLoginError();
                        break;
                    case MSG_RESTART_BT_SWITCH:
                        Logger.i(TAG, "==>restart bt switch,enable()");
                        BluetoothAdapter.getDefaultAdapter().enable();
                        break;
                    // Disables the adapter and re-enables it 10 s later. The receiver's STATE_ON
                    // handling then reconnects.
                    case MSG_TURN_OFF_BT_SWITCH:
                        Logger.i(TAG, "==>restart bt switch,disable()");
                        BluetoothAdapter.getDefaultAdapter().disable();
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RESTART_BT_SWITCH), DO_BT_ENABLE_DELAY);
                        break;
                    case MSG_CHANGE_SPEED_NORMAL:
                        mHandler.removeMessages(MSG_CHANGE_SPEED_NORMAL);
                        mHandler.removeMessages(MSG_CHANGE_SPEED_HIGH);
                        setLowSpeed();
                        break;
                    case MSG_UPDATE_TASK:
                        break;
                    case MSG_DO_DISCOVERY_PAUSE_SCAN:
                        stopLEScan();
                        break;
                    // While at high speed, drops to normal 60 s after the conditions allow it,
                    // otherwise checks again every 30 s.
                    case MSG_DO_CHECK_BLE_SPEED_MODE:
                        if (mSpeedMode == HighSpeed) {
                            if (checkShouldGoToNormalSpeed()) {
                                sendEmptyMessageDelayed(MSG_CHANGE_SPEED_NORMAL, 60 * 1000);
                            } else {
                                sendEmptyMessageDelayed(MSG_DO_CHECK_BLE_SPEED_MODE, 30 * 1000);
                            }
                        } else {
                            Log.v(TAG, "[SpeedMode]mSpeedMode:" + mSpeedMode);
                        }
                        break;
                    // No answer within 10 s: the request falls back to the confirmed mode,
                    // unblocking handleSchedule, and the speed check runs again in 30 s.
                    case MSG_DO_CHANGE_SPEED_TIMEOUT:
                        Logger.w(TAG, "[SpeedMode]set speed mode timeout");
                        mHandler.removeMessages(MSG_DO_CHANGE_SPEED_TIMEOUT);
                        mSpeedModeToSet = mSpeedMode;
                        mSpeedModeToSetting = false;

                        sendEmptyMessageDelayed(MSG_DO_CHECK_BLE_SPEED_MODE, 30 * 1000);
                        break;
                    // If no mode was confirmed 60 s after connect, or after 15 s of empty queue,
                    // high speed is assumed. The check cycle then starts, which can move the band
                    // to normal.
                    case MSG_DO_SPEED_MODE_IDLE:
                        if (mSpeedMode == INVALID) {
                            mSpeedMode = HighSpeed;
                            mHandler.removeMessages(MSG_DO_CHECK_BLE_SPEED_MODE);
                            sendEmptyMessage(MSG_DO_CHECK_BLE_SPEED_MODE);
                        }
                        break;
                    case MSG_DO_REMOVE_BOUND:
                        if (mRemoveDevice != null) {
                            removeBond(mRemoveDevice);
                            mRemoveDevice = null;
                        }
                        break;
                    case MSG_DO_UNBIND:
                        handleUnbinding();
                        break;
                    // Sends the phone's clock to the band. onLoginSuccess posts this message.
                    case MSG_SET_TIME:
                        CommandProtocol.Command cmd = CommandProtocol.Command.SET_TIME;
                        byte[] data = DateTimeUtil.buildClockSetting();
                        CommandManager.getInstance().sendCommand(cmd, data);
                        break;
                    // Fires when handleSchedule could not send for 3 minutes. It abandons the
                    // pending speed change and BleCmdManager's current command, then frees the
                    // channel.
                    case MSG_CHECK_SCHEDULE:
                        Logger.w(TAG, "DO MSG_CHECK_SCHEDULE ...");
                        mSpeedModeToSet = mSpeedMode;
                        mSpeedModeToSetting = false;
                        mBleCmdManager.clearCurrentCmd();
                        commandChannelIdle();
                        onSendCommandChannelIdle();
                        break;
                    case MSG_POWER_AWAKE_RELEASE:
                        if (mWakeLock.isHeld()) {
                            mWakeLock.release();
                            Logger.i(TAG, "mWakeLock.release()");
                        }
                        break;
                    case MSG_CHANGE_SPEED_HIGH:
                        mHandler.removeMessages(MSG_CHANGE_SPEED_NORMAL);
                        mHandler.removeMessages(MSG_CHANGE_SPEED_HIGH);
                        doSetHighSpeed();
                        break;
                    case MSG_BIND_SERVICE:
                        mHandler.removeMessages(MSG_BIND_SERVICE);
                        doBindService();
                        break;
                    // While still connecting, gives up once 10 minutes have passed since connect
                    // and rebuilds the link. Otherwise it checks again at the 10-minute mark, or
                    // 60 minutes after more than 3 give-ups. Example: checked 5 minutes in with
                    // count 0, the next check is in 5 minutes.
                    case MSG_CHECK_CONNECTING:
                        Logger.i(TAG, "MSG_CHECK_CONNECTING " + mStatus.toString());
                        mHandler.removeMessages(MSG_CHECK_CONNECTING);
                        if (mStatus.getState() == 196608) {
                            if (Math.abs(SystemClock.elapsedRealtime() - mDoConnectingTime) >= 10 * 60 * 1000) {
                                if (mBleCmdManager != null) {
                                    mBleCmdManager.disconnect();
                                    mBleCmdManager.close();
                                }
                                doReconnect(0);
                                mConnectingCount++;
                                break;
                            }
                            long delay = (mConnectingCount > 3 ? 60 * 60 * 1000 : 10 * 60 * 1000)
                                    - (SystemClock.elapsedRealtime() - mDoConnectingTime);
                            sendEmptyMessageDelayed(MSG_CHECK_CONNECTING, delay);
                            Logger.i(TAG, "It will do MSG_CHECK_CONNECTING after " + delay);
                            break;
                        }
                        // Not connecting: a state accepted by BleDeviceHelper.hasLowBits
                        // reconnects after 1 s.
                        if (BleDeviceHelper.hasLowBits(mStatus.getState())) {
                            doReconnect(1000);
                        }
                        break;
                    // Armed for 60 s by the start-connect command. Unless logged in by then, the
                    // link is reset and the UI gets status 0.
                    case MSG_DO_CONNECT_FAIL:
                        if (mStatus.getState() != 1048576) {
                            Logger.i(TAG, "MSG_DO_CONNECT_FAIL");
                            doReset(0);
                            Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_STATUS);
                            intent.putExtra("extra.connect.status", 0);
                            intent.putExtra("extra.connect.watch_type", mWatchType);
                            sendBroadcast(intent);
                        }
                        break;
                    default:
                        Logger.w(TAG, "BleHandler: unknown MSG " + msg.what);
                        break;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "BleHandler handleMessage", e);
                }
            }
        }
    }

    /**
     * Records the request first, so the 15 s spacing counts from the attempt. The 10 s timeout is
     * armed only once CommandManager reports the command sent, and onSetSpeedRsp cancels it.
     */
    private void setBleSpeed(int speedMode) {
        byte[] data = new byte[1];
        data[0] = (byte) speedMode;
        mSpeedModeToSetTime = System.currentTimeMillis();
        mSpeedModeToSet = speedMode;
        CommandManager.getInstance().sendCommand(CommandProtocol.Command.SPEED_CONTROL_REQ, data, new CommandManager.ResultCallback() {
            @Override
            public void onResult(long timeStamp) {
                mSpeedModeToSetting = true;
                sendEmptyMessageDelayed(MSG_DO_CHANGE_SPEED_TIMEOUT, 10 * 1000);
            }

            @Override
            public void onResultCode(long timeStamp, int code) {
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "BleCmdService onCreate()  ApkVersion:" + VersionUtil.getApkVersionName(this)
                + " myPid:" + Process.myPid() + " ,SDK_INT:" + Build.VERSION.SDK_INT);
        // JELLY_BEAN_MR1 is API 17, so the LE feature check runs from API 18. Without LE every
        // later start returns early.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Logger.w(TAG, "ble_not_supported,hasSystemFeature="
                        + getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
                mBleSupported = false;
            }
        }

        // Phones whose device name contains one of the two fragments get a packet length of 400.
        if (Build.DEVICE.contains("hw") || Build.DEVICE.contains("t0ltetmo")) {
            BleProtocol.setPktLength(400);
        }
        
        // Later lists override earlier ones. Bonding is on from API 21 or for the second list, but
        // any device in the third list ends with it off.
        for (String htcName:BleDeviceHelper.HTC_NAMES) {
            if (Build.DEVICE.contains(htcName)) {
                mNeedScanConnect = true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBoundEnable = true;
        }
        for (String htcName:BleDeviceHelper.HTC_MODEL_NAMES) {
            if (Build.DEVICE.contains(htcName)) {
                mBoundEnable = true;
            }
        }
        for (String pixiName:BleDeviceHelper.PIXI_NAMES) {
            if (Build.DEVICE.contains(pixiName)) {
                mBoundEnable = false;
            }
        }

        // The wake lock is reference-counted by default. powerWakeLockAcquire acquires only when
        // not held, so a single release frees it.
        mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mHandlerThread = new HandlerThread("ble-Hand");
        mHandlerThread.start();

        mHandlerTaskThread = new HandlerThread("taskHand");
        mHandlerTaskThread.start();

        // Handler messages run on these background threads, not the main thread.
        mHandler = new BleHandler(mHandlerThread.getLooper());
        mTaskHandler = new TaskHandler(mHandlerTaskThread.getLooper());
        mStatus.setState(0);
        CloudRequest.loadLoginState(this);
        // Resolves BleCmdManager, creates tasks for the stored band type and sets mWatchType from
        // the stored name. Any exception marks BLE unsupported.
        if (mBleSupported) {
            try {
                getBluetoothAdapter();
                mTaskManager = TaskManager.getInstance();
                if (Tracker.isTrackerReady(this)) {
                    if (Tracker.getWatchType(this) == 1)
                        mTaskManager.createTasks(this, 1);
                    else
                        mTaskManager.createTasks(this, 2);
                }
                if (Tracker.isTrackerReady(this)) {
                    if (BleDeviceHelper.isGoWatch(Tracker.getName(getBaseContext())))
                        mWatchType = 2;
                    else
                        mWatchType = 1;
                }
            } catch (Exception e) {
                Logger.w(TAG, e.toString(), e);
                mBleSupported = false;
            }
        }
        // setState(-1) is final because BleState ignores all later changes, so the service stays
        // inert.
        if (!mBleSupported) {
            mStatus.setState(-1);
        }

        initReceiver();
        // Only posts MSG_BIND_SERVICE; the daemon binding happens 1 s later on the handler thread.
        bindService();
        sendBroadcast(new Intent(BleStateManager.ACTION_STBLE_ON_CREATE));
        isCreate = true;
    }
    
    @Override
    public void onDestroy() {
        Logger.i(TAG, "BleCmdService onDestroy");
        isCreate = false;
        stopLeScan();
        cancelAlarmManager();
        stopForeground(true);
        removeNotification(FOREGROUND_NOTIFICATION);
        if (mTaskManager != null)
            mTaskManager.destroyTasksFor(this, 3);
        mStatus.setState(0);
        unregisterReceiver(mReceiver);
        // Quitting the threads discards pending messages, including scheduled reconnects and the
        // wake-lock release. The lock is therefore released directly below.
        mHandlerThread.quit();
        mHandlerTaskThread.quit();
        mLEScanCallback = null;
        if (mBleCmdManager != null) {
            if (mBleCmdManager.destroy(this)) {
            }
        }
        unbindService();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            Logger.i(TAG, "mWakeLock.release()");
        }
        sendBroadcast(new Intent(BleStateManager.ACTION_STBLE_ON_DESTROY));
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "====> on start cmd: " + intent + " flags:" + flags + " startId:" + startId);
        mStartId = startId;
        // Sticky, so the system restarts the service, with a null intent. A null intent skips the
        // reconnect below.
        int result = START_STICKY;
        if (!mBleSupported) {
            return START_NOT_STICKY;
        }
        if (intent != null) {
            int reason = intent.getIntExtra("reason", 0);
            Logger.i(TAG, "onStartCommand reason:" + reason);
            // A missing "reason" extra counts as 0. Reasons 0, 1 and 3 try a reconnect 5 s later,
            // but only if the state is then 0.
            if (reason == 0 || reason == 1 || reason == 3) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatus.getState() == 0) {
                            doReconnect(0);
                        } else {
                            Logger.i(TAG, "onStartCommand not doReconnect because mStatus="
                                    + mStatus.toString());
                        }
                    }
                }, 5 * 1000);
            }
        }
        return result;
    }

    /**
     * Fetches the BluetoothManager and the BleCmdManager singleton and registers this service as
     * its listener. doReset and handleDiscovery call it again after clearBluetoothAdapter.
     */
    private void getBluetoothAdapter() {
        mBluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        mBleCmdManager = BleCmdManager.getInstance();
        mBleCmdManager.setListener(this);
    }

    /**
     * After this, ScanCallback stops itself on its next result and handleDiscovery re-fetches the
     * manager.
     */
    private void clearBluetoothAdapter() {
        mLEScanCallback = null;
        mBluetoothManager = null;
    }

    /**
     * With a stored band, delays over one minute go through the alarm, while shorter ones reset at
     * half the delay and rediscover after it. Example: 10000 ms holds the wake lock 70 s, resets
     * at 5 s and sends discovery at 10.5 s.
     */
    private void doReconnect(int delay) {
        if (Tracker.isTrackerReady(getApplicationContext())) {
            // use AlarmManager to connect
            if (delay > 60 * 1000) {
                // The alarm fires ACTION_BLE_ALARM_TIMER. The receiver then posts
                // MSG_CHECK_CONNECTING, which reconnects if the state allows.
                powerWakeLockAcquire(10);
                sendAlarmManager(delay);
                Logger.i(TAG, "doReconnect " + "> 1 min ,so use AlarmManager to connect delay=" + delay);
            } else {
                powerWakeLockAcquire(delay / 1000 + 60);
                // doReset turns auto-reconnect off, but the discovery Bundle sets DISCOVERY_AUTO
                // back on.
                doReset(delay / 2);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = new Bundle();
                        b.putString(BleCmdService.DISCOVERY_ADDRESS, Tracker.getAddress(getApplicationContext()));
                        b.putString(BleCmdService.DISCOVERY_NAME, Tracker.getLoginName(getApplicationContext()));
                        b.putBoolean(BleCmdService.DISCOVERY_BIND, false);
                        b.putBoolean(BleCmdService.DISCOVERY_AUTO, true);
                        b.putBoolean(BleCmdService.DISCOVERY_AUTO_CONNECT,true);
                        Message msg = mHandler.obtainMessage(MSG_DO_DISCOVERY, b);
                        mHandler.sendMessageDelayed(msg, DO_DISCOVERY_DELAY);
                    }
                }, delay);
            }
        } else {
            Logger.i(TAG, "hasTracker none " + mShouldAutoReconnect + " " + mDeviceAddress);
            // Without a stored band, only a known address with auto-reconnect on retries. It
            // retries at once, with binding allowed and a 60 s scan.
            if (mShouldAutoReconnect) {
                if (!TextUtils.isEmpty(mDeviceAddress)) {
                    Bundle b = new Bundle();
                    b.putString(DISCOVERY_ADDRESS, mDeviceAddress);
                    b.putString(DISCOVERY_NAME, mUserName);
                    b.putBoolean(DISCOVERY_BIND, true);
                    b.putBoolean(DISCOVERY_AUTO, true);
                    b.putInt(DISCOVERY_TIMEOUT, DO_LOGIN_TIMEOUT + 40 * 1000);
                    b.putBoolean(DISCOVERY_AUTO_CONNECT,true);
                    mHandler.obtainMessage(MSG_DO_DISCOVERY, b).sendToTarget();
                }
            }
        }
    }

    /**
     * Posts a reason 11 teardown with auto-reconnect off. If no band is stored and a stop was
     * requested, handleIdle then stops the service.
     */
    private void doReset(int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mShouldAutoReconnect = false;
                getBluetoothAdapter();
                handleIdle(11);
            }
        }, delay);
    }

    /**
     * Reason 1 teardown with auto-reconnect off. Afterwards the manager and scan callback are
     * dropped until getBluetoothAdapter runs again.
     */
    private void doDisconnect(int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mShouldAutoReconnect = false;
                Logger.v(TAG, "====>doDisconnect");
                handleIdle(1);
                clearBluetoothAdapter();
            }
        }, delay);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * RemoteCallbackList removes listeners whose process died. Broadcasts go through
     * mMutexCallback.
     */
    private final RemoteCallbackList<CmdCallback> mCmdCallbacks = new RemoteCallbackList<CmdCallback>();
    /**
     * Remote interface. isConnected returns getOtaRunState() and isRunning returns isBtIssue(),
     * whatever the method names say, and stopService only resets the speed counter.
     */
    private final BleCmdService2.BleCmdServiceStub mBinder = new BleCmdService2.BleCmdServiceStub() {
        @Override
        public int getState() {
            return mStatus.getState();
        }
        @Override
        public void registerCallback(CmdCallback cb) throws RemoteException {
            if (cb != null) {
                synchronized (mMutexCallback) {
                    mCmdCallbacks.register(cb);
                    // Sends the current state to a new listener at once. A RemoteException here
                    // reaches the caller.
                    cb.onCode(mStatus.getState());
                }
            }
        }
        @Override
        public void unregisterCallback(CmdCallback cb) {
            if (cb != null) {
                synchronized (mMutexCallback) {
                    mCmdCallbacks.unregister(cb);
                }
            }
        }
        @Override
        public void stopService() {
            mBleCmdManager.resetSpeedCounter();
        }

        @Override
        public boolean isConnected() {
            return getOtaRunState();
        }

        @Override
        public boolean isRunning() {
            return isBtIssue();
        }
    };

    private final Object mMutexCallback = new Object();

    /**
     * Open scan with an empty target address. The reset is posted to the handler before the
     * discovery message, so it runs first.
     */
    public void startScanDevice(int miniRssi, int time, boolean autoConnect){
        doReset(0);
        clearBleCandidateList();
        Bundle b = new Bundle();
        b.putString(DISCOVERY_ADDRESS, "");
        b.putString(DISCOVERY_NAME, "");
        b.putBoolean(DISCOVERY_BIND, false);
        b.putBoolean(DISCOVERY_AUTO, false);
        b.putInt(DISCOVERY_RSSI,miniRssi);
        b.putInt(DISCOVERY_TIMEOUT, time);
        b.putBoolean(DISCOVERY_AUTO_CONNECT,autoConnect);
        Message msg = mHandler.obtainMessage(MSG_DO_DISCOVERY, b);
        mHandler.sendMessageDelayed(msg, 0);
    }

    private String mToastMsg = "";
    private Object mLock = new Object();
    private boolean flagToastShow = false;

    private Runnable mToastRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Only logs with a "[MSG]" prefix; no toast is shown.
     */
    @Override
    public void showToast(String msg) {
        Logger.i(TAG, "[MSG]" + msg);
    }

    /**
     * Moves to 524288 and asks for login. Only states from 458752 upward that are not logged in,
     * logging in or binding are affected.
     */
    @Override
    public void onConnected() {
        Logger.i(TAG, "[MSG]receive connected message");
        if (mStatus.getState() >= 458752 && mStatus.getState() != 1048576
                && mStatus.getState() != 655360 && mStatus.getState() != 851968) {
            mStatus.setState(524288);
            requestLogin();
        }
    }

    /**
     * Link is up. The wake lock is held for 10 minutes and the connect timers and alarm are
     * cancelled. A 50 s MSG_DO_RECONNECT watchdog starts, which onNotificationEnabled cancels.
     */
    @Override
    public void onDeviceConnected() {
        Logger.v(TAG, "---------------------------->>>>>>> Device BLE Connected");
        powerWakeLockAcquire();
        mHandler.removeMessages(MSG_DO_IDLE);
        mHandler.removeMessages(MSG_DO_CONNECTING_TIMEOUT);
        mHandler.removeMessages(MSG_CHECK_CONNECTING);
        mHandler.removeMessages(MSG_DO_CONNECT_FAIL);
        mConnectingCount = 0;
        cancelAlarmManager();
        sendEmptyMessageDelayed(MSG_DO_RECONNECT,
                DO_LOGIN_TIMEOUT + 30 * 1000);
        mStatus.setState(262144);
        BleProtocol.resetLastSids();
        SPEED_MODE = Tracker.isSpeedModeDefaultOpen(this);
        mBleCmdManager.setVersionChecked(false);
        mSendApkVersionCount = 0;
        mResendCount = 0;
        mTryResendCount = 0;
        // Speed mode starts unknown. MSG_DO_SPEED_MODE_IDLE after 60 s assumes high speed if
        // nothing was confirmed.
        mSpeedModeToSet = INVALID;
        mSpeedMode = INVALID;
        mSpeedModeToSetTime = 0;
        mSpeedModeToSetting = false;
        mHandler.removeMessages(MSG_DO_CHECK_BLE_SPEED_MODE);
        mHandler.removeMessages(MSG_DO_SPEED_MODE_IDLE);
        sendEmptyMessageDelayed(MSG_DO_SPEED_MODE_IDLE, 60 * 1000);
        removeNotification(INFORMATION_NOTIFICATION);
        mConnectedTime = System.currentTimeMillis();
        Logger.i(TAG, TAG_CONNECT_TIME + "Connected time:" + (mConnectedTime - mConnectingTime));
    }

    /**
     * Services were discovered, so the next step is enabling notifications on the handler thread.
     */
    @Override
    public void onDeviceFound() {
        Logger.v(TAG, "---------------------------->>>>>>> Device Services(uuid) Found");
        mStatus.setState(327680);
        mHandler.sendEmptyMessage(MSG_DO_ENABLE_NTF);
        mConnectFoundServicesTime = System.currentTimeMillis();
        Logger.i(TAG, TAG_CONNECT_TIME + "FoundServices time:" + (mConnectFoundServicesTime - mConnectedTime));
    }

    /**
     * The command path is ready. Fresh queues replace anything from before, and the channels open.
     * Login follows after 1 s unless in factory mode, which stays at 458752, or when login is
     * disabled, which counts as an immediate login success.
     */
    @Override
    public void onNotificationEnabled() {
        Logger.i(TAG, "---------------------------------->>>> onNotificationEnabled");
        mHandler.removeMessages(MSG_DO_CONNECT);
        mHandler.removeMessages(MSG_DO_RECONNECT);
        mCommandChannelBusy = false;
        mCharChannelBusy = false;
        mCommandQueue = new ArrayList<QueuedCommand>();
        if (RESEND_ENABLE) {
            mCommandReSendQueue = new ArrayDeque<Integer>();
        }
        mStatus.setState(458752);
        if (mFactoryMode) {
            Logger.v(TAG, "mFactoryMode = " + mFactoryMode);
        } else {
            mLoginTryCount = 0;
            mConnectedReason = UNKNOWN;
            if (mNEED_LOGIN) {
                mHandler.removeMessages(MSG_DO_LOGIN);
                sendEmptyMessageDelayed(MSG_DO_LOGIN, DO_LOGIN_DELAY);
            } else {
                Logger.i(TAG, "NEED_LOGIN flag:false," + mNEED_LOGIN);
                onBindLoginCallback(0, true, UNKNOWN);
            }
        }
    }

    /**
     * Schedules the next queued command on the handler thread.
     */
    @Override
    public void onSendCommandChannelIdle() {
        sendEmptyMessage(MSG_DO_SCHEDULE);
    }

    /**
     * Counts the error and settles through handleIdle after 500 ms. From a logged-in state or 10
     * the reason is 10 (quick reconnect), otherwise 5 (back-off).
     */
    @Override
    public void onError(String reason, int errCode) {
        Logger.i(TAG, "====> on error: " + reason + "; errorCode:" + errCode + " " + mConnectionError);

        mConnectionError ++;
        if (mStatus.getState() == 1048576 || mStatus.getState() == 10){
            Logger.d(TAG, "====> on error: change from STATE_LOGIN to STATE_LOGIN_IDLE");
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE,
                    Integer.valueOf(10));
            mHandler.sendMessageDelayed(msg, DO_IDLE_DELAY);
        } else {
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(5));
            mHandler.sendMessageDelayed(msg, DO_IDLE_DELAY);
        }
    }

    /**
     * Cancels the queue timeout and frees the command channel. The next command is then scheduled.
     */
    private void commandChannelIdle() {
        mHandler.removeMessages(MSG_COMMAND_QUEUE_TIMEOUT);
        if (mCommandChannelBusy) {
            mCommandChannelBusy = false;
        }
        sendEmptyMessage(MSG_DO_SCHEDULE);
    }

    private void charChannelIdle() {
        mHandler.removeMessages(MSG_CHAR_TASK_TIMEOUT);
        mCharChannelBusy = false;
        sendEmptyMessage(MSG_DO_SCHEDULE);
    }

    /**
     * Runs commandChannelIdle on the caller's thread, while onCharChannelIdle below goes through
     * the handler.
     */
    @Override
    public void onCommandChannelIdle() {
        commandChannelIdle();
    }

    @Override
    public void onCharChannelIdle() {
        mHandler.sendEmptyMessage(MSG_CHAR_CHANNEL_IDLE);
    }

    /**
     * Example: below 524288, 21 GATT 133 disconnects, a stored band and 31 minutes since the last
     * logged-in drop give true.
     */
    private boolean isBtIssue() {
        boolean result = false;
        if (mStatus.getState() < 524288 &&
                (mConnectionFail > 20 || mConnectionError > 20) &&
                 System.currentTimeMillis() - mDisconnectedTime > 30 * 60 * 1000 &&
                 Tracker.hasAddress(this)) {
            result = true;
        }
        return result;
    }

    // Counters of failed connections and errors since the last login.
    private int mConnectionFail = 0;
    /**
     * mConnectionFail rises on each disconnect with GATT status 133 and drops to 0 on a status-0
     * disconnect. mConnectionError rises on every onError call.
     */
    private int mConnectionError = 0;

    /**
     * Time is in seconds, and 0 or less means 60 s. Each call replaces the pending release, so the
     * latest call sets the hold time, even when shorter. Example: a 10-minute hold followed by
     * powerWakeLockAcquire(10) releases after 10 s.
     */
    private void powerWakeLockAcquire(int time) {
        if (mHandler != null)
            mHandler.removeMessages(MSG_POWER_AWAKE_RELEASE);
        sendEmptyMessageDelayed(MSG_POWER_AWAKE_RELEASE, time > 0 ? time * 1000 : 60 * 1000);
        try {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
                Logger.i(TAG, "mWakeLock.acquire()");
            } else {
                Logger.i(TAG, "mWakeLock.isHeld() = " + mWakeLock.isHeld());
            }
        } catch (Exception e) {
            Logger.w(TAG, "powerWakeLockAcquire " + e.toString(), e);
        }
    }
    private PowerManager.WakeLock mWakeLock;

    private void powerWakeLockAcquire() {
        powerWakeLockAcquire(10 * 60);
    }

    /**
     * Keeps the CPU awake 10 minutes, cancels connect timers and drains the queue. It then picks
     * the settle reason: an open scan gives 3 after 2 s, a logged-in link 10 after 500 ms,
     * anything else 5 after 2 s.
     */
    @Override
    public void onDeviceDisconnected() {
        Logger.v(TAG, "---------------------------->>>>>>>   onDeviceDisconnected !!! " + mStatus.toString());
        showToast("==>onDeviceDisconnected");
        powerWakeLockAcquire();
        mHandler.removeMessages(MSG_DO_CONNECT);
        mHandler.removeMessages(MSG_DO_RECONNECT);
        new Thread() {
            @Override
            public void run() {
               try {
                   runAllCommandRunnable();
                   clearQueue();
               } catch (Exception e) {
                   Logger.w(TAG, "", e);
               }
            }
        }.start();
        // 133 is the generic GATT error
        if (mBleCmdManager.getLastStatus() == 133) {
            mConnectionFail ++;
        } else if (mBleCmdManager.getLastStatus() == BluetoothGatt.GATT_SUCCESS) {
            mConnectionFail = 0;
        }
        try {
            if ("".equals(mDeviceAddress)) {
                mHandler.removeMessages(MSG_DO_IDLE);
                Message msg = mHandler.obtainMessage(MSG_DO_IDLE,
                        Integer.valueOf(3));
                mHandler.sendMessageDelayed(msg, DO_IDLE_DELAY * 4);
            } else if (mStatus.getState() == 1048576) {
                mHandler.removeMessages(MSG_DO_IDLE);
                Message msg = mHandler.obtainMessage(MSG_DO_IDLE,
                        Integer.valueOf(10));
                mHandler.sendMessageDelayed(msg, DO_IDLE_DELAY);
            } else {
                mHandler.removeMessages(MSG_DO_IDLE);
                Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(5));
                mHandler.sendMessageDelayed(msg, DO_IDLE_DELAY * 4);
            }
        }  catch (Exception e) {
            Logger.e(TAG, "onDeviceDisconnected", e);
        }
        removeNotification(INFORMATION_NOTIFICATION);
        if (startForegroundEnable) {
            sendForegroundNotification(getString(R.string.str_bluetooth_disconnected));
            stopForeground(true);
            removeNotification(FOREGROUND_NOTIFICATION);
            sendDisconnectedNotification = true;
        }
    }

    private int mSendApkVersionCount = 0;

    /**
     * Each call counts toward handleLogin's limit of three. The band answers through
     * onGetProtocolVersionCallback or onCheckProtocolVersionCallback.
     */
    private void sendAPKVersion() {
        mSendApkVersionCount ++;
        byte data [] = {0x02, 0, 0, 0};
        CommandManager.getInstance().sendCommand(CommandProtocol.Command.APK_MCU_VERSION,data,null);

    }

    private PendingIntent mAlarmManagerPendIntent = null;
    /**
     * Keeps a single wake-up alarm: the previous one is cancelled, and request code 0 with
     * FLAG_UPDATE_CURRENT reuses the same PendingIntent. ELAPSED_REALTIME_WAKEUP wakes the device
     * when the time comes.
     */
    private void sendAlarmManager(int delay) {
        cancelAlarmManager();
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(BleStateManager.ACTION_BLE_ALARM_TIMER);
        PendingIntent pi = PendingIntent.getBroadcast
                (getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, pi);
        mAlarmManagerPendIntent = pi;
    }

    private void cancelAlarmManager() {
        if (mAlarmManagerPendIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mAlarmManagerPendIntent);
            mAlarmManagerPendIntent = null;
        }
    }

    /**
     * Reports BleStateManager's tracker-enabled flag. checkShouldGoToNormalSpeed and the
     * screen-off wake lock treat it as a running OTA.
     */
    public boolean getOtaRunState() {
        return BleStateManager.getInstance().isTrackerEnabled();
    }

    private long doBindServiceTime = 0;

    /**
     * Called from handleIdle before the state becomes 1048576. It syncs the clock, clears restart
     * flags and the NFC-pairing mark, and keeps the CPU awake 2 more minutes.
     */
    public void onLoginSuccess() {
        sendEmptyMessage(MSG_SET_TIME);
        mNeedRestartBTCaseByLoginError = false;
        mNeedRemoveBoundCount = 0;
        mDoNfcBind = false;
        sendEmptyMessageDelayed(MSG_UPDATE_TASK, 1000);
        if (startForegroundEnable) {
            startForeground();
            sendForegroundNotification(getString(R.string.str_bluetooth_connected));
            sendDisconnectedNotification = false;
        }
        mConnectLoginTime = System.currentTimeMillis();
        Logger.i(TAG, TAG_CONNECT_TIME + "Login time:" + (mConnectLoginTime - mConnectFoundServicesTime));
        Logger.i(TAG, TAG_CONNECT_TIME + "All connect time:" + (mConnectLoginTime - mConnectingTime));
        mHandler.removeMessages(MSG_POWER_AWAKE_RELEASE);
        sendEmptyMessageDelayed(MSG_POWER_AWAKE_RELEASE, 2 * 60 * 1000);
    }

    @Override
    public void onRssiChange(int rssi) {
        Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_INFORMATION);
        intent.putExtra("extra.ble.rssi", rssi);
        sendBroadcast(intent);
    }

    @Override
    public void onSendSuccess(float speed, long period, long bytesSent) {
        // Speed is reported only while a test started by command 16 runs.
        if (mSpeedTest) {
            Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_INFORMATION);
            intent.putExtra("extra.ble.speed", speed);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCommandWriteSuccess() {

    }

    // Request the high speed mode.
    @Override
    public void setHighSpeed() {
        // Posted so that doSetHighSpeed runs on the handler thread under mMutex.
        sendEmptyMessageDelayed(MSG_CHANGE_SPEED_HIGH,0);
    }

    // Reset the counters that lead to a BT restart.
    @Override
    public void setBtOk() {
        mReconnectCount = 0;
        mTryResendCount = 0;
        mNeedRestartBTCaseByReTrySend = false;
        mNeedRestartBTCaseByLoginError = false;
    }

    /**
     * Acts only when logged in. A request within 15 s of the last one retries in 10 s. No request
     * is made while no mode is confirmed, or while one is in progress and under 10 s old. Example:
     * normal confirmed, last request 20 s ago, switch on: high speed is sent and checked again in
     * 60 s.
     */
    public void doSetHighSpeed() {
        SPEED_MODE = Tracker.isSpeedModeDefaultOpen(this);
        Log.v(TAG, "[SpeedMode]==>setHighSpeed :" + mStatus.toString()
                + " SpeedModeSwitch:" + SPEED_MODE);
        if (mStatus.getState() != 1048576) {
            return;
        }
        if (Math.abs(System.currentTimeMillis() - mSpeedModeToSetTime) > SpeedModeNextSetTime) {
            if (mSpeedModeToSet != HighSpeed
                    && Math.abs(System.currentTimeMillis() - mSpeedModeToSetTime) > SpeedModeNextSetTime) {
                if (mSpeedMode == INVALID || (mSpeedModeToSetting
                        && Math.abs(System.currentTimeMillis() - mSpeedModeToSetTime) <= 10 * 1000)) {
                    Log.v(TAG, "[SpeedMode]mSpeedModeToSet:" + mSpeedModeToSet + " mSpeedMode:"
                            + mSpeedMode + " mSpeedModeToSetting:" + mSpeedModeToSetting
                            + " mSpeedModeToSetTime:" + mSpeedModeToSetTime);
                } else {
                    if (SPEED_MODE) {
                        setBleSpeed(HighSpeed);
                        sendEmptyMessageDelayed(MSG_DO_CHECK_BLE_SPEED_MODE, 60 * 1000);
                        Log.v(TAG, "[SpeedMode]set high SpeedMode ... ");
                    }
                }
            } else {
                Log.v(TAG, "[SpeedMode] mSpeedModeToSetTime:"
                        + mSpeedModeToSetTime + " <" + SpeedModeNextSetTime);
            }
        } else {
            Log.v(TAG, "[SpeedMode] mSpeedModeToSetTime:" + mSpeedModeToSetTime + " <" + SpeedModeNextSetTime);
            sendEmptyMessageDelayed(MSG_CHANGE_SPEED_HIGH, SpeedModeDelay);
        }
    }

    /**
     * Synchronized with onSetSpeedRsp. When checkShouldGoToNormalSpeed says to stay high, it
     * checks again in 30 s. Otherwise it sends normal only when the mode is known, normal is not
     * already requested and no request younger than 10 s is in progress.
     */
    public synchronized void setLowSpeed(){
        SPEED_MODE = Tracker.isSpeedModeDefaultOpen(this);
        Log.v(TAG, "[SpeedMode] ==>setLowSpeedMode " + mStatus.toString()
                + " SpeedModeSwitch:" + SPEED_MODE);
        if (mStatus.getState() != 1048576) {
            return;
        }
        if (!checkShouldGoToNormalSpeed()) {
            sendEmptyMessageDelayed(MSG_DO_CHECK_BLE_SPEED_MODE, 30 * 1000);
            return;
        }
        if (Math.abs(System.currentTimeMillis() - mSpeedModeToSetTime) > SpeedModeNextSetTime) {
            if (mSpeedModeToSet != Normal && mSpeedMode != INVALID && (!mSpeedModeToSetting
                    || Math.abs(System.currentTimeMillis() - mSpeedModeToSetTime) > 10 * 1000)) {
                if (SPEED_MODE) {
                    setBleSpeed(Normal);
                    Log.v(TAG, "[SpeedMode]set low SpeedMode ... ");
                }
            } else {
                Log.v(TAG, "[SpeedMode]mSpeedModeToSet:" + mSpeedModeToSet + " mSpeedMode:"
                        + mSpeedMode + " mSpeedModeToSetting:" + mSpeedModeToSetting
                        + " mSpeedModeToSetTime:" + mSpeedModeToSetTime);
            }
        } else {
            Log.v(TAG, "[SpeedMode] mSpeedModeToSetTime:"+mSpeedModeToSetTime+" <"+SpeedModeNextSetTime);
        }
    }

    /**
     * Checked in order: a running OTA keeps high speed, screen off allows normal, a foreground app
     * keeps high speed, anything else allows normal. The initial screen state -1 counts as on.
     */
    public boolean checkShouldGoToNormalSpeed() {
        boolean result = false;
        if (getOtaRunState()) {
            Logger.i(TAG, "checkShouldGoToNormalSpeedMode(false):ota is running");
        } else if (mScreenState == 0) {
            Logger.i(TAG, "checkShouldGoToNormalSpeedMode(true):Screen is OFF");
            result =  true;
        } else if (WearableApplication.isAppInForeground(this)) {
            Logger.i(TAG, "checkShouldGoToNormalSpeedMode(false):Activity is Foreground");
        } else {
            Logger.i(TAG, "checkShouldGoToNormalSpeedMode(true)");
            result =  true;
        }
        return result;
    }

    /**
     * Success adopts the requested mode. On failure the request falls back to the confirmed mode:
     * high speed retries up to 3 times every 10 s, normal re-checks up to 10 times every 3
     * minutes. Either way the in-progress flag clears, so handleSchedule may send again.
     */
    @Override
    public synchronized void onSetSpeedRsp(final boolean success) {
        mHandler.removeMessages(MSG_DO_CHANGE_SPEED_TIMEOUT);
        if (success) {
            mSpeedMode = mSpeedModeToSet;
            mTrySetCount = 0;
        } else {
            if (mSpeedModeToSet == HighSpeed) {
                if (mTrySetCount < 3) {
                    Logger.i(TAG, "[SpeedMode] try to resend  " + mSpeedModeToSet);
                    sendEmptyMessageDelayed(MSG_CHANGE_SPEED_HIGH, 10 * 1000);
                    mTrySetCount++;
                }
            } else {
                if (mTrySetCount < 10) {
                    Logger.i(TAG, "[SpeedMode]" + " try to resend  " + mSpeedModeToSet
                            + " mTrySetCount=" + mTrySetCount);
                    sendEmptyMessageDelayed(MSG_DO_CHECK_BLE_SPEED_MODE, 3 * 60 * 1000);
                    mTrySetCount++;
                }
            }
            mSpeedModeToSet = mSpeedMode;
        }
        mSpeedModeToSetting = false;
        Logger.i(TAG, "[SpeedMode]onSetSpeedRsp: result=" + success
                + ", mSpeedMode = " + mSpeedMode + (success ? "": " " + mTrySetCount + " " + mSpeedModeToSet));

        // One-shot report for a speed change started from the speed test receiver.
        if (mToastSpeedControlRespond) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "onSetSpeedRsp: " + success + " mSpeedMode = "
                            + mSpeedMode, Toast.LENGTH_LONG).show();
                }
            });
            mToastSpeedControlRespond = false;
            Intent intent = new Intent(BleStateManager.ACTION_MEMORY_DUMP_SUCCESS);
            intent.putExtra("EXTRA.SpeedTest.command", 32);
            intent.putExtra("EXTRA.SpeedTest.value", mSpeedMode);
            sendBroadcast(intent);
        }
        sendEmptyMessage(MSG_DO_SCHEDULE);
    }

    @Override
    public synchronized void onAckCallback(int event, long stamp, int sid, int retCode, int len) {
        // Synchronized on the service, so acknowledges are handed to BleCmdManager one at a time.
        mBleCmdManager.sendAck(event, sid, retCode, len);
    }

    @Override
    public void onCommonCmdCallback(long stamp, int sid, int result) {
        Logger.w(TAG, "onCommonCmdCallback:" + stamp + "," + sid + "," + result);
    }

    public void onOtaGetVersionCallback(long stamp, byte[] productCode) {
    }

    /**
     * Reads ASCII from index 1 until the first byte that is zero or negative, so any byte of 0x80
     * or more also ends it. Example: {7, 'A', 'B', 0, 'C'} stores "AB". A zero at index 1 stores
     * "", and arrays of one byte or less are ignored.
     */
    @Override
    public void onGetCUREFDataCallback(long stamp, byte[] data) {
        byte[] temp = data;
        Logger.i(TAG + " CUREFData", data);
        int index = 1;
        if (temp != null && temp.length > index) {
            int len = 0;
            while (index < temp.length) {
                if (temp[index] <= 0) {
                    break;
                }
                len ++;
                index ++;
            }
            String encoded = "";
            if (len > 0)
                encoded = new String(temp, 1, len, Charset.forName("US-ASCII"));
            WearableSettings.getInstance(this).setCurefData(encoded);
            Logger.i(TAG, "CUREFData:"+encoded + " ,len = " + len);
        }
    }

    /**
     * Success records the band and settles as logged in at once. Failure settles as reason 7 after
     * 1 s, which turns auto-reconnect off, and clears the stored band and its tasks.
     */
    @Override
    public void onBindQuickBindCallback(long stamp, boolean rst) {
        Logger.v(TAG, " Quick Bind Callback:" + rst);
        if (rst) {
            mConnectedReason = NFC_BIND_OK;
            mDevice = mBleCmdManager.getDevice();
            if (mDevice != null) {
                resistHandingInfo(BleCmdService.this);
                Logger.i(TAG, "Quick Bind OK ! " +
                        mBleCmdManager.getDeviceName() + ":" + mDevice.getAddress());
            }
        }
        if (rst) {
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(1048576));
            mHandler.sendMessage(msg);
            sendEmptyMessage(MSG_DO_SCHEDULE);
        } else {
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(7));
            mHandler.sendMessageDelayed(msg, 1 * 1000);
            resistHandingInfoNull(this);
        }
    }

    @Override
    public void onBindBindCallback(long stamp, boolean rst) {
        Logger.v(TAG, " Bind Callback:" + rst);
        // AddDeviceGuidActivity_bind waits on this result: 1 is a bind the band refused.
        sendBroadcast(new Intent(BleStateManager.ACTION_BLE_BIND_RESULT).putExtra("extra.bind.result", rst ? 0 : 1));
        if (rst) {
            // Success also cancels the login timeout and settles 100 ms later.
            mConnectedReason = BIND_OK;
            mHandler.removeMessages(MSG_DO_LOGIN_ERROR);
            mDevice = mBleCmdManager.getDevice();
            if (mDevice != null) {
                resistHandingInfo(BleCmdService.this);
                Logger.i(TAG, "Bind OK ! " + mBleCmdManager.getDeviceName() + ":" + mDevice.getAddress());
            }
        }
        if (rst) {
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(1048576));
            mHandler.sendMessageDelayed(msg, 100);
            sendEmptyMessage(MSG_DO_SCHEDULE);
        } else {
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(7));
            mHandler.sendMessageDelayed(msg, 1 * 1000);
            resistHandingInfoNull(this);
        }
    }

    /**
     * Set by the NFC pair command and cleared by onLoginSuccess. stopMySelf refuses to stop while
     * it is true.
     */
    private boolean mDoNfcBind = false;

    @Override
    public void onBindLoginCallback(long stamp, boolean rst, int code) {
        Logger.v(TAG, "Login Callback:" + rst);
        // mDevice is taken from BleCmdManager before the band is recorded. The handler then
        // finishes the login as reason 1048576.
        if (rst) {
            Logger.i(TAG, "-------------------------------->>>>>Login Success");
            mConnectedReason = LOGIN_OK;
            mHandler.removeMessages(MSG_DO_LOGIN_ERROR);
            mDevice = mBleCmdManager.getDevice();
            if (mDevice != null) {
                resistHandingInfo(BleCmdService.this);
            }
            Logger.i(TAG, "Login OK " + mDevice.getAddress() + " " + mBleCmdManager.getDeviceName());
            Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(1048576));
            mHandler.sendMessage(msg);
            sendEmptyMessage(MSG_DO_SCHEDULE);
        } else {
            Logger.i(TAG, "mAutoBind:" + mAutoBind + " mQuckNfcBind:" + mQuickNfcBind + " code:" + code);
            // A failed login falls back to binding when requested or when the code is 2. Listeners
            // get the device address first, then NFC or normal binding starts, unless a bind is
            // already underway.
            if (mAutoBind || mQuickNfcBind || code == 2) {
                synchronized (mMutexCallback) {
                    final int N = mCmdCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            if (mDevice != null)
                                mCmdCallbacks.getBroadcastItem(i).onMessage(mDevice.getAddress());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            Logger.w(TAG, "", e);
                        }
                    }
                    mCmdCallbacks.finishBroadcast();
                }
                if (mQuickNfcBind) {
                    mHandler.sendEmptyMessage(MSG_DO_QUICK_BINDING);
                    mStatus.setState(786432);
                } else if (mStatus.getState() != 851968 && mStatus.getState() != 917504) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DO_BINDING), 500);
                    mStatus.setState(720896);
                }
            } else {
                // Otherwise the failure is final: no reconnect, reason 8 and the stored band
                // cleared.
                mShouldAutoReconnect = false;
                Message msg = mHandler.obtainMessage(MSG_DO_IDLE, Integer.valueOf(8));
                mHandler.sendMessage(msg);
                resistHandingInfoNull(this);
            }
        }
    }

    @Override
    public void onCheckProtocolVersionCallback(int result,int moduleId,int eventId) {
        Logger.w(TAG, "onCheckProtocolVersionCallback:" + result + " moduleId =" + moduleId + " eventId = " + eventId);
        // Only a rejection of the version request marks the version unchecked and stores protocol
        // -1. Other modules are only logged.
        if (moduleId == CommandProtocol.Command.APK_MCU_VERSION.group && eventId == CommandProtocol.Command.APK_MCU_VERSION.code) {
            mBleCmdManager.setVersionChecked(false);
            Tracker.setProtocol(this, -1);
        }
    }

    @Override
    public void onGetProtocolVersionCallback(int result, int apkVersion,int mcuVersion) {
        // Only result 0 marks the version checked. Any answer re-runs login at once, and the
        // result is stored as the protocol.
        if (result == 0) {
            mBleCmdManager.setVersionChecked(true);
        } else if (result < 0) {
            mBleCmdManager.setVersionChecked(false);
        } else {
            mBleCmdManager.setVersionChecked(false);
        }
        mHandler.removeMessages(MSG_DO_LOGIN);
        sendEmptyMessage(MSG_DO_LOGIN);
        Logger.i(TAG, "onGetProtocolVersionCallback:" + result + " apkVersion =" + apkVersion + " mcuVersion = " + mcuVersion);
        Tracker.setProtocol(this, result);
    }

    /**
     * Ids are dropped while the queue is null, i.e. before notifications are enabled or after a
     * teardown.
     */
    @Override
    public void addReSendQueue(int id) {
        synchronized (mMutexReSend) {
            Logger.v(TAG, "-------------------------------------------->addReSendQueue:" + id);
            if (mCommandReSendQueue != null)
                mCommandReSendQueue.add(id);
        }
    }


    private void sendEmptyMessage(int what) {
        mHandler.sendEmptyMessage(what);
    }

    private QueuedCommand pollAckFirst() {
        return pollFirstByType(QueuedCommand.TYPE_ACKNOWLEDGE);
    }

    private QueuedCommand pollFirst() {
        return pollFirstByType(QueuedCommand.TYPE_TRANS);
    }

    /**
     * Picks the highest priority, and ties go to the earliest entry because the comparison is
     * strict. Only TYPE_ACKNOWLEDGE filters by type, so pollFirst takes the top command of any
     * type. Example: common at 0 and trans at 0 gives the common one.
     */
    private QueuedCommand pollFirstByType(int type) {
        QueuedCommand queuedCommand = null;
        if (mCommandQueue != null) {
            int first = -1;
            int highP = -1;
            int i = 0;
            for (QueuedCommand qc : mCommandQueue) {
                if (type == QueuedCommand.TYPE_ACKNOWLEDGE && qc.getType() != QueuedCommand.TYPE_ACKNOWLEDGE) {
                    i++;
                    continue;
                }
                if (highP < qc.priority) {
                    highP = qc.priority;
                    first = i;
                }
                i ++;
            }
            if (first >= 0) {
                queuedCommand = mCommandQueue.get(first);
                mCommandQueue.remove(first);
            }
        }
        return queuedCommand;
    }

    /**
     * Dropped while the queue is null. The schedule is kicked either way.
     */
    @Override
    public void appendCommand(Runnable task, int priority,int type) {
        synchronized (mMutexCommand) {
            if (mCommandQueue != null)
                mCommandQueue.add(new QueuedCommand(task, priority,type));
        }
        sendEmptyMessage(MSG_DO_SCHEDULE);
    }

    @Override
    public boolean isLogin() {
        return mStatus.getState() ==  1048576;
    }

    /**
     * The queued MSG_DO_LOGIN decides through handleLogin's state checks whether a login is sent.
     * The return value is false in every case.
     */
    @Override
    public boolean requestLogin() {
        if (mStatus.getState() != 655360 && mStatus.getState() != 1048576 ||
                mStatus.getState() != 720896 || mStatus.getState() != 851968 ||
                mStatus.getState() != 786432) {
            mHandler.removeMessages(MSG_DO_LOGIN);
            sendEmptyMessageDelayed(MSG_DO_LOGIN, 1000);
        }
        return false;
    }

    public static boolean getNeedLogin() {
        return mNEED_LOGIN;
    }

    public static void setNeedLogin(boolean need) {
        mNEED_LOGIN = need;
    }

    /**
     * Sends at most one thing per call, in order: a pending resend, then (while BleCmdManager has
     * pending commands) only acknowledges, otherwise the top queued command. Any exception re-runs
     * the schedule at once.
     */
    private void handleSchedule() {
        boolean canSend = false;
        if (SPEED_MODE && mSpeedModeToSetting) {
            Logger.d(TAG, "[SpeedMode] Speed is setting..." + mStatus.toString());
            canSend = false;
        } else {
            canSend = true;
        }
        // Nothing goes out outside the states BleDeviceHelper.isLoginStateRange accepts.
        if (!BleDeviceHelper.isLoginStateRange(mStatus.getState()))  {
            canSend = false;
        }
        // Re-runs in 5 s while a channel is busy. Each timeout is armed only if not already
        // pending, so repeated calls do not push it back.
        if (mCommandChannelBusy || mCharChannelBusy) {
            if (!mHandler.hasMessages(MSG_DO_SCHEDULE))
                sendEmptyMessageDelayed(MSG_DO_SCHEDULE, DO_TASK_INTERVAL);
            if (mCommandChannelBusy && !mHandler.hasMessages(MSG_COMMAND_QUEUE_TIMEOUT))
                sendEmptyMessageDelayed(MSG_COMMAND_QUEUE_TIMEOUT, DO_TASK_INTERVAL);
            if (mCharChannelBusy && !mHandler.hasMessages(MSG_CHAR_TASK_TIMEOUT))
                sendEmptyMessageDelayed(MSG_CHAR_TASK_TIMEOUT, DO_CHAR_TASK_INTERVAL);
            canSend = false;
        }
        // Blocked sends arm the 3-minute watchdog once, and any successful pass cancels it.
        if (!mBleCmdManager.canSendCommand() || canSend == false) {
            if (!mHandler.hasMessages(MSG_CHECK_SCHEDULE)) {
                sendEmptyMessageDelayed(MSG_CHECK_SCHEDULE, MSG_DO_CHECK_SCHEDULE_INTERVAL);
            }
            return;
        }
        if (mHandler.hasMessages(MSG_CHECK_SCHEDULE)) {
            mHandler.removeMessages(MSG_CHECK_SCHEDULE);
        }
        try {
            Integer id = null;
            if (RESEND_ENABLE) {
                synchronized (mMutexReSend) {
                    if (mCommandReSendQueue != null && !mCommandReSendQueue.isEmpty())
                        id = mCommandReSendQueue.pollFirst();
                }
            }
            if (id != null && mBleCmdManager.resendCommand(id.intValue())) {
                sendEmptyMessageDelayed(MSG_COMMAND_QUEUE_TIMEOUT, DO_TASK_INTERVAL);
                if (RESEND_MAX > 0) {
                    mResendCount ++;
                    // Post-increment: counts 0 to 30 pass, so the 32nd resend since the last reset
                    // triggers onError and flags a Bluetooth restart for the next empty scan.
                    if ((mTryResendCount ++) > RESEND_MAX) {
                        onError("retry send > RESEND_MAX " + RESEND_MAX, mStatus.getState());
                        mNeedRestartBTCaseByReTrySend = true;
                        mTryResendCount = 0;
                        return;
                    }
                }
                Logger.i(TAG, "[SpeedTrace][resend]------------------------------------------------>>>do ResendPkt sid = "
                        + id + " mResendCount=" + mResendCount + " ,mTryResendCount=" + mTryResendCount);
                showToast(TAG_RESEND + String.format("resend Pkt: sid = 0x%x", id));
                mBleCmdManager.resetSpeedCounter();
                return;
            }

            // While BleCmdManager still has commands pending, only acknowledges may go, so replies
            // to the band are not held behind them.
            if (mBleCmdManager.hasPendingCommands()) {
                if (mBleCmdManager.canSendCommand()) {
                    QueuedCommand ack = null;
                    synchronized (mMutexCommand) {
                        if (mCommandQueue != null && !mCommandQueue.isEmpty())
                            ack = pollAckFirst();
                    }
                    if (ack != null) {
                        sendEmptyMessageDelayed(MSG_COMMAND_QUEUE_TIMEOUT, DO_TASK_INTERVAL);
                        setCommandChannelBusy("do mCommandQueue " + ack.getType());
                        ack.run();
                    }
                }
            } else {
                QueuedCommand command = null;
                synchronized (mMutexCommand) {
                    if (mCommandQueue != null && !mCommandQueue.isEmpty())
                        command = pollFirst();
                }
                if (command != null) {
                    sendEmptyMessageDelayed(MSG_COMMAND_QUEUE_TIMEOUT, DO_TASK_INTERVAL);
                    setCommandChannelBusy("do mCommandQueue " + command.type);
                    command.run();
                    return;
                } else if (SPEED_MODE) {
                    synchronized (mMutexCommand) {
                        if ((mCommandQueue == null || mCommandQueue.isEmpty()) && mSpeedModeToSet == INVALID
                                && mStatus.getState() == 1048576) {
                            mHandler.removeMessages(MSG_DO_SPEED_MODE_IDLE);
                            sendEmptyMessageDelayed(MSG_DO_SPEED_MODE_IDLE, 15 * 1000);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "handleScheduleLocked Exception:", e);
            sendEmptyMessage(MSG_DO_SCHEDULE);
        }
    }

    /**
     * Runs on the caller's thread with the queue lock held, in priority order. One failing command
     * is logged and the rest still run.
     */
    private void runAllCommandRunnable() {
        synchronized (mMutexCommand) {
            Log.v(TAG, "==>runAllCommandRunnable "
                    + (mCommandQueue != null ? String.valueOf(mCommandQueue.size()) : "null"));
            for (QueuedCommand cmd = pollFirst(); cmd != null; cmd = pollFirst()) {
                try {
                    cmd.run();
                } catch (Exception e) {
                    Logger.w(TAG, "", e);
                }
            }
        }
    }

    /**
     * Nulling both queues makes appendCommand and addReSendQueue drop work until
     * onNotificationEnabled creates new ones. The lock order is command lock, then resend lock.
     */
    private void clearQueue() {
        synchronized (mMutexCommand) {
            if (mCommandQueue != null) {
                mCommandQueue.clear();
                mCommandQueue = null;
            }
            synchronized (mMutexReSend) {
                if (mCommandReSendQueue != null) {
                    mCommandReSendQueue.clear();
                    mCommandReSendQueue = null;
                }
            }
        }
    }
    /**
     * Empties the queue but keeps the object, so commands can still be appended.
     */
    private void clearCommandQueue() {
        synchronized (mMutexCommand) {
            mCommandQueue.clear();
        }
    }


    private TaskManager mTaskManager;

    /**
     * Uses id 1, the same id sendForegroundNotification posts to, so later posts update this
     * notification.
     */
    private void startForeground() {
        Intent notificationIntent = new Intent(this, WelcomeActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification =
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.fit192)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentIntent(pendingIntent)
                        .build();
        startForeground(FOREGROUND_NOTIFICATION, notification);
    }

    private void sendForegroundNotification(String info) {
        Intent notificationIntent = new Intent(this, WelcomeActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification =
                NotificationUtil.createNotificationBuilder(this)
                        .setSmallIcon(R.drawable.fit192)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(info)
                        .setContentIntent(pendingIntent)
                        .build();

        NotificationUtil.getNotificationManager(this).notify(FOREGROUND_NOTIFICATION, notification);
    }

    private void removeNotification(int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Records the band. Go watches get type 2, smart bands type 1, and any other name keeps the
     * current type. An empty name from the manager falls back to Tracker's stored preference. It
     * reads mDevice, so callers check it first.
     */
    private void resistHandingInfo(Context c) {
        int watch_type = mWatchType;
        String name = mBleCmdManager.getDeviceName();
        if (name == null || "".equals(name)) {
            name = Tracker.getStringPreference(c, name, mDevice.getAddress());
        }
        if (BleDeviceHelper.isGoWatch(name)) {
            watch_type = 2;
        } else if (BleDeviceHelper.isSmartBand(name)){
            watch_type = 1;
        } else {
            Logger.w(TAG, "mWatchType unknown " + watch_type);
        }
        Logger.i(TAG, "resistHandingInfo " + watch_type + " " + name + " " + mBleCmdManager.getDeviceName());
        Tracker.saveTracker(c, name, mDevice.getAddress(), watch_type);
        Tracker.saveBluetoothDevice(c, mDevice);
        Tracker.putStringPreference(c, name, mDevice.getAddress());
        mWatchType = watch_type;
    }

    /**
     * Forgets the band: its tasks and the Tracker record are cleared.
     */
    private void resistHandingInfoNull(Context c) {
        mTaskManager.destroyTasksFor(this, 3);
        Tracker.saveTracker(c, "", "", 0);
    }

    /**
     * Keeps the daemon service bound. A lost connection rebinds while bound is true, and unbind()
     * clears bound first so a deliberate unbind does not rebind.
     */
    class BleServiceConnection implements ServiceConnection {
        BleDaemonService daemonService;
        boolean bound;
        BleCmdService service;
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.i(TAG, "BleServiceConnection onServiceConnected");
            daemonService = BleDaemonService.BleDaemonServiceStub.asInterface(binder);
            try {
                daemonService.setDaemonEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.i(TAG, "BleServiceConnection onServiceDisconnected");
            daemonService = null;
            if (bound) {
                // Rebinding is deferred 1 s through MSG_BIND_SERVICE.
                service.bindService();
            }

        }

        public void unbind() {
            try {
                bound = false;
                if (daemonService != null)
                    daemonService.setDaemonEnabled(bound);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The alarm action comes from sendAlarmManager. The screen actions feed the speed mode checks.
     */
    private void initReceiver() {
        mReceiver = new CommandReceiver(this);
        mReceiver.registerAction(BleStateManager.ACTION_BLE_ALARM_TIMER);
        mReceiver.registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mReceiver.registerAction(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
        mReceiver.registerAction(BleStateManager.ACTION_BLE_SPEED_TEST);
        mReceiver.registerAction(BleStateManager.ACTION_BLE_READ_RSSI);
        mReceiver.registerAction(BleStateManager.ACTION_ACTIVITY_BACKGROUND);
        mReceiver.registerAction(Intent.ACTION_SCREEN_OFF);
        mReceiver.registerAction(Intent.ACTION_SCREEN_ON);
        mReceiver.registerAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver.registerAction(BleStateManager.ACTION_BLE_HIGH_SPEED);
    }

    private void bindService() {
        sendEmptyMessageDelayed(MSG_BIND_SERVICE, 1000);
    }

    private void doBindService() {
        // Same keep-alive as CoreService: at most one bind per second, the daemon started as well
        // as bound, and the connection rebinding through bindService() when it is lost.
        if (Math.abs(SystemClock.elapsedRealtime() - doBindServiceTime) > 1000) {
            Intent it = new Intent(this, DaemonService.class);
            startService(it);
            // Any earlier connection is released first, so at most one BleServiceConnection is
            // bound.
            unbindService();
            mConnection = new BleServiceConnection();
            mConnection.bound = true;
            mConnection.service = this;
            Logger.i(TAG, "BleServiceConnection bindService :" + it);
            bindService(it, mConnection, Context.BIND_AUTO_CREATE);
            doBindServiceTime = SystemClock.elapsedRealtime();
        } else {
            sendEmptyMessageDelayed(MSG_BIND_SERVICE, 1000);
        }
    }

    /**
     * unbind() tells the daemon to disable itself before the connection is released.
     */
    private void unbindService() {
        if (mConnection != null) {
            mConnection.unbind();
            unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * Do stop
     * @return true - stopped ; false - not stopped
     */
    private boolean stopMySelf() {
        boolean result = false;
        Logger.i(TAG, "==>stopMySelf " + mNeedStop + " " + mDoNfcBind);
        // Listeners get onComplete before stopSelf, and only when a stop was requested and no NFC
        // pairing is in progress.
        if (mNeedStop && !mDoNfcBind) {
            unbindService();
            synchronized (mMutexCallback) {
                final int N = mCmdCallbacks.beginBroadcast();
                for (int i = 0; i < N; i++){
                    try {
                        mCmdCallbacks.getBroadcastItem(i).onComplete();
                    } catch (RemoteException e) {
                        Logger.w(TAG, "", e);
                    } catch (Exception e) {
                        Logger.w(TAG, "", e);
                    }
                }
                mCmdCallbacks.finishBroadcast();
            }
            stopSelf();
            result = true;
        }
        return result;
    }

    class CommandReceiver extends BroadcastReceiver {
        Context context;

        public CommandReceiver(Context c) {
            context = c;
        }
        
        /**
         * Each action gets its own registration of this receiver. The single unregisterReceiver in
         * onDestroy removes them all. On API 33 and later, RECEIVER_NOT_EXPORTED restricts
         * delivery to this app and the system; before, the signature permission does.
         */
        public void registerAction(String a) {
            // One filter per action. Each call adds one more registration of the same receiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction(a);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter, BleStateManager.PERMISSION_BROADCAST, null);
            }
        }

        private String stateName(int s) {
            switch (s) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            default:
                return String.valueOf(s);
            }
        }
        
        /**
         * Any exception, including from the handlers it calls, is logged here so that the receiver
         * never throws.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Logger.i(TAG, "[BLECommand]onReceive action:" + action);
                // Uses the adapter's current state rather than the intent extra. On: reconnect
                // after 3 s. Off: disconnect after 100 ms. Turning off: the scan stops and GATT
                // closes at once.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = BluetoothAdapter.getDefaultAdapter().getState();
                    Logger.i(TAG, "BluetoothAdapter getState:" + stateName(state));
                    if (state == BluetoothAdapter.STATE_ON) {
                        doReconnect(DO_BT_TURN_ON_DELAY);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        doDisconnect(DO_BT_TURN_OFF_DELAY);
                    } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        stopLeScan();
                        mBleCmdManager.close();
                    }
                } else if (action.equals(BleStateManager.ACTION_BLE_CONNECT_COMMAND)) {
                    handleConnectCommandIntent(intent);
                } else if (BleStateManager.ACTION_BLE_SPEED_TEST.equals(action)) {
                    // Test commands: 17 stops, 16 sends value maximum-size packets, 0 and 1
                    // request normal or high speed, 32 reports the mode and 48 asks the service to
                    // stop. Example: value 3 sends two packets without callback, then one that
                    // shows a toast when sent.
                    int function = intent.getIntExtra("EXTRA.SpeedTest.command", -1);
                    if (function == 17) {
                        // stop speed test
                        mSpeedTest = false;
                        clearCommandQueue();
                    } else if (function == 16){
                        // start speed test
                        mSpeedTest = true;
                        int value = intent.getIntExtra("EXTRA.SpeedTest.value", -1);
                        if (value > 0) {
                            BleCmdManager.getInstance().resetSpeedCounter();
                            for (int i = 1; i < value; i ++) {
                                CommandManager.getInstance().sendCommand(CommandProtocol.Command.DEBUG_TRANSMIT_DATA, new byte[BleProtocol.maxPayloadLength()], null);
                            }
                            CommandManager.getInstance().sendCommand(CommandProtocol.Command.DEBUG_TRANSMIT_DATA, new byte[BleProtocol.maxPayloadLength()], new CommandManager.ResultCallback() {
                                @Override
                                public void onResult(long timeStamp) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    "BLE_SPEED_TEST Send Complete", Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }

                                @Override
                                public void onResultCode(long timeStamp, int code) {
                                    Log.v(TAG, "onFailure: test send  fail ");
                                }
                            });
                        }
                    } else if (function == 0) {
                        setBleSpeed(Normal);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Send speed control Normal", Toast.LENGTH_SHORT).show();
                            }
                        });
                        mToastSpeedControlRespond = true;
                    } else if (function == 1) {
                        setBleSpeed(HighSpeed);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Send speed control HighSpeed", Toast.LENGTH_SHORT).show();
                            }
                        });
                        mToastSpeedControlRespond = true;
                    } else if (function == 32){
                        Intent in = new Intent(BleStateManager.ACTION_MEMORY_DUMP_SUCCESS);
                        in.putExtra("EXTRA.SpeedTest.command", 32);
                        in.putExtra("EXTRA.SpeedTest.value", mSpeedMode);
                        sendBroadcast(in);
                    } else if (function == 48) {
                        stopMySelf();
                    }
                } else if (BleStateManager.ACTION_BLE_READ_RSSI.equals(action)) {
                    mBleCmdManager.readRssi();
                } else if (BleStateManager.ACTION_ACTIVITY_BACKGROUND.equals(action)
                        || Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    mHandler.removeMessages(MSG_DO_CHECK_BLE_SPEED_MODE);
                    sendEmptyMessage(MSG_DO_CHECK_BLE_SPEED_MODE);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mScreenState = 0;
                    mHandler.removeMessages(MSG_DO_CHECK_BLE_SPEED_MODE);
                    sendEmptyMessageDelayed(MSG_DO_CHECK_BLE_SPEED_MODE, 0);
                    if (BleDeviceHelper.isLoginStateRange(mStatus.getState()) && mSpeedMode != Normal) {
                        if(getOtaRunState()) {
                            powerWakeLockAcquire(15 * 60);
                        } else {
                            powerWakeLockAcquire(2 * 60);
                        }
                    } else {
                        Logger.i(TAG, "[SpeedMode] mSpeedMode=" + mSpeedMode + " ,BT " + "mStatus=" + mStatus.toString());
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action)
                        || BleStateManager.ACTION_BLE_ALARM_TIMER.equals(action)) {
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        mScreenState = 1;
                    } else if (BleStateManager.ACTION_BLE_ALARM_TIMER.equals(action)){// Use AlarmManager to connect
                        powerWakeLockAcquire(10);
                    }
                    if (mStatus.getState() == 1048576) {
                        if (!checkShouldGoToNormalSpeed()) {
                            mHandler.removeMessages(MSG_CHANGE_SPEED_NORMAL);
                            sendEmptyMessageDelayed(MSG_DO_CHECK_BLE_SPEED_MODE, 30 * 1000);
                        }
                    } else {
                        sendEmptyMessageDelayed(MSG_CHECK_CONNECTING, 1000);
                    }
                } else if (BleStateManager.ACTION_BLE_HIGH_SPEED.equals(action)){
                    mHandler.removeMessages(MSG_CHANGE_SPEED_NORMAL);
                    sendEmptyMessage(MSG_CHANGE_SPEED_HIGH);
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

    }

    /**
     * Commands from the app: 0 scan, 1 cancel, 2 connect, 3 confirm bind, 4 NFC pair, 5 reconnect,
     * 6 unbind. Unknown codes, including a missing extra (-1), are ignored.
     */
    private void handleConnectCommandIntent(Intent intent) {
        int command = intent.getIntExtra("extra.connect.command", -1);
        Logger.i(TAG, "command = " + command);
        switch(command) {
        case 0: // start scan
            // Missing extras default to RSSI -100, the 8 s minimum scan and auto-connect on.
            int miniRssi = intent.getIntExtra(
                    "extra.connect.command.mini.rssi", -100);
            int scanTimeout = intent.getIntExtra(
                    "extra.connect.command.scan.time", DO_DISCOVERY_TIMEOUT);
            boolean autoConnect = intent.getBooleanExtra("extra.connect.command.scan.auto.connect", true);
            startScanDevice(miniRssi,scanTimeout,autoConnect);
            break;
        case 1: // cancel connect
            // Cancelling also disarms the 60 s connect-fail timer so it cannot report status 0
            // later.
            mHandler.removeMessages(MSG_DO_CONNECT_FAIL);
            doDisconnect(0);
            break;
        case 2: // start connect
            mNeedStop = false;
            // Ignored while logged in. An address BluetoothAdapter rejects makes getRemoteDevice
            // throw, and onReceive logs it, so no connect starts.
            if (mStatus.getState() != 1048576) {
                String address = intent.getStringExtra("extra.connect.command.device.address");
                String user = intent.getStringExtra("extra.connect.command.user.name");
                int scanTime = intent.getIntExtra("extra.connect.command.scan.time", DO_LOGIN_TIMEOUT + 40 * 1000);
                mFactoryMode = intent.getBooleanExtra("extra.connect.command.factory", false);
                if (user == null)
                    user = Tracker.getLoginName(getApplicationContext());
                Logger.d(TAG, "====> do BLE_CONNECT_COMMAND_START_CONNECT " + address);
                BluetoothManager btMgr = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothDevice bd = btMgr.getAdapter().getRemoteDevice(address);
                // The given address becomes a candidate with RSSI 0 and state 131072. While the
                // adapter is on, the check below finds it and connects after 500 ms without
                // scanning.
                if (bd != null) {
                    synchronized (mLockBleCandidateList) {
                        mBleCandidateList.add(new CandidateDevice(bd, 0));
                    }
                    mStatus.setState(131072);
                }
                boolean candidateFound = false;
                if (mStatus.getState() == 131072 || mStatus.getState() == 2) {
                    synchronized (mLockBleCandidateList) {
                        for (CandidateDevice candidate:mBleCandidateList) {
                            if (candidate.isExpired()) {
                                continue;
                            }
                            if (address.equals(candidate.getDevice().getAddress())) {
                                candidateFound = true;
                                mDeviceAddress = address;
                                mUserName = user;
                                mAutoBind = true;
                                mQuickNfcBind = false;
                                mShouldAutoReconnect= true;
                                mHandler.sendEmptyMessageDelayed(MSG_DO_CONNECT, DO_DISCOVERY_DELAY);
                            }
                        }
                    }
                }
                // While the adapter is off getState is 0, so the fallback resets and queues a
                // discovery with binding allowed for scanTime ms.
                if (!candidateFound) {
                    doReset(0);
                    Bundle b = new Bundle();
                    b.putString(BleCmdService.DISCOVERY_ADDRESS, address);
                    b.putString(BleCmdService.DISCOVERY_NAME, user);
                    b.putBoolean(BleCmdService.DISCOVERY_BIND, true);
                    b.putBoolean(BleCmdService.DISCOVERY_AUTO, true);
                    b.putInt(DISCOVERY_TIMEOUT, scanTime);
                    b.putBoolean(DISCOVERY_AUTO_CONNECT,true);
                    mHandler.obtainMessage(MSG_DO_DISCOVERY, b).sendToTarget();
                }
                // Whatever path was taken, status 0 is reported 60 s later unless login succeeds
                // first.
                mHandler.removeMessages(MSG_DO_CONNECT_FAIL);
                mHandler.sendEmptyMessageDelayed(MSG_DO_CONNECT_FAIL, DO_LOGIN_TIMEOUT + 40 * 1000);

            }
            break;
        case 3: // confirm binding
            mHandler.sendEmptyMessage(MSG_DO_BINDING);
            break;
        case 4: // NFC quick pair
            {
                // The old band is unbound first. mDoNfcBind keeps the service alive through that,
                // and the NFC discovery follows 3 s later.
                mFactoryMode = false;
                mDoNfcBind = true;
                sendEmptyMessage(MSG_DO_UNBIND);
                String address = intent.getStringExtra("extra.connect.command.device.address");
                String user = intent.getStringExtra("extra.connect.command.user.name");
                Logger.d(TAG, "Intent NFC_QUICK request login: address=" + address + ", user="+user);
                Bundle b = new Bundle();
                b.putString(BleCmdService.DISCOVERY_ADDRESS, address);
                b.putString(BleCmdService.DISCOVERY_NAME, user);
                b.putBoolean(BleCmdService.DISCOVERY_BIND, false);
                b.putBoolean(BleCmdService.DISCOVERY_NFC_BIND, true);
                b.putBoolean(BleCmdService.DISCOVERY_AUTO, true);
                b.putBoolean(DISCOVERY_AUTO_CONNECT,true);
                Message msg = mHandler.obtainMessage(MSG_DO_DISCOVERY, b);
                mHandler.sendMessageDelayed(msg, DO_NFC_PAIR_DELAY);
            }
            break;
        case 5: // for reconnect
            doReconnect(0);
            break;
        case 6: // unbind
            // handleUnbinding sends UNBIND to the stored address, then clears the tracker itself.
            sendEmptyMessage(MSG_DO_UNBIND);
            break;
        default:
            break;
        }
    }
}
