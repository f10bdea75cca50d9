/*
 * Reports firmware-update events to a remote notify endpoint. Both public senders find the current
 * download task through the "download_id" preference, build an ordered form-parameter list from
 * it, and add a "vk" value: a SHA-1 of a parallel list. They URL-encode the list and hand the post
 * to a shared thread pool, where httpsPost sends it over TLS using a CA certificate loaded from
 * assets. The static mBaseUrl is shared by both senders. It is re-picked at the start of every
 * send, and failures are only logged, never returned to the caller.
 */
package com.ralsadex.fota.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.misc.UpdatePackageInfo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ReportUtil {
    public static final String TAG = ReportUtil.class.getSimpleName();

    /**
     * A cached pool creates threads on demand and reuses idle ones, so each report's network work
     * runs off the caller's thread and callers never block on it.
     */
    private static ExecutorService mPool = Executors.newCachedThreadPool();

    /**
     * Reassigned from FotaUtil.getRandomUrl() at the start of each send, before any URL is built
     * from it.
     */
    private static String mBaseUrl = "update-master.example";

    public static void sendUserOperation(final Context context, String opt, String status) {
        // The host picked here is copied into the final local baseUrl below, so the queued post
        // uses this host even if a later call reassigns the field.
        mBaseUrl = FotaUtil.getRandomUrl();
        DownloadEngine de = DownloadEngine.getInstance();
        de.init(context);
        // With no stored id the default empty string is passed to the lookup as is.
        String downloadTaskId = FotaPref.getInstance(context).getString(
                "download_id", "");
        DownloadTask downloadTask = de.findDownloadTaskByTaskId(downloadTaskId);

        // Without a task there are no fv/tv values to report, so nothing is sent and the caller
        // gets no signal.
        if (downloadTask == null) {
            return;
        }
        UpdatePackageInfo info = downloadTask.getUpdateInfo();

        // The same salt is both sent as a parameter and hashed into vk, so both must use this one
        // value.
        String salt = FotaUtil.salt();

        List<BasicNameValuePair> arg = new LinkedList<BasicNameValuePair>();
        arg.add(new BasicNameValuePair("id", FotaUtil.IMEI(context.getApplicationContext())));
        arg.add(new BasicNameValuePair("salt", salt));
        arg.add(new BasicNameValuePair("curef", FotaUtil.REF()));
        arg.add(new BasicNameValuePair("fv", info.mFv));
        arg.add(new BasicNameValuePair("tv", info.mTv));
        arg.add(new BasicNameValuePair("mode", "1"));
        arg.add(new BasicNameValuePair("cltp", "10"));
        arg.add(new BasicNameValuePair("type", "Firmware"));

        // generateVk takes opt and status directly, so it does not matter that they are added to
        // arg only after vk.
        arg.add(new BasicNameValuePair("vk", generateVk(context, info, salt, opt, status)));
        arg.add(new BasicNameValuePair("op", opt));
        arg.add(new BasicNameValuePair("status", status));
        // Produces a form body such as "id=...&salt=...&curef=...", with every value
        // percent-encoded as UTF-8.
        final String param = URLEncodedUtils.format(arg, "UTF-8");
        final String baseUrl = "http://" + mBaseUrl + "/notify.php";
        mPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    httpsPost(context, baseUrl, param);
                } catch (IOException e) {
                    FotaLog.d(TAG, "sendUserOperation error :" + Log.getStackTraceString(e));
                }
            }
        });
    }

    public static void sendUpdateResult(final Context context, String opt, String statData) {
        mBaseUrl = FotaUtil.getRandomUrl();
        // TextUtils.isEmpty treats both null and "" as empty, so either one becomes op "5000".
        if (TextUtils.isEmpty(opt)) {
            opt = "5000";
        }
        DownloadEngine de = DownloadEngine.getInstance();
        de.init(context);
        String downloadTaskId = FotaPref.getInstance(context).getString(
                "download_id", "");
        DownloadTask downloadTask = de.findDownloadTaskByTaskId(downloadTaskId);

        if (downloadTask == null) {
            return;
        }
        UpdatePackageInfo info = downloadTask.getUpdateInfo();

        String salt = FotaUtil.salt();
        // Update results always carry status "999", both in the request and in the vk hash.
        String status = "999";

        List<BasicNameValuePair> arg = new LinkedList<BasicNameValuePair>();
        arg.add(new BasicNameValuePair("id", FotaUtil.IMEI(context.getApplicationContext())));
        arg.add(new BasicNameValuePair("salt", salt));
        arg.add(new BasicNameValuePair("curef", FotaUtil.REF()));
        arg.add(new BasicNameValuePair("fv", info.mFv));
        arg.add(new BasicNameValuePair("tv", info.mTv));
        arg.add(new BasicNameValuePair("mode", "1"));
        arg.add(new BasicNameValuePair("cltp", "10"));
        arg.add(new BasicNameValuePair("type", "Firmware"));
        arg.add(new BasicNameValuePair("vk", generateVk(context, info, salt, opt, status)));
        arg.add(new BasicNameValuePair("op", opt));
        arg.add(new BasicNameValuePair("status", status));
        // stat_data is sent but is not part of generateVk's list, so its contents do not change
        // vk.
        arg.add(new BasicNameValuePair("stat_data", statData));

        final String param = URLEncodedUtils.format(arg, "UTF-8");
        final String baseUrl = "http://" + mBaseUrl + "/notify.php";
        mPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    httpsPost(context, baseUrl, param);
                } catch (IOException e) {
                    FotaLog.d(TAG, "sendUpdateResult error :" + Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Rebuilds the request's field order without vk and stat_data, appends FotaUtil.appendTail()
     * to status (e.g. "999" becomes "999" followed by the tail), form-encodes the list and returns
     * FotaUtil.SHA1 of that encoded string.
     */
    private static String generateVk(Context context, UpdatePackageInfo info, String salt, String opt,
            String status) {

        List<BasicNameValuePair> vkArgs = new LinkedList<BasicNameValuePair>();
        String imei = FotaUtil.IMEI(context);
        vkArgs.add(new BasicNameValuePair("id", imei));
        vkArgs.add(new BasicNameValuePair("salt", salt));
        vkArgs.add(new BasicNameValuePair("curef", FotaUtil.REF()));
        vkArgs.add(new BasicNameValuePair("fv", info.mFv));
        vkArgs.add(new BasicNameValuePair("tv", info.mTv));
        vkArgs.add(new BasicNameValuePair("mode", "1"));
        vkArgs.add(new BasicNameValuePair("cltp", "10"));
        vkArgs.add(new BasicNameValuePair("type", "Firmware"));
        vkArgs.add(new BasicNameValuePair("op", opt));
        vkArgs.add(new BasicNameValuePair("status", status + FotaUtil.appendTail()));

        // The hash covers the encoded form, so a space in fv is hashed as "+", not as a space.
        String vk = URLEncodedUtils.format(vkArgs, "UTF-8");
        return FotaUtil.SHA1(vk);
    }

    private static void httpsPost(Context context, String baseUrl, String params) throws IOException {
        HttpsURLConnection connection = null;
        try {
            // Rewriting the scheme makes openConnection return an HttpsURLConnection, which the
            // cast below needs.
            URL url = new URL(baseUrl.replace("http://", "https://"));
            // The asset is reopened on every post; the inner finally closes the stream even if
            // certificate parsing throws.
            InputStream caInput = FotaApp.getApp().getAssets().open("ca.pem");
            Certificate ca;
            try {
                ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore; it must be loaded before
            // setCertificateEntry, or that call throws.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The keystore holds only the asset certificate, so this connection's trust managers
            // accept only chains that end at it, not the platform's default CAs.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", FotaUtil.getUserAgentString(context));
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Read and connect each time out after 25 seconds; a timeout surfaces as an exception
            // and reaches the catch below.
            connection.setReadTimeout(25000);
            connection.setConnectTimeout(25000);
            BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
            FotaLog.v(TAG, " httpsPost info  = " + params);
            // params is already URL-encoded ASCII, so the platform default charset used by
            // getBytes yields the same bytes.
            output.write(params.getBytes());
            output.flush();
            output.close();
            // getResponseCode completes the request and waits for the status line; the response
            // body is never read.
            int statusCode = connection.getResponseCode();
            FotaLog.v(TAG, "httpsPost " + connection.getURL() + " statusCode   = " + statusCode);
            switch (statusCode) {
            }
        } catch (Exception e) {
            // Every failure, from loading the certificate through I/O, is logged and swallowed, so
            // httpsPost returns normally to its caller.
            FotaLog.w(TAG, "httpsPost error happened during check: " + e.toString());
        } finally {
            // connection stays null when setup fails before openConnection, hence the check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
