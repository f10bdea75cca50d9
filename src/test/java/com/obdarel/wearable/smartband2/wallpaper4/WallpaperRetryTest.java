package com.obdarel.wearable.smartband2.wallpaper4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** A wallpaper transfer the band drops: the screen offers a retry, which sends the whole image again. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRetryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDroppedTransferIsSentWholeOnRetry() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:25");
        Activity wallpapers = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        wallpapers.findViewById(R.id.choose_new_wallpaper).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity apply = Robolectric.buildActivity(AlcatelWallpaperApplyActivity.class, intent).setup().get();
        apply.findViewById(R.id.alcatel_apply_to_watch).performClick();
        assertTrue(TestBand.runUntil(app, () -> band.received('W', 0x91).size() >= 3, 30000));
        band.drop();
        String failed = app.getString(R.string.smartband_setting_wallpaper_apply_filed);
        assertTrue("the failure is shown", TestBand.runUntil(app, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && failed.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
        }, 30000));
        assertTrue("lost", TestBand.runUntil(app, () -> BleStateManager.getInstance(app).getBleState() != 12, 30000));
        assertTrue("back", TestBand.runUntil(app, () -> BleStateManager.getInstance(app).getBleState() == 12, 60000));

        int start = band.received('W', 0x91).size();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestBand.runUntil(app, apply::isFinishing, 60000));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        List<byte[]> chunks = band.received('W', 0x91);
        for (byte[] chunk : chunks.subList(start, chunks.size())) {
            image.write(chunk, 0, chunk.length);
        }
        byte[] preset = WallpaperClientManager.loadAssetBytes(app.getResources(), "wallpaper/wallpaper1_240");
        assertEquals(preset.length, image.size());
        assertArrayEquals(preset, image.toByteArray());
    }
}
