/*
 * Checks a remote app catalogue for a newer build of this app, downloads it through the system
 * DownloadManager and offers it for install when the download finishes. checkUpdate picks a server
 * URL. queryServer then posts the package name and installed version, parses the reply into
 * apkInfo, and sets downloadUrl only when the server's version is higher. startDownload enqueues
 * that URL and stores the download id. The static onDownloadComplete matches a finished download
 * against that stored id, records the file name and version, and starts the installer only when
 * the archive's signatures match the installed app. Every step shares the "apk_update_info"
 * preferences, which carry this state across restarts, and getUpdateState reads them to report
 * whether to download, install a local copy or do nothing.
 */
package com.obdarel.wearable.smartband2.ota;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudHttpClientFactory;
import com.obdarel.wearable.smartband2.util.ApkInfo;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkOtaManager {
    public final static String placeholder = null;
    private Context context;
    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static ApkOtaManager instance = null;
    private String versionName = null;
    /**
     * Holds the last request built by queryServer, so that cancelRequest can abort it from another
     * thread.
     */
    private HttpPost httpPost;

    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;

    /**
     * Set by loadVersionName from the suffix of the installed version name and read only when no
     * server flag is stored.
     */
    private boolean useTestServer = false;
    /**
     * Non-null only after a query found a server version above the installed one; startDownload
     * does nothing while it is null.
     */
    private String downloadUrl;

    /**
     * Replaced on every parse; while it is null, getUpdateState and getVersionName treat the
     * server data as absent.
     */
    private ApkInfo apkInfo;
    private AsyncTask<Void, Void, String> checkTask;


    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold an
     * Activity; prefs is the same "apk_update_info" file that onDownloadComplete and FotaChecker
     * read.
     */
    private ApkOtaManager(Context _context) {
        context = _context.getApplicationContext();
        prefs = _context.getSharedPreferences("apk_update_info", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    public synchronized static ApkOtaManager getInstance(Context _context) {
        Logger.debug("apkOtaManager", "getInstance");
        if (instance == null) {
            instance = new ApkOtaManager(_context);
        }
        return instance;
    }

    /**
     * Aborting the in-flight request ends the blocking execute call in queryServer early;
     * FotaChecker schedules this ten seconds after a check starts.
     */
    public void cancelRequest() {
        if (httpPost != null) {
            httpPost.abort();
        }
    }

    /**
     * Handles the system's download-complete broadcast; any download id other than the one
     * startDownload stored is ignored.
     */
    public static void onDownloadComplete(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            Logger.debug("apkOtaManager", "onReceive action download complete");

            long downloadApkId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            SharedPreferences prefs = context.getSharedPreferences("apk_update_info", Context.MODE_PRIVATE);
            long cashApkDownloadId = prefs.getLong("key_cash_apk_download_id", -1);
            if (downloadApkId == cashApkDownloadId) {
                Logger.debug("apkOtaManager", "onReceive apk download complete");
                // Clearing the stored id first means a repeated broadcast for the same id is
                // ignored, and startDownload no longer sees a running download.
                prefs.edit().putLong("key_cash_apk_download_id", -1).commit();

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager != null) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadApkId);
                    Cursor c = downloadManager.query(query);
                    if (c != null && c.moveToFirst()
                            && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        // Only on success does the server version recorded at parse time become
                        // the version of the local apk, which getUpdateState compares with the
                        // installed version.
                        prefs.edit().putInt("key_cash_apk_version", prefs.getInt("key_cash_apk_server_version", 0)).commit();

                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String filePath = c.getString(columnIndex);
                        String fileUri = c.getString(uriIndex);
                        Logger.debug("apkOtaManager", "onReceive :: fileName = " + filePath + ", fileUri = " + fileUri);
                        if (filePath != null) {
                            // Keeps only the part after the last slash, so "a/b/app.apk" becomes
                            // "app.apk"; getApkFile rebuilds the full path from the public
                            // Downloads folder.
                            String fileName = filePath;
                            if (fileName.contains("/")) {
                                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                            }
                            Logger.debug("apkOtaManager", "apkname = " + fileName);
                            prefs.edit().putString("key_cash_apk_filename", fileName).commit();
                        }
                        // Prefers the local filename column; if it is null, falls back to the path
                        // part of the local URI, and to null if both are missing, which makes the
                        // signature check fail.
                        String apkPath = filePath != null ? filePath
                                : (fileUri != null ? Uri.parse(fileUri).getPath() : null);
                        // FLAG_ACTIVITY_NEW_TASK is needed because this context may not be an
                        // Activity.
                        if (null != fileUri && isSignedAsInstalled(context, apkPath)) {
                            Intent installIntent = new Intent();
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.setAction(android.content.Intent.ACTION_VIEW);
                            installIntent.setDataAndType(Uri.parse(fileUri), "application/vnd.android.package-archive");
                            context.startActivity(installIntent);
                        }
                    }
                    c.close();
                }
            }
        }
    }

    /**
     * Accepts the archive only when it declares this app's package name and its signature array
     * equals the installed app's, element by element and in the same order; any missing data or
     * failed lookup gives false.
     */
    private static boolean isSignedAsInstalled(Context context, String apkPath) {
        if (apkPath == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Packs "major.build.ver" into one int, with 8 bits each for build and ver: "2.3.15" gives
     * (2<<16)|(3<<8)|15 = 131855. A null or empty name gives 0. The name needs a dot before a
     * final dot-separated field, and every field must be numeric, or substring or parsing throws.
     * Build or ver values above 255 spill into the field above.
     */
    private int versionNameToCode(String versionName) {
        int versionCode = 0;
        if (versionName != null && !(versionName.isEmpty())) {
            int versionCodeMajor = Integer.valueOf(versionName.substring(0, versionName.indexOf('.')));
            int versionCodeBuild = Integer.valueOf(versionName.substring(versionName.indexOf('.') + 1, versionName.lastIndexOf('.')));
            int versionCodeVer = Integer.valueOf(versionName.substring(versionName.lastIndexOf('.') + 1, versionName.length()));
            versionCode = (versionCodeMajor << 16) | (versionCodeBuild << 8) | versionCodeVer;
            Logger.debug("apkOtaManager", "getVersionCodeByVersionName :: versionCode = " + versionCode);
        }
        return versionCode;
    }

    /**
     * Must run off the main thread, because queryServer makes blocking network calls. Returns
     * false with no network or an unknown stored server flag, and otherwise the result of the last
     * query.
     */
    public Boolean checkUpdate() {
        String cashServerFlag = prefs.getString("key_cash_apkdownload_server_is_test", null);
        String serverUrl = null;
        Boolean result = false;
        if (!NetworkUtil.isNetworkConnected(context))
            return false;
        // Refreshes useTestServer before it is read just below.
        loadVersionName();
        // A stored flag overrides the choice taken from the version name; "release_server" and
        // "test_server" are the only accepted values.
        if (cashServerFlag == null) {
            if (useTestServer) {
                serverUrl = "https://apps-test.tclclouds.com/tas/api/v1.1/apps";
            } else {
                serverUrl = "https://apps.tclclouds.com/m2/apps";
            }

        } else if (cashServerFlag.equals("release_server")) {
            serverUrl = "https://apps.tclclouds.com/m2/apps";

        } else if (cashServerFlag.equals("test_server")) {
            serverUrl = "https://apps-test.tclclouds.com/tas/api/v1.1/apps";

        } else {
            Logger.debug("apkOtaManager", " loadAPKNetAsny error cashServer flag");
            return false;
        }

        Logger.debug("apkOtaManager", "Server Check URL:" + serverUrl);

        if (checkTask != null && checkTask.getStatus() != AsyncTask.Status.FINISHED) {
            checkTask.cancel(true);
        }
        result = queryServer(serverUrl);
        // On the test server, if the first query leaves nothing to download or install, a second
        // endpoint with a different request and reply format is tried, and its result replaces the
        // first.
        if (serverUrl.startsWith("https://apps-test.tclclouds.com/tas/api/v1.1/apps")) {
            if (getUpdateState() == -1) {
                result = queryServer("https://apps-test.tclclouds.com/m/app_ver_check/");
            }
        }
        return result;

    }

    /**
     * Returns true whenever the server answers HTTP 200, even when the reply lists no app; whether
     * an update exists is signalled through downloadUrl. Network, encoding and JSON errors are
     * caught and give false.
     */
    private boolean queryServer(String urlServer) {
        boolean result = false;
        HttpResponse httpResponse;
        try {
            loadVersionName();
            int versionCode = getVersionCode();

            // The default endpoint takes "package@versionCode" plus the device name; the fallback
            // endpoint takes a list holding the package and version name.
            String jsonString = "{\"update\":\"" + context.getPackageName() + "@" + versionCode + "\",\"pm_name\":\"" + Build.DEVICE + "\"}";
            String jsonString2 = "[{\"package_name\": \"" + context.getPackageName() + "\", \"version_name\": \"" + versionName + "\"}]";
            // Stored in the field before it is executed, so cancelRequest can abort it while
            // execute blocks.
            httpPost = new HttpPost(urlServer);
            if (urlServer.startsWith("https://apps-test.tclclouds.com/m/app_ver_check/")) {
                httpPost.setEntity(new StringEntity(jsonString2, "UTF-8"));
                Logger.debug("apkOtaManager", "checkNApkVersionNetAsny json : " + jsonString2);
            } else {
                httpPost.setEntity(new StringEntity(jsonString, "UTF-8"));
                Logger.debug("apkOtaManager", "checkNApkVersionNetAsny json : " + jsonString);
            }
            httpPost.setHeader("User-Agent", CloudHttpClientFactory.getDeviceInfo());
            httpPost.setHeader("Content-Type", "application/json");

            httpResponse = new DefaultHttpClient().execute(httpPost);
            Logger.debug("apkOtaManager", " httpResponse.getStatusLine().getStatusCode:" + httpResponse.getStatusLine().getStatusCode());
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String apkcheckresult = EntityUtils.toString(httpResponse.getEntity());
                Logger.debug("apkOtaManager", "apkcheckresult:" + apkcheckresult + ",mAPKDeviceSWVersion:" + versionName + ",mAPKDeviceSWVersionCode:" + versionCode);
                if (urlServer.startsWith("https://apps-test.tclclouds.com/m/app_ver_check/")) {
                    result = parseUpdatedApps(apkcheckresult);
                } else {
                    result = parseAppList(apkcheckresult);
                }
                // Sets a download only when parsing found an app, the installed version code is
                // known and the packed server version is strictly higher. With installed code
                // 131855, server "2.3.16" (131856) sets downloadUrl, while "2.3.15" clears it.
                if (!result || versionCode == 0 || versionNameToCode(apkInfo.getVersionName()) <= versionCode) {
                    downloadUrl = null;
                } else {
                    // parseAppList sets the host to "", so its apk value is used as the whole URL;
                    // parseUpdatedApps prefixes the reply's host.
                    downloadUrl = apkInfo.getHost() + apkInfo.getApk();
                    Logger.debug("apkOtaManager", "loadAPKNetAsny :: downloadApkAddress:" + downloadUrl);
                }
                return true;
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the first entry of "app_list". An empty list leaves apkInfo with only an empty host
     * and returns false. Missing keys throw JSONException, which queryServer catches. The packed
     * server version is committed so that onDownloadComplete can record it once the file arrives.
     */
    private boolean parseAppList(String apkcheckresult) throws JSONException {
        boolean result = false;
        apkInfo = new ApkInfo();
        JSONObject versionObj = new JSONObject(apkcheckresult);

        apkInfo.setHost("");
        JSONArray appsArray = versionObj.getJSONArray("app_list");

        int serverSWVersionCode = 0;

        if (appsArray.length() != 0) {
            JSONObject versionObjChecked = appsArray.getJSONObject(0);

            apkInfo.setApk(versionObjChecked.getString("apk"));
            apkInfo.setVersionName(versionObjChecked.getString("version_name"));
            apkInfo.setName(versionObjChecked.getString("name"));
            serverSWVersionCode = versionNameToCode(apkInfo.getVersionName());
            prefsEditor.putInt("key_cash_apk_server_version", serverSWVersionCode).commit();
            result = true;
        }
        return result;
    }


    /**
     * Same as parseAppList, but for the fallback reply: entries come from "updated_apps" and the
     * host from the reply's "host" field.
     */
    private boolean parseUpdatedApps(String apkcheckresult) throws JSONException {
        boolean result = false;
        apkInfo = new ApkInfo();
        JSONObject versionObj = new JSONObject(apkcheckresult);

        apkInfo.setHost(versionObj.getString("host"));
        JSONArray appsArray = versionObj.getJSONArray("updated_apps");

        int serverSWVersionCode = 0;

        if (appsArray.length() != 0) {
            JSONObject versionObjChecked = appsArray.getJSONObject(0);

            apkInfo.setApk(versionObjChecked.getString("apk"));
            apkInfo.setVersionName(versionObjChecked.getString("version_name"));
            apkInfo.setName(versionObjChecked.getString("name"));
            serverSWVersionCode = versionNameToCode(apkInfo.getVersionName());
            prefsEditor.putInt("key_cash_apk_server_version", serverSWVersionCode).commit();
            result = true;
        }
        return result;
    }

    /**
     * Called on a worker thread and acts only after a query has set downloadUrl.
     */
    public void startDownload() {
        if (context != null) {
            if (apkInfo != null && apkInfo.getApk() != null) {
                if (downloadUrl != null) {
                    Logger.debug("apkOtaManager", "downloadUpdate :: downloadApkAddress:" + downloadUrl);
                    DownloadManager mDownloadManager = (DownloadManager) context
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    // A previous download that is still pending or running stops a new one; a
                    // failed, finished or unknown id falls through to a fresh download.
                    if (prefs.getLong("key_cash_apk_download_id", -1) != -1) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(prefs.getLong("key_cash_apk_download_id", -1));
                        Cursor cursor = mDownloadManager.query(query);
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                //PENDING
                                if (DownloadManager.STATUS_PENDING == cursor.getInt(columnIndex)) {
                                    return;
                                }
                                //RUNNING
                                if (DownloadManager.STATUS_RUNNING == cursor.getInt(columnIndex)) {
                                    return;
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // Removes the last recorded apk so the new file can take its place in
                    // Downloads.
                    File apkFile = getApkFile();
                    if (apkFile != null && apkFile.exists()) {
                        //Delete apk file
                        apkFile.delete();
                    }

                    // Named after the app name from the server reply, so the name "Band" gives
                    // "Band.apk".
                    String filename = apkInfo.getName() + ".apk";

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
                    request.setMimeType("application/vnd.android.package-archive");
                    // Enqueues only if more than 50 MB is free on external or internal storage;
                    // otherwise nothing is enqueued and the user gets a toast.
                    if (hasEnoughSpace()) {
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                filename);
                        request.setTitle(context.getString(R.string.app_name));
                        request.setDescription(context.getString(R.string.download_description));
                        request.addRequestHeader("User-Agent", CloudHttpClientFactory.getDeviceInfo());
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        long downloadid = mDownloadManager.enqueue(request);
                        // onDownloadComplete matches the completion broadcast against this stored
                        // id.
                        prefsEditor.putLong("key_cash_apk_download_id", downloadid).commit();
                    } else {
                        Logger.info("apkOtaManager", "Lack of space");
                        // startDownload runs on a worker thread (MeActivity); a toast needs the main looper
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, R.string.str_storage_not_enough, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // Issues its own GET requests against the download URL after enqueueing; a
                    // malformed URL is only logged.
                    try {
                        resolveRedirects(downloadUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }


                }
            }
        }
    }


    /**
     * Splits an installed version name of the form "name-number": "1.2.3-0" gives versionName
     * "1.2.3" and selects the test server, and any other number selects the release server. A name
     * without '-' is kept whole and leaves useTestServer unchanged. A non-numeric suffix throws
     * NumberFormatException, which is not caught here.
     */
    private void loadVersionName() {
        try {
            String packageName = context.getPackageName();
            String versionNamePac = context.getPackageManager().getPackageInfo(
                    packageName, 0).versionName;
            if (versionNamePac.indexOf('-') != -1) {
                versionName = versionNamePac.substring(0, versionNamePac.indexOf('-'));
                int versionCode = Integer.valueOf(versionNamePac.substring(versionNamePac.indexOf('-') + 1, versionNamePac.length()));
                if (versionCode == 0) {
                    useTestServer = true;
                } else {
                    useTestServer = false;
                }
            } else {
                versionName = versionNamePac;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the installed package's versionCode, or 0 if the lookup fails; queryServer treats 0
     * as unknown and offers no download.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            String packageName = context.getPackageName();
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /*
     * return value:
     * 1: has new version to download
     * 0: new version already downloaded locally
     * -1: no update
    */
    public int getUpdateState() {
        int result = -1;
        File apkFile = null;

        // apkFile stays null when no download has ever been recorded.
        String cashApkFileName = prefs.getString("key_cash_apk_filename", null);
        Logger.debug("apkOtaManager", "cashApkFileName : " + cashApkFileName);
        if (cashApkFileName != null) {
            apkFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS),
                    cashApkFileName);
            if (apkFile != null) {
                Logger.debug("apkOtaManager", "cashApkFile.path:" + apkFile.getAbsolutePath());
            }
            Logger.debug("apkOtaManager", "DIRECTORY_DOWNLOADS:" + Environment.DIRECTORY_DOWNLOADS);

        }

        // Version of the last successfully downloaded apk, recorded by onDownloadComplete; 0 means
        // none.
        int mCashServerAPKSWVersionCode = prefs.getInt("key_cash_apk_version", 0);
        int mAPKDeviceSWVersionCode = getVersionCode();
        if (apkInfo == null || apkInfo.getVersionName() == null) {
            if (mCashServerAPKSWVersionCode != 0 && mAPKDeviceSWVersionCode < mCashServerAPKSWVersionCode) {
                if (apkFile != null && apkFile.exists()) {
                    // has local apk
                    result = 0;
                }
            }
        } else {
            int versionCodeCheckedByVersionName = versionNameToCode(apkInfo.getVersionName());
            Logger.debug("apkOtaManager", "mAPKDeviceSWVersionCode:" + mAPKDeviceSWVersionCode + ",mCashServerAPKSWVersionCode:" + mCashServerAPKSWVersionCode + ",serverVersion:" + versionCodeCheckedByVersionName);

            if (mCashServerAPKSWVersionCode == 0 && mAPKDeviceSWVersionCode != 0 && mAPKDeviceSWVersionCode < versionCodeCheckedByVersionName) {
                result = 1;

            } else if (mCashServerAPKSWVersionCode != 0 && mCashServerAPKSWVersionCode < versionCodeCheckedByVersionName && mAPKDeviceSWVersionCode < versionCodeCheckedByVersionName) {
                result = 1;
            } else if (mCashServerAPKSWVersionCode != 0 && versionCodeCheckedByVersionName <= mCashServerAPKSWVersionCode && mCashServerAPKSWVersionCode > mAPKDeviceSWVersionCode) {
                //has local apk
                if (apkFile != null && apkFile.exists()) {
                    result = 0;
                } else {
                    // downloaded apk is gone, download again
                    result = 1;
                }
            }

        }
        return result;
    }

    /**
     * Same location that getUpdateState checks; whether the file exists is not tested here.
     */
    public File getApkFile() {
        File apkFile = null;
        String cashApkFileName = prefs.getString("key_cash_apk_filename", null);
        if (cashApkFileName != null) {
            apkFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS),
                    cashApkFileName);
        }
        return apkFile;
    }

    /**
     * Prefers the server's version name after a query, falling back to the installed app's.
     */
    public String getVersionName() {
        String ver = null;
        if (apkInfo != null) {
            ver = apkInfo.getVersionName();
        } else {
            // default version name on client
            ver = VersionUtil.getApkVersionName(context);
        }
        return ver;

    }

    /**
     * Follows 301 and 302 responses by hand, since automatic following is off. Each Location
     * header opens a new connection until a non-redirect status or an I/O error ends the loop. A
     * missing or malformed Location throws MalformedURLException to the caller. Each connection is
     * closed in finally before the next hop, with 10 s connect and 15 s read timeouts.
     */
    private void resolveRedirects(String url) throws MalformedURLException {
        Logger.error("@@@@@@@@@@@@", "downloadApkMath start");

        while (true) {
            int status;
            HttpURLConnection conn = null;
            try {
                URL urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                conn.connect();
                status = conn.getResponseCode();
                // follow 301/302 redirects by hand
                if (status != HttpURLConnection.HTTP_MOVED_PERM
                        && status != HttpURLConnection.HTTP_MOVED_TEMP) {
                    break;
                }
                url = conn.getHeaderField("Location");
                Logger.error("################", "redirect url= " + url);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Logger.error("@@@@@@@@@@@@", "status= " + status);
        }
        Logger.error("@@@@@@@@@@@@", "downloadApkMath end");
    }

    /*****************space manager*************************/

    private long getRomAvailableSize() {
        // Free bytes on the internal data partition: block size times available blocks.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        Logger.info("apkOtaManager", "getRomAvailableSize " + blockSize * availableBlocks);
        return blockSize * availableBlocks;
    }

    /**
     * Same computation for primary external storage; it is only consulted when isSdMounted is
     * true.
     */
    private long getSdAvailableSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        Logger.info("apkOtaManager", "getSdAvaliableSize " + blockSize * availableBlocks);
        return blockSize * availableBlocks;
    }

    private boolean isSdMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * True if either storage has more than LOW_USABLE_SPACE free; external storage counts only
     * when mounted.
     */
    private boolean hasEnoughSpace() {
        if ((isSdMounted() && getSdAvailableSize() > LOW_USABLE_SPACE)
                || (getRomAvailableSize() > LOW_USABLE_SPACE)) {
            return true;
        }
        return false;
    }

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private static final int LOW_USABLE_SPACE = (50 * 1024 * 1024); // 50M
}
