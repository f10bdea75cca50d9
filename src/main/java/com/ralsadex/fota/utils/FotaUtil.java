package com.ralsadex.fota.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Helpers of the FOTA package: the identity the update server is told (the watch's address,
 * reference and version, from FotaManager), the update server's host, request signing, the
 * folders of the update package, network state and the settings the server hands out.
 * <p>
 * Settings the check service reads back through PreferenceManager's default preferences keep
 * their keys there ("pref_update_check_interval"); the rest live in FotaPref.
 */
public class FotaUtil {
    private static final String TAG = "FotaUtil";

    /** The update server's host names; each request goes to one of them. */
    private static final String[] UPDATE_HOSTS = {"fota-host.example", "update-master.example"};

    /** Joined to the signed parameters before hashing, shared with the update server. */
    private static final String VK_TAIL = "fota-client-key";

    /** Days between automatic checks when the server has not set it. */
    private static final int DEFAULT_CHECK_INTERVAL = 7;

    private static final int NOTIFICATION_ID = 0x0f07a;

    private static final String KEY_CHECK_INTERVAL = "pref_update_check_interval";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_CHECK_WIFI_ONLY = "check_wifi_only";
    private static final String KEY_DOWNLOAD_WIFI_ONLY = "download_wifi_only";
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_ROOT_UPDATE = "root_update";
    private static final String KEY_OFF_PEAK_START = "off_peak_start";
    private static final String KEY_OFF_PEAK_END = "off_peak_end";
    private static final String KEY_MAX_WIFI_DOWNLOAD_SIZE = "max_wifi_download_size";
    private static final String KEY_MAX_POSTPONE_TIMES = "max_postpone_times";

    private static final Random sRandom = new SecureRandom();

    private static FotaPref pref(Context context) {
        return FotaPref.getInstance(context);
    }

    private static Context app() {
        return FotaApp.getApp();
    }

    // ---- identity sent to the update server ----

    /**
     * The id of the device being updated: the watch's Bluetooth address without colons.
     */
    public static String IMEI(Context context) {
        return FotaManager.getInstance(context).getMacAdd();
    }

    /** The watch's commercial reference. */
    public static String REF() {
        return FotaManager.getInstance().getCuref();
    }

    /** The watch's firmware version series. */
    public static String VERSION() {
        return FotaManager.getInstance().getVersion();
    }

