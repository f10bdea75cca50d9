/*
 * Gives static access to the Application object that WearableApplication.getInstance() returns.
 */
package com.ralsadex.fota;

import android.app.Application;

import com.obdarel.wearable.smartband2.WearableApplication;

public class FotaApp extends Application {
    public static Application getApp() {
        return WearableApplication.getInstance();
    }
}
