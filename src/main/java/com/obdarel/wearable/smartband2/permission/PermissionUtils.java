/*
 * Static helpers that compare the requested Android runtime permissions against those already
 * granted.
 */
package com.obdarel.wearable.smartband2.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * 检查并请求当前还没拥有的权限
     *
     * @param context 发起请求的Activity
     * @param permissions 需要Grant的权限列表
     * @param requestCode requestPermission中requestCode用以区别调用者，这里需要传过去
     */
    public static void requestMissingPermissions(Activity context,String[] permissions,int requestCode) {
        // Filtering first means the dialog covers only what is missing; for example, {CAMERA,
        // READ_SMS} with CAMERA already granted requests READ_SMS alone.
        List<String> missingPermissionList = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context,
                    permission) != PackageManager.PERMISSION_GRANTED) {//如果没有权限就添加到request列表中
                missingPermissionList.add(permission);
            }
        }

        // With nothing missing, no request is made, so the caller's onRequestPermissionsResult is
        // not invoked.
        if (missingPermissionList.size() > 0) {
            // Request for missing permissions
            ActivityCompat.requestPermissions(context,
                    missingPermissionList.toArray(new String[missingPermissionList.size()]),
                    requestCode);
        }

    }

    /**
     * 是否所有的权限都已grant
     *
     * @param context 用于检查权限的Context
     * @param permissions 需要检查的权限列表
     * @return 是否所有的权限都已经grant了
     */
    public static boolean hasAllPermissions(Context context,String[] permissions) {
        // Returns false at the first permission that is not granted; an empty array yields true,
        // and a null array throws NullPointerException.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
