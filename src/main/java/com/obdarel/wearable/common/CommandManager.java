/*
 * Routes protocol commands either straight to the band or through a bound remote service, and
 * routes replies back to per-command listeners and per-send callbacks. Construction registers each
 * command that has a positive group and code as a BleCommand handled by this object, starts a
 * handler thread and binds CoreService. Once the service connects, a CommandCallback is registered
 * so the service can report send status and incoming data. sendCommand uses the direct path only
 * in the process recorded by cachePid; otherwise it transmits the command ordinal to the service
 * and parks the callback in pendingCallbacks under the returned token until onStatusChanged
 * consumes it. pendingCallbacks and service are shared between caller threads and binder callbacks
 * and are guarded by this object's monitor.
 */
package com.obdarel.wearable.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.SparseArray;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.ble.BleCommand;
import com.obdarel.wearable.smartband2.util.Logger;

public class CommandManager implements ServiceConnection, BleCommand.CommandHandler {
    private static CommandManager instance = null;
    private final boolean localOnly;
    /**
     * Maps send tokens returned by the service to the caller's callback. It is created lazily on
     * the first remote send that has a callback, and each entry is removed when its status
     * arrives.
     */
    private SparseArray<ResultCallback> pendingCallbacks;
    /**
     * Proxy to the bound service. It is null before onServiceConnected and after
     * onServiceDisconnected, and while it is null remote sends get token -1.
     */
    private RemoteService service;
    private CommandCallback callback;
    private final Handler handler;
    private final HandlerThread thread;
    private Context context;
    /**
     * Process id recorded by cachePid. It stays 0 until then, so sendCommand takes the remote
     * path.
     */
    private int pid;

    public static interface ResultCallback {
        void onResult(long sid);

        void onResultCode(long sid, int code);
    }

    public CommandManager(Context context) {
        this.localOnly = false;
        this.callback = new CommandCallback();
        // Registration reads only the command enum, not context, so it can run before context is
        // assigned.
        registerCommands();
        this.context = context;
        thread = new HandlerThread("JRDCommandManager");
        thread.start();
        handler = new ManagerHandler(thread.getLooper());
        // Binding needs context, so it comes last; the connection result arrives later in
        // onServiceConnected.
        bindService();
    }

    /**
     * Must be called in the process that talks to the band directly; only then does sendCommand
     * choose the local BLE path instead of the service.
     */
    protected void cachePid() {
        pid = android.os.Process.myPid();
    }

    private void bindService() {
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is started if it is not already
        // running.
        context.bindService(new Intent(context, CoreService.class), this, 1);
    }

