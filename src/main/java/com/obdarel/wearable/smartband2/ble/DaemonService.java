/*
 * Keeps two services of this app bound, CoreService and CloudService, and rebinds each one when
 * its connection drops. bindService and bindCloudService each allow one bind per second. A call
 * that comes too soon becomes a delayed handler message that unbinds and then tries again. The
 * flag mStatus is exposed through the BleDaemonService binder and decides whether the CoreService
 * connection is rebound; a crash broadcast clears it and ends the process. A receiver registered
 * for five actions also triggers thread and log dumps.
 */
package com.obdarel.wearable.smartband2.ble;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudService;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DiagnosticUtil;
import com.obdarel.wearable.smartband2.util.Logger;

public class DaemonService extends Service {
    private static final String TAG = "DemoApp/DaemonService";
    private static final boolean TRACE_ENABLE = false;

    /**
     * Message codes for mHandler; each one makes the handler unbind and then rebind the matching
     * service.
     */
    private static final int MSG_BIND_COULD = 1;
    private static final int MSG_BIND_BLE = 2;

    /**
     * Cleared by setDaemonEnabled(false) or by the crash broadcast. While it is false, a
     * CoreService disconnect is not followed by a rebind.
     */
    private boolean mStatus = true;
    private ServiceConnection mConnection;
    private CloudServiceConnection mConnectionCld;
    private Handler mHandler;
    private ActionReceiver mReceiver;

    /**
     * Times in milliseconds of the last bind attempts, read by the one-second throttle. The
     * initial 0 lets the first bind through at once.
     */
    private long mBindCloudServiceUpdateTime = 0;
    private long mBindBLEServiceUpdateTime = 0;

    private final BleDaemonService.BleDaemonServiceStub mBinder = new BleDaemonService.BleDaemonServiceStub() {

        @Override
        public boolean isDaemonEnabled() {
            return mStatus;
        }

        @Override
        public void setDaemonEnabled(boolean newStatus) {
            // Disabling unbinds only the CoreService connection and leaves the cloud connection
            // bound. Enabling does not bind again by itself.
            mStatus = newStatus;
            if (!mStatus)
                unbindService();
        }
    };

