/*
 * Keeps the paired band's state in a preferences store named "tracker": its name, address and
 * watch type, the protocol, OTA flags, reminder timestamps, debug and speed-mode switches, and a
 * generated login name. It also passes a Tracker of four strings through a Parcel. A
 * BluetoothDevice is saved by marshalling it into a private app file, and loaded by unmarshalling
 * that file. saveTracker with an empty address unbinds: it clears the stored identity, the
 * WearableSettings device details, the protocol and the device file, while a non-empty address
 * records a new binding.
 */
package com.obdarel.wearable.smartband2.tracker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.NamedPreferences;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Instances only carry four strings through a Parcel; the static methods read and write the shared
 * store and never touch instance fields.
 */
public class Tracker implements Parcelable {

    private static final String TAG = "TrackerTag";
    private static final String PROTOCOL_KEY = "Int_protocol";
    private static final String BLUETOOTH_DEVICE_FILE = "bt_device.bin";
    private static final String KEY_PREV_WATCH_MAC_ADDRESS = "thePrevWatchMACAddress";
    private static final String OTA_PAUSE_KEY = "ota_pause";
    private static final String LOGIN_NAME_KEY = "str_login_name";
    /**
     * Both generated identifiers keep only their last 32 characters, so a longer string is cut
     * from the front.
     */
    private static final int LOGIN_NAME_LENGTH_LIMIT = 32;
    private static final String SENSOR_DEBUG_SWITCH = "sensor_debug_switch";
    private static final String SPEED_MODE_SWITCH_DEFAULT_OPEN = "speed_mode_switch_default_open";
    private static final String OTA_RUNNING = "mOtaRunning";

    public String name;
    public String address;
    public String serial;
    public String model;

    public Tracker() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them; changing one order
     * without the other would put values into the wrong fields.
     */
    public Tracker(Parcel in) {
        name = in.readString();
        address = in.readString();
        serial = in.readString();
        model = in.readString();
    }

    /**
     * The raw Creator's createFromParcel and newArray call the typed helpers, so unparcelling
     * yields Tracker objects and Tracker arrays.
     */
    public static final Parcelable.Creator<Tracker> CREATOR = new Parcelable.Creator() {
        public Tracker createTracker(Parcel in) {
            return new Tracker(in);
        }

        public Tracker[] newTrackerArray(int size) {
            return new Tracker[size];
        }

        @Override
        public Object[] newArray(int size) {
            return newTrackerArray(size);
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createTracker(source);
        }

    };

    private static SharedPreferences getPreferences(Context context) {
        // Each call builds a new NamedPreferences on the "tracker" store, and every key in this
        // class lives in that store.
        return new NamedPreferences(context, "tracker");
    }

    // String preferences
    public static String getStringPreference(Context context, String default_val, String name) {
        return getPreferences(context).getString(name, default_val);
    }

    public static void putStringPreference(Context context, String val, String name) {
        // A null or empty key is ignored, so nothing is written and no error is raised.
        if (name != null && !name.equals("")) {
            SharedPreferences settings = getPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(name, val);
            editor.commit();
        }
    }

    public static String getAddress(Context context) {
        return getPreferences(context).getString("tracker_address", "");
    }

    public static boolean hasAddress(Context context) {
        // getAddress returns "" when nothing is stored, so this is true only after a non-empty
        // address was saved.
        return getAddress(context).length() > 0;
    }


    public static boolean isTrackerReady(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int watchType = prefs.getInt("tracker_watch_type", 0);

        // An unset watch type reads as 0, which is accepted, so readiness usually comes down to
        // having an address; a stored type of 3, for example, makes this false even with an
        // address.
        return ((watchType == 1
                || watchType == 2
                || watchType == 0)
                && getAddress(context).length() > 0);
    }


    public static int getWatchType(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt("tracker_watch_type", 0);
    }


    public static String getName(Context context) {
        return getPreferences(context).getString("tracker_name", "");
    }

