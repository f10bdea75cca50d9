/*
 * Runs as a sticky background service that keeps the band's supporting services alive and fans
 * command results out to remote clients. On creation it builds the task set. For watch types 0 to
 * 2 it starts BleCmdService, then one second later binds DaemonService and rebinds it whenever
 * that connection drops. A receiver for the app's connection-status broadcasts turns connect and
 * disconnect events into TaskManager calls, partly on a private handler thread. Clients of the
 * binder send commands by enum ordinal through CommandManager, and each result is broadcast to
 * every registered RemoteServiceCallback. When tracing is enabled, it also requests a thread dump
 * at most about once an hour and answers trace and log-flush broadcasts.
 */
package com.obdarel.wearable.common;

import android.app.Service;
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
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.obdarel.wearable.smartband2.AppCleaner;
import com.obdarel.wearable.smartband2.ble.BleCmdService;
import com.obdarel.wearable.smartband2.ble.BleDaemonService;
import com.obdarel.wearable.smartband2.ble.BleDeviceHelper;
import com.obdarel.wearable.smartband2.ble.DaemonService;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.DiagnosticUtil;
import com.obdarel.wearable.smartband2.util.LogService;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;
import com.obdarel.wearable.smarthome.SmartHomeReceiver;

public class CoreService extends Service {
    private static final String TAG = "JRDApp/CoreService";
    
    private static final boolean TRACE_ENABLE = true;
    
    private Context mContext;
    private Handler mHandler = null;
    /**
     * Serializes registration changes against broadcasts, because a RemoteCallbackList allows only
     * one beginBroadcast/finishBroadcast pass at a time.
     */
    private Object mMutexCallback = new Object();
    
    /**
     * RemoteCallbackList drops a client's callback by itself when that client's process dies.
     */
    private RemoteCallbackList<RemoteServiceCallback> mCmdCallbacks = new RemoteCallbackList<RemoteServiceCallback>();
    
    private static final int MSG_BIND_SERVICE = 1;
    
    private CoreReceiver mReceiver;
    private CoreBleConnection mConnection;
    private SmartHomeReceiver mSmartHomeReceiver;
    private HandlerThread mHandlerTaskThread;
    private TaskManager mTaskManager;
    private Runnable mMemeryInfoRunnable;
    /**
     * Elapsed-realtime of the last BleCmdService start; 0 means none yet, so the first
     * reason-bearing start is passed on.
     */
    private long mBleStartTime = 0;
    
    /**
     * Delivers one result to every registered client in turn; userId is the result callback's hash
     * and packageId the command's user object.
     */
    private void onSendCallback(int userId, int packageId, int code) {
        Logger.debug(TAG, "onSendCallback " + userId + " " + packageId + " " + code);
        
        synchronized (mMutexCallback) {
            // beginBroadcast must always be matched by finishBroadcast, which the catch blocks
            // inside the loop guarantee.
            final int num = mCmdCallbacks.beginBroadcast();
            for (int i = 0; i < num; i++) {
                // Errors are caught per client, so one dead or failing callback does not stop
                // delivery to the rest.
                try {
                    mCmdCallbacks.getBroadcastItem(i).onStatusChanged(userId, packageId, code);
                } catch (RemoteException e) {
                    Logger.warn(TAG, "", e);
                } catch (Exception e) {
                    Logger.warn(TAG, "", e);
                }
            }
            mCmdCallbacks.finishBroadcast();
        }
    }
    
