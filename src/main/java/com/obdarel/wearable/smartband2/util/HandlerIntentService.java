/*
 * onCreate starts a dedicated HandlerThread and binds a ServiceHandler to its looper. Each start
 * command is wrapped with its start id into a message, so intents run in arrival order off the
 * main thread. After onHandleIntent returns, the handler posts a delayed stopSelf for that id on
 * the same thread.
 */
package com.obdarel.wearable.smartband2.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Handles intents one at a time on a background {@link HandlerThread}, like an IntentService,
 * but stops itself for each start id only a minute after that intent was handled.
 */
public abstract class HandlerIntentService extends Service {
    private String mName;
    private boolean mRedelivery;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj);
            // stopSelf(startId) stops the service only if no newer start has arrived, so each new
            // intent in effect extends the minute.
            final int startId = msg.arg1;
            // leave service alive for a minute
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf(startId);
                }
            }, 60000);
        }
    }

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    public HandlerIntentService(String name) {
        super();
        mName = name;
    }

    /**
     * Read in onStartCommand, so it affects only starts that arrive after the call.
     */
    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // With redelivery the system restarts the service with the pending intent after a kill;
        // otherwise it does not restart.
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper discards queued intents and any pending delayed stop callbacks.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through start commands.
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
