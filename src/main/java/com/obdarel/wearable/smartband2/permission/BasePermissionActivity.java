/*
 * Gives Activities a shared permission gate. On every resume, an Activity whose exact runtime
 * class name is listed in a static table asks for whichever of its listed permissions are not yet
 * granted. The request uses code 3, and the result handler closes the Activity if any permission
 * in the reply is still not granted. Classes absent from the table get no request and no check.
 */
package com.obdarel.wearable.smartband2.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.obdarel.wearable.smartband2.notifications.chooseApplicationActivity;
import com.obdarel.wearable.smartband2.ui.activities.CommunicationActivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchSettingsActivity;
import com.obdarel.wearable.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;
import com.obdarel.wearable.smartband2.ui.activities.emotion.EmotionalPulseActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.GoWatchClockActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;
import com.obdarel.wearable.smartband2.wallpaper4.PersonalAvatarChangeActivity;
import com.obdarel.wearable.smartband2.wallpaper5.MoreWallpaperActivity;
import com.obdarel.wearable.smartband2.wallpaper5.WatchFaceActivity;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import java.util.HashMap;

/**
 * <br/>类描述:某些需要特殊权限的Activity请继承此类
 */
public class BasePermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Keyed by fully qualified class name, so a subclass of a listed Activity is not covered
     * unless its own name is added; because the map is protected and static, every subclass shares
     * this one table.
     */
    protected static HashMap<String, String[]> permissionsByActivity = new HashMap<>();

    static {/*某些类的指定需要的权限*/
        permissionsByActivity.put(MoveActivity.class.getName(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByActivity.put(GoWatchSettingsActivity.class.getName(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByActivity.put(WatchSettingsActivity.class.getName(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByActivity.put(GoWatchClockActivity.class.getName(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByActivity.put(WatchFaceActivity.class.getName(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByActivity.put(MoreWallpaperActivity.class.getName(), new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByActivity.put(CommunicationActivity.class.getName(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS});
        permissionsByActivity.put(EmotionalPulseActivity.class.getName(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByActivity.put(PersonalAvatarChangeActivity.class.getName(), new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByActivity.put(chooseApplicationActivity.class.getName(), new String[]{Manifest.permission.READ_SMS});
        permissionsByActivity.put(AddDeviceGuidActivity_connect.class.getName(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BaseActivity", "yxy " + getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lookup runs on every onResume, not just once, so each return to the foreground
        // checks again; PermissionUtils skips the request when nothing is missing.
        String[] requestPermissions = permissionsByActivity.get(getClass().getName());
        if (permissionsByActivity.get(getClass().getName()) != null) {
            // Request code 3 must match the value tested in onRequestPermissionsResult.
            PermissionUtils.requestMissingPermissions(this, requestPermissions, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored here.
        if (3 == requestCode) {
            for (String permission : permissions) {//各种不合法的情形处理
                // The current grant state is checked instead of grantResults; an empty permissions
                // array, as when the request is interrupted, leads to no check and no finish.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("BaseActivity", "No permission, " + permission);
                    if (Build.VERSION.SDK_INT >= 23) {
                    }
                    // finish is reached once per denied permission; for example, two denied
                    // entries call it twice on the same Activity.
                    finish();//针对不同的类不同的权限，现在全部不给权限就finish掉该activity
                }
            }
        }
    }
}
