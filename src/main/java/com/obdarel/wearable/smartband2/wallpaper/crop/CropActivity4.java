package com.obdarel.wearable.smartband2.wallpaper.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.obdarel.wearable.smartband2.ui.activities.PersonalInfoActivity;
import com.obdarel.wearable.smartband2.wallpaper4.WallpaperApplyActivity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops a picture for the band. With MediaStore.EXTRA_OUTPUT (the avatar) the crop is written to
 * that Uri and the profile screen comes back with parent_tag "CropActivity", which uploads it.
 * Without it (a wallpaper) the cropped Bitmap goes as "data" to wallpaper4's
 * WallpaperApplyActivity.
 */
public class CropActivity4 extends CropActivity {

    private static final String TAG = "CropActivity4";

    @Override
    protected void onCropped(Bitmap cropped) {
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            if (!save(cropped, output)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            setResult(RESULT_OK, new Intent().setData(output));
            Intent intent = new Intent(this, PersonalInfoActivity.class);
            intent.putExtra("parent_tag", "CropActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Intent data = new Intent();
            data.putExtra("data", cropped);
            setResult(RESULT_OK, data);
            Intent intent = new Intent(this, WallpaperApplyActivity.class);
            intent.putExtra("data", cropped);
            startActivity(intent);
        }
        finish();
    }

    /** PNG when the Uri names a .png file, JPEG otherwise. */
    private boolean save(Bitmap bitmap, Uri output) {
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(output);
            String path = output.getPath();
            Bitmap.CompressFormat format = path != null && path.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + output, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "close", e);
                }
            }
        }
    }
}
