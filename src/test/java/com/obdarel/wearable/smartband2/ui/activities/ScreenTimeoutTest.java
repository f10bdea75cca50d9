/*
 * Drives the screen-timeout flow end to end. The watch settings screen is opened, and its timeout
 * row starts the choice screen through an intent. The test then clicks the third list entry and
 * checks that WearableSettings now holds 15. It also checks that the band object logged a new 'W'
 * 0x0C frame after the click, comparing against a count taken before it.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screen timeout: the band settings' 5/10/15 s list stores the choice and the band gets it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTimeoutTest {

    @Test
    public void chosenTimeoutIsKeptAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        Activity watchSettings = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        watchSettings.findViewById(R.id.screen_timeout_layout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(ScreentimeoutActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.black_light_value);
        assertEquals(3, list.getAdapter().getCount());
        // Counting the 'W' 0x0C frames before the click lets the wait below tell a fresh send from
        // frames the band already got while connecting.
        int before = band.received('W', 0x0C).size();
        // Position and id 2 pick the last of the three rows the adapter count confirmed; no row
        // view is passed.
        list.performItemClick(null, 2, 2);                        // 15 s
        assertEquals(15, WearableSettings.getInstance(app).getScreenTimeout());
        AlarmSyncTest.waitFor(app, () -> band.received('W', 0x0C).size() > before);
        List<byte[]> sent = band.received('W', 0x0C);
        assertTrue(sent.size() > before);
        // Prints the newest frame's bytes for inspection; no assertion is made on their values.
        System.out.println("G1 timeout " + Arrays.toString(sent.get(sent.size() - 1)));
    }
}
