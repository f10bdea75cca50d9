/*
 * Builds Apache HttpClient instances for cloud calls, each with 60-second connect and read
 * timeouts. newHttpsClient registers plain http on port 80 and https on port 443 behind a
 * thread-safe connection manager; its TLS sockets come from an SSLContext set up with the
 * platform's default managers. newHttpClient returns a plain client that carries only the
 * timeouts. getDeviceInfo separately builds a one-line description of the app and device.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class CloudHttpClientFactory {
    /**
     * The key store is loaded empty (null stream, null password) only to satisfy the
     * SSLSocketFactory constructor, because the sockets themselves come from the inner SSLContext.
     * If any step throws, the catch falls back to a DefaultHttpClient with the same params but the
     * library's default registry and connection manager, so a client is always returned.
     */
    private HttpClient createHttpsClient(HttpParams params) {
        HttpClient client;
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);

            SSLSocketFactory sf = new TlsSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // The manager and the client are both built from the same params, so the HTTP/1.1 and
            // UTF-8 settings set just above apply to both.
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
            Logger.info("CloudHttpClientTag", "initHttpClient return instance with ClientConnectionManager");
            client = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            Logger.info("CloudHttpClientTag", "initHttpClient return instance");
            client = new DefaultHttpClient(params);
        }
        return client;
    }

    private void setTimeouts(HttpParams httpParams) {
        // 60000 ms is 60 seconds, used both for establishing the connection and for each blocking
        // socket read.
        int timeout = 60000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
    }

    /**
     * Each call makes a fresh client with the library's default scheme handling; nothing is cached
     * between calls.
     */
    public HttpClient newHttpClient() {
        Logger.info("CloudHttpClientTag", "getHttpClient");
        HttpParams params = new BasicHttpParams();
        setTimeouts(params);

        return new DefaultHttpClient(params);
    }

    /**
     * Applies the same timeouts, then delegates to createHttpsClient for the https scheme and the
     * connection manager.
     */
    public HttpClient newHttpsClient() {
        Logger.info("CloudHttpClientTag", "getHttpsClient");
        HttpParams params = new BasicHttpParams();
        setTimeouts(params);

        return createHttpsClient(params);
    }

    /**
     * Joins the app name, version code, telephony identifiers, software version and Build.DEVICE
     * into one space-separated line. When the application instance is null it returns an empty
     * string. If the package lookup fails, the version is left out and the rest is still appended.
     */
    public static String getDeviceInfo() {
        Context context = WearableApplication.getInstance();
        StringBuilder builder = new StringBuilder();
        Log.e("info", builder.toString());

        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            builder.append(context.getString(R.string.app_name));

            try {
                builder.append(" " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            builder.append(" DeviceId(IMEI) = " + tm.getDeviceId());
            builder.append(" DeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion());
            builder.append(" SubscriberId(IMSI) = " + tm.getSubscriberId());
            builder.append(" " + Build.DEVICE);
        }

        String info = builder.toString();

        builder.setLength(0);

        return info;
    }

    /**
     * Overrides both createSocket variants, so sockets layered over an existing connection and
     * fresh unconnected sockets alike come from this class's own TLS context rather than the
     * parent's.
     */
    private class TlsSocketFactory extends SSLSocketFactory {
        /**
         * The field initializer runs before the constructor body, so the context exists when init
         * is called. getInstance may throw NoSuchAlgorithmException, which the constructor
         * declares.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