    public static String getUserAgentString(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FotaLog.w(TAG, "getUserAgentString " + e);
        }
        return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + ")";
    }

    /** One of the update server's hosts, picked at random. */
    public static String getRandomUrl() {
        return UPDATE_HOSTS[sRandom.nextInt(UPDATE_HOSTS.length)];
    }

    // ---- request signing ----

    /** A fresh request salt: the time in ms and six random digits. Also used as a task id. */
    public static String salt() {
        return System.currentTimeMillis() + String.format("%06d", sRandom.nextInt(1000000));
    }

    public static String appendTail() {
        return VK_TAIL;
    }

    /**
     * SHA-1 of the UTF-8 text as lower-case hex without leading zeros.
     */
    public static String SHA1(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return new BigInteger(1, digest.digest(text.getBytes("UTF-8"))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            FotaLog.w(TAG, "SHA1 " + e);
        } catch (IOException e) {
            FotaLog.w(TAG, "SHA1 " + e);
        }
        return "";
    }

    /**
     * SHA-1 of the file's bytes as lower-case hex without leading zeros; null when it can't be read.
     */
    public static String SHA1(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            FotaLog.w(TAG, "SHA1 " + e);
        } catch (IOException e) {
            FotaLog.w(TAG, "SHA1 " + file + " " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    // ---- the update package's folders ----

    /**
     * The folder the package is downloaded to, FotaManager's image folder, or one of
     * "no_available_storage", "storage_not_available", "storage_space_not_enough".
     */
    public static String chooseSaveLocation(Context context, DownloadTask task) {
        File folder = FotaManager.getInstance(context).getSessionFolder();
        if (folder == null) {
            return "no_available_storage";
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return "storage_not_available";
        }
        long needed = task == null ? 0 : task.getTotalBytes() - task.getCurrentBytes();
        if (folder.getUsableSpace() < needed) {
            FotaLog.w(TAG, "chooseSaveLocation needs " + needed + " has " + folder.getUsableSpace());
            return "storage_space_not_enough";
        }
        return folder.getAbsolutePath();
    }

    public static void makeUpdateFolder(String path) {
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            FotaLog.w(TAG, "makeUpdateFolder failed " + path);
        }
    }

    private static File getUpdateFolder() {
        String path = pref(app()).getString("path_saving_update_package", "");
        if (TextUtils.isEmpty(path)) {
            return FotaManager.getInstance(app()).getSessionFolder();
        }
        return new File(path);
    }

    private static void deleteFiles(File folder) {
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file);
            }
            if (!file.delete()) {
                FotaLog.w(TAG, "can't delete " + file);
            }
        }
    }

    /** Deletes the downloaded package's files, keeping the folder. */
    public static void deleteUpdateFiles() {
        File folder = getUpdateFolder();
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /** Empties the update folder. */
    public static void clearUpdateFolder() {
        deleteFiles(getUpdateFolder());
    }

    /** Empties the FOTA log folder. */
    public static void clearLogFolder() {
        deleteFiles(new File(app().getFilesDir(), "fota" + File.separator + "log"));
    }

    /** Total bytes of the current task's package, 0 without one. */
    public static long getPackageSize() {
        String id = pref(app()).getString("download_id", "");
        if (TextUtils.isEmpty(id)) {
            return 0;
        }
        DownloadEngine engine = DownloadEngine.getInstance();
        engine.init(app());
        DownloadTask task = engine.findDownloadTaskByTaskId(id);
        return task == null ? 0 : task.getTotalBytes();
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    // ---- device and network state ----

    public static boolean isDeviceRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
                "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnline(Context context) {
        return NetworkUtil.isNetworkConnected(context);
    }

    public static boolean isWifiOnline(Context context) {
        return NetworkUtil.isWifiConnected(context);
    }

    public static boolean isRoaming(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }

    // ---- settings handed out by the update server ----

    public static int getDefaultAutoCheckVal() {
        return DEFAULT_CHECK_INTERVAL;
    }

    public static void setCheckFrequency(Context context, int frequency) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(KEY_CHECK_INTERVAL, frequency).apply();
    }

    public static boolean isAutoDownload(Context context) {
        return pref(context).getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    public static void setAutoDownload(Context context, boolean autoDownload) {
        pref(context).setBoolean(KEY_AUTO_DOWNLOAD, autoDownload);
    }

    public static void setCheckWifiOnly(Context context, boolean wifiOnly) {
        pref(context).setBoolean(KEY_CHECK_WIFI_ONLY, wifiOnly);
    }

    public static boolean isDownloadWifiOnly(Context context) {
        return pref(context).getBoolean(KEY_DOWNLOAD_WIFI_ONLY, false);
    }

    public static void setDownloadWifiOnly(Context context, boolean wifiOnly) {
        pref(context).setBoolean(KEY_DOWNLOAD_WIFI_ONLY, wifiOnly);
    }

    public static int getPriority(Context context) {
        return pref(context).getInt(KEY_PRIORITY, 0);
    }

    public static void setPriority(Context context, int priority) {
        pref(context).setInt(KEY_PRIORITY, priority);
    }

    public static boolean getRootUpdate(Context context) {
        return pref(context).getBoolean(KEY_ROOT_UPDATE, false);
    }

    public static void setRootUpdate(Context context, boolean rootUpdate) {
        pref(context).setBoolean(KEY_ROOT_UPDATE, rootUpdate);
    }

    public static int getOffPeakStartTime(Context context) {
        return pref(context).getInt(KEY_OFF_PEAK_START, 0);
    }

    public static void setOffPeakStartTime(Context context, int hour) {
        pref(context).setInt(KEY_OFF_PEAK_START, hour);
    }

    public static int getOffPeakEndTime(Context context) {
        return pref(context).getInt(KEY_OFF_PEAK_END, 0);
    }

    public static void setOffPeakEndTime(Context context, int hour) {
        pref(context).setInt(KEY_OFF_PEAK_END, hour);
    }

    /** Largest package in bytes to download off wifi; 0 is no limit. */
    public static long getMaxWifiDownloadSize() {
        return pref(app()).getLong(KEY_MAX_WIFI_DOWNLOAD_SIZE, 0);
    }

    public static void setMaxWifiDownloadSize(long size) {
        pref(app()).setLong(KEY_MAX_WIFI_DOWNLOAD_SIZE, size);
    }

    public static void setMaxPostponeTimes(Context context, int times) {
        pref(context).setInt(KEY_MAX_POSTPONE_TIMES, times);
    }
}
