/*
 * Applies the same resume-time permission gate as BasePermissionActivity to FragmentActivity
 * subclasses, using its own static table, which here lists one Activity. Listed permissions that
 * are not yet granted are requested with code 3, and the Activity finishes if any permission in
 * the reply is still not granted.
 */
package com.obdarel.wearable.smartband2.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obdarel.wearable.smartband2.ui.activities.CloudLoginActivity;

import java.util.HashMap;

public class PermissionFragmentActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Separate from BasePermissionActivity's table; an Activity that extends this class is looked
     * up only here, by its exact class name.
     */
    protected static HashMap<String, String[]> permissionsByActivity = new HashMap<>();

    static {
        permissionsByActivity.put(CloudLoginActivity.class.getName(), new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE});

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BaseActivity", "yxy " + getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] requestPermissions = permissionsByActivity.get(getClass().getName());
        if (permissionsByActivity.get(getClass().getName()) != null) {
            PermissionUtils.requestMissingPermissions(this, requestPermissions, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the live grant state of each returned permission, so one denied entry is enough
        // to close the Activity; an empty reply closes nothing.
        if (3 == requestCode) {
            for (String permission : permissions) {//各种不合法的情形处理
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("BaseActivity", "No permission, " + permission);
                    if (Build.VERSION.SDK_INT >= 23) {
                    }
                    finish();//针对不同的类不同的权限，现在全部不给权限就finish掉该activity
                }
            }
        }
    }
}
