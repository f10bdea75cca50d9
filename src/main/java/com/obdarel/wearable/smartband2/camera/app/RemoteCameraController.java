package com.obdarel.wearable.smartband2.camera.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The self-timer of the remote camera: startCapture() tells the listener to prepare, then asks it
 * to capture once the delay has passed. One capture is pending at a time.
 */
public class RemoteCameraController {

    private static final String TAG = "RemoteCameraController";

    public interface CameraControlListener {
        /** The timer has started. */
        void onPrepare();

        /** The delay has passed: take the picture now. */
        void onCapture();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraControlListener listener;
    private long delay = 0;
    private boolean capturing = false;

    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            capturing = false;
            Log.i(TAG, "capture");
            if (listener != null) {
                listener.onCapture();
            }
        }
    };

    public RemoteCameraController(Context context) {
    }

    /** The delay before a capture, in milliseconds. */
    public void setDelay(String delayMillis) {
        try {
            delay = Long.parseLong(delayMillis);
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad delay " + delayMillis);
            delay = 0;
        }
    }

    public void setListener(CameraControlListener listener) {
        this.listener = listener;
    }

    /** Starts the timer; false when a capture is already pending. */
    public boolean startCapture() {
        if (capturing) {
            return false;
        }
        capturing = true;
        if (listener != null) {
            listener.onPrepare();
        }
        handler.postDelayed(captureRunnable, delay);
        return true;
    }

    /** Drops a pending capture. */
    public void stopCapture() {
        handler.removeCallbacks(captureRunnable);
        capturing = false;
    }

    public void release() {
        stopCapture();
        listener = null;
    }
}
