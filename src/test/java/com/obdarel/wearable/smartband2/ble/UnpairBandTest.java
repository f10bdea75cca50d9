package com.obdarel.wearable.smartband2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.WatchSettingsActivity;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Unpair sends UNBIND, clears the Tracker and closes the link. */
@RunWith(RobolectricTestRunner.class)
public class UnpairBandTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unpairFromTheWatchSettingsUnbindsTheBandClearsTheTrackerAndClosesTheLink() {
        StandInBand band = TestBand.connect(app, "SMARTBAND2", ADDRESS);
        String user = band.getBoundUser();
        Activity settings = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        settings.findViewById(R.id.watch_unpaired_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestBand.runUntil(app, () -> !band.isConnected() && settings.isFinishing(), 15000));
        assertFalse(Tracker.hasAddress(app));
        assertEquals(1, band.received('V', 0x04).size());
        assertTrue(new String(band.received('V', 0x04).get(0)).startsWith(user));
        assertNull(band.getBoundUser());
        assertTrue(TestBand.runUntil(app, () -> BleStateManager.getInstance(app).getBleState() != 12, 5000));
    }
}
