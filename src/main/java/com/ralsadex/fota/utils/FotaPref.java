package com.ralsadex.fota.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The FOTA package's own preferences: the current task id ("download_id"), the folder the update
 * package is saved in ("path_saving_update_package"), the package description from the last
 * check, and the values the update server hands out with a check (remind period, auto install,
 * clear status). One instance per process, built on the application context.
 */
public class FotaPref {
    private static final String PREF_NAME = "fota_pref";
    private static final String KEY_PACKAGE_DESC = "package_desc";
    private static final String KEY_REMIND_PERIOD = "remind_period";
    private static final String KEY_AUTO_INSTALL = "auto_install";
    private static final String KEY_CLEAR_STATUS = "clear_status";

    private static FotaPref sInstance;
    private final SharedPreferences mPrefs;

    private FotaPref(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized FotaPref getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FotaPref(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void setLong(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Removes every FOTA preference, the task id and the save folder included.
     */
    public void clear() {
        mPrefs.edit().clear().commit();
    }

    public String getPackageDesc() {
        return mPrefs.getString(KEY_PACKAGE_DESC, "");
    }

    public void setPackageDesc(String desc) {
        setString(KEY_PACKAGE_DESC, desc);
    }

    public void setRemindPeriod(int period) {
        setInt(KEY_REMIND_PERIOD, period);
    }

    public void setAutoInstall(boolean autoInstall) {
        setBoolean(KEY_AUTO_INSTALL, autoInstall);
    }

    public void setClearStatus(int clearStatus) {
        setInt(KEY_CLEAR_STATUS, clearStatus);
    }
}
