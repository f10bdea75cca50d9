/*
 * Keeps firmware-update (OTA) state in one named preferences file, finds and reads OTA files in
 * the download folder, compares version strings, and decides when to show a ROM upgrade dialog.
 * Each static accessor builds a throwaway VersionUtil only to reach that preferences file and its
 * editor. Static fields are shared across calls: a per-file size cache, a base-version map that
 * openOtaFile rebuilds from an M1*.xml file on every call and that compareWithBaseVersion then
 * reads, and the single ROM-check task and dialog. Because of this, compareWithBaseVersion only
 * sees data from the latest openOtaFile call, including the calls made indirectly through
 * readOtaVersion or getRealOtaFileInputStream.
 */
package com.obdarel.wearable.smartband2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.ActivityTracker;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.NamedPreferences;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchSettingsActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This Utility is designed for read/write the version related information quickly.
 */
public class VersionUtil {

    /**
     * Cached byte sizes indexed by whichCode 0..2; a 0 entry means not measured yet, so
     * getOtaFileSize opens the file again.
     */
    public static int[] otaFileSizes = new int[3];
    /**
     * Maps each name text under check_bin to the text of the base element that follows it. It is
     * replaced by a new map on each openOtaFile call and set to null when no M1*.xml file exists,
     * so readers must handle null.
     */
    public static Map<String, String> baseVersionMap = null;


    /**
     * Serializes parseOtaXml with isFormatEnable, so format settings are not read while a parse is
     * still writing them.
     */
    private static Object lock = new Object();

	private Context context;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
    /**
     * Created once by registerRomCheck and then reused; getRomCheckRunnable exposes the same
     * instance.
     */
    private static Runnable romCheckRunnable;

    /**
     * The one dialog this class tracks; checkRomVersion will not build another while this one is
     * showing.
     */
    private static AlertDialog romAlertDialog;

    /**
     * Exact activity classes that may host the ROM dialog; the match uses getClass().equals, so
     * subclasses do not qualify.
     */
    private static final Class[] activityClasses = {
        WatchActivity.class,
        MoveActivity.class,
    };

    /**
     * Opens the preferences file named after this class on each construction; every static method
     * below creates a new instance for its read or write.
     */
    VersionUtil(){
    	context = WearableApplication.getInstance().getApplicationContext();
    	preferences = new NamedPreferences(context, VersionUtil.class.getName());
    	editor = preferences.edit();
    }
    
    /**
     * Stores the full version text as given; getUpdateVersion hands back only its series part.
     */
    private static void setUpdateVersion(String version){
    	VersionUtil util = new VersionUtil();
    	util.editor.putString("s_updateVersion", version);
        util.editor.commit();
    }
    
    public static String getUpdateVersion(){
    	VersionUtil util = new VersionUtil();
    	// Returns the series of the stored text, e.g. "12345" gives "345"; a missing or shorter
    	// value gives "".
    	return getVersionSeries(util.preferences.getString("s_updateVersion", ""));
    }
        

    /*
     * returns true when the downloaded main OTA file can be opened
     */
    public static boolean isRealOtaFileReady(Context context) {
        // Opening the file goes through getRealOtaFileInputStream, so a true result also stores
        // the update version and rebuilds baseVersionMap as side effects; the stream is only
        // probed and closed.
        boolean bRet = false;
        
        InputStream mFileStream;

        // The download-complete flag is checked first; when it is false no file is touched.
        if (!com.android.fota.jni.FotaManager.getInstance(context).isAlreadyDownload()) {
        	Logger.info("VersionUtil", "readRealOtaFile isAlreadyDownload false");
        } else {
            // Code 0 selects the file whose name starts with M1.
            mFileStream = getRealOtaFileInputStream(context, 0);
            if (mFileStream == null) {
            	Logger.info("VersionUtil", "readRealOtaFile mFileStream == null");
            } else {
              Logger.info("VersionUtil", "readRealOtaFile return true");
              bRet = true;
              try {
                  mFileStream.close();
              } catch (IOException e) {
                  Logger.warn("VersionUtil", "", e);
              }
            }
        }
         
        return bRet;
    }
    