    /**
     * Lazy singleton built from the application context; the first call starts the handler thread
     * and begins binding.
     */
    public synchronized static CommandManager getInstance() {
        if (instance == null) {
            instance = new CommandManager(WearableApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    private void registerCommands() {
        for (CommandProtocol.Command command : CommandProtocol.Command.values()) {
            // Commands with a non-positive group or code are skipped here and so never get a
            // BleCommand.
            if (command.group <= 0 || command.code <= 0) {
                continue;
            }
            BleCommand bleCommand = new BleCommand(command.name(), command.group, command.code, command.getEnabled(),
                    command.isStartCommand(), command.getTypeIndex());
            bleCommand.setHandler(this);
            BleCommand.register(bleCommand);
        }
    }

    @Override
    public boolean handleCommand(int group, int code, long sid, int state, byte[] data) {
        for (CommandProtocol.Command command : CommandProtocol.Command.values()) {
            if (group != command.group || code != command.code) {
                continue;
            }
            command.notifyCallbacks(sid, state, data);
        }
        return true;
    }

    class ManagerHandler extends Handler {

        ManagerHandler(Looper looper) {
            super(looper);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.verbose("JRDApp/Manager", "onServiceConnected " + name);
        this.service = RemoteService.RemoteServiceStub.asInterface(service);
        try {
            // Lets the service report status for transmitted tokens and forward received data; a
            // failure is only logged.
            this.service.registerCallback(this.callback);
        } catch (RemoteException e) {
            Logger.warn("JRDApp/Manager", "", e);
        } catch (Exception e) {
            Logger.warn("JRDApp/Manager", "", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.verbose("JRDApp/Manager", "onServiceDisconnected " + name);
        try {
            // Unregisters through the proxy of the connection that just dropped. Errors are logged
            // and service is cleared regardless, so later remote sends fail at once with token -1
            // and code 1.
            this.service.unregisterCallback(this.callback);
        } catch (Exception e) {
            Logger.warn("JRDApp/Manager", "", e);
        }
        this.service = null;
    }

    class CommandCallback extends RemoteServiceCallback.RemoteServiceCallbackStub {

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onStatusChanged(int token, int sid, int result) {
            Logger.verbose("JRDApp/Manager", "onSendCallback " + token + " " + sid + " " + result);
            synchronized (CommandManager.this) {
                if (CommandManager.this.pendingCallbacks != null && token >= 0) {
                    ResultCallback callback = CommandManager.this.pendingCallbacks.get(token);
                    Logger.verbose("JRDApp/Manager", "onSendCallback " + callback);
                    if (callback != null) {
                        if (result == 0) {
                            callback.onResult(sid);
                        } else {
                            callback.onResultCode(sid, result);
                        }
                    }
                    CommandManager.this.pendingCallbacks.remove(token);
                }
            }
        }

        @Override
        public void onDataReceived(int action, int sid, byte[] data) {
            for (CommandProtocol.Command command : CommandProtocol.Command.values()) {
                if (command.ordinal() == action) {
                    command.notifyCallbacks(0, sid, data);
                }
            }
        }
    }

    public int sendCommand(CommandProtocol.Command command, byte[] data, ResultCallback callback) {
        int ret = 0;
        // Direct path, chosen by the current watch type. Type 4 uses the MTK path only when
        // primaryText is set and otherwise falls through to the BLE path, as types 1 and 2 do. Any
        // other type reports onResultCode(0, 0) at once without sending.
        if (this.pid == android.os.Process.myPid()) {
            int watchType = BleStateManager.getInstance().getCurrentWatchType();
            switch (watchType) {
            case 4:
                if (command.primaryText != null) {
                    ret = sendMtkCommand(command, data, callback);
                    break;
                }
            case 1:
            case 2:
                ret = sendBleCommand(command, data, callback);
                break;
            default:
                Logger.info("JRDApp/Manager", "sendCommand " + command.name() + " not send : getWatchType=" + watchType);
                postResult(callback, false);
                break;
            }
            return ret;
        }
        // Remote path. -1 means nothing was sent, either because the service is unbound or because
        // transmit threw.
        int serviceToken = -1;
        synchronized (this) {
            try {
                if (this.service != null) {
                    serviceToken = service.transmit(command.ordinal(), data);
                }
                Logger.verbose("JRDApp/Manager", "mService sendCommand send " + serviceToken);
            } catch (RemoteException e) {
                Logger.warn("JRDApp/Manager", "", e);
            } catch (Exception e) {
                Logger.warn("JRDApp/Manager", "", e);
            }
            // A token of 0 or more keeps the callback until onStatusChanged. Otherwise the
            // callback is told at once with the failing token and code 1, e.g. onResultCode(-1, 1)
            // when unbound.
            if (callback != null) {
                if (serviceToken >= 0) {
                    if (this.pendingCallbacks == null) {
                        this.pendingCallbacks = new SparseArray<ResultCallback>();
                    }
                    this.pendingCallbacks.put(serviceToken, callback);
                    return ret;
                }
                callback.onResultCode(serviceToken, 1);
            }
        }
        // The remote path always returns 0; only the BLE path can return a non-zero id.
        return ret;
    }

    /**
     * Returns 0 in both branches and reports through postResult(callback, false), which means
     * onResultCode(0, 0) runs on the caller's thread.
     */
    public int sendMtkCommand(CommandProtocol.Command command, byte[] data, ResultCallback callback) {
        boolean ret = false;
        if (command.primaryText == null) {
            Logger.info("JRDApp/Manager", "sendMTKCommand " + command.name() + " not send: mControllerTag=null");
            postResult(callback, false);
        } else {
            postResult(callback, false);
            Logger.debug("JRDApp/Manager", "sendMTKCommand " + command.name() + " ret = " + ret);
        }
        return 0;
    }

    /**
     * With delay set, onResult(0) runs 100 ms later on the manager thread. Without it,
     * onResultCode(0, 0) runs synchronously on the caller's thread. A null callback does nothing.
     */
    void postResult(final ResultCallback callback, boolean delay) {
        if (callback != null) {
            if (delay) {
                this.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        callback.onResult(0);
                    }
                }, 100);
                return;
            }
            callback.onResultCode(0, 0);
        }
    }

    public int sendBleCommand(CommandProtocol.Command command, byte[] data, ResultCallback callback) {
        int callbackId = 0;
        BleCmdManager.CmdCallback bleCallback = null;
        // Adapts the ResultCallback to BleCmdManager's interface: success maps to onResult and
        // failure maps to onResultCode with the same sid and code.
        if (callback != null) {
            final ResultCallback callback2 = callback;
            bleCallback = new BleCmdManager.CmdCallback() {

                @Override
                public void onSuccess(long sid) {
                    callback2.onResult(sid);
                }

                @Override
                public void onFailure(long sid, int code) {
                    callback2.onResultCode(sid, code);
                }
            };
            // The returned id is the callback's hashCode, or 0 when there is no callback.
            callbackId = callback.hashCode();
        }
        // Resolves the BleCommand by the same enum name it was registered under in
        // registerCommands.
        BleCmdManager.getInstance().sendCommand(BleCommand.fromName(command.name()), data, bleCallback);
        return callbackId;
    }

    /**
     * Fire-and-forget overload; the int result is widened to long.
     */
    public long sendCommand(CommandProtocol.Command command, byte[] data) {
        return sendCommand(command, data, null);
    }
}
