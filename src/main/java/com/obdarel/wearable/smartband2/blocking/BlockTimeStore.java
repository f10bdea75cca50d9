/*
 * Process-wide store for the do-not-disturb settings, kept in a named preferences file: the
 * enabled flag, the synced flag, and the start and end times as "H:m" strings. Setters commit each
 * write at once, and getters read the preferences on every call, so all callers see the latest
 * values.
 */
package com.obdarel.wearable.smartband2.blocking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdarel.wearable.smartband2.preference.NamedPreferences;

public class BlockTimeStore {

    private Context mContext;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor editor;
    private static BlockTimeStore mInstance = null;
    private Boolean switchEnable = false;
    private Boolean SYNC_FLAG = false;

    /**
     * Holds the application context, so the singleton does not keep an Activity alive.
     */
    private BlockTimeStore(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = new NamedPreferences(mContext, "Smartband2_Not_Disturb_Time");
        editor = mPrefs.edit();
    }

    /**
     * Synchronized so that threads racing to create the first instance get the same one. Later
     * calls ignore the context argument.
     */
    public static synchronized BlockTimeStore getInstance(Context context) {

        if (mInstance == null) {
            Log.i("BlockTime", "getInstance");
            mInstance = new BlockTimeStore(context);
        }
        return mInstance;
    }

    public Boolean isEnabled() {
        switchEnable = mPrefs.getBoolean("SWITCH_ENABLE", false);
        return switchEnable;
    }

    public void setEnabled(Boolean ENABLE) {
        switchEnable = ENABLE;
        editor.putBoolean("SWITCH_ENABLE", ENABLE).commit();
    }

    public Boolean isSynced() {
        SYNC_FLAG = mPrefs.getBoolean("SYNC_FLAGE", false);
        return SYNC_FLAG;
    }

    public void setSynced(Boolean SYNC) {
        SYNC_FLAG = SYNC;
        editor.putBoolean("SYNC_FLAGE", SYNC).commit();
    }

    /**
     * A which of 0 writes the start time and 1 writes the end time. Other values and a null time
     * are ignored.
     */
    public void setTime(String time, int which) {
        if (time != null) {

            if (0 == which) {
                editor.putString("START_TIME", time).commit();
            } else if (1 == which) {
                editor.putString("END_TIME", time).commit();
            }
        }
    }

    /**
     * Null until a start time has been written.
     */
    public String getStartTime() {
        return mPrefs.getString("START_TIME", null);
    }

    public String getEndTime() {
        return mPrefs.getString("END_TIME", null);
    }

}
