package com.ralsadex.fota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.listener.OnGotSpopsListener;
import com.ralsadex.fota.misc.DownloadInfo;
import com.ralsadex.fota.misc.Spop;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.misc.UpdatePackageInfo;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ResponseParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * This service is used for checking for updates asynchronously.
 */
public class FotaCheckService extends IntentService {

    /** Debug Tag. */
    private static final String TAG = "FotaCheckService";

    private static final String ACTION = FotaCheckService.class.getName()
            + ".watch";

    /** Action for checking for updates. */
    public static final String ACTION_CHECK = ACTION + ".action.CHECK";

    /** Action for cancelling an update check. */
    public static final String ACTION_CANCEL_CHECK = ACTION
            + ".action.CANCEL_CHECK";

    /** Action for update check finished. */
    public static final String ACTION_CHECK_FINISHED = ACTION
            + ".action.UPDATE_CHECK_FINISHED";

    /** Broadcast when there is no network connection for checking. */
    public static final String ACTION_NETWORK_REQUIRED = ACTION
            + ".action.NETWORK_REQUIRED";

    public static final String ACTION_DEVICE_ROOTED = ACTION
            + ".action.DEVICE_ROOTED";

    public static final String EXTRA_CHECK_RESULT = "check_result";

    public static final String EXTRA_UPDATE_PACKAGE_INFO = "new_update_info";

    public static final String EXTRA_CHECK_TYPE = "check_type";

    /** Indicate no new version here. */
    public static final int RESULT_FOTA_CHECK_NO_NEW_VERSION = 1;

    /** Indicate error catched. */
    public static final int RESULT_FOTA_CHECK_ERROR = 3;

    /** Indicate check success. */
    public static final int RESULT_FOTA_CHECK_SUCCESS = 0;

    /** not found any version on server */
    public static final int RESULT_FOTA_CHECK_VERSION_NOT_FOUND = 2;

    /** Indicate check auto downlaod not existed due to wifi only contraint. */
    public static final int RESULT_FOTA_CHECK_AUTODWONLOAD_CANCELED_BY_WIFIONLY = 4;

    /** Indicate check auto downlaod not existed due to roaming contraint. */
    public static final int RESULT_FOTA_CHECK_AUTODWONLOAD_CANCELED_BY_ROAMING = 5;

    /** Indicate check auto downlaod not existed due to size contraint. */
    public static final int RESULT_FOTA_CHECK_AUTODWONLOAD_CANCELED_BY_SIZELIMITITION = 6;

    private static String mCeckType = "2";

    private static String mBaseUrl = "fota-host.example";

    /**
     * Whether currently checking for updates or not.
     **/
    public static boolean isChecking = false;

    public FotaCheckService() {
        super("FotaCheckService");
    }

    @Override
    public void onCreate() {
        mBaseUrl = FotaUtil.getRandomUrl();
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FotaLog.v(TAG, "onHandleIntent " + isChecking);

        if (intent == null) {
            stopSelf();
            return;
        }

        if (!ACTION_CHECK.equals(intent.getAction())) {
            stopSelf();
            return;
        }

        String checkType = intent.getStringExtra(EXTRA_CHECK_TYPE);

        String downloadId = FotaPref.getInstance(this).getString(
                "download_id", "");
        if (!TextUtils.isEmpty(downloadId)) {
            if (!checkType.equals("1")) {
                FotaLog.v(TAG, "Found downloadId " + downloadId);
            }
        }

        if (FotaUtil.isDeviceRooted() && !FotaUtil.getRootUpdate(this)) {
            FotaLog.v(TAG, "Device is rooted ,we do not support rooted device,"
                    + "so no need to go on checking");
            sendBroadcast(new Intent(ACTION_DEVICE_ROOTED));
            return;
        }

        if (!FotaUtil.isOnline(this)) {
            FotaLog.v(TAG,
                    "Could not check for updates. Not connected to the network.");
            sendBroadcast(new Intent(ACTION_NETWORK_REQUIRED));
            return;
        }

        if (!isNeedCheck(checkType)) {
            FotaLog.v(TAG, "current task is not idle or checked,no need check again");
            return;
        }

        if (!isChecking) {
            isChecking = true;

            // check again here
            if (checkType.equals("1")) {
                if (!isOnOffPeekTime(getApplicationContext())) {
                    FotaLog.v(TAG, "not no off-peek time, return");
                    isChecking = false;
                    return;
                }

                if (FotaUtil.isRoaming(getApplicationContext())) {
                    FotaLog.v(TAG, "auto check is not support on roaming, return");
                    isChecking = false;
                    return;
                }
            }

            doHttpsCheck(checkType);
        }
        isChecking = false;
    }