    public static void saveTracker(Context context, String name, String address, int watchType) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the empty string unbinds; a null address takes the else branch and skips the
        // reminder reset, because of the null check there.
        if ("".equals(address)) {
            editor.putString("tracker_name", "");
            editor.putString("tracker_address", "");
            editor.putBoolean(OTA_PAUSE_KEY, false);
            editor.putInt(PROTOCOL_KEY, 0);
            editor.commit();

            WearableSettings settings = WearableSettings.getInstance(context);
            // After the local keys are committed, the update flag and all device details kept in
            // WearableSettings are blanked, so nothing from the old band carries over.
            VersionUtil.setCanUpdate(false);
            settings.setMainCodeVersion("");
            settings.setHwVersion("");
            settings.setSerialNumber("");
            settings.setModelNumber("");
            settings.setSoftwareVersion("");
            settings.setManufacturerName("");
            setProtocol(context, 0);
            // deleteFile reports a missing file through its return value rather than an exception,
            // so unbinding works even when no device was ever saved.
            context.deleteFile(BLUETOOTH_DEVICE_FILE);
        } else {
            // Reset reminding time when binding with a new band
            if (address != null && !address.equals(prefs.getString("tracker_address", ""))) {
                // Zero means no reminder is recorded; binding to an address that differs from the
                // stored one clears it, while saving the same address again keeps the old
                // timestamp.
                editor.putLong("romUpdateReminder", 0);
            }
            editor.putString("tracker_name", name);
            editor.putString("tracker_address", address);
            // The watch type is written only when binding, so an unbind leaves the previous type
            // in place.
            editor.putInt("tracker_watch_type", watchType);
            editor.commit();
        }
    }

    public static void markRomUpdateReminder(Context context) {
        SharedPreferences prefs = getPreferences(context);
        Editor editor = prefs.edit();
        // Stores wall-clock milliseconds; getRomUpdateReminder returns 0 until this runs, and
        // again after a bind to a new address.
        editor.putLong("romUpdateReminder", System.currentTimeMillis());
        editor.commit();
    }

    public static long getRomUpdateReminder(Context context) {
        return getPreferences(context).getLong("romUpdateReminder", 0);
    }

    public static void markUserInfoUploaded(Context context) {
        SharedPreferences prefs = getPreferences(context);
        Editor editor = prefs.edit();
        // getUserInfoUploadTime returns 0 until this has run once.
        editor.putLong("uploadUserInformation", System.currentTimeMillis());
        editor.commit();
    }

    public static long getUserInfoUploadTime(Context context) {
        return getPreferences(context).getLong("uploadUserInformation", 0);
    }

    public static void setPrevWatchMacAddress(Context context, String address) {
        SharedPreferences prefs = getPreferences(context);
        Editor editor = prefs.edit();
        editor.putString(KEY_PREV_WATCH_MAC_ADDRESS, address);
        editor.commit();
    }

    public static String getPrevWatchMacAddress(Context context) {
        return getPreferences(context).getString(KEY_PREV_WATCH_MAC_ADDRESS, "");
    }

    public static void setOtaPause(Context context, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(OTA_PAUSE_KEY, value);
        editor.commit();
    }

    public static boolean isOtaPaused(Context context) {
        return getPreferences(context).getBoolean(OTA_PAUSE_KEY, false);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(serial);
        dest.writeString(model);
    }
    public static String getLoginName(Context context){
        SharedPreferences prefs = getPreferences(context);
        // An empty stored value triggers generation; once saved, later calls return the same name
        // even if the adapter or build values change.
        String loginName = prefs.getString(LOGIN_NAME_KEY,"");
        if(loginName.equals("")){
            // Example: a 17-character adapter address, a 6-character device name and a
            // 10-character serial give 33 characters, so the trim below drops the first one.
            loginName = BluetoothAdapter.getDefaultAdapter().getAddress() + Build.DEVICE + Build.SERIAL;
            if(loginName.length() > LOGIN_NAME_LENGTH_LIMIT)
            {
                // substring(length - 32) keeps the tail; a 40-character string, for example, loses
                // its first 8 characters.
                loginName = loginName.substring((loginName.length()-LOGIN_NAME_LENGTH_LIMIT));
            }
            Editor editor = prefs.edit();
            editor.putString(LOGIN_NAME_KEY, loginName);
            editor.commit();
        }
        return loginName;
    }

    public static String getDeviceSerialId(){
        // Follows the login-name scheme without the adapter address, and is rebuilt on every call
        // instead of being stored.
        String serial_id = Build.DEVICE + Build.SERIAL;
        if(serial_id.length() > LOGIN_NAME_LENGTH_LIMIT){
            serial_id = serial_id.substring((serial_id.length()-LOGIN_NAME_LENGTH_LIMIT));
        }
        return serial_id;
    }

    public static void setSensorDebugSwitch(Context context, boolean value){
        SharedPreferences prefs = getPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(SENSOR_DEBUG_SWITCH, value);
        editor.commit();
    }

    public static boolean isSensorDebugSwitchOn(Context context){
        return getPreferences(context).getBoolean(SENSOR_DEBUG_SWITCH, false);
    }

    /* false: means the default state for speed mode closed
     * true: means the default state for speed mode opened
     */
    public static void setSpeedModeDefaultOpen(Context context, boolean value){
        SharedPreferences prefs = getPreferences(context);
        Editor editor = prefs.edit();
        editor.putBoolean(SPEED_MODE_SWITCH_DEFAULT_OPEN, value);
        editor.commit();
    }

    public static boolean isSpeedModeDefaultOpen(Context context){
        // Unlike the other switches, this one defaults to true when it has never been set.
        return getPreferences(context).getBoolean(SPEED_MODE_SWITCH_DEFAULT_OPEN, true);
    }

    public static void setProtocol(Context context, int protocol){
        SharedPreferences prefs = getPreferences(context);
        Editor editor = prefs.edit();
        editor.putInt(PROTOCOL_KEY, protocol);
        editor.commit();
    }

    public static int getProtocol(Context context){
        // Returns 0 when the key is unset; an unbind also writes 0.
        return getPreferences(context).getInt(PROTOCOL_KEY, 0);
    }

    /**
     * Writes the device's marshalled Parcel bytes to a private file, replacing any earlier
     * contents; loadBluetoothDevice reverses the steps.
     */
    public static void saveBluetoothDevice(Context context, BluetoothDevice device){
        FileOutputStream output = null;
        try {
            output = context.openFileOutput(BLUETOOTH_DEVICE_FILE, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.toString(), e);
            // If the file cannot be opened, nothing is written and the caller gets no error, only
            // a log entry.
            return;
        }

        byte[] array;
        try {
            Parcel parcel = Parcel.obtain();
            // Any exception from writing or marshalling the parcel is logged by the catches below
            // rather than thrown to the caller.
            device.writeToParcel(parcel, 0);
            array = parcel.marshall();
            parcel.recycle();

            Logger.debugBytes(TAG, array);

            output.write(array);
            output.close();
        } catch (IOException e) {
            Logger.error(TAG,e.toString(),e);
        } catch (Exception e){
            Logger.error(TAG, e.toString(), e);
        } finally {
            // The finally block closes the stream on every path after a successful open, including
            // when the write failed.
            try {
                output.close();
            } catch (IOException e) {
                Logger.error(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Returns null when the file is missing, cannot be read, or its bytes are rejected by the
     * device creator.
     */
    public static BluetoothDevice loadBluetoothDevice(Context context){
        FileInputStream input = null;
        byte[] array = null;
        BluetoothDevice device = null;

        try {
            input = context.openFileInput(BLUETOOTH_DEVICE_FILE);
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.toString(), e);
            return device;
        }

        try {
            // The buffer is sized from available(), and a single read fills it.
            array = new byte[input.available()];
            input.read(array);
            input.close();
        } catch (FileNotFoundException e) {
            Logger.error(TAG, e.toString(), e);
            return device;
        } catch (IOException e) {
            Logger.error(TAG, e.toString(), e);
            return device;
        }

        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(array, 0, array.length);
        // Rewinds to the start after unmarshall, because the creator reads from the current
        // position.
        parcel.setDataPosition(0);
        Logger.debugBytes(TAG, array);

        try {
            // Only IllegalArgumentException is caught here, so any other failure from the creator
            // reaches the caller.
            device = BluetoothDevice.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e.toString(), e);
        }
        return device;
    }

    public static void setOtaRunning(boolean value){
        // Takes the context from the application instance, so this and isOtaRunning need no
        // Context argument but do rely on that instance existing.
        SharedPreferences prefs = getPreferences(WearableApplication.getInstance().getApplicationContext());
        Editor editor = prefs.edit();
        editor.putBoolean(OTA_RUNNING, value);
        editor.commit();
    }

    public static boolean isOtaRunning(){
        return getPreferences(WearableApplication.getInstance().getApplicationContext()).getBoolean(OTA_RUNNING, false);
    }
}
