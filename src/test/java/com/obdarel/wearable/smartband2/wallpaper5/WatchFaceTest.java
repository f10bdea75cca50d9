package com.obdarel.wearable.smartband2.wallpaper5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.TestViews;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.wallpaper.crop.CropActivity5;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** Watch faces on the Go watch: a preset, a photo, the history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBand band;

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void returnTo(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private void idle(long millis) {
        TestBand.runUntil(app, () -> false, millis);
    }

    /** The last 'W'0x98 header, and the image sent after it (the 0x91 chunks from the given one). */
    private byte[] image(int fromChunk) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        List<byte[]> chunks = band.received('W', 0x91);
        for (byte[] chunk : chunks.subList(fromChunk, chunks.size())) {
            image.write(chunk, 0, chunk.length);
        }
        return image.toByteArray();
    }

    private byte[] lastHeader() {
        List<byte[]> headers = band.received('W', 0x98);
        return headers.get(headers.size() - 1);
    }

    private static int length(byte[] header) {
        return (header[8] & 0xff) | (header[9] & 0xff) << 8 | (header[10] & 0xff) << 16;
    }

    @Test
    public void presetAndPhotoFacesReachTheWatchAndComeBackFromHistory() throws Exception {
        TestBand.grantPermissions(app);
        band = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:22");
        idle(3000);
        // The watch reports its emotion face (id 0, flag 0x91): the grid then starts with it.
        band.send('W', 0x98, new byte[] {0, 0, 0, -1, 0, 0, (byte) 0x91, 0, 0, 0, 0, 0});
        assertTrue(TestBand.runUntil(app, () -> WearableSettings.getInstance(app).getGoWatchfaceEmotionStatus() == 1, 5000));

        // The emotion face: sent alone, with no image.
        ActivityController<WatchFaceActivity> facesScreen = Robolectric.buildActivity(WatchFaceActivity.class).setup();
        Activity faces = facesScreen.get();
        GridView grid = faces.findViewById(R.id.grid_view);
        grid.performItemClick(null, 0, 0);
        Activity emotion = next(faces, WatchFaceEmotionalActivity.class);
        emotion.findViewById(R.id.apply_button).performClick();
        assertTrue(TestBand.runUntil(app, emotion::isFinishing, 30000));
        byte homeTime = (byte) (WearableSettings.getInstance(app).isHomeTimeSwitcher() ? 1 : 0);
        assertArrayEquals(new byte[] {0, 0, 0, -1, 0, homeTime, 0, 0, 0, 0, 0, 0}, lastHeader());

        // The first style face (type 1, watch face id 3), the second wallpaper, the third needle.
        grid.performItemClick(null, 1, 1);
        Activity apply = next(faces, WatchFaceApplyActivityNew.class);
        ((LinearLayout) apply.findViewById(R.id.linearLayout_WatchWallpaper)).getChildAt(1).performClick();
        idle(500);
        ((LinearLayout) apply.findViewById(R.id.linearLayout_Needle)).getChildAt(2).performClick();
        idle(500);
        apply.findViewById(R.id.apply_button).performClick();
        assertTrue(TestBand.runUntil(app, apply::isFinishing, 60000));
        byte[] header = lastHeader();
        assertArrayEquals(new byte[] {3, 2, 2, 1, 1, 0, 0, 0}, Arrays.copyOf(header, 8));
        byte[] preset = image(0);
        assertEquals(preset.length, length(header));
        assertTrue(band.received('W', 0x92).size() == 1);
        WearableSettings settings = WearableSettings.getInstance(app);
        assertEquals(3, settings.getGoCurrentWatchfaceType());

        // A photo: more, the album, the photo, the crop; it goes as wallpaper position 0xFF.
        PhotoAlbum album = PhotoAlbum.install();
        album.addPhoto("Camera", "blue.jpg", 600, 800, Color.BLUE);
        grid.performItemClick(null, 1, 1);
        apply = next(faces, WatchFaceApplyActivityNew.class);
        apply.findViewById(R.id.more_button).performClick();
        Activity more = next(apply, MoreWallpaperActivity.class);
        GridView albums = more.findViewById(R.id.more_wallpaper_layout);
        assertTrue(TestBand.runUntil(app, () -> albums.getAdapter() != null && albums.getAdapter().getCount() == 2, 5000));
        albums.performItemClick(null, 1, 1);
        Activity pick = next(more, PhotoPickActivity.class);
        GridView photos = pick.findViewById(R.id.pictureView);
        assertTrue(TestBand.runUntil(app, () -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1, 5000));
        photos.performItemClick(null, 0, 0);
        Activity crop = next(pick, CropActivity5.class);
        TestViews.clickText(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        returnTo(pick, crop);
        returnTo(more, pick);
        returnTo(apply, more);
        idle(500);
        int chunks = band.received('W', 0x91).size();
        apply.findViewById(R.id.apply_button).performClick();
        assertTrue(TestBand.runUntil(app, apply::isFinishing, 60000));
        header = lastHeader();
        assertArrayEquals(new byte[] {3, 2, 2, (byte) 0xFF, 2, 0, 0, 0}, Arrays.copyOf(header, 8));
        assertEquals(image(chunks).length, length(header));
        assertBlue(image(chunks));

        // History: the preset face, second newest, applied again with its image.
        facesScreen.pause().resume();
        LinearLayout history = faces.findViewById(R.id.linearLayout_HistoryWatchFace);
        assertTrue(history.getChildCount() >= 2);
        history.getChildAt(1).performClick();
        Activity again = next(faces, HistoryWatchFaceActivity.class);
        chunks = band.received('W', 0x91).size();
        again.findViewById(R.id.apply_button).performClick();
        assertTrue(TestBand.runUntil(app, again::isFinishing, 60000));
        assertArrayEquals(new byte[] {3, 2, 2, 1, 1, 0, 0, 0}, Arrays.copyOf(lastHeader(), 8));
        assertArrayEquals(preset, image(chunks));

        // History: the photo face, again second newest, sent again from the picture it saved.
        facesScreen.pause().resume();
        history.getChildAt(1).performClick();
        again = next(faces, HistoryWatchFaceActivity.class);
        chunks = band.received('W', 0x91).size();
        again.findViewById(R.id.apply_button).performClick();
        assertTrue(TestBand.runUntil(app, again::isFinishing, 60000));
        header = lastHeader();
        assertArrayEquals(new byte[] {3, 2, 2, -1, 2, 0, 0, 0}, Arrays.copyOf(header, 8));
        assertEquals(image(chunks).length, length(header));
        assertBlue(image(chunks));

        // The face opens again with its needle restored; its first colour goes alone, in the
        // header, as the face's default (state 0).
        grid.performItemClick(null, 1, 1);
        apply = next(faces, WatchFaceApplyActivityNew.class);
        ((LinearLayout) apply.findViewById(R.id.linearLayout_WatchColor)).getChildAt(0).performClick();
        idle(500);
        int images = band.received('W', 0x92).size();
        apply.findViewById(R.id.apply_button).performClick();
        assertTrue(TestBand.runUntil(app, apply::isFinishing, 30000));
        int color = app.getColor(WallpaperResources.wallpaperColorsByType[1][0]);
        byte[] colorHeader = {3, 2, 1, 0, 0, 0, 0, 0, (byte) color, (byte) (color >> 8), (byte) (color >> 16),
                (byte) (color >> 24)};
        assertArrayEquals(colorHeader, lastHeader());
        assertEquals(images, band.received('W', 0x92).size());

        // The colour face from history (the newest): the same header again, still no image.
        facesScreen.pause().resume();
        history.getChildAt(0).performClick();
        again = next(faces, HistoryWatchFaceActivity.class);
        int headers = band.received('W', 0x98).size();
        again.findViewById(R.id.apply_button).performClick();
        assertTrue(TestBand.runUntil(app, again::isFinishing, 30000));
        assertEquals(headers + 1, band.received('W', 0x98).size());
        assertArrayEquals(colorHeader, lastHeader());
        assertEquals(images, band.received('W', 0x92).size());
    }

    /** The image is the blue photo (its middle pixel). */
    private static void assertBlue(byte[] jpeg) {
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int pixel = sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2);
        assertTrue("the photo's blue: " + Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }
}
