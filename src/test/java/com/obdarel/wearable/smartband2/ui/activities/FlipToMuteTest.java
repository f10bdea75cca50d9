/*
 * Checks that the flip-to-mute screen opened from the Go watch settings sends its switch and its
 * two check boxes to the watch as W 0x8E frames, and that it stores them in WearableSettings.
 * Frames are compared as Arrays.toString text of the last one received. assertSent waits for each
 * click's frame before the next click, so the steps run strictly in order.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Flip to mute on the Go watch (W 0x8E: switch, then incoming calls and calendar events, each
 * sent as 0 when muted): the boxes hold while the switch is off.
 */
@RunWith(RobolectricTestRunner.class)
public class FlipToMuteTest {

    private StandInBand band;
    private Application app;

    /**
     * waitFor polls until the last frame matches. The assertEquals after it then reports the
     * expected and actual text if the wait ended without a match.
     */
    private void assertSent(String expected) {
        AlarmSyncTest.waitFor(app, () -> expected.equals(latest()));
        assertEquals(expected, latest());
    }

    /**
     * This is null while nothing has been received, so an expected string never matches an empty
     * history.
     */
    private String latest() {
        List<byte[]> got = band.received('W', 0x8E);
        return got.isEmpty() ? null : Arrays.toString(got.get(got.size() - 1));
    }

    @Test
    public void switchAndBoxesReachTheWatchAndAreKept() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        band = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:02");
        WearableSettings settings = WearableSettings.getInstance(app);
        Activity goSettings = Robolectric.buildActivity(GoWatchSettingsActivity.class).setup().get();
        goSettings.findViewById(R.id.flip_to_mute_text_layout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(FlipToMuteActivity.class, intent).setup().get();
        // Opening the screen alone sends a frame: switch on, both boxes muted, last byte 0.
        assertSent("[1, 0, 0, 0]");

        screen.findViewById(R.id.calendar_events_checkbox).performClick();       // calendar events not muted
        // Unchecking calendar events changes only the third byte, from 0 to 1.
        assertSent("[1, 0, 1, 0]");
        assertFalse(settings.isCalendarMuteOnWatch());

        screen.findViewById(R.id.flip_to_mute_switch).performClick();            // off: nothing muted
        // Switching off sends 0 for the switch and 1 for both boxes, and it disables the
        // incoming-call row.
        assertSent("[0, 1, 1, 0]");
        assertFalse(settings.isMuteOnWatch());
        assertFalse(screen.findViewById(R.id.incoming_call_mute_layout).isEnabled());

        screen.findViewById(R.id.flip_to_mute_switch).performClick();            // on again: the boxes as left
        // Switching on again sends the boxes as they were stored: incoming calls still muted (0),
        // calendar still not (1).
        assertSent("[1, 0, 1, 0]");
        assertTrue(settings.isIncomingMuteOnWatch());
    }
}
