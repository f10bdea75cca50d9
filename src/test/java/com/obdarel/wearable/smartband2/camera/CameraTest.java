/*
 * Walks the band-driven camera flow. 'J' 0x01 must start an activity with the remote camera
 * action; the test builds that activity itself and creates its preview surface by hand, after
 * which the band must get 'J' 0x64. 'J' 0x02 must then, after more than 2 seconds, save one JPEG
 * file in DCIM/Camera, record its path in the media store and send 'J' 0x66. 'J' 0x03 finishes the
 * screen with 'J' 0x65, and 'J' 0x67 must never have been sent.
 */
package com.obdarel.wearable.smartband2.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.camera.app.RemoteCamera;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInCamera;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

/** The band opens the phone's camera ('J'01), takes a picture ('J'02) and closes it ('J'03). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInCamera.class)
public class CameraTest {

    @Test
    public void bandOpensTakesAPictureAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A back-facing camera with orientation 90 is registered as camera 0, so the app has
        // exactly one camera to open.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is reported mounted with free and available blocks, so the app finds
        // room when it saves the picture.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");

        band.send('J', 0x01, new byte[0]);
        // Polling uses peek, which leaves the started intent queued for the get on the next line.
        assertTrue(TestBand.runUntil(app, () -> shadowOf(app).peekNextStartedActivity() != null, 60000));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(RemoteCamera.REMOTE_CAMERA_ACTION, open.getAction());
        // the system brings up the manifest's activity for the action and gives the preview its surface
        ActivityController<RemoteCamera> screen = Robolectric.buildActivity(RemoteCamera.class, open).setup();
        SurfaceView preview = screen.get().findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated and then surfaceChanged at 720 by 1280. The
        // 'J' 0x64 is awaited only after the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 720, 1280);
        }
        assertTrue(TestBand.runUntil(app, () -> !band.received('J', 0x64).isEmpty(), 60000));

        band.send('J', 0x02, new byte[0]);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // the shot comes after the self-timer's 3 seconds
        assertFalse(TestBand.runUntil(app, () -> !band.received('J', 0x66).isEmpty(), 2000));
        ShadowContentResolver mediaStore = shadowOf(screen.get().getContentResolver());
        // Both the band's 'J' 0x66 and exactly one media-store insert must be present before the
        // file is read.
        assertTrue(TestBand.runUntil(app, () -> band.received('J', 0x66).size() == 1
                && mediaStore.getInsertStatements().size() == 1, 60000));
        assertEquals(1, album.listFiles().length);
        byte[] picture = Files.readAllBytes(album.listFiles()[0].toPath());
        // The saved file must begin with 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, picture[0]);
        assertEquals((byte) 0xD8, picture[1]);
        // The media-store row's data column must hold the saved file's path.
        assertEquals(album.listFiles()[0].getPath(), mediaStore.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.ImageColumns.DATA));

        band.send('J', 0x03, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> !band.received('J', 0x65).isEmpty(), 60000));
        assertTrue(screen.get().isFinishing());
        // No 'J' 0x67 arrived at any point in the flow.
        assertTrue(band.received('J', 0x67).isEmpty());
    }
}
