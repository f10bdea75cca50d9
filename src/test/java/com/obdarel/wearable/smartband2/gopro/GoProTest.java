package com.obdarel.wearable.smartband2.gopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.standin.GoProCamera;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** The watch starts the action camera's control, sets its mode, starts and stops a video, takes a photo and a burst ('f'01..05). */
@RunWith(RobolectricTestRunner.class)
public class GoProTest {

    @Test
    public void watchDrivesTheCamera() throws Exception {
        GoProCamera camera = StandInServers.shared().goPro;
        camera.setMode(GoProCamera.MODE_PHOTO);
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        StandInBand watch = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:02");

        watch.send('f', 0x01, new byte[] {0});
        // the service has the user pick the camera's Wi-Fi, and the phone joins it
        assertTrue(TestBand.runUntil(app, () -> shadowOf(app).peekNextStartedActivity() != null, 3000));
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(app).getNextStartedActivity().getAction());
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)));
        assertTrue(polling(() -> !watch.received('f', 0x65).isEmpty(), 20000));
        assertArrayEquals(new byte[] {0, GoProCamera.MODE_PHOTO}, watch.received('f', 0x65).get(0));

        watch.send('f', 0x05, new byte[] {GoProCamera.MODE_VIDEO});
        assertTrue(polling(() -> !watch.received('f', 0x6a).isEmpty() && !watch.received('f', 0x64).isEmpty(), 20000));
        assertArrayEquals(new byte[] {GoProCamera.MODE_VIDEO, 0, 0}, watch.received('f', 0x6a).get(0));
        assertArrayEquals(new byte[] {0, GoProCamera.MODE_VIDEO}, watch.received('f', 0x64).get(0));
        assertEquals(GoProCamera.MODE_VIDEO, camera.mode());

        // a shutter for another mode than the camera's is not passed on
        int asked = camera.requests().size();
        watch.send('f', 0x02, new byte[] {GoProCamera.MODE_PHOTO});
        assertFalse(polling(() -> camera.requests().subList(asked, camera.requests().size()).stream()
                .anyMatch(request -> request.startsWith("GET /bacpac/SH")), 1000));

        watch.send('f', 0x02, new byte[] {GoProCamera.MODE_VIDEO});
        assertTrue(polling(() -> watch.received('f', 0x67).size() == 1, 20000));
        assertArrayEquals(new byte[] {0, 0, 0}, watch.received('f', 0x67).get(0));
        assertTrue(camera.isRecording());

        watch.send('f', 0x04, new byte[0]);
        assertTrue(polling(() -> watch.received('f', 0x67).size() == 2, 20000));
        assertArrayEquals(new byte[] {1, 0, 0}, watch.received('f', 0x67).get(1));
        assertEquals(1, camera.videosTaken());

        // a photo and a burst: the camera is busy while it takes them; start and end reach the watch
        shoot(watch, camera, GoProCamera.MODE_PHOTO, 0x66);
        shoot(watch, camera, GoProCamera.MODE_BURST, 0x68);
        assertEquals(1 + 3, camera.photosTaken());
    }

    /** Sets the mode and shoots; waits until the watch has the shot's start [0, 0] and then its end [0, 1]. */
    private static void shoot(StandInBand watch, GoProCamera camera, int mode, int result) throws Exception {
        int syncs = watch.received('f', 0x64).size();
        watch.send('f', 0x05, new byte[] {(byte) mode});
        assertTrue(polling(() -> camera.mode() == mode && watch.received('f', 0x64).size() > syncs, 20000));
        watch.send('f', 0x02, new byte[] {(byte) mode});
        assertTrue(polling(() -> {
            boolean started = false;
            for (byte[] data : watch.received('f', result)) {
                if (Arrays.equals(new byte[] {0, 0}, data)) {
                    started = true;
                } else if (started && Arrays.equals(new byte[] {0, 1}, data)) {
                    return true;
                }
            }
            return false;
        }, 20000));
    }

    /**
     * Once the phone is on the camera's Wi-Fi the service polls the camera without pause, each poll
     * answered by the next on the main looper, so the looper never goes idle: this runs it one
     * message at a time, letting the clock move while nothing is due.
     */
    private static boolean polling(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (main.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                Thread.sleep(1);
            } else {
                main.runOneTask();
            }
        }
        return condition.getAsBoolean();
    }
}
