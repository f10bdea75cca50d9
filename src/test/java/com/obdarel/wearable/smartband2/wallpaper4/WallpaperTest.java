package com.obdarel.wearable.smartband2.wallpaper4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.TestViews;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.wallpaper.crop.CropActivity4;
import com.obdarel.wearable.smartband2.wallpaper5.PhotoAlbum;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Wallpaper on the band: a preset, a colour and a photo reach the band. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBand band;

    private <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The image the band got: the 0x91 chunks joined, after a 0x90 naming its length and a 0x92. */
    private byte[] receivedImage(int fromChunk) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        List<byte[]> chunks = band.received('W', 0x91);
        for (byte[] chunk : chunks.subList(fromChunk, chunks.size())) {
            image.write(chunk, 0, chunk.length);
        }
        List<byte[]> starts = band.received('W', 0x90);
        byte[] length = starts.get(starts.size() - 1);
        assertEquals(image.size(), (length[0] & 0xff) | (length[1] & 0xff) << 8 | (length[2] & 0xff) << 16);
        return image.toByteArray();
    }

    @Test
    public void presetColourAndPhotoReachTheBand() throws Exception {
        TestBand.grantPermissions(app);
        band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:21");
        List<Integer> progress = new ArrayList<Integer>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("extra.wearable.smartband2.wallpaper.command", -1));
            }
        }, new IntentFilter("action.wearable.smartband2.wallpaper.Progress"));

        // A preset: the second one, on the third face.
        ActivityController<WallpaperActivity> wallpapersScreen = Robolectric.buildActivity(WallpaperActivity.class).setup();
        Activity wallpapers = wallpapersScreen.get();
        wallpapers.findViewById(R.id.choose_new_wallpaper).performClick();
        AlcatelWallpaperApplyActivity apply = next(AlcatelWallpaperApplyActivity.class);
        sourcePage(apply).performItemClick(null, 1, 1);
        ((Gallery) apply.findViewById(R.id.viewPagerWatch)).setSelection(2);
        ShadowLooper.idleMainLooper();
        apply.findViewById(R.id.alcatel_apply_to_watch).performClick();
        assertTrue(TestBand.runUntil(app, apply::isFinishing, 60000));
        byte[] preset = WallpaperClientManager.loadAssetBytes(app.getResources(), "wallpaper/wallpaper2_240");
        assertArrayEquals(preset, receivedImage(0));
        assertTrue(band.received('W', 0x91).size() > 1);
        assertTrue(TestBand.runUntil(app, () -> progress.contains(100), 5000));
        assertTrue(TestBand.runUntil(app, () -> band.received('W', 0x96).size() == 1, 5000));
        assertArrayEquals(new byte[] {3}, band.received('W', 0x96).get(0));
        assertEquals(1, selectedType());

        // A colour: the third one (#E53935) goes as 'W'0x94, its value little-endian.
        wallpapers.findViewById(R.id.choose_new_wallpaper).performClick();
        apply = next(AlcatelWallpaperApplyActivity.class);
        apply.findViewById(R.id.colorButton).performClick();
        ShadowLooper.idleMainLooper();
        sourcePage(apply).performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        apply.findViewById(R.id.alcatel_apply_to_watch).performClick();
        assertTrue(TestBand.runUntil(app, apply::isFinishing, 30000));
        assertArrayEquals(new byte[] {0x35, 0x39, (byte) 0xE5, (byte) 0xFF}, band.received('W', 0x94).get(0));
        assertEquals(2, selectedType());
        // Back on the wallpaper screen: it names what the band now shows.
        wallpapersScreen.pause().resume();
        assertEquals(app.getString(R.string.smartband_setting_wallpaper_current) + " - "
                + app.getString(R.string.smartband_setting_wallpaper_color_lower),
                ((TextView) wallpapers.findViewById(R.id.wallpaper_tips)).getText().toString());

        // A photo from the album: custom, the album, the photo, the crop, the apply screen.
        PhotoAlbum album = PhotoAlbum.install();
        album.addPhoto("Camera", "red.jpg", 800, 600, Color.RED);
        wallpapers.findViewById(R.id.choose_new_wallpaper).performClick();
        apply = next(AlcatelWallpaperApplyActivity.class);
        apply.findViewById(R.id.customButton).performClick();
        GridView albums = apply.findViewById(R.id.custom_wallpaper_layout);
        assertTrue(TestBand.runUntil(app, () -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2, 5000));
        albums.performItemClick(null, 1, 1);
        PhotoPickActivity pick = next(PhotoPickActivity.class);
        GridView photos = pick.findViewById(R.id.pictureView);
        assertTrue(TestBand.runUntil(app, () -> photos.getAdapter().getCount() == 1, 5000));
        photos.performItemClick(null, 0, 0);
        Activity crop = next(CropActivity4.class);
        TestViews.clickText(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        Activity applyPhoto = next(WallpaperApplyActivity.class);
        int chunks = band.received('W', 0x91).size();
        applyPhoto.findViewById(R.id.apply_wallpaper).performClick();
        assertTrue(TestBand.runUntil(app, applyPhoto::isFinishing, 60000));
        byte[] image = receivedImage(chunks);
        Bitmap sent = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(240, sent.getWidth());
        int pixel = sent.getPixel(120, 120);
        assertTrue("the photo's red", Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
        assertEquals(3, selectedType());
    }

    private int selectedType() {
        return WallpaperClientManager.getWallpaperType(app.getContentResolver(),
                WallpaperClientManager.getSelectedId(app.getContentResolver()));
    }

    /** The grid of the source pager's first page. */
    private static GridView sourcePage(Activity apply) {
        ViewPager pager = apply.findViewById(R.id.viewPagerSource);
        return ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.view_pager_pictureView);
    }
}