    public static InputStream getRealOtaFileInputStream(Context context, int whichCode) {
        // The version is read first, which opens and closes the file once, and then the file is
        // opened again for the caller. The caller owns the returned stream and must close it; null
        // means not downloaded or no matching file.
        InputStream fileStream = null;
        String sWatchVersion = readOtaVersion(com.android.fota.jni.FotaManager.getInstance(context).getDownloadFolder(), whichCode);
        if (com.android.fota.jni.FotaManager.getInstance(context).isAlreadyDownload()) {
            Logger.info("VersionUtil", "getRealOtaFileInputStream ok");
        	
            // The version is stored only when the download is complete, even though it was read in
            // both cases.
            setUpdateVersion(sWatchVersion);
            
            fileStream = openOtaFile(com.android.fota.jni.FotaManager.getInstance(context).getDownloadFolder(), whichCode);
        } else {
            Logger.info("VersionUtil", "getRealOtaFileInputStream fail");
        }

        return fileStream;
    }

    /**
     * Code 0, 1 or 2 picks the name prefix M1, S1 or Q1; any other code, or a missing folder,
     * gives null. Whatever the code, the base-version map is first rebuilt from the first M1*.xml
     * file. Then a stream is returned for the first file in the listing that has the prefix and
     * ends in .ota.
     */
    public static InputStream openOtaFile(File dir, int whichCode) {
        InputStream stream = null;

        if (dir == null || !dir.isDirectory()) {
           return stream;
        }
        
        String bin_head = null;
        
        switch (whichCode) {
        case 0:
        	bin_head = "M1";
        	break;
        case 1:
        	bin_head = "S1";
        	break; 
        case 2:
        	bin_head = "Q1";
        	break; 
        default:
        	return stream;
        }
        
        try {
        	// A fresh map drops entries left by earlier calls, so base versions always reflect
        	// this folder's XML.
        	baseVersionMap = new HashMap<String, String>(); 
            try {
                File xmlPackFile = null;

                // File.listFiles gives no fixed order, so if several M1*.xml files exist, the one
                // chosen is whichever is listed first.
                for (File pack : dir.listFiles()) {
                    if (pack.getName().startsWith("M1") &&
                        pack.getName().endsWith(".xml")) {
                        xmlPackFile = new File(dir, pack.getName());
                        break;
                    }
                }
                
                // Without the XML file the method returns here, before it searches for any .ota
                // file.
                if (xmlPackFile == null) {
                	baseVersionMap = null;
                    return stream;
                }
                
                InputStream xmlStream = new FileInputStream(xmlPackFile);
                try {
                    // Parse errors are caught below, so the map keeps whatever entries were added
                    // before the failure, and the .ota search still runs.
                    parseOtaXml(xmlStream);
                } finally {
                    xmlStream.close();
                }

            } catch (Exception e1) {
            	Logger.error("VersionUtil", "", e1);
            }

            // Every listed name is logged, and the first match in listing order wins.
            for (String file : dir.list()) {
            	Logger.info("VersionUtil", file);
                if (file.startsWith(bin_head) && file.endsWith(".ota")) {
                    // A file that cannot be opened raises FileNotFoundException, which the
                    // IOException handler logs, leaving the result null.
                    stream = new FileInputStream(new File(dir, file));
                    break;
                }
            }

        } catch (IOException e1) {
            Logger.warn("VersionUtil", "", e1);
        } catch (Exception e1) {
            Logger.warn("VersionUtil", "", e1);
        }

        if(stream==null){
        	Logger.info("VersionUtil", "cant found ota file :" + bin_head);
        }
        return stream;
    }

    /**
     * Clears the cache so the next getOtaFileSize call measures each file again, e.g. after a new
     * download.
     */
    public static void resetOtaFileSizes(){
    	for(int i=0; i<otaFileSizes.length; i++)
    		otaFileSizes[i] = 0;

    }
    
    public static int getOtaFileSize(Context context, int whichCode) {
        // Uses available() on a freshly opened file stream as the file size. A measured size of 0
        // is not cached and is measured again on each call; codes of 3 or more give 0.
        int size = 0;
        if(whichCode >= otaFileSizes.length)
        	return 0;
        
        if(otaFileSizes[whichCode] == 0){
        	InputStream stream = getRealOtaFileInputStream(context, whichCode);
	        if (stream == null) {
	            return 0;
	        }
	        try {
	            // The value is cached only when reading the size succeeds.
	            otaFileSizes[whichCode] = size = stream.available();
	            stream.close();
	        } catch (IOException e) {
	            Logger.warn("VersionUtil", "", e);
	        }
        } else {
        	size = otaFileSizes[whichCode];
        }
        
        return size;
    }
    
