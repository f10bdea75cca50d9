/*
 * Classifies wearable devices by their advertised name, turns numeric connection states into names
 * and ranges, and wraps a remote command service reached through an IBinder. The constructor
 * converts the binder once into a BleCmdService2 proxy held in service. getState, isReady and
 * registerListener call through that proxy and turn a RemoteException into a fallback result
 * instead of passing it on. release drops the proxy, after which getState reports 1 and isReady
 * reports false. The static helpers need no instance and share only the name tables.
 */
package com.obdarel.wearable.smartband2.ble;

import android.bluetooth.BluetoothDevice;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

public class BleDeviceHelper {

    /**
     * Entries are upper case because matchesAny upper-cases the candidate name before comparing.
     * An entry matches when it equals the name or appears anywhere inside it.
     */
    public static final String[] ONETOUCH_NAMES = new String[] { "ONETOUCH WATCH", "SMARTBAND2",
            "SMARTBAND", "WAVE", "WAVELIFE", "EXAMPLECO ONETOUCH WATCH",
            "EXAMPLECO ONETOUCH WA", "SAMPLECO WATCH" };
    private static final String[] GO_WATCH_NAMES = new String[] { "EXAMPLECO GO WATCH" };

    public static final String[] HTC_NAMES = new String[] { "miata3G", "MIATA_lte", "htc",
            "victara" };

    public static final String[] HTC_MODEL_NAMES = new String[] { "htc", "idol3", "t6dug",
            "miata3G", "MIATA_lte" };
    public static final String[] PIXI_NAMES = new String[] { "PIXI8" };

    private BleCmdService2 service;

    /**
     * Returns false for a null name, a null table or an empty table. The name is upper-cased with
     * the default locale, so "my smartband2 x" becomes "MY SMARTBAND2 X" and matches SMARTBAND2
     * through contains. Table entries are compared exactly as written.
     */
    public static boolean matchesAny(String name, String[] names) {
        if (name == null || names == null || names.length <= 0)
            return false;

        name = name.toUpperCase(Locale.getDefault());
        for (String item : names) {
            if (item.equals(name) || name.contains(item))
                return true;
        }

        return false;
    }

    public static boolean isGoWatch(String name) {
        return matchesAny(name, GO_WATCH_NAMES);
    }

    public static boolean isSmartBand(String name) {
        return matchesAny(name, ONETOUCH_NAMES);
    }

    public static boolean isWatchDevice(String name) {
        // True if either table matches; the smart-band table is checked first.
        return isSmartBand(name) || isGoWatch(name);
    }

    private StateCallbackAdapter listener;

    /**
     * Only the first adapter is accepted: once listener is set, later calls return false without
     * contacting the service. listener is assigned only after registerCallback succeeds, so a
     * RemoteException leaves the helper unregistered and a later call can try again. The cast
     * holds because StateCallbackAdapter extends CmdCallback.CmdCallbackStub.
     */
    public boolean registerListener(StateCallbackAdapter stateCallbackAdapter) {
        if (listener == null) {
            try {
                service.registerCallback((CmdCallback) stateCallbackAdapter);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
            listener = stateCallbackAdapter;
            return true;
        }
        return false;
    }

    /**
     * Check whether the state is in login process
     * 
     * @param state
     *            the State
     * @return true if the state is between STATE_NTF_SUCCESS and STATE_LOGIN
     */
    public static boolean isLoginStateRange(int state) {
        // Both bounds are inclusive and equal the STATE_NTF_SUCCESS and STATE_LOGIN values in
        // stateName. For example, 655360 (STATE_REQ_LOGIN) is inside the range and 393216
        // (STATE_ENABLE_NTF) is outside it.
        return state >= 458752
                && state <= 1048576;

    }

    public static boolean hasLowBits(int someState) {
        // Tests only the lowest 8 bits. The idle states 1 to 11 in stateName live there, while the
        // connection stages are multiples of 65536. So 3 gives true, 262144 gives false and 0
        // gives false.
        return (someState & 0xff) != 0;
    }

    public static void removeBond(BluetoothDevice device) {
        // Remove bond
        Method function = null;
        try {
            // removeBond is looked up by reflection and invoked with no arguments. Any failure,
            // including NoSuchMethodException from getMethod, is caught and logged at debug level,
            // so the caller gets no signal of success.
            function = device.getClass().getMethod("removeBond");
            function.invoke(device);
        } catch (Exception e) {
            Log.d("removeBond", "", e);
        }
    }

    public static String stateName(int state) {

        switch (state) {
            case 0:
                return "STATE_INVALID";
            case 1:
                return "STATE_IDLE";
            case 2:
                return "STATE_IDLE_DISCOVERY";
            case 3:
                return "STATE_IDLE_CONNECT";
            case 4:
                return "STATE_IDLE_SCHEDULE";
            case 5:
                return "STATE_IDLE_ERROR";
            case 6:
                return "STATE_IDLE_DISCONNECT";
            case 7:
                return "STATE_IDLE_BINDING";
            case 8:
                return "STATE_IDLE_REQ_BINDING";
            case 9:
                return "STATE_IDLE_SETUP";
            case 10:
                return "STATE_LOGIN_IDLE";
            case 11:
                return "STATE_IDLE_RESET";
            case 65536:
                return "STATE_DISCOVERY";
            case 131072:
                return "STATE_DISCOVERED";
            case 196608:
                return "STATE_CONNECTING";
            case 262144:
                return "STATE_BLE_CONNECTED";
            case 327680:
                return "STATE_FOUND_SERVICES";
            case 393216:
                return "STATE_ENABLE_NTF";
            case 458752:
                return "STATE_NTF_SUCCESS";
            case 655360:
                return "STATE_REQ_LOGIN";
            case 720896:
                return "STATE_NEED_BIND";
            case 786432:
                return "STATE_QUICK_BIND";
            case 851968:
                return "STATE_BINDING";
            case 983040:
                return "STATE_LOGIN_SETUP";
            case 1048576:
                return "STATE_LOGIN";

            default:
                // Unknown values fall back to lowercase hex with no prefix; for example, 589824
                // becomes "90000".
                return Integer.toHexString(state);
        }
    }

    public BleDeviceHelper(IBinder service) {
        this.service = BleCmdService2.BleCmdServiceStub.asInterface(service);
    }

    public int getState() {
        // falls back to STATE_IDLE
        try {
            // A null proxy, as after release, also gives 1, and no remote call is made.
            return service != null ? service.getState() : 1;
        } catch (RemoteException e) {
            e.printStackTrace();
            return 1;
        }
    }

    public boolean isReady() {
        try {
            // Short-circuits on a null proxy; a RemoteException is also reported as not running.
            return service != null && service.isRunning();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

    }

    private void registerCallback(CmdCallback callback) {
        try {
            service.registerCallback(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // Only drops the proxy reference. listener keeps its value, so registerListener still
        // returns false afterwards.
        service = null;
    }

    /**
     * Gives every callback an empty body, so subclasses override only the events they need; an
     * instance is what registerListener passes to the service.
     */
    public static class StateCallbackAdapter extends CmdCallback.CmdCallbackStub {

        @Override
        public void onCode(int code) {
        }

        @Override
        public void onMessage(String msg) {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onNotify(String address, String event, int errorCode) {
        }

    }
}