    private final RemoteService.RemoteServiceStub mBinder = new RemoteService.RemoteServiceStub() {
        
        @Override
        public void registerCallback(final RemoteServiceCallback cb) {
            // A null callback is ignored rather than passed to RemoteCallbackList.
            if (cb == null) {
                return;
            }
            
            synchronized (mMutexCallback) {
                try {
                    Logger.debug(TAG, "registerCmdCallback " + mCmdCallbacks.register(cb));
                } catch (Exception e) {
                    Logger.warn(TAG, "", e);
                }
            }
        }
        
        @Override
        public void unregisterCallback(final RemoteServiceCallback cb) {
            if (cb == null) {
                return;
            }
            
            synchronized (mMutexCallback) {
                try {
                    mCmdCallbacks.unregister(cb);
                } catch (Exception e) {
                    Logger.warn(TAG, "", e);
                }
            }
        }
        
        @Override
        public int transmit(int command, byte[] data) {
            // Stays 0 when no Command has the given ordinal, so an out-of-range command sends
            // nothing and returns 0.
            int ret = 0;
            
            CommandProtocol.Command cmd;
            CommandProtocol.Command[] list = CommandProtocol.Command.values();
            int size = list.length;
            for (int i = 0; i < size; i++) {
                cmd = list[i];
                // Matching by ordinal ties the wire value to the enum's declaration order;
                // reordering CommandProtocol.Command changes what each number sends.
                if (cmd.ordinal() == command) {
                    ret = CommandManager.getInstance().sendCommand(cmd, data,
                            new CommandManager.ResultCallback() {
                                @Override
                                public void onResult(long userObject) {
                                    // Unqualified hashCode() here is the anonymous
                                    // ResultCallback's own, so each transmit call gets its own
                                    // userId; onResult reports code 0.
                                    onSendCallback(hashCode(), (int)userObject, 0);
                                }
                                
                                @Override
                                public void onResultCode(long userObject, int code) {
                                    onSendCallback(hashCode(), (int)userObject, code);
                                }
                            });
                    
                    break;
                }
            }
            
            return ret;
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        Logger.info(TAG, "onBind()" + intent);
        
        // Every binding client gets the same stub.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info(TAG, "onCreate() ApkVersion:" + VersionUtil.getApkVersionName(this) + " myPid:"
                + android.os.Process.myPid() + " ,SDK_INT:" + Build.VERSION.SDK_INT);

        mContext = this;
        CommandManager.getInstance().cachePid();
        mReceiver = new CoreReceiver();
        // This thread runs the delayed DaemonService binds, the posted task updates and the
        // thread-dump runnable, so none of them block the main thread.
        mHandlerTaskThread = new HandlerThread(TAG + "taskHand");
        mHandlerTaskThread.start();
        mHandler = new CoreHandler(mHandlerTaskThread.getLooper());
        
        mTaskManager = TaskManager.getInstance();
        mTaskManager.createTasks(this, 65535);
        
        // Types 0 to 2 start BleCmdService here; type 4 starts nothing; any other type clears the
        // stored tracker so later starts see no watch.
        if (Tracker.hasAddress(this)) {
            int watchType = Tracker.getWatchType(this);
            switch (watchType) {
                case 0:
                case 1:
                case 2:
                    Logger.info(TAG, "to start BleCmdService:" + watchType);
                    Intent intent = new Intent(this, BleCmdService.class);
                    startService(intent);
                    // Recorded so that onStartCommand can skip a second start within 5 s.
                    mBleStartTime = SystemClock.elapsedRealtime();
                    
                    break;
                case 4:
                    Logger.info(TAG, "to start MainService:" + watchType);
                    break;
                default:
                    Logger.info(TAG, "not define watch type:" + watchType);
                    Tracker.saveTracker(this, "", "", 0);

                    break;
            }
        } else {
            Logger.info(TAG, "no watch ,do not start service");
        }
        
        mSmartHomeReceiver = new SmartHomeReceiver(this);
        
        // The first DaemonService bind is deferred one second onto the task thread.
        sendEmptyMessageDelayed(MSG_BIND_SERVICE, 1000);
        if (TRACE_ENABLE) {
            // Each run starts LogService with the dump action, unless a dump was made in the last
            // 60 s.
            mMemeryInfoRunnable = new Runnable() {
                long lastLogTime = 0;
                
                @Override
                public void run() {
                    if (SystemClock.elapsedRealtime() - lastLogTime > 60000) {
                        Intent intent = new Intent(CoreService.this, LogService.class);
                        intent.setAction(Logger.ACTION_DUMP_THREAD_INFO);
                        CoreService.this.startService(intent);
                        lastLogTime = SystemClock.elapsedRealtime();
                    }
                    
                    // Any other pending post of this runnable is removed before the next is queued
                    // an hour out, so the two initial posts collapse into one hourly chain.
                    mHandler.removeCallbacks(this);
                    mHandler.postDelayed(this, 60 * 60 * 1000);
                }
            };
            
            mHandler.postDelayed(mMemeryInfoRunnable, 0);
            mHandler.postDelayed(mMemeryInfoRunnable, 2 * 60 * 1000);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand " + intent + " " + flags + " " + startId);
        super.onStartCommand(intent, flags, startId);
        // ServiceStarter's reason (0 from the app or a Bluetooth change, 1 from boot) goes on to
        // BleCmdService, whose onStartCommand reconnects a known band 5 s later while it is still
        // idle. A start within those 5 s of the last one (as onCreate's) would only queue a second
        // reconnect, so it is not passed on.
        if (intent != null && intent.hasExtra("reason") && Tracker.hasAddress(this)
                && Tracker.getWatchType(this) <= 2
                && SystemClock.elapsedRealtime() - mBleStartTime > 5000) {
            startService(new Intent(this, BleCmdService.class).putExtra("reason",
                    intent.getIntExtra("reason", 0)));
            mBleStartTime = SystemClock.elapsedRealtime();
        }

        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which the null check above allows for.
        return Service.START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        // Pending dumps and rebinds are dropped and the task thread stopped before unbinding.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerTaskThread.quit();
        // Unbinding clears rebindOnDisconnect before the daemon connection is dropped.
        unbindService();
        // Unregistered from the same service context it registered with in onCreate.
        unregisterReceiver(mReceiver);
        if (mSmartHomeReceiver != null) {
            mSmartHomeReceiver.unregister();
            mSmartHomeReceiver = null;
        }
        // Tasks are destroyed last, after the receiver that drives them can no longer fire.
        mTaskManager.destroyTasks();
        
        super.onDestroy();
    }
    
    public static void startSTService(Context context) {
        BleCmdService.startService(context);
    }
    
    public static void startMTKService(Context context) {
    
    }
    
    @Override
    public void onTrimMemory(int level) {
        Logger.verbose(TAG, "onTrimMemory ... level:" + level);
        // Every trim level, not just severe ones, clears the UI state.
        AppCleaner.clearUiState();
        super.onTrimMemory(level);
    }
    
    @Override
    public void onLowMemory() {
        Logger.verbose(TAG, "onLowMemory ... ");
        AppCleaner.clearUiState();
        super.onLowMemory();
    }
    
    /**
     * mContext must be set before this is built, since each registerAction call in the constructor
     * registers through it.
     */
    private class CoreReceiver extends BroadcastReceiver {
        CoreReceiver() {
            registerAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
            registerAction(BleStateManager.ACTION_STBLE_ON_CREATE);
            registerAction(BleStateManager.ACTION_MTK_SERVICE_ON_CREATE);
            registerAction(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
            
            if (TRACE_ENABLE) {
                registerAction("start_trace");
                registerAction("stop_trace");
                registerAction(Logger.ACTION_DUMP_THREAD_INFO);
                registerAction(Logger.ACTION_FLUSH_LOG);
            }
        }
        
        /**
         * From Android 13 the receiver is registered as not exported, so only broadcasts sent
         * within the app reach it.
         */
        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(this, filter);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);
            
            // Every branch runs under one catch that only logs, so a failing task call cannot
            // crash the receiver.
            try {
                if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                    final int code = intent.getIntExtra("extra.connect.status", -1);
                    int type = intent.getIntExtra("extra.connect.watch_type", 0);
                    // The same name-based guess as BleStateManager: 2 for a go watch, 1 for a
                    // smart band, otherwise 0.
                    if (type == 0) {
                        if (BleDeviceHelper.isGoWatch(Tracker.getName(mContext))) {
                            type = 2;
                        } else if (BleDeviceHelper.isSmartBand(Tracker.getName(mContext))) {
                            type = 1;
                        }
                    }
                    
                    Log.d(TAG, "EXTRA_BLE_CONNECT_STATUS =" + code + " " +type);
                    // Status 1 runs the bind-success tasks. Status 12 may run the disconnect
                    // tasks, then always drops other types' tasks and updates tasks for this type.
                    switch (code) {
                        case 1:
                            mTaskManager.doBindSuccessTasks();
                            break;
                        case 12:
                            // A missing reason defaults to 16, which matches neither 13 nor 15, so
                            // no disconnect tasks run.
                            int reason = intent.getIntExtra("extra.connect.reason", 16);
                            Log.d(TAG, "reason: " + reason);
                            switch (reason) {
                                case 13:
                                    //fall through
                                case 15:
                                    mTaskManager.onDisconnectTasks();
                                    break;
                                default:
                                    break;
                            }
                            // This runs on the receiver's thread, while updateTasks is queued on
                            // the task thread and so runs afterward.
                            mTaskManager.destroyOtherTasks(mContext, type);
                            // type is reassigned above, so it must be copied into a final local
                            // for the runnable.
                            final int finType = type;
                            mHandler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    mTaskManager.updateTasks(mContext, finType);
                                    
                                }
                            });
                            break;
                        default:
                            break;
                    }
                } else if (BleStateManager.ACTION_BLE_CONNECT_COMMAND.equals(action)) {
                    // connect commands need no handling here
                } else if ("start_trace".equals(action)) {
                    DiagnosticUtil.startTrace();
                } else if ("stop_trace".equals(action)) {
                    DiagnosticUtil.stopTrace();
                } else if (Logger.ACTION_DUMP_THREAD_INFO.equals(action)) {
                    DiagnosticUtil.dumpThreadInfo();
                } else if (Logger.ACTION_FLUSH_LOG.equals(action)) {
                    Logger.flushLog(mContext);
                }
            } catch (Exception e) {
                Logger.warn(TAG, e.toString(), e);
            }
        }
    }

    private class CoreHandler extends Handler {
        public CoreHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_SERVICE:
                    // Other queued bind requests are dropped, so a burst of requests leads to one
                    // doBindService call.
                    removeMessages(MSG_BIND_SERVICE);
                    doBindService();
                    break;
                default:
                    Logger.warn(TAG, "unknown msg " + msg.what);
                    break;
            }
        }
    }

    /**
     * Does nothing until onCreate has created the handler.
     */
    private void sendEmptyMessageDelayed(final int type, final long delay) {
        if (mHandler == null) {
            return;
        }

        Message msg = mHandler.obtainMessage();
        msg.what = type;
        msg.obj = null;
        mHandler.sendMessageDelayed(msg, delay);
    }
    
    /**
     * Elapsed-realtime of the last real bind, used to space binds at least one second apart.
     */
    private long doBindServiceTime = 0;
    class CoreBleConnection implements ServiceConnection {
        /**
         * Cleared by unbindService before a deliberate unbind, so only an unexpected disconnect
         * schedules a rebind.
         */
        boolean rebindOnDisconnect = true;
        BleDaemonService bleService;
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info(TAG, "BleServiceConnection onServiceConnected " + name);
            bleService = BleDaemonService.BleDaemonServiceStub.asInterface(service);
            try {
                // Once connected, the daemon is switched on; a remote failure is only printed.
                bleService.setDaemonEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, "BleServiceConnection onServiceDisconnected " + name);
            bleService = null;
            // A dropped connection is rebound through the delayed message, not at once.
            if (rebindOnDisconnect) {
                bindService();
            }
        }
    }

    /**
     * This no-argument overload only queues MSG_BIND_SERVICE; the actual bind is the
     * three-argument Context.bindService in doBindService.
     */
    private void bindService() {
        Logger.info(TAG, "BleServiceConnection to bindService ...");
        sendEmptyMessageDelayed(MSG_BIND_SERVICE, 1000);
    }
    
    private void doBindService() {
        // Requests within 1 s of the last bind are retried one second later. With
        // doBindServiceTime at 0, the first call goes through once elapsed time exceeds 1 s.
        if (Math.abs(SystemClock.elapsedRealtime() - doBindServiceTime) > 1000) {
            Intent it = new Intent(this, DaemonService.class);
            // DaemonService is started as well as bound, so it keeps running after the binding is
            // dropped.
            startService(it);
            // The previous connection is released first, with its rebind flag cleared, so its
            // disconnect cannot queue another bind.
            unbindService();
            
            mConnection = new CoreBleConnection();
            Logger.info(TAG, "BleServiceConnection bindService :" + it);
            bindService(it, mConnection, Context.BIND_AUTO_CREATE);
            
            doBindServiceTime = SystemClock.elapsedRealtime();
        } else {
            sendEmptyMessageDelayed(MSG_BIND_SERVICE, 1000);
        }
    }
    
    /**
     * A no-op when nothing is bound, so onDestroy and doBindService may both call it freely.
     */
    private void unbindService() {
        if (mConnection != null) {
            mConnection.rebindOnDisconnect = false;
            unbindService(mConnection);
            mConnection = null;
        }
    }
}
