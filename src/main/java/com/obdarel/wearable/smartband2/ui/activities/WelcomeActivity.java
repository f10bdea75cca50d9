/*
 * Launch splash screen. It loads the login state and starts two background tasks: a broadcast
 * asking for stored data at once, and BitmapCache setup. It then fades its layout in from 0.3 to
 * full opacity over 1200 ms. When the fade ends, routeNext picks the next screen from stored
 * settings and the splash finishes, so it does not stay in the back stack. It also stores in the
 * static appUid the uid found for the app's package name among installed packages.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.graphics.BitmapCache;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.VersionUtil;
import com.obdarel.wearable.ui.activitys.MoveActivity;

public class WelcomeActivity extends Activity {
    /**
     * Stays 0 until onCreate runs, and stays 0 if the package lookup finds no match.
     */
    public static int appUid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WelcomeActivityTag", "onCreate");
        View view = View.inflate(this, R.layout.activity_welcome, null);
        setContentView(view);
        VersionUtil.registerRomCheck();

        CloudRequest.loadLoginState(this);
        // ask for the stored data to be merged in the background
        Runnable mergeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(BroadcastActions.GET_DATA_AT_ONCE_ACTION);
                    sendBroadcast(intent);
                } catch (Exception e) {
                    Logger.e("WelcomeActivityTag", "MergeData at WelcomeActivity", e);
                }
            }
        };

        Runnable loadBitmapRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BitmapCache.init(WelcomeActivity.this);
                } catch (Exception e) {
                    Logger.e("WelcomeActivityTag", "loadNumBitmap at WelcomeActivity", e);
                }
            }
        };
        // Both tasks go to the shared executor and nothing waits for them, so routing after the
        // fade can happen before either has finished.
        ThreadPools.getExecutor().execute(mergeRunnable);
        ThreadPools.getExecutor().execute(loadBitmapRunnable);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1f);
        alphaAnimation.setDuration(1200);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Routing waits for the fade's end, so the splash shows for about 1.2 seconds. It
                // finishes right after the next screen is started.
                routeNext();
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(alphaAnimation);

        // Runs on the main thread right after the fade starts, walking the installed-package list.
        WelcomeActivity.appUid = queryAppUid();
    }

    /**
     * Returns the uid of the package named "com.obdarel.wearable.smartband2", or 0 when no
     * installed package matches.
     */
    private int queryAppUid() {
        // The flag value is passed as given. The loop returns the uid of the first package whose
        // name matches, otherwise 0.
        for (PackageInfo p : this.getPackageManager().getInstalledPackages(12288)) {
            String[] requestedPermissions = p.requestedPermissions;
            if (p.packageName.equals("com.obdarel.wearable.smartband2")) {
                return p.applicationInfo.uid;
            }
        }
        return 0;
    }

    /**
     * Branches on WearableSettings.isGif. When that is false, MoveActivity opens if
     * isProfileComplete is true, and the personal-info screen opens otherwise. When it is true,
     * the checks run in order: a first bind opens the how-to screen; a set profile opens
     * WatchActivity; a logged-in user goes to personal info. Otherwise the five profile flags are
     * cleared and the welcome screen opens.
     */
    private void routeNext() {
        ProfilePrefs mProfilePrefs = ProfilePrefs.getInstance(this);
        if (!WearableSettings.getInstance(this).isGif()) {
            if (isProfileComplete()) {
                startMoveActivity(this);
            } else {
                openPersonalInfo();
            }
        } else {
            if (WearableSettings.getInstance(this).isDeviceFirstBind()) {
                Intent intent = new Intent(this, HowUseWatchAcitivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (mProfilePrefs.isProfileSet()) {
                openWatch();
            } else if (CloudLoginPrefs.getInstance(this).isLoggedIn()) {
                openPersonalInfo();
            } else {
                // These are the same five flags that isProfileComplete requires to all be true.
                CloudLoginPrefs.getInstance(this).setProfileNameFlag(false);
                CloudLoginPrefs.getInstance(this).setProfileGenderFlag(false);
                CloudLoginPrefs.getInstance(this).setProfileAgeFlag(false);
                CloudLoginPrefs.getInstance(this).setProfileHeightFlag(false);
                CloudLoginPrefs.getInstance(this).setProfileWeightFlag(false);
                openWelcomeSmartband();
            }
        }
    }

    private void openWelcomeSmartband() {
        Intent intent = new Intent(this, WelcomeSmartbandActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void openPersonalInfo() {
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The parent tag chosen depends on the same isGif setting that routeNext branches on.
        if (!WearableSettings.getInstance(this).isGif()) {
            intent.putExtra("parent_tag", "WelcomeActivityTag");
        } else {
            intent.putExtra("parent_tag", "CloudLoginActivityTag");
        }
        startActivity(intent);
    }

    private void openWatch() {
        Intent intent = new Intent(this, WatchActivity.class);
        startActivity(intent);
    }

    /**
     * Static so any context can open MoveActivity. With SINGLE_TOP plus CLEAR_TOP, an existing
     * MoveActivity in the task is reused and the screens above it are closed, instead of a new
     * copy being stacked.
     */
    public static void startMoveActivity(Context context) {
        Intent intent = new Intent(context, MoveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Returns true only when all five profile flags are set. Each flag is logged before the check.
     */
    private boolean isProfileComplete() {
        boolean ret = false;

        Log.i("ProfileCheck","mGenderFlag = " + CloudLoginPrefs.getInstance(this).isProfileGenderFlag());
        Log.i("ProfileCheck","mAgeFlag = " + CloudLoginPrefs.getInstance(this).isProfileAgeFlag());
        Log.i("ProfileCheck","mHeightFlag = " + CloudLoginPrefs.getInstance(this).isProfileHeightFlag());
        Log.i("ProfileCheck","mWeightFlag = " + CloudLoginPrefs.getInstance(this).isProfileWeightFlag());
        Log.i("ProfileCheck","mNameFlag = " + CloudLoginPrefs.getInstance(this).isProfileNameFlag());

        if (CloudLoginPrefs.getInstance(this).isProfileNameFlag() && CloudLoginPrefs.getInstance(this).isProfileGenderFlag()
                && CloudLoginPrefs.getInstance(this).isProfileAgeFlag()
                && CloudLoginPrefs.getInstance(this).isProfileHeightFlag()
                && CloudLoginPrefs.getInstance(this).isProfileWeightFlag())
            ret = true;

        Log.i("ProfileCheck","checkProfileInfoIsCompleted ret = " + ret);
        return ret;
    }
}
