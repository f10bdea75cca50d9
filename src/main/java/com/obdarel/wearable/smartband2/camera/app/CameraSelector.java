package com.obdarel.wearable.smartband2.camera.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;

/**
 * Remembers which camera (back or front) the remote camera uses, so the next opening starts with
 * the camera last switched to.
 */
public class CameraSelector {

    private static final String TAG = "CameraSelector";
    private static final String PREFS = "remote_camera";
    private static final String KEY_CAMERA_ID = "camera_id";

    private static CameraSelector instance;

    private final SharedPreferences preferences;

    private CameraSelector(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized CameraSelector getInstance(Context context) {
        if (instance == null) {
            instance = new CameraSelector(context);
        }
        return instance;
    }

    /** The camera chosen last; the back camera when none was chosen or it is gone. */
    public int getCameraId() {
        int id = preferences.getInt(KEY_CAMERA_ID, CameraInfo.CAMERA_FACING_BACK);
        if (id >= Camera.getNumberOfCameras()) {
            id = CameraInfo.CAMERA_FACING_BACK;
        }
        Log.i(TAG, "getCameraId " + id);
        return id;
    }

    public void setCameraId(int cameraId) {
        preferences.edit().putInt(KEY_CAMERA_ID, cameraId).commit();
    }
}
