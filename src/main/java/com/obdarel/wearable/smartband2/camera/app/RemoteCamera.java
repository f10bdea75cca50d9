/*
 * Runs a full-screen camera screen that a remote side drives through broadcasts. A take-picture
 * broadcast starts a RemoteCameraController capture, the controller's onCapture calls takePicture,
 * and PictureSaver writes the JPEG on a background task and answers with a success or failure
 * broadcast. onResume opens the camera id kept by CameraSelector, and the surface callbacks bind
 * it to the preview and choose preview and picture sizes. onPause, the exit broadcast or
 * surfaceDestroyed tear the camera and controller down again. An orientation listener keeps the
 * display orientation and a static JPEG rotation current, and child views are placed into six
 * stacked layer groups chosen by an integer index.
 */
package com.obdarel.wearable.smartband2.camera.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.camera.app.focus.FocusIndicatorRotateLayout;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The broadcast receiver lives from onCreate to onDestroy, while the camera exists only between
 * onResume and onPause or surfaceDestroyed, so every camera use first checks mCamera for null.
 */
public class RemoteCamera extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "RemoteCamera";
    private static final String CAMERA_EXIT_ACTION = "com.obdarel.remotecontrol.cameraexit";

    private static final String CAMERA_TAKE_PICTURE_ACTION = "com.obdarel.remotecontrol.cameratakepicture";
    public static String REMOTE_CAMERA_ACTION = "com.obdarel.smartband2.intent.action.REMOTECAMERA";
    /**
     * Static, so it outlives this activity instance; the orientation listener writes it and the
     * save task passes it to CameraUtils.saveJpeg as the picture rotation.
     */
    private static int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Starts at -1, which matches no display rotation, so the first orientation event that sees an
     * open camera always applies a display orientation.
     */
    private static int mOldDisplayRotation = -1;
    /**
     * Static, but onResume overwrites it from CameraSelector, so a choice made in switchCamera
     * carries over to a later resume only because switchCamera also stores it there.
     */
    private static int cameraId = CameraInfo.CAMERA_FACING_BACK;
    public class SizeComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            return compareSizes((Size) object1, (Size) object2);
        }

        /**
         * Orders sizes by width alone: 1280x720 and 1280x960 compare equal, and since
         * Collections.sort is stable they keep their incoming order after sorting.
         */
        public int compareSizes(Size size1, Size size2) {
            if (size1.width == size2.width) {
                return 0;
            } else if (size1.width > size2.width) {
                return 1;
            } else{
                return -1;
            }
        }
    }

    private CameraSelector mCameraSelector;
    private Camera mCamera;
    private List<Size> mSupportedPreviewSizes;
    private List<Size> mSupportedPictureSizes;
    private Size mPictureSize;
    private Size mPreviewSize;
    private Parameters mParams;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private SurfaceHolder mSurfaceHolder;
    private PreviewFrameLayout mPreviewFrame;
    private FocusIndicatorRotateLayout mFocusIndicator;
    private ViewLayerManager mViewManager;
    private ThumbnailManager mThumbnail;
    protected RemoteCameraController cameraController;
    OrientationEventListener mOrientationListener;
    private ViewGroup bottomLayer;
    private ViewGroup normalLayer;
    private ViewGroup topLayer;
    private ViewGroup shutterLayer;
    private ViewGroup settingLayer;
    private ViewGroup overlayLayer;
    
    // Listeners
    private final Camera.AutoFocusMoveCallback autoFocusCallback = new AutoFocusMoveHandler();
    private final PictureSaver pictureCallback = new PictureSaver();
    private SizeComparator sizeComparator=new SizeComparator();
    private boolean isNotifiedToClose = false;

    /**
     * Handles the two actions registered in registerCameraReceiver. The exit action raises the
     * shared exit flag and runs the onPause teardown directly, which releases the camera, finishes
     * the activity and broadcasts stop-done.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CAMERA_EXIT_ACTION.equals(action)) {
                isNotifiedToClose = true;
                CameraUtils.isExitRequested=true;
                onPause();
            } else if (CAMERA_TAKE_PICTURE_ACTION.equals(action) && cameraController != null) {
                // takePictureRequested records whether the controller accepted the capture, so the
                // teardown paths know to call stopCapture before releasing the controller.
                if(cameraController.startCapture()){
                    takePictureRequested = true;
                }else{
                    takePictureRequested = false;
                }
            }
        }
    };
    protected boolean takePictureRequested = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so remote actions are received for the
     * whole activity life, not only while it is resumed.
     */
    private void registerCameraReceiver() {
        IntentFilter filter = new IntentFilter(CAMERA_TAKE_PICTURE_ACTION);
        filter.addAction(CAMERA_EXIT_ACTION);
        registerReceiver(receiver, filter);
    }

    private void unregisterCameraReceiver() {
        unregisterReceiver(receiver);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        registerCameraReceiver();


        // Each sensor event rounds the raw angle against the previous stored value and converts it
        // for the current camera facing. The camera's display orientation is reset only when the
        // screen rotation itself changes, not on every small tilt.
        mOrientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                RemoteCamera.orientation = CameraUtils.getRotationForCamera(
                        CameraUtils.roundOrientation(orientation,
                                RemoteCamera.orientation), cameraId);

                int displayRotation = CameraUtils.getDisplayRotation(RemoteCamera.this);

                if (mCamera != null && displayRotation != mOldDisplayRotation) {
                    Log.i(TAG, "mOldDisplayRotation:" + mOldDisplayRotation + "mDisplayRotation:" + displayRotation);
                    mOldDisplayRotation = displayRotation;
                    int mDisplayOrientation = CameraUtils.getDisplayOrientation(displayRotation,RemoteCamera.cameraId);
                    mCamera.setDisplayOrientation(mDisplayOrientation);
                }
            }
        };
        mOrientationListener.enable();

        // requestWindowFeature has to run before setContentView below; the window refuses feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        mCameraSelector = CameraSelector.getInstance(this);
        setContentView(R.layout.camera);
        bottomLayer = (ViewGroup) findViewById(R.id.view_layer_bottom);
        normalLayer = (ViewGroup) findViewById(R.id.view_layer_normal);
        topLayer = (ViewGroup) findViewById(R.id.view_layer_top);
        shutterLayer = (ViewGroup) findViewById(R.id.view_layer_shutter);
        settingLayer = (ViewGroup) findViewById(R.id.view_layer_setting);
        overlayLayer = (ViewGroup) findViewById(R.id.view_layer_overlay);
        mPreviewFrame = (PreviewFrameLayout) findViewById(R.id.frame);
        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);

        // Registering this activity as the holder callback is what drives surfaceCreated,
        // surfaceChanged and surfaceDestroyed below.
        mSurfaceHolder = preview.getHolder();
        mSurfaceHolder.addCallback(this);

        mFocusIndicator = (FocusIndicatorRotateLayout) findViewById(R.id.focus_indicator_rotate_layout);
        mThumbnail = new ThumbnailManager(this);
        mViewManager = new ViewLayerManager(this);
        // The back key does not close this screen; backKeyListener routes it to switchCamera.
        mViewManager.setBackKeyListener(this.backKeyListener);

        // One controller per activity instance; onPause and surfaceDestroyed release it and set it
        // to null, after which the receiver ignores take-picture broadcasts.
        cameraController = new RemoteCameraController(this);
        if (cameraController != null) {
            cameraController.setDelay("3000");
            cameraController.setListener(controllerListener);
        }

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // The id is read again on each resume, so the facing last stored through switchCamera is
        // the one reopened.
        cameraId = mCameraSelector.getCameraId();
        try {
            // Camera.open may return null or throw when the camera cannot be opened; both paths
            // finish the activity without sending the open-done broadcast.
            mCamera = Camera.open(cameraId);
            if (mCamera == null) {
                Log.i(TAG, "Can't open the camera");
                isNotifiedToClose = false;
                finish();
                return;
            }
        } catch (Exception e) {
            Log.i(TAG, "onResume and isNotifiedToCloseByBTDialer = true");
            isNotifiedToClose = false;
            finish();
            return;
        }

        // setCamera caches the supported preview and picture sizes that surfaceChanged and
        // switchCamera later choose from.
        setCamera(mCamera);

        Log.v(TAG, "send camera open done intent");
        Intent openDone = new Intent("com.obdarel.remotecontrol.cameraopendone");
        sendBroadcast(openDone);
        // These shared flags tell other code that a camera is open and that no exit is pending.
        CameraUtils.isCameraOpen=true;
        CameraUtils.isExitRequested=false;
    }

    @Override
    protected void onPause() {
        // Callbacks are detached before the preview stops and the camera is released, so no
        // preview or focus-move event reaches this activity for a released camera. After that any
        // pending capture is stopped, helpers are released and the activity finishes.
        super.onPause();
        Log.i(TAG, "onPause");
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.setAutoFocusMoveCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mFocusIndicator != null) {
            mFocusIndicator.clear();
        }
        if (cameraController != null) {
            if(takePictureRequested){
                cameraController.stopCapture();
                takePictureRequested = false;
            }
            cameraController.release();
            cameraController = null;
        }
        
        if( mViewManager != null ) {
            mViewManager.release();
        }
        if( mThumbnail != null ) {
            mThumbnail.destroy();
        }
        // Pausing always ends the activity, so coming back goes through onCreate again and builds
        // a new controller and receiver.
        this.finish();

        Log.v(TAG, "send camera stop done intent");
        Intent closeDone = new Intent("com.obdarel.remotecontrol.camerastopdone");
        sendBroadcast(closeDone);
        CameraUtils.isCameraOpen=false;
        CameraUtils.isExitRequested=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        unregisterCameraReceiver();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        // The shutter sound pool is created lazily by the first shutter event, so it can still be
        // null here.
        if (mShutterSoundPool != null) {
            mShutterSoundPool.release();
            mShutterSoundPool = null;
        }
        if(isNotifiedToClose){
            isNotifiedToClose = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // With no open camera, because open failed or a teardown already ran, there is nothing to
        // configure.
        if (mCamera == null)
            return;
        Log.i(TAG, "surfaceChanged");
        mParams = mCamera.getParameters();
        // The surface size is kept so switchCamera can repeat the size choice for the other camera
        // without a new surfaceChanged call.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (mSupportedPreviewSizes != null) {
            mPreviewSize = findPreviewSize(mSupportedPreviewSizes, mSurfaceWidth, mSurfaceHeight, cameraId);
        }
        if (mSupportedPictureSizes != null) {
            mPictureSize = findPictureSize(mSupportedPictureSizes, mSurfaceWidth, mSurfaceHeight,cameraId);
        }
        // The preview is stopped while preview and picture sizes change through setParameters, and
        // restarted only after the new parameters are applied.
        mCamera.stopPreview();
        // The frame takes the preview's shape, e.g. a 1920x1080 preview gives an aspect ratio of
        // about 1.78.
        mPreviewFrame.setAspectRatio((double) mPreviewSize.width / mPreviewSize.height);
        mParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        mParams.setPictureSize(mPictureSize.width, mPictureSize.height);
        Log.i(TAG, "surfaceChanged width=" + mPictureSize.width + " height=" + mPictureSize.height);

        mParams.setFocusMode(chooseFocusMode(mParams));
        mCamera.setParameters(mParams);
        mCamera.startPreview();
        // The focus-move callback is attached only after the preview has started, and every
        // teardown path detaches it again.
        mCamera.setAutoFocusMoveCallback(autoFocusCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        try {
            if (mCamera != null) {
                // surfaceCreated normally follows onResume, so the camera opened there is bound to
                // the new surface here, while the preview itself starts later in surfaceChanged.
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Same camera and controller teardown as onPause, but without destroying the thumbnail,
        // finishing the activity or broadcasting stop-done.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.setAutoFocusMoveCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mFocusIndicator != null) {
            mFocusIndicator.clear();
        }
        if (cameraController != null) {
            if(takePictureRequested){
                cameraController.stopCapture();
                takePictureRequested = false;
            }
            cameraController.release();
            cameraController = null;
        }
        if( mViewManager != null ) {
            mViewManager.release();
        }
    }

    protected int mSoundStreamId;
    private static final String SHUTTER_SOUND_PATH = "/system/media/audio/ui/burst_shoot.ogg";
    /**
     * Created on the first shutter event and released in onDestroy.
     */
    private SoundPool mShutterSoundPool;
    private int mShutterSoundId;
    /**
     * Set only when loading reports status 0; if the load fails, the pool exists but this stays
     * false, so later shutters play nothing.
     */
    private boolean mShutterSoundLoaded = false;

    private ShutterCallback mShutterCallback = new ShutterCallback() {
        @Override
        public void onShutter() {
            // Loading is asynchronous, so the first shutter cannot play right away; the
            // load-complete listener plays that first sound itself once loading succeeds.
            if (mShutterSoundPool == null) {
                mShutterSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
                mShutterSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (status == 0) {
                            mShutterSoundLoaded = true;
                            mSoundStreamId = soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                        }
                    }
                });
                mShutterSoundId = mShutterSoundPool.load(SHUTTER_SOUND_PATH, 1);
            } else if (mShutterSoundLoaded) {
                mSoundStreamId = mShutterSoundPool.play(mShutterSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }
    };

    /**
     * Prefers continuous-picture focus, then auto focus, and otherwise returns the mode the
     * parameters already hold, so setFocusMode is given either a listed mode or the current one.
     */
    public String chooseFocusMode(Parameters params) {
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        Log.d(TAG, "getSupportedFocusModes(): " + supportedFocusModes);
        String focusModeToUse;
        if (listContains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                supportedFocusModes)) {
            focusModeToUse = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (listContains(Camera.Parameters.FOCUS_MODE_AUTO,
                supportedFocusModes)) {
            focusModeToUse = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            focusModeToUse = params.getFocusMode();
        }
        return focusModeToUse;
    }

    private static boolean listContains(String item,
                                        List<String> listToBeChecked) {
        // A null list, which getSupportedFocusModes may return, counts as not containing the item.
        return listToBeChecked != null && listToBeChecked.indexOf(item) >= 0;
    }


    /**
     * Caches the supported sizes once per opened camera and sets its display orientation from the
     * current screen rotation and cameraId, which must already name the camera being set.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            mSupportedPreviewSizes = mCamera.getParameters()
                    .getSupportedPreviewSizes();
            mSupportedPictureSizes = mCamera.getParameters()
                    .getSupportedPictureSizes();
            Log.i(TAG, "mSupportedPreviewSizes:" + mSupportedPreviewSizes + "mSupportedPictureSizes:" + mSupportedPictureSizes);
            int displayRotation = CameraUtils.getDisplayRotation(this);
            int displayOrientation = CameraUtils.getDisplayOrientation(
                    displayRotation,cameraId);
            Log.i(TAG, "mDisplayRotation:" + displayRotation + "mDisplayOrientation:" + displayOrientation);
            mCamera.setDisplayOrientation(displayOrientation);
        }
    }

    /**
     * Called from the controller's onCapture. With no open camera it does nothing and sends no
     * broadcast; an exception from Camera.takePicture becomes a take-fail broadcast instead of
     * crashing the activity.
     */
    public void takePicture() {
        if (mCamera != null) {
            try {
                mCamera.takePicture(mShutterCallback, null, pictureCallback);
            } catch (Exception e) {
                Log.v(TAG, "send camera ACTION_CAMERA_TAKE_FAILE intent");
                Intent cameraTakeFaile = new Intent(
                        "com.obdarel.remotecontrol.takefail");
                sendBroadcast(cameraTakeFaile);
            }
        }
    }




    /**
     * Filters the sizes through CameraUtils for the target ratio, then picks the size within 0.07
     * of that ratio whose height is nearest the surface height. Example: a 1080x1920 surface gives
     * target 1920/1080, about 1.78; 1920x1080 passes with height difference 840, 1280x720 passes
     * with 1200, 640x480 (1.33) is skipped, so 1920x1080 wins.
     */
    private Size findPreviewSize(List<Size> sizes, int w, int h, int id) {
        final double ASPECT_TOLERANCE = 0.07;
        // For the front camera the target is 0, so a size passes the tolerance only if
        // width/height is at most 0.07; for ordinary sizes none does, and the nearest-height
        // fallback below makes the choice.
        double targetRatio = id==CameraInfo.CAMERA_FACING_BACK? (double) h / w : 0;

        List<Size> supportedPicSizes = CameraUtils.filterPreviewSizes(
                this, sizes, targetRatio);

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;
        if (supportedPicSizes == null) {
            optimalSize = null;
        } else {

            // Try to find an size match aspect ratio and size
            for (int i = supportedPicSizes.size() - 1; i >= 0; i--) {
                Size size = supportedPicSizes.get(i);
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    continue;
                // The comparison is strict and the loop runs from the end, so among sizes with
                // equal height difference the one nearest the end of the list is kept.
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null) {
                // Fallback: ignores the aspect ratio and takes the first size in list order with
                // the height nearest the surface height.
                minDiff = Double.MAX_VALUE;
                for (Size size : supportedPicSizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            Log.i(TAG, "findPreviewSize:" + optimalSize.width + "X" + optimalSize.height);
        }
        return optimalSize;

    }

    /**
     * The target ratio is width over height for the back camera and 0 for the front one; the sizes
     * CameraUtils keeps are sorted by width with SizeComparator and one is picked from the wide
     * end.
     */
    private Size findPictureSize(List<Size> sizes, int w, int h,int id) {
        double targetRtio = id==CameraInfo.CAMERA_FACING_BACK ? (double) w / h : 0;
        List<Size> supportedPicSizes = CameraUtils.filterPictureSizes(
                this, sizes, targetRtio);
        Size optimalSize = null;
        Collections.sort(supportedPicSizes,sizeComparator);
        if (supportedPicSizes != null && supportedPicSizes.size() > 0) {
            // sorted by width: with exactly three back-camera sizes take the middle one, else the largest
            if (id==CameraInfo.CAMERA_FACING_BACK && supportedPicSizes.size() == 3) {
                // Example: filtered widths 640, 1280 and 1920 give 1280; four or more back-camera
                // sizes, or any front-camera list, give the widest.
                optimalSize = supportedPicSizes.get(supportedPicSizes.size() - 2);
            } else {
                optimalSize = supportedPicSizes.get(supportedPicSizes.size() - 1);
            }
            Log.i(TAG, "findPictureSize:" + optimalSize.width + "X" + optimalSize.height);
        }
        return optimalSize;
    }

    /**
     * Does nothing on a device with a single camera. Otherwise it toggles between the back and
     * front ids and, if a camera is open, repeats the onResume and surfaceChanged setup for the
     * new one.
     */
    public void switchCamera() {
        Log.i(TAG, "switchCamera()");
         int numberOfCameras = Camera.getNumberOfCameras();
         Log.i(TAG, "numberOfCameras = " + numberOfCameras + ", mCurrentCameraID = " + cameraId);
         if (numberOfCameras > 1) {
        	 // Any id that is not the back id switches to back, so repeated calls alternate
        	 // between the two facings.
        	 if(cameraId == CameraInfo.CAMERA_FACING_BACK){
        		 cameraId = CameraInfo.CAMERA_FACING_FRONT;
        	 }else{
        		 cameraId = CameraInfo.CAMERA_FACING_BACK;
        	 }
             // cameraId has already flipped at this point even if no camera is open; the reopen
             // below runs only when one is.
             if (mCamera != null) {
                 mCamera.stopPreview();
                 mCamera.setPreviewCallback(null);
                 mCamera.setAutoFocusMoveCallback(null);
                 mCamera.release();
                 mCamera = null;
                 if (mFocusIndicator != null) {
                     mFocusIndicator.clear();
                 }
                 // A pending capture is stopped, but the controller itself is kept so remote
                 // captures still work with the new camera.
                 if (cameraController != null) {
                	 if(takePictureRequested){
                         cameraController.stopCapture();
                         takePictureRequested = false;
                     }
                }

                 // Stored in the selector so the next onResume reopens this facing.
                 mCameraSelector.setCameraId(cameraId);
                 try {
                     mCamera = Camera.open(cameraId);
                 } catch (RuntimeException e) {
                     Log.e(TAG, "Camera.open failed", e);
                     mCamera = null;
                 }

                 if (mCamera == null) {
                     Log.e(TAG, "Switch camera failed!");
                     finish();
                 } else {
                     setCamera(mCamera);
                     // Uses the surface size saved by the last surfaceChanged; the surface itself
                     // is unchanged, so no new surfaceChanged arrives for the new camera.
                     if (mSupportedPreviewSizes != null) {
                         mPreviewSize = findPreviewSize(mSupportedPreviewSizes, mSurfaceWidth, mSurfaceHeight,cameraId);
                     }
                     if (mSupportedPictureSizes != null) {
                         mPictureSize = findPictureSize(mSupportedPictureSizes, mSurfaceWidth, mSurfaceHeight,cameraId);
                     }
                     mPreviewFrame.setAspectRatio((double) mPreviewSize.width / mPreviewSize.height);

                     try {
                         // The new Camera instance is not bound to any surface yet, so the
                         // existing holder has to be attached before starting the preview.
                         mCamera.setPreviewDisplay(getSurfaceHolder());
                     } catch (IOException e) {
                         Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
                     }
                     // start the preview screen display.
                     mParams = mCamera.getParameters();
                     mParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    
                     mParams.setPictureSize(mPictureSize.width, mPictureSize.height);

                     mParams.setFocusMode(chooseFocusMode(mParams));
                     mCamera.setParameters(mParams);
                     mCamera.startPreview();
                     mCamera.setAutoFocusMoveCallback(autoFocusCallback);
                     // The remote side gets the same open-done broadcast as after onResume.
                     Log.v(TAG, "send camera open done intent");
                     Intent openDone = new Intent("com.obdarel.remotecontrol.cameraopendone");
                     sendBroadcast(openDone);
                     CameraUtils.isCameraOpen=true;
                     CameraUtils.isExitRequested=false;
                 }
             }
         }
    }


    /**
     * Mirrors continuous-focus movement on the focus indicator: movement starting shows the
     * focusing state, movement stopping shows success.
     */
    private final class AutoFocusMoveHandler implements
            Camera.AutoFocusMoveCallback {

        @Override
        public void onAutoFocusMoving(boolean start, Camera arg1) {
            if (start) {
                RemoteCamera.this.mFocusIndicator.showStart();
            } else {
                RemoteCamera.this.mFocusIndicator.showSuccess(true);
            }
        }
    }

    /**
     * Checks the JPEG data and free external storage on the calling thread, then writes, indexes
     * and thumbnails the picture on an AsyncTask; the outcome reaches the remote side as a
     * take-success or take-fail broadcast.
     */
    private final class PictureSaver implements PictureCallback {
        @Override
        public void onPictureTaken(final byte[] jpeg, Camera camera) {
            if (jpeg == null || jpeg.length == 0) {
                Intent cameraTakeFaile = new Intent("com.obdarel.remotecontrol.takefail");
                sendBroadcast(cameraTakeFaile);
            } else {
                Log.i(TAG, "onPictureTaken");
                boolean isSpaceEnough = false;
                if (Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState())) {
                    long freeSpace = CameraUtils
                            .getAvailableSpace(Environment.getExternalStorageDirectory().getPath());
                    // Space counts as enough when CameraUtils.getAvailableSpace reports at least
                    // 2000; an unmounted storage leaves isSpaceEnough false.
                    isSpaceEnough = (freeSpace >= 2000);
                }

                if (isSpaceEnough) {
                    // The preview restarts right after this task is started, without waiting for
                    // the save, because the camera stops its preview once a picture has been
                    // taken.
                    new AsyncTask<byte[], Integer, Boolean>() {

                        @Override
                        protected Boolean doInBackground(byte[]... params) {
                            Log.i("TAG", "doInBackground--->");
                            boolean saveImageSuccessful;
                            try {
                                byte[] jpeg = params[0];
                                Time time = new Time();
                                time.setToNow();
                                DecimalFormat mDecimalFormat = new DecimalFormat("00");
                                String yearString = String.valueOf(time.year);
                                // Time.month is zero-based, so 1 is added before padding to two
                                // digits.
                                String monthString = mDecimalFormat.format(time.month + 1);
                                String dayString = mDecimalFormat.format(time.monthDay);
                                String dateString = yearString + monthString + dayString;
                                // The hour is not zero-padded, so 9:05:07 gives the time part
                                // 90507 while 19:05:07 gives 190507.
                                String hourString = String.valueOf(time.hour);
                                String minuteString = mDecimalFormat.format(time.minute);
                                String secondString = mDecimalFormat.format(time.second);
                                String timeString = hourString + minuteString + secondString;
                                String pictureName = "IMG_" + dateString + "_" + timeString;
                                String storagePath = CameraUtils.getPictureDirectory() + "/" + pictureName + ".jpg";
                                // The rotation saved with the JPEG is the last value the
                                // orientation listener stored in the static orientation field.
                                if (!CameraUtils.saveJpeg(jpeg, orientation, storagePath)) {
                                    return false;
                                }
                                // Starts from the byte count and switches to the written file's
                                // size when the file can be read.
                                int length = jpeg.length;
                                try {
                                    length = (int) new File(storagePath).length();
                                } catch (Exception e) {
                                    Log.e(TAG, "AddImage failed to get file length", e);
                                }
                                Uri uri = CameraUtils.addImage(
                                        RemoteCamera.this.getContentResolver(), pictureName, length, storagePath);

                                // The picture is saved once written; an index the media store refuses only
                                // leaves the thumbnail as it was.
                                if (uri != null) {
                                    mThumbnail.setThumbnailFromUri(uri);
                                }
                                saveImageSuccessful = true;
                            } catch (OutOfMemoryError ex) {
                                // Running out of memory or hitting a null while writing or
                                // indexing counts as a failed save, reported as take-fail in
                                // onPostExecute.
                                Log.v(TAG, "doInBackground OutOfMemoryError-----------------");
                                saveImageSuccessful = false;

                            } catch (NullPointerException ex) {
                                Log.v(TAG, "doInBackground NullPointerException :" + ex);
                                saveImageSuccessful = false;
                            }

                            return saveImageSuccessful;
                        }

                        // Runs on the main thread after doInBackground and turns its result into
                        // exactly one success or failure broadcast.
                        @Override
                        protected void onPostExecute(Boolean saveImageSuccessful) {
                            super.onPostExecute(saveImageSuccessful);
                            if (saveImageSuccessful) {
                                Log.v(TAG,"send camera ACTION_CAMERA_TAKE_SUCCESS intent");
                                Intent cameraTakeSuccess = new Intent("com.obdarel.remotecontrol.takesuccess");
                                sendBroadcast(cameraTakeSuccess);
                            } else {
                                Intent cameraTakeFaile = new Intent("com.obdarel.remotecontrol.takefail");
                                sendBroadcast(cameraTakeFaile);
                            }
                        }
                    }.execute(jpeg);
                    // Start the preview screen display.
                    camera.startPreview();
                } else {
                    // The same take-fail broadcast covers unmounted storage and too little free
                    // space.
                    Intent cameraTakeFaile = new Intent("com.obdarel.remotecontrol.takefail");
                    sendBroadcast(cameraTakeFaile);
                }
            }
        }
    }

    /**
     * The controller calls onCapture when a capture it started fires, which leads to takePicture;
     * onPrepare needs no action here.
     */
    private RemoteCameraController.CameraControlListener controllerListener = new RemoteCameraController.CameraControlListener() {

        @Override
        public void onPrepare() {
        }

        @Override
        public void onCapture() {
            takePicture();
        }
    };

    private List<ViewManager> previewListeners = new CopyOnWriteArrayList<ViewManager>();

    /**
     * Refuses duplicates: adding a listener that is already registered returns false and leaves
     * the list as it was.
     */
    public boolean addPreviewListener( ViewManager mp ) {
        if( previewListeners.contains( mp ) ) {
            return false;
        }
        return previewListeners.add( mp );
    }

    public boolean removePreviewListener( ViewManager mp ) {
        return previewListeners.remove( mp );
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    private int counter = 0;

    private List<CameraListener> listeners = new CopyOnWriteArrayList<CameraListener>();

    public interface CameraListener {
    }

    /**
     * Same duplicate rule as addPreviewListener; the copy-on-write list lets the registered
     * listeners be read while others are added or removed.
     */
    public boolean addListener( CameraListener mp ) {
        if( listeners.contains( mp ) ) {
            return false;
        }
        return listeners.add( mp );
    }

    public boolean removeListener( CameraListener mp ) {
        return listeners.remove( mp );
    }

    public int getCount(){
        return counter;
    }



    /**
     * Visibility of all layered views is handled by ViewLayerManager.
     */
    public void showAllViews() {
        mViewManager.setViewsVisible(true);
    }

    public void hideAllViews() {
        mViewManager.setViewsVisible(false);
        Log.d(TAG,"hideAllViews");
    }

    /**
     * Consumes the back key by switching cameras, so the key never falls through to closing the
     * activity.
     */
    private ViewLayerManager.BackKeyListener backKeyListener = new ViewLayerManager.BackKeyListener() {
        @Override
        public boolean onBackKey() {
            switchCamera();
            return true;
        }
    };

    /**
     * Maps layer indexes -1 to 4 onto the bottom, normal, top, shutter, setting and overlay groups
     * found in onCreate.
     */
    private ViewGroup getViewLayer(int layer) {

        ViewGroup ret = null;
        switch (layer) {
            case -1:
                ret = bottomLayer;
                break;
            case 0:
                ret = normalLayer;
                break;
            case 1:
                ret = topLayer;
                break;
            case 2:
                ret = shutterLayer;
                break;
            case 3:
                ret = settingLayer;
                break;
            case 4:
                ret = overlayLayer;
                break;
            default:
                // Any index outside -1 to 4 is a programming error and throws instead of returning
                // null.
                throw new RuntimeException("Wrong layer:" + layer);
        }

        Log.i(TAG, "getViewLayer(" + layer + ") return " + ret);
        return ret;
    }

    /**
     * The layer is passed as the parent only so the inflated view gets matching layout params; it
     * is not attached, so callers add it with addViewToLayer.
     */
    public View inflateView(int layout, int layer) {
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup vg = getViewLayer(layer);
        return inflater.inflate(layout, vg, false);

    }

    /**
     * The null check matters only when called before onCreate has found the layer groups.
     */
    public void addViewToLayer(View v, int layer) {
        ViewGroup vg = getViewLayer(layer);
        if (vg != null) {
            vg.addView(v);
        }
    }

    public void removeViewFromLayer(View v, int layer) {
        ViewGroup vg = getViewLayer(layer);
        if (vg != null) {
            vg.removeView(v);
        }
    }

    /**
     * Plain addView and removeView always use layer 0, the normal layer.
     */
    public void addView(View v) {
        addViewToLayer(v, 0);
    }

    public void removeView(View v) {
        removeViewFromLayer(v, 0);
    }
}
