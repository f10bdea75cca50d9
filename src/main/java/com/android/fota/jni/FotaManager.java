/*
 * Manages firmware-over-the-air updates for a paired watch as a single app-wide instance that
 * starts a check service and a download service, then learns their results through broadcasts. A
 * private receiver turns those broadcasts into shared state: the offered version, its description,
 * stored checksums, download progress and the success flag. getFotaVersion and downloadFotaVersion
 * block their caller, polling volatile flags until the receiver or stopDownload clears them.
 * Downloaded files in the session folder are checked against the stored checksums, and the watch's
 * CU reference is read from settings or derived from its firmware version.
 */
package com.android.fota.jni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;
import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.misc.UpdatePackageInfo;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.service.FotaCheckService;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FotaManager {

    /**
     * Prefixes and fixed references used by getWatchCuref and fetchInfo to accept a stored CU
     * reference or to derive one from the watch's version series.
     */
    public static final String MAC_PRE = "SM2";
    public static final String CU_REF_PRE = "SM02";
    public static final String GW_CU_REF_PRE = "SM03";
    public static final String SMALL_VER_PRE = "13";
    public static final String BIG_VER_PRE = "1";
    public static final String BIG_VER_PRE2 = "2";
    public static final String GW_VER_PRE = "3";
    public static final String SM02_2ASMALL_REF = "SM02-2ASMALL";
    public static final String SM02_2AALBIG_REF = "SM02-2AALBIG";
    public static final String SM02_2AALBIG_REF2 = "SM02-2AALBIG2";
    public static final String SM03_2AALBIG_REF3 = "SM03-2AALBIG3";

    private final int CLIENT_TYPE = 10;
    private final String SW_MODEL = "Firmware";
    
    private String curVer;
    private String comRef;
    private String macAdd;
    
    private final static String TAG = "FotaManager";
    private static FotaManager instance;
    private Context context;
    private File sessionFolder;
    private File logFolder;
    private Lock mFotaVersionLock = new ReentrantLock();
    private FotaFile[] fotaFiles;
    private Receiver mReceiver;
    /**
     * Set before the check service starts and cleared by setFotaVersion or stopDownload; volatile
     * because the receiver and the polling thread share it.
     */
    private volatile boolean mChecking;
    private boolean isUsing;
    /**
     * Cached result of the last check; null while a check is running or when no newer version
     * exists.
     */
    private String fotaVersion;
    private long lastCheckTime;
    private String description;
    private int downloadPercent;
    /**
     * Cleared by downloaded, downloadfail or stopDownload to end the polling loop in
     * downloadFotaVersion.
     */
    private volatile boolean isDownloading;
    private volatile boolean stopDownload;
    public boolean downloadSuccess;
    public int mFotaStatus;

    /**
     * context must be assigned before the Receiver is built, because the Receiver constructor
     * registers itself through FotaManager.this.context; with a null context no folders or
     * receiver are set up.
     */
    private FotaManager(Context context) {
        if (context != null) {
            this.context = context;
            this.sessionFolder = new File(context.getFilesDir() + File.separator
                    + "fota" + File.separator + "image");
            this.logFolder = new File(context.getFilesDir() + File.separator
                    + "fota");
            if (!this.sessionFolder.isDirectory()) {
                this.sessionFolder.mkdirs();
            }
            if (!this.logFolder.isDirectory()) {
                this.logFolder.mkdirs();
            }
            this.mReceiver = new Receiver();
        }
    }

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; free space must be strictly above this for
     * isFreeSpaceForDownload to return true.
     */
    private static final long WATCH_DOWNLOAD_SUCCESS_FREE_SPACE_LIMIT = 5L * 1024 * 1024;// 5M


    private class Receiver extends BroadcastReceiver {

        /**
         * Registers once per action, each time with a filter holding just that action, so one
         * receiver handles every check and download broadcast.
         */
        Receiver() {
            registerAction(FotaCheckService.ACTION_CHECK_FINISHED);
            registerAction(DownloadService.ACTION_DOWNLOAD_COMPLETE);
            registerAction(DownloadService.ACTION_PUBLISH_PROGRESS);
            registerAction(DownloadService.ACTION_DOWNLOAD_FAILED);
            registerAction(DownloadService.ACTION_DOWNLOAD_FAILED_NETWORK_KO);
            registerAction(DownloadService.ACTION_DOWNLOAD_PAUSED);
            registerAction(DownloadService.ACTION_STATUS_RESET);
        }

        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            FotaManager.this.context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive " + action);
            try {
                if (FotaCheckService.ACTION_CHECK_FINISHED.equals(action)) {
                    int checkResult = intent.getIntExtra(
                            "check_result", -1);
                    // Only a successful check or a no-new-version result calls setFotaVersion; any
                    // other result leaves mChecking set, so getFotaVersion waits until its
                    // timeout.
                    if (checkResult == FotaCheckService.RESULT_FOTA_CHECK_SUCCESS) {
                        String taskId = intent
                                .getStringExtra("download_task_id");
                        UpdatePackageInfo updateInfo = DownloadEngine
                                .getInstance().findDownloadTaskByTaskId(taskId)
                                .getUpdateInfo();
                        // Description and checksums are stored before setFotaVersion, which clears
                        // mChecking, so a waiting getFotaVersion sees them already in place when
                        // it wakes.
                        setFotaDescription(FotaPref.getInstance(FotaApp.getApp()).getPackageDesc());
                        // The package's checksums, without leading zeros as SHA1(File) gives
                        // them, are what validateSessionFiles checks the downloaded files against.
                        String checksums = "";
                        // Builds a slash-terminated list; for example checksums "00ab" and "cd"
                        // become "ab/cd/".
                        for (UpdatePackageInfo.UpdateFile file : updateInfo.mFiles) checksums += file.mCheckSum.replaceFirst("^0+", "") + "/";
                        WearableSettings.getInstance(context).setFotaChecksum(checksums);
                        setFotaVersion(updateInfo.mTv);
                    } else if (checkResult == FotaCheckService.RESULT_FOTA_CHECK_NO_NEW_VERSION) {
                        // No newer version: stores an empty version and releases the waiting
                        // getFotaVersion with a null result.
                        setFotaVersion(null);
                    }
                } else if (DownloadService.ACTION_PUBLISH_PROGRESS
                        .equals(action)) {
                    int mCurrentProgress = intent.getIntExtra(
                            "download_progress", 0);
                    setDownloadPercent(mCurrentProgress);
                    Logger.i(TAG,"Download Progress "+ mCurrentProgress+" "+ intent.getLongExtra("download_size",0L)+" "+ intent.getLongExtra("download_total_size",0L));
                } else if (DownloadService.ACTION_DOWNLOAD_COMPLETE
                        .equals(action)) {
                    downloaded();
                } else if (DownloadService.ACTION_DOWNLOAD_FAILED.equals(action)
                        || DownloadService.ACTION_DOWNLOAD_FAILED_NETWORK_KO.equals(action)
                        || DownloadService.ACTION_DOWNLOAD_PAUSED.equals(action)
                        || DownloadService.ACTION_STATUS_RESET.equals(action)) {
                    // Failure, network failure, pause and reset all end a blocked
                    // downloadFotaVersion; its final result comes from the files on disk, not from
                    // this flag.
                    downloadfail();
                }
            } catch (Exception e) {
                Logger.e(TAG, e.toString(), e);
            }
        }
    }

    /**
     * One expected update file with its name, size and checksum, plus the local file once set
     * through setFile.
     */
    private class FotaFile{
        private String name;
        private long size;
        private String checksum;
        private File file;

        public FotaFile(String name, long size, String checksum) {
            this.name = name;
            this.size = size;
            this.checksum = checksum;
        }

        /**
         * Returns false when no file is set or it is not a regular file; otherwise the file's SHA1
         * string must equal the expected checksum after its leading zeros are stripped, e.g.
         * expected "00ab" is compared as "ab".
         */
        public boolean isValid() {
            if (file != null && file.isFile()) {
                String checksum = getFileChecksumString(file);
                String exChecksum = this.checksum;

                // The expected checksum may carry leading zeros that the computed one lacks
                while (exChecksum.startsWith("0")) {
                    exChecksum = exChecksum.substring(1);
                }
                if (exChecksum.equals(checksum)) {
                    Logger.i(TAG,"isValid File is Valid Name:  " + name + " ACT checksum:" + checksum + " EXP checksum:" + this.checksum);
                    return true;
                }else {
                    Logger.i(TAG,"isValid File is not Valid Name:  " + name + " ACT checksum:" + checksum + " EXP checksum:" + this.checksum);
                    return false;
                }
            } else {
                return false;
            }
        }

        public void setFile(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return this.name + " " + this.size + " " + this.checksum;
        }
    }

    public static FotaManager getInstance() {
        return FotaManager.getInstance(null);
    }

    /**
     * Only acts when instance, receiver and context are all set; it unregisters the receiver and
     * drops the singleton, so the next getInstance builds a fresh one that registers again.
     */
    public static synchronized void close() {
        if ((instance != null) && (instance.mReceiver != null) && (instance.context != null)) {
            instance.context.unregisterReceiver(instance.mReceiver);
            instance.mReceiver = null;
            instance.context = null;
            instance = null;
        }
    }

    /**
     * The argument is not used; the instance is always built from the application's application
     * context, so the receiver outlives any single screen.
     */
    public static synchronized FotaManager getInstance(Context context) {
        if (FotaManager.instance == null) {
            FotaManager.instance = new FotaManager(WearableApplication.getInstance().getApplicationContext());
        }
        return FotaManager.instance;
    }

    public File getSessionFolder() {
        return sessionFolder;
    }

    /**
     * A stored reference starting with SM02 or SM03 is kept; otherwise it is derived from the
     * version series, trying "13" before "1" because "13..." also starts with "1". For example
     * series "13A" gives SM02-2ASMALL and "1B" gives SM02-2AALBIG; a series matching no prefix
     * returns the trimmed stored value unchanged.
     */
    public String getWatchCuref() {
        WearableSettings settings = WearableSettings.getInstance(context);
        String compRef = settings.getCurefData().trim();
        String settingVer = VersionUtil.getVersionSeries(settings.getMainCodeVersion());
        boolean flagValid = false;
        if (compRef.startsWith(CU_REF_PRE) || compRef.startsWith(GW_CU_REF_PRE)) {
            flagValid = true;
        } else {
            // The watch's Curef is not as expected, get it from its main code version
            if (settingVer.startsWith(SMALL_VER_PRE)) {
                compRef = SM02_2ASMALL_REF;
            } else if (settingVer.startsWith(BIG_VER_PRE)) {
                compRef = SM02_2AALBIG_REF;
            } else if (settingVer.startsWith(BIG_VER_PRE2)) {
                compRef = SM02_2AALBIG_REF2;
            }else if (settingVer.startsWith(GW_VER_PRE)){
                compRef = SM03_2AALBIG_REF3;
            }
        }
        Logger.i(TAG, "getWatchCuref =" + compRef +  " CURVER=" + settingVer + " " + flagValid);
        return compRef;
    }

    /**
     * Blocks the caller: returns null at once if the watch version is empty, returns the cached
     * version if it is non-empty, under 60 seconds old and the CU reference compares equal, and
     * otherwise runs a fresh check through the check service.
     */
    public String getFotaVersion() {
        String ret = null;
        String newComRef = getWatchCuref();
        Logger.i(TAG,"getFotaVersion  isUsing = "+isUsing);
        isUsing = true;
        if(TextUtils.isEmpty(getVersion())) {
            Logger.i(TAG, "Watch Version is null");
            return ret;
        }
        if (this.fotaVersion != null && fotaVersion.isEmpty() == false
                && System.currentTimeMillis() - (this.lastCheckTime) < 60 * 1000 && newComRef == comRef) {
            ret = this.fotaVersion;
            Logger.i(TAG, "getFotaVersion " + ret);
        } else {
            boolean lockSuccess = true;
            try {
                // Waits up to 120 seconds for another caller's check to finish; on timeout nothing
                // is started and null is returned.
                lockSuccess = mFotaVersionLock.tryLock(120, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Logger.e(TAG, "" + e);
                return ret;
            }
            if (lockSuccess == false) {
                Logger.e(TAG, "mFotaVersionLock tryLock false");
            } else {
                try {
                    // Clearing the cached version first means a timeout or interrupted wait
                    // returns null rather than a stale value.
                    this.fotaVersion = null;
                    this.mChecking = true;
                    Intent intent = new Intent(context, FotaCheckService.class);
                    intent.setAction(FotaCheckService.ACTION_CHECK);
                    intent.putExtra("check_type", "2");
                    context.startService(intent);
                    ReportUtil.sendUserOperation(context, "50", "999");
                    Logger.i(TAG, "fire checking service ");
                    int count = 0;
                    // Wait until the check service reports back via setFotaVersion()
                    while (this.mChecking) {
                        count++;
                        if (count > 121) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } finally {
                    // Released in finally so an exception while starting the service cannot leave
                    // later callers waiting on the lock.
                    mFotaVersionLock.unlock();
                }
                ret = this.fotaVersion;
                Logger.i(TAG, "getFotaVersion " + ret);
            }
        }
        return ret;
    }

    public void setFotaDescription(String description) {
        this.description = description;
    }

    /**
     * Called from the receiver; clearing mChecking wakes the loop in getFotaVersion, and the
     * timestamp starts the 60-second cache window. A null version is persisted as an empty string.
     */
    public void setFotaVersion(String version) {
        this.fotaVersion = version;
        this.mChecking = false;
        WearableSettings.getInstance(context).setFotaVersion(
                version == null ? "" : version);
        this.lastCheckTime = System.currentTimeMillis();
    }

    /**
     * True only when the downloaded version series equals the version stored by the last check and
     * the session files pass validateSessionFiles.
     */
    public boolean isAlreadyDownload(){
        String version = WearableSettings.getInstance(context).getFotaVersion();
        boolean result = false;
        String downloadedVersion = VersionUtil.getVersionSeries(VersionUtil.getDownloadedVersion(context, 0));
        if(downloadedVersion != null && downloadedVersion.equals(version)&& validateSessionFiles()) {
            result = true;
        }
        Logger.i(TAG,"isAlreadyDownload = "+result+" "+version+" "+downloadedVersion+" downloadSuccess = "+downloadSuccess);
        return result;
    }

    /**
     * Synchronised so only one download runs at a time; old session files are deleted first so
     * stale images cannot pass validation.
     */
    public boolean downloadFotaVersion() {
        synchronized (this) {
            Logger.i(TAG, "downloadFotaVersion  isUsing = " + isUsing);
            isUsing = true;
            this.stopDownload = false;
            this.downloadSuccess = false;
            this.isDownloading = true;
            this.deleteFotaFile();
            Intent intent = new Intent(this.context, DownloadService.class);
            intent.setAction(DownloadService.ACTION_START_DOWNLOAD);
            this.context.startService(intent);
            // Polls every 3 seconds until a receiver callback or stopDownload clears
            // isDownloading; an interrupted sleep does not end the wait.
            while (isDownloading) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (stopDownload) {
                    break;
                }
            }
            isDownloading = false;
            // The result is read back from the files through VersionUtil, so a completion
            // broadcast alone does not make this true.
            this.downloadSuccess = VersionUtil.isRealOtaFileReady(context);
            Logger.i(TAG, "downloadFotaVersion  downloadSuccess = " + downloadSuccess);
            return downloadSuccess;
        }
    }

    /**
     * The reset request is sent only while a download is running; stopDownload is also set so a
     * blocked downloadFotaVersion leaves its loop on its next check.
     */
    public boolean stopDownload() {
        if (context != null && isDownloading) {
            Intent intent = new Intent(this.context, DownloadService.class);
            intent.setAction(DownloadService.ACTION_RESET_STATUS);
            this.context.startService(intent);
        }
        this.isDownloading = false;
	    this.stopDownload = true;		
        this.mChecking = false;
        this.downloadPercent=0;
        Logger.i(TAG,"stopDownload ");
        return true;
    }

    public boolean getStopDownloadparameter() {
        return stopDownload;
    }

    /**
     * Stores ten times the reported progress; for example 7 is kept as 70.
     */
    public void setDownloadPercent(int percent) {
        this.downloadPercent = percent * 10;
    }

    public int getDownloadPercent() {
        return this.downloadPercent;
    }

    public boolean isDownloading() {
        return this.isDownloading;
    }

    public File getDownloadFolder() {
        return sessionFolder;
    }

    /**
     * Zeroing the timestamp makes the next getFotaVersion see more than 60 seconds elapsed and run
     * a new check.
     */
    public void clearBuffer() {
        this.lastCheckTime = 0;
    }

    private void shutdown() {
        Logger.i(TAG,"otu_shutdown");
        this.isUsing = false;
    }

    /**
     * Prefers the description stored from the package preferences; when it is empty, fills the
     * firmware popup string resource with the cached version.
     */
    public String getDescription() {
        Logger.i(TAG, "languageDefault: " + Locale.getDefault().getLanguage() + " " + this.description);
        if (!TextUtils.isEmpty(this.description)) {
            return this.description;
        }
        return String.format(context.getString(R.string.string_firmware_download_popup_content),this.fotaVersion);
    }

    /**
     * Persists the CU reference last set by getCuref or fetchInfo; a null reference is stored as
     * null.
     */
    private void setDownloadFileCUReference(){
        WearableSettings settings = WearableSettings.getInstance(context);
        Logger.i(TAG,"setDownloadFileCUReference this.comRef = "+this.comRef);
        if(this.comRef != null){
            settings.setOtaCurefData(this.comRef);
        }else{
            settings.setOtaCurefData(null);
        }
    }

    public String getCuref(){
        comRef = getWatchCuref();
        return comRef;
    }

    public String getVersion(){
        WearableSettings settings = WearableSettings.getInstance(context);
        curVer = VersionUtil.getVersionSeries(settings.getMainCodeVersion());
        return curVer;
    }
    public String getMacAdd(){
        macAdd = Tracker.getAddress(context).replace(":","").toUpperCase();
        return macAdd;
    }
    /**
     * True only when MAC address, CU reference and version are present and the reference starts
     * with SM02 or SM03, so a reference derived from the fallback table still passes.
     */
    private boolean fetchInfo() {
        WearableSettings settings = WearableSettings.getInstance(context);
        macAdd = Tracker.getAddress(context).replace(":","").toUpperCase();
        comRef = getWatchCuref();
        curVer = VersionUtil.getVersionSeries(settings.getMainCodeVersion());
        Logger.i(TAG,"MAC:"+macAdd+" COMREF:"+comRef+" CURVER:"+curVer);
        if(macAdd != null && macAdd != "" &&
                comRef != null &&
                curVer != null && curVer != "" &&
                (comRef.startsWith(CU_REF_PRE) || comRef.startsWith(GW_CU_REF_PRE))){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Called for failed, paused and reset downloads; ends the polling loop in downloadFotaVersion.
     */
    public void downloadfail(){
        this.isDownloading = false;
        this.downloadSuccess = false;
    }
    /**
     * Records the CU reference before clearing isDownloading, so it is stored by the time
     * downloadFotaVersion returns.
     */
    public void downloaded(){
        setDownloadFileCUReference();
        this.isDownloading = false;
        this.downloadSuccess = true;
    }
    /**
     * Hashes every file in the session folder into one string and requires each non-empty stored
     * checksum to appear in it, with at least four matches. For example stored "ab/cd/ef/01/"
     * passes if all four are found, while three stored checksums fail even when all match; any
     * missing one returns false at once.
     */
    private boolean validateSessionFiles() {
        if (this.sessionFolder == null || !this.sessionFolder.isDirectory()) {
            return false;
        }
        File[] files = sessionFolder.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        boolean result = false;
        String validCs = getValidInfo();
        if (validCs != null && !validCs.isEmpty()) {
            int size = files.length;
            String checksums = "";
            for (int i = 0; i < size; i++) {
                checksums += getFileChecksumString(files[i]);
            }
            // Splitting the slash-terminated list leaves no trailing empty entry, and any empty
            // entries are skipped below.
            String[] chks = validCs.split("/");
            int cnt = 0;
            for (String chk : chks) {
                if (TextUtils.isEmpty(chk)) {
                    continue;
                }
                if (!checksums.contains(chk)) {
                    Logger.i(TAG,"validateSessionFiles getValidInfo Checksums "+checksums+" NOT EQU "+validCs);
                    return false;
                } else {
                    cnt++;
                }
            }
            result = cnt >= 4 ? true : false;
            Logger.i(TAG,"validateSessionFiles result = "+result);
        }
        return result;
    }

    private String getValidInfo() {
        if (this.context == null) {
            return null;
        }
        return WearableSettings.getInstance(context).getFotaChecksum();
    }

    /**
     * Returns FotaUtil's SHA1 string, without the leading zeros the receiver strips from stored
     * checksums.
     */
    private String getFileChecksumString(File file) {
        return FotaUtil.SHA1(file);
    }

    /**
     * Removes only regular files from the session folder, leaving subfolders and the folder itself
     * in place.
     */
    public void deleteFotaFile(){
        if (this.sessionFolder == null || !this.sessionFolder.isDirectory()) {
            return;
        }
        for(File file : sessionFolder.listFiles()) {
            if(file.isFile()) {
                file.delete();
                Logger.i(TAG,"deleteFotaFile "+file.getPath());
            }
        }
    }
    // Available bytes on the data partition
    private long getRomAvailableSize() {
        // Free bytes are block size times available blocks; for example 4096 × 2560 = 10,485,760
        // bytes, above the 5 MiB limit.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        Logger.i(TAG,"getRomAvailableSize "+blockSize * availableBlocks);
        return blockSize * availableBlocks;
    }

    public boolean isFreeSpaceForDownload(){
        long freeSpace = getRomAvailableSize();
        if(freeSpace > WATCH_DOWNLOAD_SUCCESS_FREE_SPACE_LIMIT) {
            return true;
        }else{
            Logger.i(TAG,"isFreeSpaceForDownload return false");
            return false;
        }
    }

    // Sends the contents of useinformation.xml as an update result report
    public boolean uploadInformation() {
        // Synchronised on the instance like downloadFotaVersion, so a report and a download never
        // run at the same time.
        synchronized (this) {
            Logger.i(TAG,"uploadInformation  isUsing = " + isUsing);
            isUsing = true;
            String data = null;

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // Rejecting DOCTYPE declarations stops the parser from loading external
                    // entities; parsers that lack the feature throw and parsing continues without
                    // it.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Parser does not support this feature; keep parsing without it
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new File(context.getFilesDir() + File.separator
                        + "fota" + File.separator + "useinformation.xml"));
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // The serialised document declares GB2312 as its encoding.
                transformer.setOutputProperty(OutputKeys.ENCODING, "GB2312");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                transformer.transform(new DOMSource(doc), new StreamResult(bos));

                data = bos.toString();
                // Every space becomes a hyphen, including spaces inside element text.
                data = data.replace(" ","-");
                Logger.i(TAG, "uploadInformation data =  " + data);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            // Sent even when reading or transforming the file failed, in which case data is null;
            // the method always returns true.
            ReportUtil.sendUpdateResult(context, "", data);
            return true;
        }
    }
    public static final String TEST_MAC = "666666666666667";
    public static final String TEST_CUR_VER = "12D";
    public static final String TEST_COM_REF = "STARTBAND2-TEST";
    private static final boolean OFF = false;
}
