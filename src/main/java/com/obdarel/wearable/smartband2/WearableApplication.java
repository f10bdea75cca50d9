/*
 * Application entry point that sets up process-wide state in onCreate. It publishes the static
 * instance, storage path and display metrics, installs the crash handler, initializes the Facebook
 * SDK, starts services and registers ActivityTracker for lifecycle callbacks. The static helpers
 * read that state and delegate foreground and current-activity queries to ActivityTracker.
 */
package com.obdarel.wearable.smartband2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.facebook.FacebookSdk;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.File;

public class WearableApplication extends MultiDexApplication {

    private static final String TAG = WearableApplication.class.getSimpleName();

    private static String storagePath;
    private static DisplayMetrics displayMetrics = null;
    // Initialized in onCreate()
    private static WearableApplication instance = null;

    private ActivityTracker activityTracker;
    private static boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the ActivityTracker constructor and other singletons read
        // WearableApplication.getInstance().
        instance = this;
        configureStrictMode();
        // Set before CrashHandler is installed, because crash files are written under this path.
        storagePath = createStoragePath();
        Logger.init(this);
        displayMetrics = getResources().getDisplayMetrics();

        CrashHandler.getInstance().init(getApplicationContext());
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setApplicationName(getString(R.string.facebook_app_name));

        //start CoreService
        ServiceStarter.startServices(this, 2);

        BleStateManager.getInstance(this);
        // Created here on the main thread unless something earlier already called getInstance, so
        // its Handler normally posts to the main Looper.
        activityTracker = ActivityTracker.getInstance();
        registerActivityLifecycleCallbacks(activityTracker);
        // Reset on each process start; only setInitialized changes it afterwards.
        initialized = false;

        CommandManager.getInstance();

    }

    private void configureStrictMode() {
        // Replaces the VM policy with one built from a fresh builder.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.detectFileUriExposure();
        }
    }

    public static String getStoragePath() {
        return storagePath;
    }

    public static WearableApplication getInstance() {
        return instance;
    }

    /**
     * Builds <external storage>/Android/data/<package>/ with a trailing separator, so callers
     * append names directly. The directory is only created when storage is mounted, but the path
     * is returned either way.
     */
    private String createStoragePath() {
        String path = Environment.getExternalStorageDirectory().getPath() + File.separatorChar
                + "Android" + File.separatorChar + "data" + File.separatorChar +
                getPackageName() + File.separatorChar;
        File dir = new File(path);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        return path;
    }

    /**
     * Before onCreate has stored the metrics, the dp value comes back unchanged. Afterwards the
     * density applies, e.g. 10 dp at density 2.0 gives 20.0 px.
     */
    public static float dpToPx(int dp) {
        if (displayMetrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dp, displayMetrics);
        }

        return dp;
    }

    public static void sendAppBroadcast(Context context) {
        Intent intent = new Intent(BleStateManager.ACTION_BLE_HIGH_SPEED);
        context.sendBroadcast(intent);
    }

    /**
     * The context argument is unused; the answer comes from the tracker's counters or process
     * lookup.
     */
    public static boolean isAppInForeground(Context context) {
        return ActivityTracker.getInstance().isInForeground();
    }

    /**
     * The lifecycle callbacks registered in onCreate already track the front activity; these
     * only record it again through ActivityTracker, without counting it a second time.
     */
    public static void setCurrentActivity(Activity activity) {
        ActivityTracker.getInstance().setCurrentActivity(activity);
    }

    /**
     * Despite its name, this only records the activity; the lifecycle callback already counts the
     * resume.
     */
    public static void onActivityResumed(Activity activity) {
        ActivityTracker.getInstance().setCurrentActivity(activity);
    }


    /**
     * Only flag holder; nothing in onCreate sets it to true.
     */
    public static void setInitialized(boolean initialized) {
        WearableApplication.initialized = initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