    private boolean mShow = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate myPid=" + Process.myPid());
        // Created in onCreate, so the handler attaches to the looper of the thread running
        // onCreate and delayed rebinds run there. Exceptions from a rebind are logged so they do
        // not propagate out of handleMessage.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_BIND_BLE:
                            unbindService();
                            bindService();
                            break;
                        case MSG_BIND_COULD:
                            unbindCloudService();
                            bindCloudService();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }

        };
        mReceiver = new ActionReceiver(this);
        mReceiver.registerAction(BroadcastActions.APK_CRASH_ACTION);
        mReceiver.registerAction("start_trace");
        mReceiver.registerAction("stop_trace");
        mReceiver.registerAction(Logger.DUMP_THREAD_ACTION);
        mReceiver.registerAction(Logger.DUMP_LOG_ACTION);

        // Both binds go ahead immediately because the stored times start at 0.
        bindService();
        bindCloudService();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        if (mReceiver != null) {
            // One unregisterReceiver call removes every filter registered for this receiver,
            // including all five added through registerAction.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mConnection != null) {
            unbindService(mConnection);
            mConnection = null;
        }

        if (mConnectionCld != null) {
            unbindService(mConnectionCld);
            mConnectionCld = null;
        }
        super.onDestroy();
    }

    private synchronized void unbindCloudService() {

        if (mConnectionCld != null) {
            unbindService(mConnectionCld);
            mConnectionCld = null;
        }
    }

    /**
     * Synchronized together with the bind methods so two threads cannot swap the connection fields
     * at once. This matters when, for example, setDaemonEnabled arrives through the binder while
     * the main thread is rebinding.
     */
    private synchronized void unbindService() {
        if (mConnection != null) {
            unbindService(mConnection);
            mConnection = null;
        }
    }

    private synchronized void bindService() {
        // Math.abs keeps the gap positive even if the clock moved backwards. Example: a last bind
        // at 5000 ms and a call at 5600 ms gives 600, which is not over 1000, so a message is
        // posted. It runs near 6600 ms, the gap is then 1600, and the bind goes ahead.
        if ((Math.abs(System.currentTimeMillis() - mBindBLEServiceUpdateTime)) > 1000) {
            Intent i = new Intent(this, CoreService.class);
            // Callers such as the handler and onServiceDisconnected unbind first, so this field
            // holds the one live connection.
            mConnection = new BleServiceConnection();

            Log.i(TAG, "BleServiceConnection bindService :" + i);
            // BIND_AUTO_CREATE: on unbind the service is destroyed only
            // when all its clients are gone
            bindService(i, mConnection, Service.BIND_AUTO_CREATE);
            mBindBLEServiceUpdateTime = System.currentTimeMillis();
        }

        else {
            Log.i(TAG, "Not run BleServiceConnection bindService BleCmdService");
            // The retry goes through the handler, which unbinds before binding again, so it starts
            // from no connection.
            mHandler.sendEmptyMessageDelayed(MSG_BIND_BLE, 1000);
        }
    }

    private synchronized void bindCloudService() {
        // Uses the same one-second throttle as bindService but its own timestamp, so the two
        // services are throttled independently.
        if ((Math.abs(System.currentTimeMillis() - mBindCloudServiceUpdateTime)) > 1000) {
            Intent i = new Intent(this, CloudService.class);
            mConnectionCld = new CloudServiceConnection();

            Log.i(TAG, "BleServiceConnection bindService :" + i);
            bindService(i, mConnectionCld, Service.BIND_AUTO_CREATE);

            mBindCloudServiceUpdateTime = System.currentTimeMillis();
        } else {
            Log.i(TAG, "Not run BleServiceConnection bindService CloudService");
            mHandler.sendEmptyMessageDelayed(MSG_BIND_COULD, 1000);
        }
    }

    class CloudServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "restart cloudserver");
            // Rebinds regardless of mStatus, unlike the CoreService connection.
            unbindCloudService();
            bindCloudService();

        }

    }

    class BleServiceConnection implements ServiceConnection {

        BleCmdService2 bleService;

        public BleServiceConnection() {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "BleServiceConnection onServiceConnected");
            // The proxy is kept while connected and set to null on disconnect.
            bleService = BleCmdService2.BleCmdServiceStub.asInterface(service);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "BleServiceConnection onServiceDisconnected");
            bleService = null;
            if (mStatus) {
                unbindService();
                bindService();
            }

        }

    }

    class ActionReceiver extends BroadcastReceiver {

        Context context;

        public ActionReceiver(Context context) {
            this.context = context;
        }

        /**
         * register a broadcast receiver
         * 
         * @param action
         *            the broadcast action
         */
        public void registerAction(String action) {
            // Each action gets its own filter and its own registration of the same receiver
            // object.
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps
                // from reaching this receiver. Older versions use the two-argument form.
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        }

        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            Log.e(TAG, "onReceive:" + action);

            if (BroadcastActions.APK_CRASH_ACTION.equals(action) && mHandler != null) {
                // mStatus is cleared first, so a CoreService disconnect during the one-second wait
                // before exit does not trigger a rebind.
                mStatus = false;
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exit();
                    }
                }, 1000);

            } else if ("start_trace".equals(action) || "stop_trace".equals(action)) {
                // trace actions are ignored
            } else if (Logger.DUMP_THREAD_ACTION.equals(action)) {
                DiagnosticUtil.dumpThreadInfo();
            } else if (Logger.DUMP_LOG_ACTION.equals(action)) {
                Logger.dumpLogs(context);

            }
        }
    }

    @SuppressWarnings("deprecation")
    void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name).setMessage(R.string.apk_crash_tips);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DaemonService.this.exit();
            }
        });
        AlertDialog alert = builder.create();
        // A system alert window type lets a dialog built from a service context appear outside any
        // activity. Because it cannot be cancelled, OK is the only way to close it, and OK exits.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    private void exit() {
        Log.e(TAG, "exit, myPid=" + Process.myPid());
        // Kills this package's background processes, then ends the VM with status 0; nothing after
        // System.exit runs.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(getPackageName());
        System.exit(0);
    }
}
