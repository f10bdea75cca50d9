/*
 * Builds an XML usage report about the phone or the connected watch and passes it to FotaManager
 * for upload. One shared instance holds the watch data that callers push in through setters: app
 * entry counts, crash count and two read-ok flags. Phone details, the version strings and the
 * watch address are read again each time their getter runs. uploadUserInformation deletes any old
 * report, saveXml opens a new file, and writeXml fills it with either a Phone or a Watch section.
 * The result of the upload then sets the matching need-upload flag.
 */
package com.obdarel.wearable.smartband2.l;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.smartband2.CrashHandler;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class UserInformation {
    private static final String TAG = "Information";
    /**
     * Written as the text of the Version element in every report.
     */
    private static final String version = "1.2";
    private static UserInformation uniqueInstance = null;
    private Context context;
    private String imei;
    private String phoneDeviceName;
    private String phoneOs;
    private String apkVersion;
    private int apkCrashTimes;
    private String watchCuRefence;
    private String watchVersion;
    private String watchBtMac;
    /**
     * Position i names the app whose count is at appEntryTimes[i]; writeXml uses only the first 12
     * of the 20 names.
     */
    private static final String[] APP_NAMES = { "WEATHER", "HEART", "STOPWATCH",
        "COMPASS", "WATCHFACE", "SILENCE", "LIFE", "WORKOUT", "MUSIC",
        "CAMERA", "FINDME", "AIRLANE", "INFO1", "INFO2", "INFO3", "INFO4",
        "INFO5", "INFO6", "INFO7", "INFO8" };
    /**
     * Stays null until setAppEntryTimes runs, and getAppEntryTimes reports 0 until then.
     */
    private int[] appEntryTimes;
    private int watchCrashTimes;
    /**
     * Both read-ok flags must be true before isReadWatchDataOk reports that the watch data is
     * complete.
     */
    private boolean readWatchEntryTimesOk;
    private boolean readWatchCrashTimesOk;
    /**
     * uploadUserInformation sets this to true after a failed watch upload and to false after a
     * successful one; callers also set it when there is no network.
     */
    private boolean needUploadWatchInformation;
    private boolean needUploadPhoneInformation;
    /**
     * Shared by uploadUserInformation, which sets the path, and saveXml, which writes to it.
     */
    private File uploadFile;

    /**
     * Being synchronized, concurrent first calls create only one instance; the context from the
     * first call is kept and later contexts are ignored.
     */
    public static synchronized UserInformation getInstance(Context context) {
        if (null == uniqueInstance) {
            uniqueInstance = new UserInformation(context);
        }

        return uniqueInstance;
    }

    /**
     * A null context leaves the field null, and the getters that use context then fail when they
     * call it.
     */
    private UserInformation(Context context) {
        if (null != context) {
            this.context = context;
        }
    }

    public String getImei() {
        TelephonyManager tm = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        imei = tm.getDeviceId();
        Logger.i(TAG, "getPhoneDeviceIMEI imei = " + imei);
        return imei;
    }

    public String getPhoneDeviceName() {
        phoneDeviceName = Build.MODEL;
        Logger.i(TAG, "getPhoneDeviceName phoneDeviceName = " + phoneDeviceName);
        return phoneDeviceName;
    }

    public String getPhoneOs() {
        phoneOs = Build.VERSION.RELEASE;
        Logger.i(TAG, "getPhoneOS phoneOS = " + phoneOs);
        return phoneOs;
    }

    /**
     * Example: a versionName of "2.1.0-beta" gives "2.1.0", and "2.1.0" is returned unchanged.
     */
    public String getApkVersion() {
        try {
            PackageInfo mPackageInfo = null;
            PackageManager pm = context.getPackageManager();
            mPackageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String versionName = mPackageInfo.versionName;

            // Strip any suffix after the first '-'
            if (versionName.indexOf('-')!=-1)
            {
                apkVersion=versionName.substring(0,versionName.indexOf('-'));
            }
            else
            {
                apkVersion=versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.i(TAG, "setApkVersion faile");
            e.printStackTrace();
        }
        Logger.i(TAG, "getApkVersion apkVersion = " + apkVersion);
        return apkVersion;
    }

    public int getApkCrashTimes() {
        // CrashHandler looks up the count by the version name that VersionUtil reports for this
        // context.
        apkCrashTimes = CrashHandler.getApkCrashTimes(VersionUtil.getApkVersionName(context));
        return apkCrashTimes;
    }

    public String getWatchCuRefence() {
        // The stored reference data is trimmed so that surrounding whitespace does not reach the
        // report.
        watchCuRefence = WearableSettings.getInstance(context).getCurefData()
            .trim();
        Logger.i(TAG, "getWatchCURefence watchCURefence = " + watchCuRefence);
        return watchCuRefence;
    }

    public String getWatchVersion() {
        // VersionUtil turns the watch main code version held in settings into its series string.
        watchVersion = VersionUtil
            .getVersionSeries(
                    WearableSettings.getInstance(context).getMainCodeVersion());
        Logger.i(TAG, "getWatchVersion watchVersion = " + watchVersion);
        return watchVersion;
    }

    public String getWatchBtMac() {
        // Example: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
        watchBtMac = Tracker.getAddress(context).replace(":", "").toUpperCase();
        Logger.i(TAG, "getWatchBTMac watchBTMac = " + watchBtMac);
        return watchBtMac;
    }

    public String getAppName(int i) {
        // i must be between 0 and 19, or an ArrayIndexOutOfBoundsException is thrown.
        return APP_NAMES[i];
    }

    public void setAppEntryTimes(int[] entryTimes) {
        appEntryTimes = new int[entryTimes.length];
        // The caller's array itself is kept, so later changes the caller makes to it show up in
        // the report.
        appEntryTimes = entryTimes;
    }

    public int getAppEntryTimes(int i) {
        // Any non-null array must hold at least i + 1 entries, because writeXml asks for indexes 0
        // to 11.
        return appEntryTimes == null ? 0 : appEntryTimes[i];
    }

    public void setWatchCrashTimes(int crashTimes) {
        watchCrashTimes = crashTimes;
    }

    public int getWatchCrashTimes() {
        return watchCrashTimes;
    }

    public void setReadWatchEntryTimesOk(boolean flag) {
        Logger.i(TAG, "setReadWatchEntryTimesOKFlag flag " + flag);
        readWatchEntryTimesOk = flag;
    }

    public void setReadWatchCrashTimesOk(boolean flag) {
        Logger.i(TAG, "setReadWatchCrashTimesOKFlag flag " + flag);
        readWatchCrashTimesOk = flag;
    }

    public boolean isReadWatchDataOk() {
        return (readWatchCrashTimesOk && readWatchEntryTimesOk);
    }

    public void setNeedUploadWatchInformation(boolean flag) {
        Logger.i(TAG, "setNeedUploadWatchInformation flag " + flag);
        needUploadWatchInformation = flag;
    }

    public void setNeedUploadPhoneInformation(boolean flag) {
        Logger.i(TAG, "setNeedUploadPhoneInformation flag " + flag);
        needUploadPhoneInformation = flag;
    }

    /**
     * isPhone chooses both the report section and which need-upload flag is updated afterwards.
     */
    public void uploadUserInformation(boolean isPhone) {
        uploadFile = new File(context.getFilesDir() + File.separator + "fota"
                + File.separator + "useinformation.xml");

        // The old report is removed first so that a file left from an earlier run is never
        // uploaded again.
        if (uploadFile.exists()) {
            Logger.i(TAG, "xml file is exist, delete()");
            uploadFile.delete();
        }
        // result starts false, so if saving fails no upload is tried and the need-upload flag
        // stays set, as it does after a failed upload.
        boolean result = false;
        if (saveXml(isPhone)) {
            // Upload goes through FotaManager; the result is true only when it reports success.
            result = FotaManager.getInstance(context).uploadInformation();
            Logger.i(TAG, "UploadUserInformation  result = " + result);
            if (!isPhone) {
                if (result) {
                    // Only a successful watch upload is recorded with Tracker; a phone upload is
                    // not.
                    Tracker.markUserInfoUploaded(context);
                }
            }
        }

        if (isPhone) {
            // The flag is false after a successful upload and true after any failure.
            setNeedUploadPhoneInformation(result ? false : true);
        } else {
            setNeedUploadWatchInformation(result ? false : true);
        }
    }

    /**
     * Returns false if opening, writing or closing the file throws.
     */
    private boolean saveXml(boolean isPhone) {
        try {
            // In the shown code uploadUserInformation sets uploadFile first, so the else branch
            // runs and creates the fota folder when it is missing.
            if (null == uploadFile) {
                uploadFile = new File(context.getFilesDir() + File.separator
                        + "fota" + File.separator + "useinformation.xml");
            } else {
                if (!uploadFile.getParentFile().exists()) {
                    uploadFile.getParentFile().mkdirs();
                }
            }
            // FileOutputStream creates the file, or truncates it if it exists.
            FileOutputStream fos = new FileOutputStream(uploadFile);
            Logger.i(TAG, "savexml isphone = " + isPhone);
            try {
                writeXml(isPhone, fos);
            } finally {
                // The stream is closed even when writeXml throws; after a normal write writeXml
                // has already closed it, and FileOutputStream ignores the second close.
                fos.close();
            }
            Logger.i(TAG, "savexml Saved successfully");
            return true;
        } catch (Exception e) {
            Logger.i(TAG, "savexml Saved faile");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes an UpgradeRecord holding Type, Version and content; content holds one Phone or one
     * Watch element, and each leaf value comes from the matching getter.
     */
    private void writeXml(boolean isPhone, OutputStream os) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(os, "UTF-8");
            // The true argument marks the document as standalone in its XML declaration.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "UpgradeRecord");
            {
                serializer.startTag(null, "Type");
                {
                    serializer.text("Watch");
                }
                serializer.endTag(null, "Type");

                serializer.startTag(null, "Version");
                {
                    serializer.text(version);
                }
                serializer.endTag(null, "Version");

                serializer.startTag(null, "content");
                {
                    if (isPhone) {
                        // The phone section also includes the watch Bluetooth address, so both
                        // reports carry BTMAC.
                        serializer.startTag(null, "Phone");
                        {
                            serializer.startTag(null, "IMEI");
                            {
                                serializer.text(getImei());
                            }
                            serializer.endTag(null, "IMEI");

                            serializer.startTag(null, "PhoneDeviceName");
                            {
                                serializer.text(getPhoneDeviceName());
                            }
                            serializer.endTag(null, "PhoneDeviceName");

                            serializer.startTag(null, "PhoneOS");
                            {
                                serializer.text(getPhoneOs());
                            }
                            serializer.endTag(null, "PhoneOS");

                            serializer.startTag(null, "ApkVersion");
                            {
                                serializer.text(getApkVersion());
                            }
                            serializer.endTag(null, "ApkVersion");

                            serializer.startTag(null, "ApkCrashTimes");
                            {
                                serializer.text(String.valueOf(getApkCrashTimes()));
                            }
                            serializer.endTag(null, "ApkCrashTimes");

                            serializer.startTag(null, "BTMAC");
                            {
                                serializer.text(getWatchBtMac());
                            }
                            serializer.endTag(null, "BTMAC");
                        }
                        serializer.endTag(null, "Phone");
                    } else {
                        serializer.startTag(null, "Watch");
                        {
                            serializer.startTag(null, "BTMAC");
                            {
                                serializer.text(getWatchBtMac());
                            }
                            serializer.endTag(null, "BTMAC");

                            serializer.startTag(null, "CURefence");
                            {
                                serializer.text(getWatchCuRefence());
                            }
                            serializer.endTag(null, "CURefence");

                            serializer.startTag(null, "WatchVersion");
                            {
                                serializer.text(getWatchVersion());
                            }
                            serializer.endTag(null, "WatchVersion");

                            serializer.startTag(null, "WatchAppEntryTimes");
                            // Only the first 12 apps are written, with a count of 0 for each one
                            // when no entry counts were set.
                            for (int i = 0; i < 12; ++i) {
                                serializer.startTag(null, "app");
                                {
                                    serializer.startTag(null, "name");
                                    {
                                        serializer.text(getAppName(i));
                                    }
                                    serializer.endTag(null, "name");

                                    serializer.startTag(null, "entryTimes");
                                    {
                                        serializer.text(String.valueOf(getAppEntryTimes(i)));
                                    }
                                    serializer.endTag(null, "entryTimes");
                                }
                                serializer.endTag(null, "app");
                            }
                            serializer.endTag(null, "WatchAppEntryTimes");

                            serializer.startTag(null, "WatchCrashTimes");
                            {
                                serializer.text(String.valueOf(getWatchCrashTimes()));
                            }
                            serializer.endTag(null, "WatchCrashTimes");

                            // The watch report also repeats the phone identifier and phone model.
                            serializer.startTag(null, "IMEI");
                            {
                                serializer.text(getImei());
                            }
                            serializer.endTag(null, "IMEI");

                            serializer.startTag(null, "PhoneDeviceName");
                            {
                                serializer.text(getPhoneDeviceName());
                            }
                            serializer.endTag(null, "PhoneDeviceName");
                        }
                        serializer.endTag(null, "Watch");
                    }
                }
                serializer.endTag(null, "content");
            }
            serializer.endTag(null, "UpgradeRecord");
            serializer.endDocument();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Every serializer failure becomes an IllegalStateException; saveXml catches it and
            // returns false.
            throw new IllegalStateException(e);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        // A serializer error is passed on to the caller, which closes the stream and reports
        // failure; otherwise the stream is flushed and closed here.
        try {
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
