/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService of Google Play services (GCM), which
 * is not served on Maven Central. Written from its callers in this app: a service that receives a
 * push message as an intent and hands its data to onMessageReceived(from, data) on a worker thread.
 * Whoever delivers messages (the stand-in push server's poller, a test) starts the subclass
 * declared in the manifest with ACTION_RECEIVE; the extras are the message's data, "from" names
 * the sender and "collapse_key" the collapse key.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmListenerService extends Service {
    private static final String TAG = "GcmListenerService";

    /** The action a delivered message comes with. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Object lock = new Object();
    private int running = 0;
    private int lastStartId = 0;

    /**
     * Called on a worker thread for every message; from is the sender, data the message's
     * key/value pairs (collapse_key included).
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        synchronized (lock) {
            lastStartId = startId;
        }
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        synchronized (lock) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(from, data);
                } catch (RuntimeException e) {
                    Log.w(TAG, "onMessageReceived failed", e);
                } finally {
                    synchronized (lock) {
                        running--;
                    }
                    stopIfIdle();
                }
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        int startId;
        synchronized (lock) {
            if (running > 0) {
                return;
            }
            startId = lastStartId;
        }
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