    private boolean isDeviceProvisioned() {
        return Settings.Global.getInt(getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    private void doCheck(String checkType) {
        mCeckType = checkType;

        if (checkType.equals("1")) {
            int defval = FotaUtil.getDefaultAutoCheckVal();
            String key = "pref_update_check_interval";
            int interval = PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt(key, defval);
            FotaLog.v(TAG, "doCheck FOTA_CHECK_TYPE_VALUE_AUTO "
                    + System.currentTimeMillis() + ", frequency:" + interval);

            PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .edit()
                    .putLong("pref_last_auto_update_check",
                            System.currentTimeMillis())
                    .putBoolean("boot_check_completed", true)
                    .apply();
        }

        List<NameValuePair> nvp = new LinkedList<NameValuePair>();
        nvp.add(new BasicNameValuePair("id", FotaUtil.IMEI(getApplicationContext())));
        nvp.add(new BasicNameValuePair("curef", FotaUtil.REF()));
        nvp.add(new BasicNameValuePair("fv", FotaUtil.VERSION()));
        nvp.add(new BasicNameValuePair("mode", "1"));
        nvp.add(new BasicNameValuePair("type", "Firmware"));
        nvp.add(new BasicNameValuePair("cltp", "10"));
        nvp.add(new BasicNameValuePair("cktp", checkType));
        String paramString = URLEncodedUtils.format(nvp, "UTF-8");
        String url = "http://" + mBaseUrl + "/check.php"
                + "?" + paramString;

        FotaLog.v(TAG, "httpsGetForCheck url   = " + mBaseUrl);
        httpGetForCheck(url);
    }

    private void doHttpsCheck(String checkType) {
        if (checkType.equals("1")) {

            PreferenceManager.getDefaultSharedPreferences(this).
            edit().putLong("pref_last_auto_update_check", System.currentTimeMillis()).
            putBoolean("boot_check_completed", true).apply();
        }
        List<NameValuePair> nvp = new LinkedList<NameValuePair>();
        nvp.add(new BasicNameValuePair("id", FotaUtil.IMEI(getApplicationContext())));
        nvp.add(new BasicNameValuePair("curef", FotaUtil.REF()));
        nvp.add(new BasicNameValuePair("fv", FotaUtil.VERSION()));
        nvp.add(new BasicNameValuePair("mode", "1"));
        nvp.add(new BasicNameValuePair("type", "Firmware"));
        nvp.add(new BasicNameValuePair("cltp", "10"));
        nvp.add(new BasicNameValuePair("cktp", checkType));
        String paramString = URLEncodedUtils.format(nvp, "UTF-8");
        String url = "https://" + mBaseUrl + "/check.php";

        FotaLog.v(TAG, "httpsGetForCheck url   = " + url);
        httpsGetForCheck(url + "?" + paramString);
    }

    private void httpsGetForCheck(String url) {
        HttpsURLConnection connection = null;
        InputStream is = null;
        InputStream inputStream = null;

        try {
            URL urlObj = new URL(url);

            is = getAssets().open("ca.pem");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(is);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("", ca);

            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname,SSLSession session) {
                    return true;
                }
            });

            connection = (HttpsURLConnection) urlObj.openConnection();
            connection.setSSLSocketFactory(context.getSocketFactory());

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", FotaUtil.getUserAgentString(this));
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setReadTimeout(25000);
            connection.setConnectTimeout(25000);

            connection.connect();

            int statusCode = connection.getResponseCode();
            FotaLog.i(TAG, "httpsGetForCheck " + url + " statusCode   = " + statusCode);
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    final UpdatePackageInfo info = ResponseParser.parseCheckResponse(
                            inputStream, mOnGotSpopsListener);
                    FotaLog.i(TAG, " httpsGetForCheck info  = " + info);

                    final int priority = FotaUtil.getPriority(getApplicationContext());
                    if (priority == 1) {
                        FotaLog.v(TAG, "optional package, ignore it");
                        return;
                    }

                    onCheckSuccess(info);
                    break;
                case HttpStatus.SC_NO_CONTENT:
                    onNoNewVersion();
                    break;
                default:
                    FotaLog.i(TAG, "httpsGetForCheck onError default statusCode   = " + statusCode);
                    final boolean isAdvancedMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getBoolean("userinadvancedmode", false);
                    if (isAdvancedMode) {
                        onVersionNotFound();
                    } else {
                        onNoNewVersion();
                    }
                    break;
            }
        } catch (Exception e) {
            FotaLog.i(TAG, "httpsGetForCheck error happened during check: "
                    + e.toString());
            onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public void testHttpGet(String url) {
        /* 建立HTTP Get對象 */
        HttpGet httpRequest = new HttpGet(url);
        try {
             /* 發出HTTP request */
            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(httpRequest);
             /* 取出回應字串 */
            String strResult = EntityUtils.toString(httpResponse
                    .getEntity(), "UTF-8");
            FotaLog.d(TAG, strResult);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void httpGetForCheck(String url) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", FotaUtil.getUserAgentString(this));
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setReadTimeout(25000);
            connection.setConnectTimeout(25000);

            connection.connect();

            int statusCode = connection.getResponseCode();
            FotaLog.i(TAG, "httpGetForCheck " + url + " statusCode   = " + statusCode);
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    final UpdatePackageInfo info = ResponseParser.parseCheckResponse(
                            new BufferedInputStream(connection.getInputStream()), mOnGotSpopsListener);
                    FotaLog.v(TAG, "httpGetForCheck info  = " + info);
                    onCheckSuccess(info);
                    break;
                case HttpStatus.SC_NO_CONTENT:
                    onNoNewVersion();
                    break;
                default:
                    FotaLog.i(TAG, "httpGetForCheck onError default statusCode   = " + statusCode);
                    final boolean isAdvancedMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getBoolean("userinadvancedmode", false);
                    if (isAdvancedMode) {
                        onVersionNotFound();
                    } else {
                        onNoNewVersion();
                    }
                    break;
            }
        } catch (ConnectTimeoutException e) {
            if (!FotaUtil.isOnline(this)) {
                onError();
            } else {
                // assemble https url
                mBaseUrl = FotaUtil.getRandomUrl();
                doHttpsCheck(mCeckType);
            }
        } catch (Exception e) {
            FotaLog.i(TAG, "httpGetForCheck error happened during check: "
                    + e.toString());
            onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void httpPostForFurtherCheck(UpdatePackageInfo info, String url,
            String body) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", FotaUtil.getUserAgentString(this));
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setReadTimeout(25000);
            connection.setConnectTimeout(25000);

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            FotaLog.i(TAG, "httpPost " + url + " info  = " + body);
            os.write(body.getBytes());
            os.flush();
            os.close();

            int statusCode = connection.getResponseCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    final DownloadInfo downloadInfo = ResponseParser.parsePreDownloadResponse(
                            new BufferedInputStream(connection.getInputStream()));
                    onPreDownloadSuccess(info, downloadInfo);
                    FotaLog.i(TAG, " httpPost info  = " + downloadInfo);
                    break;
                case HttpStatus.SC_NO_CONTENT:
                    onNoNewVersion();
                    break;
                default:
                    FotaLog.i(TAG, "httpPostForFurtherCheck onError default statusCode   = " + statusCode);
                    onError();
                    break;
            }

        } catch (Exception e) {
            FotaLog.w(TAG, "httpPostForFurtherCheck error happened during check: "
                    + e.toString());
            onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void httpsPostForFurtherCheck(UpdatePackageInfo info, String url,
            String body) {
        HttpsURLConnection connection = null;

        try {
            URL urlObj = new URL(url);

            InputStream is = getAssets().open("ca.pem");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            try {
                ca = cf.generateCertificate(is);
            } finally {
                is.close();
            }
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setCertificateEntry("", ca);

            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname,SSLSession session) {
                    return true;
                }
            });

            connection = (HttpsURLConnection) urlObj.openConnection();
            connection.setSSLSocketFactory(context.getSocketFactory());

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", FotaUtil.getUserAgentString(this));
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setReadTimeout(25000);
            connection.setConnectTimeout(25000);

            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            FotaLog.i(TAG, "httpsPost " + url + " info  = " + body);
            os.write(body.getBytes());
            os.flush();
            os.close();

            int statusCode = connection.getResponseCode();
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    final DownloadInfo downloadInfo = ResponseParser.parsePreDownloadResponse(
                            new BufferedInputStream(connection.getInputStream()));
                    onPreDownloadSuccess(info, downloadInfo);
                    FotaLog.i(TAG, "httpsPost info  = " + downloadInfo);
                    break;
                case HttpStatus.SC_NO_CONTENT:
                    onNoNewVersion();
                    break;
                default:
                    FotaLog.i(TAG, "httpsPostForFurtherCheck onError default statusCode   = " + statusCode);
                    onError();
                    break;
            }

        } catch (Exception e) {
            FotaLog.w(TAG, "httpsPostForFurtherCheck error happened during check: "
                    + e.toString());
            onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String generateVk(UpdatePackageInfo info, String salt) {
        List<NameValuePair> nvp = new LinkedList<NameValuePair>();
        nvp.add(new BasicNameValuePair("id", FotaUtil.IMEI(getApplicationContext())));
        nvp.add(new BasicNameValuePair("salt", salt));
        nvp.add(new BasicNameValuePair("curef", FotaUtil.REF()));
        nvp.add(new BasicNameValuePair("fv", info.mFv));
        nvp.add(new BasicNameValuePair("tv", info.mTv));
        nvp.add(new BasicNameValuePair("type", "Firmware"));
        nvp.add(new BasicNameValuePair("fw_id", info.mFirmwareId));
        nvp.add(new BasicNameValuePair("mode", "1"));
        nvp.add(new BasicNameValuePair("cltp", "10" + FotaUtil.appendTail()));
        return FotaUtil.SHA1(URLEncodedUtils.format(nvp, "UTF-8"));
    }

    private void doAfterCheck(UpdatePackageInfo info) {
        FotaLog.v(TAG, "doAfterCheck");
        String salt = FotaUtil.salt();

        List<NameValuePair> nvp = new LinkedList<NameValuePair>();
        nvp.add(new BasicNameValuePair("id", FotaUtil.IMEI(getApplicationContext())));
        nvp.add(new BasicNameValuePair("curef", FotaUtil.REF()));
        nvp.add(new BasicNameValuePair("vk", generateVk(info, salt)));
        nvp.add(new BasicNameValuePair("fw_id", info.mFirmwareId));
        nvp.add(new BasicNameValuePair("fv", info.mFv));
        nvp.add(new BasicNameValuePair("tv", info.mTv));
        nvp.add(new BasicNameValuePair("type", "Firmware"));
        nvp.add(new BasicNameValuePair("mode", "1"));
        nvp.add(new BasicNameValuePair("cltp", "10"));
        nvp.add(new BasicNameValuePair("cktp", mCeckType));
        nvp.add(new BasicNameValuePair("salt", salt));
        String paramString = URLEncodedUtils.format(nvp, "UTF-8");
        FotaLog.v(TAG, " doAfterCheck param  = " + paramString);

        String url = "https://" + mBaseUrl + "/download_request.php";
        FotaLog.v(TAG, "httpsgetForCheck url   = " + mBaseUrl);
        httpsPostForFurtherCheck(info, url, paramString);
    }

    private void onPreDownloadSuccess(UpdatePackageInfo info, DownloadInfo result) {
        Intent intent = new Intent(ACTION_CHECK_FINISHED);
        intent.putExtra(EXTRA_CHECK_RESULT, RESULT_FOTA_CHECK_SUCCESS);

        final DownloadTask task = new DownloadTask();
        task.setId(FotaUtil.salt());
        task.setUpdateInfoJson(info.toJson());
        task.setDownlaodInfoJson(result.toJson());
        task.setState(State.CHECKED.name());
        long totalBytes = 0;
        for (int i = 0; i < info.mFileCount; i++) {
            totalBytes += info.mFiles.get(i).mFileSize;
        }
        task.setTotalBytes(totalBytes);

        final DownloadEngine engine = DownloadEngine.getInstance();
        engine.init(this);
        engine.saveDownloadTask(task);
        intent.putExtra("download_task_id", task.getId());
        FotaPref.getInstance(this).setString(
                "download_id", task.getId());

        sendBroadcast(intent);

        checkAutoDownload(task);
    }

    private boolean isNeedCheck(String checkType) {
        FotaLog.v(TAG, "isNeedCheck ,checkType " + checkType);
        if (checkType.equals("1")) {
            String downloadId = FotaPref.getInstance(this).getString(
                    "download_id", "");
            final DownloadEngine engine = DownloadEngine.getInstance();
            engine.init(this);
            boolean taskRunning = engine.checkDownloadTaskByTaskIdInCache(downloadId);
            FotaLog.v(TAG, "isNeedCheck ,taskRunning " + taskRunning + ",downloadId " + downloadId);
            if (taskRunning) {
                //the download task is running ,it is no need start check
                return false;
            } else {
                DownloadTask currentTask = engine.findDownloadTaskByTaskId(downloadId);
                if (currentTask != null) {
                    FotaLog.v(TAG, "isNeedCheck ,currentTask state " + currentTask.getState());
                    if (State.valueOf(currentTask.getState()) != State.IDLE &&
                            State.valueOf(currentTask.getState()) != State.CHECKED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void onCheckSuccess(UpdatePackageInfo info) {
        if (info == null || info.mFirmwareId == null || info.mFv == null || info.mTv == null) {
            onNoNewVersion();
        } else {
            doAfterCheck(info);
        }
    }

    private void onNoNewVersion() {
        Intent intent = new Intent(ACTION_CHECK_FINISHED);
        intent.putExtra(EXTRA_CHECK_RESULT, RESULT_FOTA_CHECK_NO_NEW_VERSION);
        sendBroadcast(intent);
    }

    private void onVersionNotFound() {
        Intent intent = new Intent(ACTION_CHECK_FINISHED);
        intent.putExtra(EXTRA_CHECK_RESULT, RESULT_FOTA_CHECK_VERSION_NOT_FOUND);
        sendBroadcast(intent);
    }

    private void onError() {
        Intent intent = new Intent(ACTION_CHECK_FINISHED);
        intent.putExtra(EXTRA_CHECK_RESULT, RESULT_FOTA_CHECK_ERROR);
        sendBroadcast(intent);
    }

    private boolean createUpdateFile(DownloadTask task, long reqSpace) {
        FotaLog.v(TAG, "createUpdateFile  = " + reqSpace);
        String fullPath = FotaUtil.chooseSaveLocation(getApplicationContext(), task);
        if (fullPath.equals("no_available_storage") ||
                "storage_not_available".equals(fullPath) ||
                "storage_space_not_enough".equals(fullPath)) {
            return false;
        }

        FotaPref.getInstance(getApplicationContext()).setString(
                    "path_saving_update_package", fullPath);

        FotaUtil.makeUpdateFolder(fullPath);
        FotaUtil.deleteUpdateFiles();

        return true;
    }

    private void sendLocalBroadCast(String action) {
        sendLocalBroadCast(new Intent(action));
    }

    private void sendLocalBroadCast(Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private boolean isOnOffPeekTime(Context mContext) {
        long mCurrentTime = System.currentTimeMillis();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(mCurrentTime);
        int curHour = mCalendar.get(Calendar.HOUR_OF_DAY);

        int offpeek_from = FotaUtil.getOffPeakStartTime(getApplicationContext());
        int offpeek_to = FotaUtil.getOffPeakEndTime(getApplicationContext());
        Log.d(TAG, "isOnOffPeekTime : off-peek from=" + offpeek_from
                + " off-peek to=" + offpeek_to);
        if (offpeek_from == offpeek_to || offpeek_from < 0 || offpeek_from > 24
                || offpeek_to < 0 || offpeek_to > 24) {
            return true;
        }

        if (offpeek_from < offpeek_to) {
            if (curHour >= offpeek_from && curHour < offpeek_to) {
                return true;
            }
        } else if (offpeek_from > offpeek_to) {
            if (curHour >= offpeek_from && curHour <= 24) {
                return true;
            }
            if (curHour >= 0 && curHour < offpeek_to) {
                return true;
            }
        }
        return false;
    }

    private void checkAutoDownload(DownloadTask task) {
        Intent intent = new Intent(ACTION_CHECK_FINISHED);
        if (FotaUtil.isAutoDownload(getApplicationContext())) {
            FotaUtil.setAutoDownload(getApplicationContext(), false);
            //check DL activation
            if (FotaUtil.isOnline(this)) {
                if (FotaUtil.isDownloadWifiOnly(this) && !FotaUtil.isWifiOnline(this)) {
                    FotaLog.v(TAG, "Auto download cancel by wifi-only");
                    intent.putExtra(EXTRA_CHECK_RESULT,
                            RESULT_FOTA_CHECK_AUTODWONLOAD_CANCELED_BY_WIFIONLY);
                    sendBroadcast(intent);
                    return;
                }
            }

            //check package max size restriction
            if (!FotaUtil.isWifiOnline(getApplicationContext()) &&
                    FotaUtil.getMaxWifiDownloadSize() != 0
                    && FotaUtil.getMaxWifiDownloadSize() < FotaUtil.getPackageSize()) {
                FotaLog.v(TAG, "onStartDownload size exceed,must enable wifi ");
                intent.putExtra(EXTRA_CHECK_RESULT,
                        RESULT_FOTA_CHECK_AUTODWONLOAD_CANCELED_BY_SIZELIMITITION);
                sendBroadcast(intent);
                return;
            }

            Intent downloadIntent = new Intent(this, DownloadService.class);
            downloadIntent.setAction(DownloadService.ACTION_START_DOWNLOAD);
            startService(downloadIntent);
        } else if ((FotaUtil.getPriority(this) == 1)
                && mCeckType.equals("1")) {
        }
    }

    private OnGotSpopsListener mOnGotSpopsListener = new OnGotSpopsListener() {

        private FotaPref mPref = FotaPref.getInstance(FotaApp.getApp());

        @Override
        public void onGotSpops(List<Spop> spops) {

            for (Spop spop : spops) {
                if (TextUtils.isEmpty(spop.data)) {
                    // stop at the first entry without data
                    break;
                }
                switch (spop.type) {
                    case 2:
                        int period = ResponseParser.parseCheckPeriod(spop.data);
                        FotaUtil.setCheckFrequency(getApplicationContext(), period);
                        break;
                    case 8:
                        period = ResponseParser.parseRemindPeriod(spop.data);
                        mPref.setRemindPeriod(period);
                        break;
                    case 6:
                        try {
                            boolean wifiOnly = ResponseParser.parseCheckWifiOnly(spop.data);
                            FotaUtil.setCheckWifiOnly(getApplicationContext(), wifiOnly);
                        } catch (JSONException e) {

                        }
                        try {
                            boolean wifiOnly = ResponseParser.parseDownloadWifiOnly(spop.data);
                            FotaUtil.setDownloadWifiOnly(getApplicationContext(), wifiOnly);
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }
                        break;
                    case 7:
                        try {
                            ResponseParser.parsePriority(spop.data);
                            FotaLog.v(TAG, "Priority is:" + ResponseParser.parsePriority(spop.data));
                            FotaUtil.setPriority(getApplicationContext(), ResponseParser.parsePriority(spop.data));
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }

                        try {
                            FotaUtil.setAutoDownload(getApplicationContext(),
                                    ResponseParser.parseAutoDownload(spop.data));
                            FotaLog.v(TAG, "is auto dowload:" + ResponseParser.parseAutoDownload(spop.data));
                        } catch (JSONException e) {

                        }

                        try {
                            boolean autoIntall = ResponseParser.parseAutoInstall(spop.data);
                            mPref.setAutoInstall(autoIntall);
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }
                        break;

                    case 9:
                        try {
                            boolean rootUpdateable = ResponseParser.parseRootUpdate(spop.data);
                            FotaUtil.setRootUpdate(getApplicationContext(), rootUpdateable);
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }
                        break;

                    case 10:
                        try {
                            ResponseParser.parseCheckTimeBegin(spop.data);
                            FotaUtil.setOffPeakStartTime(getApplicationContext(), ResponseParser.parseCheckTimeBegin(spop.data));
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }
                        try {
                            ResponseParser.parseCheckTimeEnd(spop.data);
                            FotaUtil.setOffPeakEndTime(getApplicationContext(), ResponseParser.parseCheckTimeEnd(spop.data));
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }
                        break;
                    case 11:
                        try {
                            int clearStatus = ResponseParser.parseClearStatus(spop.data);
                            mPref.setClearStatus(clearStatus);
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }
                        break;

                    case 12:
                        try {
                            ResponseParser.parseMaxWifiDownloadSize(spop.data);
                            FotaUtil.setMaxWifiDownloadSize(ResponseParser.parseMaxWifiDownloadSize(spop.data));
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }
                        break;
                    case 13:
                        try {
                            int max_postpone_times = ResponseParser.parseRemindCount(spop.data);
                            FotaUtil.setMaxPostponeTimes(getApplicationContext(), max_postpone_times);
                        } catch (JSONException e) {
                            FotaLog.v(TAG, e.toString());
                        }
                        break;
                    case 14:
                        try {
                            int enable_log = ResponseParser.parseLogUpload(spop.data);
                            FotaLog.d(TAG, "Log:" + enable_log);
                        } catch (JSONException e) {
                            FotaLog.v(TAG, "Log:" + e.toString());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

}
