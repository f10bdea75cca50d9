/*
 * Stand-in for the delivery side of Google Play services' push (GCM), which is not served on
 * Maven Central. The real service keeps a connection to the push servers and starts the app's
 * GcmListenerService for each message sent to this install's token. Here, once InstanceID has
 * given the install a token, the messages queued for that token are fetched from the stand-in
 * push server (GET https://cloud.example/push/messages?token=TOKEN, answering
 * {"messages":[{"from","collapse_key","data"}...]}) every POLL_MILLIS, and each one starts the
 * service the manifest declares for ACTION_RECEIVE with the extras from, collapse_key and data.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class PushDelivery {
    private static final String TAG = "PushDelivery";
    private static final String QUEUE_URL = "https://cloud.example/push/messages?token=";
    /** How often the queue is fetched, in ms of the app's clock. */
    public static final long POLL_MILLIS = 5000;

    private static Context context;
    private static Handler handler;
    private static String token;
    private static boolean fetching;

    private PushDelivery() {
    }

    /** Delivers the messages for this token from now on (the latest token of the install wins). */
    public static synchronized void start(Context appContext, String newToken) {
        token = newToken;
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(POLL);
        handler.postDelayed(POLL, POLL_MILLIS);
    }

    private static final Runnable POLL = new Runnable() {
        @Override
        public void run() {
            final String current;
            synchronized (PushDelivery.class) {
                current = token;
                handler.postDelayed(this, POLL_MILLIS);
                if (fetching) {
                    return;
                }
                fetching = true;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONArray messages = fetch(current);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                deliver(messages);
                            }
                        });
                    } catch (Exception e) {
                        Log.w(TAG, "push queue not reachable: " + e);
                    } finally {
                        synchronized (PushDelivery.class) {
                            fetching = false;
                        }
                    }
                }
            }, TAG).start();
        }
    };

    private static JSONArray fetch(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(QUEUE_URL + token).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8")).getJSONArray("messages");
        } finally {
            connection.disconnect();
        }
    }

    /** Starts the app's listener service once for each message, as the push service does. */
    private static void deliver(JSONArray messages) {
        Intent query = new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "no service for " + GcmListenerService.ACTION_RECEIVE);
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) {
                continue;
            }
            Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE)
                    .setClassName(context, services.get(0).serviceInfo.name);
            intent.putExtra("from", message.optString("from"));
            intent.putExtra("collapse_key", message.optString("collapse_key"));
            intent.putExtra("data", message.optString("data"));
            context.startService(intent);
        }
    }
}
