package com.obdarel.wearable.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.tracker.Tracker;

/**
 * This is for cloud sync option.
 *
 */
public final class CloudSyncPreferences {

    private SharedPreferences preferences;
    
    private SharedPreferences.Editor editor;
    
    /**
     * Creates a new instance.
     * @param c
     * @return CloudSyncPreferences
     */
    public synchronized static CloudSyncPreferences getInstance(Context c) {
        // Each call returns a new instance; the synchronized keyword guards only the construction.
        return new CloudSyncPreferences(c);
    }
    
    /**
     * Private constructor; always uses the application context.
     * @param context
     */
    private CloudSyncPreferences(Context context) {
        // The passed context is replaced, so the instance always binds to the application context.
        context = WearableApplication.getInstance().getApplicationContext();
        // One file per device serial id, so each tracker keeps its own sync options.
        preferences = new NamedPreferences(context, "cloud_sync_" + Tracker.getDeviceSerialId());
        editor = preferences.edit();
    }
    
    /**
     * Does nothing.
     */
    public static void prepare() {
    }
    
    /**
     * 
     * @param enabled
     */
    public void setMasterControl(boolean enabled) {
        editor.putBoolean("sync_data_master_control", enabled).commit();
    }
    
    /**
     * 
     * @return boolean
     */
    public boolean isMasterControl() {
        // Defaults to enabled when never set.
        return preferences.getBoolean("sync_data_master_control", true);
    }
    
    /**
     * Wi-Fi sync control setter.
     * @param enabled
     */
    public void setWifiControl(boolean enabled) {
        editor.putBoolean("sync_data_master_wifi_control", enabled).commit();
    }
    
    /**
     * 
     * @return boolean
     */
    public boolean isWifiControl() {
        // Defaults to enabled when never set.
        return preferences.getBoolean("sync_data_master_wifi_control", true);
    }
    
    /**
     * set the last sync time.
     * @param seconds
     */
    public void setLastSyncTime(long seconds) {
        editor.putLong("sync_data_lasttime", seconds).commit();
    }
    
    /**
     * 
     * @return long
     */
    public long getLastSyncTime() {
        // Returns 0 when no sync time was ever stored.
        return preferences.getLong("sync_data_lasttime", 0);
    }

    /**
     * get auto sync data option.
     * 
     * @return boolean
     */
    public boolean isAutoSyncData() {
        // Defaults to off, unlike the master and Wi-Fi controls.
        return preferences.getBoolean("cloudAutoSyncDataFlag", false);
    }

    /**
     * set auto sync data option.
     * 
     * @param enable
     *            boolean
     */
    public void setAutoSyncData(boolean enable) {
        editor.putBoolean("cloudAutoSyncDataFlag", enable).commit();
    }
    
}
