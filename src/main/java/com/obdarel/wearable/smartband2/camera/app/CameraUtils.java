package com.obdarel.wearable.smartband2.camera.app;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the remote camera: the open state shared with CameraManagerClient, rotation maths,
 * size filters, and saving a picture to the album.
 */
public class CameraUtils {

    private static final String TAG = "CameraUtils";

    /** Set by RemoteCamera while its camera is open. */
    public static boolean isCameraOpen = false;
    /** Set when the band asked to close the camera, until the screen has closed. */
    public static boolean isExitRequested = false;

    private static final int ORIENTATION_HYSTERESIS = 5;
    private static final double ASPECT_TOLERANCE = 0.07;
    private static final float DISABLED_ALPHA = 0.4f;
    private static final float ENABLED_ALPHA = 1.0f;
    private static final int ANIMATION_DURATION = 200;

    private static CameraUtils instance;

    private CameraUtils() {
    }

    public static synchronized CameraUtils getInstance() {
        if (instance == null) {
            instance = new CameraUtils();
        }
        return instance;
    }

    /**
     * The screen cannot come up now: the phone is locked, or the camera screen is still closing
     * after an exit request.
     */
    public static boolean isOpenBlocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            Log.i(TAG, "open blocked: keyguard locked");
            return true;
        }
        return isCameraOpen && isExitRequested;
    }

    /** The phone has a camera and the app may use it. */
    public static boolean canOpen(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "can't open: no camera permission");
            return false;
        }
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * Rounds a sensor orientation to 0, 90, 180 or 270, keeping the previous value until the
     * device has turned clearly past the midpoint.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return orientationHistory;
        }
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /** The rotation a picture taken now needs, for the device orientation given. */
    public static int getRotationForCamera(int orientation, int cameraId) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return 0;
        }
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }

    /** The display rotation in degrees. */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The preview rotation that shows the camera upright for the display rotation given. */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // the front preview is mirrored
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /** The preview sizes no larger than the screen; all sizes when none fits. */
    public static List<Size> filterPreviewSizes(Context context, List<Size> sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        List<Size> result = new ArrayList<Size>();
        for (Size size : sizes) {
            if (Math.max(size.width, size.height) <= longSide && Math.min(size.width, size.height) <= shortSide) {
                result.add(size);
            }
        }
        if (result.isEmpty()) {
            result.addAll(sizes);
        }
        return result;
    }

    /**
     * The picture sizes of the ratio given (either way round); all sizes when the ratio is 0 or
     * none has it.
     */
    public static List<Size> filterPictureSizes(Context context, List<Size> sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }
        List<Size> result = new ArrayList<Size>();
        if (targetRatio > 0) {
            for (Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE
                        || Math.abs(ratio - 1 / targetRatio) <= ASPECT_TOLERANCE) {
                    result.add(size);
                }
            }
        }
        if (result.isEmpty()) {
            result.addAll(sizes);
        }
        return result;
    }

    /** Free space on the volume holding the path, in kilobytes; -1 when it can't be read. */
    public static long getAvailableSpace(String path) {
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes() / 1024;
        } catch (Exception e) {
            Log.e(TAG, "getAvailableSpace failed for " + path, e);
            return -1;
        }
    }

    /** The album folder the pictures go to, made if missing. */
    public static String getPictureDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "can't make " + dir);
        }
        return dir.getPath();
    }

    /** Writes the JPEG to the path and records the rotation in its EXIF orientation. */
    public static boolean saveJpeg(byte[] jpeg, int orientation, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(jpeg);
        } catch (IOException e) {
            Log.e(TAG, "saveJpeg failed: " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed", e);
                }
            }
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(toExifOrientation(orientation)));
            exif.saveAttributes();
        } catch (Exception e) {
            Log.w(TAG, "can't write the orientation of " + path, e);
        }
        return true;
    }

    private static int toExifOrientation(int degrees) {
        switch ((degrees + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** Adds the saved picture to MediaStore and returns its Uri (null when refused). */
    public static Uri addImage(ContentResolver resolver, String title, int length, String path) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title + ".jpg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.SIZE, length);
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write MediaStore", e);
        }
        return uri;
    }

    /** The id of the newest picture in the album, -1 when there is none. */
    public long getLatestImageId(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.ImageColumns._ID }, null, null,
                    MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /** Fades the view in. */
    public static void animateIn(View view) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
    }

    /** Fades the view out. */
    public static void animateOut(View view) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
    }

    /** Draws a disabled view at 40% opacity. */
    public static void applyEnabledAlpha(View view, boolean enabled) {
        view.setAlpha(enabled ? ENABLED_ALPHA : DISABLED_ALPHA);
    }
}
