package com.obdarel.wearable.smartband2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A band bound to another phone that refuses the login with code 2 is bound to this phone (one case per class: each needs a fresh process). */
@RunWith(RobolectricTestRunner.class)
public class BandLinkRulesTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:04";

    private final Application app = RuntimeEnvironment.getApplication();

    /** A paired band that is now bound to another user and refuses this phone's login with code. */
    static StandInBand bandOfAnotherUser(Application app, int refusal) {
        StandInBand band = StandInBand.install("SMARTBAND2", ADDRESS);
        band.setBoundUser("another phone").setLoginRefusal(refusal);
        Tracker.saveTracker(app, "SMARTBAND2", ADDRESS, 1);
        return band;
    }

    @Test
    public void aLoginRefusedWithCode2BindsTheBandToThisPhone() {
        StandInBand band = bandOfAnotherUser(app, 2);
        assertTrue(TestBand.runUntil(app, () -> BleStateManager.getInstance(app).getBleState() == 12, 60000));
        assertEquals(Tracker.getLoginName(app), band.getBoundUser());
        assertEquals(1, band.received('V', 0x01).size());
        assertEquals(ADDRESS, Tracker.getAddress(app));
    }
}
