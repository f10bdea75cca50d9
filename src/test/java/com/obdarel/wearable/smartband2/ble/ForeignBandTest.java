package com.obdarel.wearable.smartband2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A band bound to another phone that refuses the login with any other code is forgotten (one case per class: each needs a fresh process). */
@RunWith(RobolectricTestRunner.class)
public class ForeignBandTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anyOtherRefusalForgetsTheBandAndStopsReconnecting() {
        StandInBand band = BandLinkRulesTest.bandOfAnotherUser(app, 1);
        assertTrue(TestBand.runUntil(app, () -> band.received('V', 0x02).size() == 1 && !Tracker.hasAddress(app), 60000));
        TestBand.runUntil(app, () -> false, 30000);
        assertEquals("no second login", 1, band.received('V', 0x02).size());
        assertEquals(0, band.received('V', 0x01).size());
        assertEquals("another phone", band.getBoundUser());
        assertFalse(band.isConnected());
    }
}
