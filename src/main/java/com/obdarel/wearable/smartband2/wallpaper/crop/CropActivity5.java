package com.obdarel.wearable.smartband2.wallpaper.crop;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Crops a picture for a Go watch face: returns RESULT_OK with the cropped Bitmap as the "data"
 * extra (wallpaper5's PhotoPickActivity and MoreWallpaperActivity pass it on).
 */
public class CropActivity5 extends CropActivity {

    @Override
    protected void onCropped(Bitmap cropped) {
        Intent data = new Intent();
        data.putExtra("data", cropped);
        setResult(RESULT_OK, data);
        finish();
    }
}
