/*
 * Checks the retry rule for the do-not-disturb window. A window of 22:30 to 6:15 is stored and
 * enabled, then the band is set to refuse 'W' 0x0E. Each resent frame must carry whatever the
 * store holds when it is sent, and the store must stay unsynced until the band's reply is switched
 * to accepted. last reads the newest frame the band got.
 */
package com.obdarel.wearable.smartband2.blocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Do-not-disturb: a band that refuses gets the window again, with the newest values, until it accepts. */
@RunWith(RobolectricTestRunner.class)
public class BlockRetryTest {

    /**
     * Returns the newest 'W' 0x0E frame as text. It throws if the band has received none, so
     * callers first wait for at least one.
     */
    private static String last(StandInBand band) {
        List<byte[]> sent = band.received('W', 0x0E);
        return Arrays.toString(sent.get(sent.size() - 1));
    }

    @Test
    public void refusedWindowIsResentUntilAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        BlockTimeStore store = BlockTimeStore.getInstance(app);
        store.setEnabled(true);
        store.setTime("22:30", 0);
        store.setTime("6:15", 1);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        // The wait for the frame sent on connect comes before the reply is changed to refusal.
        AlarmSyncTest.waitFor(app, () -> band.received('W', 0x0E).size() >= 1);
        band.answer('W', 0x0E, new byte[] {0});                   // refused
        app.sendBroadcast(new Intent("Sync_block_time"));
        // At least three frames means the band has been asked again after refusing.
        AlarmSyncTest.waitFor(app, () -> band.received('W', 0x0E).size() >= 3);
        assertFalse(store.isSynced());
        // Frames up to this count were all sent before the start time changes; the loop at the end
        // checks that they carry 22:30.
        int refused = band.received('W', 0x0E).size();
        store.setTime("23:0", 0);                                 // changed while refused: the next try has it
        // After the first two bytes come start 23:00, from "23:0", and end 6:15. Waiting for this
        // exact frame shows that a retry picked up the changed start time.
        AlarmSyncTest.waitFor(app, () -> "[1, 1, 23, 0, 6, 15]".equals(last(band)));
        assertEquals("[1, 1, 23, 0, 6, 15]", last(band));
        assertFalse(store.isSynced());
        band.answer('W', 0x0E, new byte[] {1});
        AlarmSyncTest.waitFor(app, () -> store.isSynced());
        assertTrue(store.isSynced());
        List<byte[]> sent = band.received('W', 0x0E);
        // Every frame sent before the change must hold 22:30, so no early retry carries a value
        // other than what the store held then.
        for (int i = 0; i < refused; i++) {
            assertEquals("[1, 1, 22, 30, 6, 15]", Arrays.toString(sent.get(i)));
        }
    }
}
