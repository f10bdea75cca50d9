package com.obdarel.wearable.smartband2.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Camera;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** The band's 'J'01 while the camera may not open: the screen stays shut and the band gets 'J'0x68 with the cause. */
@RunWith(RobolectricTestRunner.class)
public class CameraRefusedTest {

    @Test
    public void openIsRefusedWithoutPermissionAndWhileLocked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");

        // the user has not let the app use the camera: cause 1
        band.send('J', 0x01, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> band.received('J', 0x68).size() == 1, 60000));
        assertArrayEquals(new byte[] {1}, band.received('J', 0x68).get(0));

        // allowed now, but the phone is locked: cause 0
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        band.send('J', 0x01, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> band.received('J', 0x68).size() == 2, 60000));
        assertArrayEquals(new byte[] {0}, band.received('J', 0x68).get(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(band.received('J', 0x64).isEmpty());
    }
}
