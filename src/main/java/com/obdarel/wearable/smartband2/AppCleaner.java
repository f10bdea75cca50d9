/*
 * Resets app-wide state after the last activity is gone. It releases settings sync, re-initializes
 * the preference holders, closes the FOTA manager, recycles cached bitmaps and asks for garbage
 * collection. ActivityTracker calls it whenever its stack empties or is cleared.
 */
package com.obdarel.wearable.smartband2;

import android.content.Context;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.CloudSyncPreferences;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.ui.activities.graphics.BitmapCache;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.ui.dashboard.DashboardFragment;

public class AppCleaner {

    /**
     * Recycles the dashboard's bitmaps and the shared BitmapCache; also callable alone, without
     * the rest of the reset.
     */
    public static void clearUiState(){
        DashboardFragment.recycleAllBitmaps();
        BitmapCache.recycleAll();
    }

    static void onAllActivitiesDestroyed(Context context) {
        // A single try covers every step, so an exception stops all the steps after it and is only
        // logged.
        try {
            Logger.d("Destroy","onAllActivityDestroy");
            SettingsSyncManager.release();
            CloudLoginPrefs.init();
            GoalPrefs.init();
            ProfilePrefs.init();
            CloudSyncPreferences.prepare();
            WearableSettings.init();
            FotaManager.close();
            clearUiState();
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            Logger.e(AppCleaner.class.getSimpleName(), "", e);
        }
    }

}