    public static int compareWithBaseVersion(String bin_head, String othereVesion){
    	// Reduces the other version to its series, looks up the base for bin_head, and compares
    	// only when both start with the same character. For example, base "345" and other "12355"
    	// give series "355"; both heads are "3", so the result is '5'-'4' = 1. It returns -1 when
    	// nothing is compared, and also when baseVersionMap is null, because the
    	// NullPointerException is caught.
    	int ret = -1;
    	try {
    		String newVesion = VersionUtil.getVersionSeries(othereVesion);
    		String baseVersion =  baseVersionMap.get(bin_head);
    		if (baseVersion != null && 
    			newVesion != null && 
    			getVersionHead(baseVersion).equals(VersionUtil.getVersionHead(newVesion))) {
    			ret = newVesion.compareTo(baseVersionMap.get(bin_head));
    		}
    		Logger.info("VersionUtil", baseVersion + " compare with " + othereVesion + " =" + ret);
    	} catch (NullPointerException e) {
            Logger.warn("VersionUtil", "", e);
    	}
        return ret;
    }
    
    public static String getVersionHead(String originVersion) {
    	// Returns the first character; an empty string gives null after logging, while a null
    	// argument is not caught here.
    	try {
    		return originVersion.substring(0, 1);
    	} catch (StringIndexOutOfBoundsException e) {
    		Logger.warn("VersionUtil", "", e);
    		return null;
    	}
    }
    
    //get the characters at positions 2..4, e.g. "345" from "12345"
    public static String getVersionSeries(String originVersion) {
    	try {
    		// A null or shorter input falls through to "", so callers get an empty string rather
    		// than null.
    		if(originVersion != null && originVersion.length() >= 5) {
    			return originVersion.substring(2, 5);
    		}
    	} catch (StringIndexOutOfBoundsException e) {
    		Logger.warn("VersionUtil", "", e);
    	}
    	return "";
    }

    public static String readFirmwareVersion(InputStream stream) {
        // Makes one read of up to 20 bytes from the stream's current position and decodes them
        // with the default charset. Unused buffer slots stay zero, and trim drops those NUL
        // characters at the end, so a header "12345" followed by zero bytes gives "12345". A null
        // stream gives "".
        String version = "";

        try {
            if (stream == null) {
                return version;
            }

            byte[] data = new byte[20];

            stream.read(data, 0, data.length);

            version = new String(data).trim();

        	Logger.info("VersionUtil", "getFirmwareVersion from file: " + version);
        } catch (IOException e) {
            Logger.warn("VersionUtil", "", e);
        }

        return version;
    }
    
    /**
     * Read the version of a downloaded OTA file.
     * 
     * @param context
     * @param whichCode which OTA file to read
     * @return the version in the downloaded OTA file, null if the file
     *         is not found.
     */
    
    public static String getDownloadedVersion(Context context, int whichCode) {
        // Opening the file here also rebuilds baseVersionMap as a side effect.
        return readOtaVersion(
                com.android.fota.jni.FotaManager.getInstance(context).getDownloadFolder(), whichCode);
    }

    public static String readOtaVersion(File dir, int whichCode) {
        // Returns null when the folder is null or no matching file exists, but "" when the file is
        // there and yields no text.
        if (dir == null) {
            return null;
        }
        
        String version = null;
        // This also rebuilds baseVersionMap from the folder's M1*.xml file.
        InputStream mFileStream = openOtaFile(dir, whichCode);
        
        if (mFileStream == null) {
            return version;
        }

        version = readFirmwareVersion(mFileStream);

        if (mFileStream == null) {
            return version;
        }

        try {
            mFileStream.close();
        } catch (IOException e) {
            Logger.warn("VersionUtil", "", e);
        }

        return version;
    }

    public static void setNeedDownload(boolean state) {
    	// Read by checkRomVersion together with isUpdateAvailable to decide whether to prompt at
    	// all.
    	VersionUtil util = new VersionUtil();
    	util.editor.putBoolean("boolean_sNeedDownload", state);
        util.editor.commit();
    }

    public static boolean isNeedDownload() {
    	VersionUtil util = new VersionUtil();
    	return util.preferences.getBoolean("boolean_sNeedDownload", false);
    }

    /**
     * bitIndex is a bit position in int_sNeedUpdate. Java masks the shift to 5 bits, so 32 acts as 0.
     * For example, setting bit 2 on 0b001 gives 0b101.
     */
    public static void setNeedUpdateBit(boolean state, int bitIndex) {
    	VersionUtil util = new VersionUtil();
        // This reads, changes and writes back the whole stored mask, e.g. clearing bit 2 on 0b101
        // gives 0b001.
        int sNeedUpdate = util.preferences.getInt("int_sNeedUpdate", 0);
        if (state) {
            sNeedUpdate |= (1 << bitIndex);
        } else {
            sNeedUpdate &= ~(1 << bitIndex);
        }
        util.editor.putInt("int_sNeedUpdate", sNeedUpdate);
        util.editor.commit();
    }

