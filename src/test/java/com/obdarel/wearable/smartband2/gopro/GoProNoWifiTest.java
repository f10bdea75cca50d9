/*
 * Checks what happens when the watch asks to start camera control ('f' 0x01) and the phone never
 * joins the camera's Wi-Fi. The phone sends no reply during the first 3 s, then reports failure
 * with an 'f' 0x65 frame, and makes no request to the camera.
 */
package com.obdarel.wearable.smartband2.gopro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch starts the camera control but the phone never joins the camera's Wi-Fi: after 4 s the start fails. */
@RunWith(RobolectricTestRunner.class)
public class GoProNoWifiTest {

    @Test
    public void startFailsWhenTheWifiIsNotJoined() throws Exception {
        int requests = StandInServers.shared().goPro.requests().size();
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        StandInBand watch = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:02");

        watch.send('f', 0x01, new byte[] {0});
        // The 3 s with no reply show that the answer waits for the timeout rather than coming at
        // once.
        assertFalse(TestBand.runUntil(app, () -> !watch.received('f', 0x65).isEmpty(), 3000));
        assertTrue(TestBand.runUntil(app, () -> !watch.received('f', 0x65).isEmpty(), 60000));
        // status 1 (failed), option 1
        assertArrayEquals(new byte[] {1, 1}, watch.received('f', 0x65).get(0));
        // An unchanged count shows the camera was never contacted.
        assertEquals(requests, StandInServers.shared().goPro.requests().size());
    }
}