    public static void setAllNeedUpdate(boolean state) {
    	VersionUtil util = new VersionUtil();
        // 0xFF sets only bits 0..7, so isNeedUpdate for bit 8 or higher stays false afterwards.
        int sNeedUpdate = state ? 0xFF : 0x00;
        util.editor.putInt("int_sNeedUpdate", sNeedUpdate);
        util.editor.commit();
    }

    public static boolean isNeedUpdate(int bitIndex) {
    	VersionUtil util = new VersionUtil();
        int sNeedUpdate = util.preferences.getInt("int_sNeedUpdate", 0);
        // For example, mask 0b101 with bitIndex 2 tests 0b100, which is non-zero, so the result is
        // true.
        return ((sNeedUpdate & (1 << bitIndex)) == 0) ? false : true;
    }

    public static boolean isUpdateAvailable() {
    	VersionUtil util = new VersionUtil();
        int sNeedUpdate =  util.preferences.getInt("int_sNeedUpdate", 0);
        boolean sCanUpdate = util.preferences.getBoolean("boolean_sCanUpdate", false);
        // Both the can-update flag and at least one need-update bit are required, e.g. flag true
        // with mask 0 gives false.
        return sCanUpdate && (sNeedUpdate != 0x00);
    }

    public static void setCanUpdate(boolean state) {
        Logger.info("VersionUtil", "sCanUpdate = " + state);
        VersionUtil util = new VersionUtil();
        util.editor.putBoolean("boolean_sCanUpdate", state);
        util.editor.commit();
    }
    
    public static void parseOtaXml(InputStream in) throws IOException, XmlPullParserException {
    	// baseVersionMap must be non-null before this runs, since base entries are put into it;
    	// openOtaFile creates it just before calling. Attributes of root are only logged.
    	// format_flag text "1" or "true" enables formatting and any other text disables it; if the
    	// tag is absent the flag stays true. After the walk, the flag and the base-version text
    	// are written to preferences, and the base-version text is null if its tag is absent.
    	synchronized (lock) {
	        XmlPullParser parser = Xml.newPullParser();
	        parser.setInput(in, "UTF-8");
	        int eventType = parser.getEventType();
	        
	        String sBaseVersion = null;
	        String sFlagEnabled = null;
        	boolean bFlagEnabled = true;
	        boolean bCheckBin = false;
	        String sName = null;
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            switch (eventType) {
	            case XmlPullParser.START_DOCUMENT: 
	                break;
	            case XmlPullParser.START_TAG:
	                String tag = parser.getName();
	                if ("root".equals(tag)) {
	                	int count = parser.getAttributeCount();
	                	for(int i=0; i<count; i++){
	                		String key = parser.getAttributeName(i);
	                		String value = parser.getAttributeValue(i);
	                		Log.d("VersionUtil", key +":"+ value);
	                	}
	                } else if("format_flag".equals(tag)){
	                    // nextText moves the parser to the matching end tag, so the following
	                    // next() call resumes after this element.
	                    sFlagEnabled = parser.nextText();
	                    if(sFlagEnabled != null){
		                	if(sFlagEnabled.equals("1") || sFlagEnabled.equals("true"))
		                		bFlagEnabled = true;
		                	else 
		                		bFlagEnabled = false;
	                        Logger.info("VersionUtil", "read OTA format flag :" + bFlagEnabled);
	                    }

	                } else if("format_base_version".equals(tag)){
	                	sBaseVersion = parser.nextText();
	                    if(sBaseVersion != null){
	                        Logger.info("VersionUtil", "read OTA format_base_version :" + sBaseVersion + " format flag=" + bFlagEnabled);
	                    }
	                } else if ("check_bin".equals(tag)) {
	                	// From here until the check_bin end tag, name and base elements are
	                	// paired, e.g. <name>A</name><base>B</base> stores A to B.
	                	bCheckBin = true;
	                } else if(bCheckBin) {
	                	if("name".equals(tag)){
	                		sName = parser.nextText();
	                	} else if("base".equals(tag) && sName != null){
	                		baseVersionMap.put(sName, parser.nextText());
	                        Logger.info("VersionUtil", "sBaseMap key=  " + sName + " Text = " + baseVersionMap.get(sName));
	                	}
	                }
	                
	                break;
	            case XmlPullParser.END_TAG:
	                String e_tag = parser.getName();
	                // Ending a check_bin block clears the pending name, so a base in a later block
	                // cannot attach to a name from an earlier one.
	                if("check_bin".equals(e_tag)){
	                	sName = null;
	                	bCheckBin = false;
	                } else 
	                if("format_flag".equals(e_tag)){
	                	
	                }
	                break;
	            }
	            eventType = parser.next();
	        }

        	Log.v("VersionUtil", "sBaseMap:" + baseVersionMap.toString());
	        VersionUtil util = new VersionUtil();
        	util.editor.putBoolean("boolean_sFormatEnable", bFlagEnabled);
        	util.editor.commit();

        	util.editor.putString("String_sFormatBaseVersion", sBaseVersion);
            util.editor.commit();
	    }
    }

            
    public static String getApkVersionName(Context context) {
        // Cuts versionName at the first '-', or at the first NUL character if that comes earlier,
        // e.g. "2.1.0-beta" gives "2.1.0". Without a '-', the whole name is returned even if it
        // contains a NUL. A failed package lookup gives "".
        String s = ""; //$NON-NLS-1$
        try {
            String pasName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(pasName, 0);
            int nSep = info.versionName.indexOf('-');
            int nSepZ = info.versionName.indexOf(0);
            Log.d("VersionUtil", "getApkVersionName nSep="+nSep+", nSepZ="+nSepZ);
            if(nSep != -1) {
                if(nSepZ != -1) {
                    if(nSep > nSepZ) {
                        nSep = nSepZ;
                    }
                    s = info.versionName.substring(0, nSep);
                } else {
                    s = info.versionName.substring(0, nSep);
                }
            } else {
                s = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }
    
    public static String getTestApkVersionName(Context context) {
        // Cuts at whichever comes later, the first '-' or the last '0' character, and appends
        // "test" if the result still contains '-'. For example, "2.1.0-beta" cuts at index 5 and
        // gives "2.1.0", while "1.0-rc10" cuts at index 7, gives "1.0-rc1", and becomes
        // "1.0-rc1test". Without a '-', the whole name is returned.
        String s = ""; //$NON-NLS-1$
        try {
            String pasName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(pasName, 0);
            int nSep = info.versionName.indexOf('-');
            int nSepZ = info.versionName.lastIndexOf('0');
            Log.d("VersionUtil", "getApkVersionName nSep="+nSep+", nSepZ="+nSepZ);
            if(nSep != -1) {
                if(nSepZ != -1) {
                    if(nSep > nSepZ) {
                        nSepZ = nSep;
                    }
                    s = info.versionName.substring(0, nSepZ);
                } else {
                    s = info.versionName.substring(0, nSep);
                }
            } else {
                s = info.versionName;
            }
            if(s.contains("-") == true) {
                s = s + "test";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }
    /**
     * Runs the ROM check only when the app is in the foreground with a current activity. It passes
     * false for flag, so no new-task flag is used, and whether the BLE state equals 12 as
     * autoDismiss.
     */
    private static class RomCheckTask implements Runnable {

        @Override
        public void run() {
            ActivityTracker tracker = ActivityTracker.getInstance();
            boolean isForeground = tracker.isInForeground();
            Activity activity = tracker.getCurrentActivity();
            if(isForeground && activity != null) {
                boolean isBleOn = (BleStateManager.getInstance().getBleState() == 12);
                checkRomVersion(false, activity, isBleOn);
            }
        }
        
    }

    public static Runnable getRomCheckRunnable() {
        return romCheckRunnable;
    }

    /**
     * The reference is cleared even when the dialog is not showing, so the next check builds a new
     * one.
     */
    public static void dismissRomAlertDialog() {
        if(romAlertDialog != null) {
        	if(romAlertDialog.isShowing()) {
                romAlertDialog.dismiss();
            }
            romAlertDialog = null;
        }
    }

    public static boolean checkRomVersion(boolean flag, final Activity activity, boolean autoDismiss) {
        // Gates are checked in order: the stored check-ok flag, a non-null activity and a true
        // autoDismiss, an exact listed activity that is not destroyed, a due reminder, no dialog
        // showing, no active tracker or download, something to download or update, and a protocol
        // of 0 or more. It returns true only when a new dialog is shown.
        boolean bFlagCheckRomOK = new VersionUtil().preferences.getBoolean("boolean_sFlagCheckRomOK", false);
        Logger.info("VersionUtil", "checkRomVersion sFlagCheckRomOK ="+bFlagCheckRomOK+" "+activity+" "+autoDismiss+" "+ romAlertDialog);
        
        // Failing any of these first gates also dismisses a dialog that is still showing.
        if (!bFlagCheckRomOK || activity == null || !autoDismiss) {
            dismissRomAlertDialog();
            return false;
        }

        boolean foundInList = false;
        for(Class cls : activityClasses) {
            if(cls.equals(activity.getClass())) {
                foundInList = true;
                break;
            }
        }
        if(!foundInList || activity.isDestroyed()) {
            dismissRomAlertDialog();
            return false;
        }

        // When the protocol is non-zero the one-day wait is skipped, so the reminder is due on
        // every check.
        boolean remindUpgradeRom = Tracker.getProtocol(activity) != 0
            || DateTimeUtil.isOverOneDay(Tracker.getRomUpdateReminder(activity), System.currentTimeMillis());
        if(!remindUpgradeRom) {
            return false;
        }
        
        // If a dialog is already showing, the method returns false and leaves that dialog alone.
        if ((romAlertDialog == null || !romAlertDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if(BleStateManager.getInstance().isTrackerEnabled()
                || FotaManager.getInstance(activity).isDownloading()) {
                // Stamping the reminder here restarts the one-day wait even though no dialog was
                // shown.
                Tracker.markRomUpdateReminder(activity);
                Logger.info("VersionUtil", "checkRomVersion isOtaRunning or isDownloading");
                return false;
            }
            
            if (!isNeedDownload() && !isUpdateAvailable()) {
                return false;
            } else {
                // A negative protocol only logs and returns, without stamping the reminder.
                if(Tracker.getProtocol(activity) >= 0) { 
                    builder.setTitle("").setMessage(R.string.ble_rom_version_older);
                } else {
                    Logger.warn("VersionUtil", "checkRomVersion getProtocolVersionCheck = "+Tracker.getProtocol(activity));
                    return false;
                }
            }
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = null;
                        // Watch type 2 opens GoWatchSettingsActivity and other types open
                        // WatchSettingsActivity; both get the same parent_tag extra.
                        if (BleStateManager.getInstance().getCurrentWatchType() == 2) {
                            intent = new Intent(activity, GoWatchSettingsActivity.class);
                            intent.putExtra("parent_tag", "VersionUtil");
                        } else {
                            intent = new Intent(activity, WatchSettingsActivity.class);
                            intent.putExtra("parent_tag", "VersionUtil");
                        }
                        // FLAG_ACTIVITY_NEW_TASK is added only when the caller asked for it;
                        // RomCheckTask always passes false.
                        if(flag) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        activity.startActivity(intent);
                    }

                });
            // A null listener means Cancel only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            romAlertDialog = builder.create();
            romAlertDialog.show();
            Logger.info("VersionUtil", "checkRomVersion mRomAlertDialog.show()");
            // Stamping after the dialog is shown starts the reminder interval from this moment.
            Tracker.markRomUpdateReminder(activity);
            return true;
        }
        return false;
    }

    public static void registerRomCheck() {
    	// Repeated calls do not register a second pending task, but each call posts the same task
    	// again when the check-ok flag is set.
    	VersionUtil util = new VersionUtil();
        boolean flagCheckRomOK = util.preferences.getBoolean("boolean_sFlagCheckRomOK", false);
        if(romCheckRunnable == null) {
            romCheckRunnable = new RomCheckTask();
            ActivityTracker.getInstance().addPendingTask(romCheckRunnable);
        }
        if(flagCheckRomOK) {
            ActivityTracker.getInstance().post(romCheckRunnable);
        }
    }
    
    /**
     * Only true sends the check_rom_ok broadcast. false leaves any open dialog in place until
     * checkRomVersion runs and dismisses it.
     */
    public static void setRomCheckOk(boolean isTrue) {
    	VersionUtil util = new VersionUtil();
    	util.editor.putBoolean("boolean_sFlagCheckRomOK", isTrue);
        util.editor.commit();
        if(isTrue) {
            ActivityTracker.getInstance().sendBroadcast(new Intent("check_rom_ok"));
        }
    }

    /* for debug only */
    public static void setDebugFormatEnable(boolean enable){
    	// Also turns on the flag-use switch, so isFormatEnable returns this value instead of its
    	// normal decision.
    	VersionUtil util = new VersionUtil();
    	util.editor.putBoolean("boolean_sDebugFormatEnable", enable);
    	util.editor.putBoolean("boolean_DebugFormatFlagUse", true);
    	util.editor.commit();
    }

    public static void setDebugFormatFlagUse(boolean enable){
    	// Turning the switch off also clears the stored debug value; turning it on keeps whatever
    	// value was stored before.
    	VersionUtil util = new VersionUtil();
    	boolean bDebug = util.preferences.getBoolean("boolean_sDebugFormatEnable", false);
    	if(!enable){
    		bDebug = false;
    	}
    	util.editor.putBoolean("boolean_sDebugFormatEnable", bDebug);
	    util.editor.commit();
	    util.editor.putBoolean("boolean_DebugFormatFlagUse", enable);
	    util.editor.commit();
    }
    
    public static boolean isDebugFormatFlagUse(){
    	VersionUtil util = new VersionUtil();
    	return util.preferences.getBoolean("boolean_DebugFormatFlagUse", false);
    }

    /**
     * get parameter if format flash before download  
     */
    public static boolean isFormatEnable(final Context context){
        // The debug override wins when enabled. Otherwise, if a base version is stored, formatting
        // is chosen when the watch's series compares lower: main code "12345" gives "345" against
        // base "350", the first characters match, "34" and "35" differ with no "13", and
        // "345".compareTo("350") = -1, so the result is true. Without a base version it uses the
        // parsed flag, which defaults to true.
        synchronized (lock) {
	        VersionUtil util = new VersionUtil();
	        boolean bDebugFormatEnable = util.preferences.getBoolean("boolean_sDebugFormatEnable", false);
	    	boolean bDebugFormatFlagUse = util.preferences.getBoolean("boolean_DebugFormatFlagUse", false);
	        String sFormatBaseVersion = util.preferences.getString("String_sFormatBaseVersion", null);
	        boolean bFormatEnable = util.preferences.getBoolean("boolean_sFormatEnable", true);
	        boolean ret = false;
	        if(bDebugFormatFlagUse){
	            ret = bDebugFormatEnable;
                Logger.info("VersionUtil", "getFormatEnable in DebugFormatFlagUse, sDebugFormatEnable=" + bDebugFormatEnable);
	        } else {
	        	if(sFormatBaseVersion != null){
	        		final WearableSettings mWearableSettings = WearableSettings.getInstance(context);
	        		String sWatchVersion = mWearableSettings.getMainCodeVersion();
	        		sWatchVersion = getVersionSeries(sWatchVersion);
	        		ret = (VersionUtil.compareVersion(sWatchVersion, sFormatBaseVersion) < 0);
                    Logger.info("VersionUtil", "getFormatEnable sFormatBaseVersion=" + sFormatBaseVersion + 
                    		" watchVersion= " + sWatchVersion + 
                    		" ret=" + ret);
	        	} else {
	        		ret = bFormatEnable;
                    Logger.info("VersionUtil", "getFormatEnable sFormatEnable=" +  bFormatEnable);
	        	}
	        }

	        return ret;
        }
    }

	public static int getOtaState() {
		VersionUtil util = new VersionUtil();
		// Defaults to 0 when no state has been stored.
		return util.preferences.getInt("int_mOtaState", 0);
	}
	
	public static String getOtaDownLoadedVersion() {
		VersionUtil util = new VersionUtil();
		// Defaults to "" when nothing has been stored.
		return util.preferences.getString("s_OtaDownLoadedVersion", "");
	}

	public static void setOtaState(int state) {
		VersionUtil util = new VersionUtil();
		util.editor.putInt("int_mOtaState", state);
		util.editor.commit();
        Logger.debug("VersionUtil", "setOtaState:" + state);
	}

	public static void setOtaDownLoadedVersion(String version) {
	    VersionUtil util = new VersionUtil();
		util.editor.putString("s_OtaDownLoadedVersion", version);
		util.editor.commit();
        Logger.debug("VersionUtil", "setOtaDownLoadedVersion:" + version);
	}
	
	public static int compareVersion(String versionA, String versionB) {
        // A null, empty or shorter-than-3 A gives -1 before B is checked; a bad B then gives 1.
        // Different first characters give -1. When the first two characters match, the result is a
        // plain String.compareTo. When they differ, the result is -1 if either starts with "13",
        // and compareTo otherwise; e.g. "130" vs "120" gives -1.
        int ret = -1;
        //FailSafe
        if (versionA == null || versionA.isEmpty() || versionA.length() < 3) {
            return ret;
        } else if (versionB == null || versionB.isEmpty() || versionB.length()< 3) {
            return 1;
        } 
        //under 13 ,able to comapre
        if (versionA.substring(0, 1).equals(versionB.substring(0, 1))) {
            if (versionA.substring(0, 2).equals(versionB.substring(0, 2))) {
                return versionA.compareTo(versionB);
            } else if (versionA.substring(0, 2).equals("13") || versionB.substring(0, 2).equals("13")) {
                return ret;
            } else {
                return versionA.compareTo(versionB);
            }
        } else {
            return ret;
        }
    }
	
	public static boolean isSameSeries(String versionA, String versionB) {
        // Follows compareVersion's branches: false wherever compareVersion returns -1 before
        // comparing, and true elsewhere, including when only B is too short.
        boolean ret = true;
        //FailSafe
        if (versionA == null || versionA.isEmpty() || versionA.length() < 3) {
            return false;
        } else if (versionB == null || versionB.isEmpty() || versionB.length()< 3) {
            return ret;
        } 
	    if (versionA.substring(0, 1).equals(versionB.substring(0, 1))) {
            if (versionA.substring(0, 2).equals(versionB.substring(0, 2))) {
                return ret;
            } else if (versionA.substring(0, 2).equals("13") || versionB.substring(0, 2).equals("13")) {
                return false;
            } else {
                return ret;
            }
        } else {
            return false;
        }
	}

    //return 0:can't update
    public static int isSameCUReference(Context context) {
        // Returns 1 when the downloaded reference equals the watch's reference and 0 when it
        // differs or is empty. Watch references that start with neither SM02 nor SM03 are replaced
        // by a fixed reference chosen from the series of the main code version. A series not
        // starting with 1, 2 or 3 keeps the original reference.
        WearableSettings mWearableSettings = WearableSettings.getInstance(context);
        String watchCUReference = mWearableSettings.getCurefData().trim();
        String versionCUReference = mWearableSettings.getOtaCurefData().trim();
        Logger.info("VersionUtil", "isSameCUReference: watchCUReference = " + watchCUReference + 
                                                                   " downloadCUReference = " + versionCUReference);
        if (watchCUReference == null) {
        	 return -1;
        }
        
        if (versionCUReference == null || versionCUReference == "") {
        	 return 0;
        }
        
        if (!watchCUReference.startsWith("SM02") && !watchCUReference.startsWith("SM03")) {
            // "13" is tested before "1" because any series starting with "13" also starts with
            // "1".
            if (getVersionSeries(mWearableSettings.getMainCodeVersion()).startsWith("13")) {
            	FotaManager.getInstance(context);
            	watchCUReference = "SM02-2ASMALL";
        	} else if (getVersionSeries(mWearableSettings.getMainCodeVersion()).startsWith("1")) {
            	FotaManager.getInstance(context);
            	watchCUReference = "SM02-2AALBIG";
            } else if (getVersionSeries(mWearableSettings.getMainCodeVersion()).startsWith("2")) {
            	FotaManager.getInstance(context);
            	watchCUReference = "SM02-2AALBIG2";
        	} else if (getVersionSeries(mWearableSettings.getMainCodeVersion()).startsWith("3")) {
        		FotaManager.getInstance(context);
        		watchCUReference = "SM03-2AALBIG3";
        	}
        }

        return versionCUReference.equals(watchCUReference) ? 1 : 0;
    }
    
    public static String getDownloadVersion(Context context) {
    	// Each call reopens a downloaded file and so rebuilds baseVersionMap; the last call, for
    	// code 2, decides its final contents.
    	String downloadMainVersion = getVersionSeries(getDownloadedVersion(context, 0));
        String downloadRes1Version = getVersionSeries(getDownloadedVersion(context, 1));
        String downloadRes2Version = getVersionSeries(getDownloadedVersion(context, 2));
        Logger.info("VersionUtil", "onPostExecute  downloadMainVersion= " + downloadMainVersion + 
        		                                                    " downloadRes1Version= " + downloadRes1Version + 
        		                                                    " downloadRes2Version= " + downloadRes2Version);
        
        // Falls back to the first non-empty series among the two other files, e.g. no main file
        // but an S1 file with header "12345" gives "345"; if all are empty the result is "".
        if (downloadMainVersion == null || downloadMainVersion == "") {
        	if (downloadRes1Version != null && downloadRes1Version != "") {
        		downloadMainVersion = downloadRes1Version;
        	} else if (downloadRes2Version != null && downloadRes2Version != "") {
        		downloadMainVersion = downloadRes2Version;
        	} else {
        		downloadMainVersion = "";
        	}
        }
        
        return downloadMainVersion;
        
    }
}
