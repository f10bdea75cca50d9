/*
 * Drives the do-not-disturb screen and reads what reaches the band as 'W' 0x0E frames. blockFrame
 * waits for the nth frame and also asserts that no extra frame came. pickTime finds the radial
 * picker in the latest dialog through findPicker, sets it and confirms. The test checks the frame
 * sent on connect and the frame after the switch is turned on. It also checks that the band's
 * reply of 1 marks the store synced, and the frame after a new end time is picked.
 */
package com.obdarel.wearable.smartband2.blocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Do-not-disturb: BlockActivity's times reach the band through BlockTask (W 0x0E). */
@RunWith(RobolectricTestRunner.class)
public class BlockTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
    }

    /**
     * Returns the nth frame as text. The exact-size check makes an extra send fail the test
     * instead of going unnoticed.
     */
    private String blockFrame(StandInBand band, int n) {
        AlarmSyncTest.waitFor(app, () -> band.received('W', 0x0E).size() >= n);
        List<byte[]> got = band.received('W', 0x0E);
        assertEquals(n, got.size());
        return Arrays.toString(got.get(n - 1));
    }

    private static void pickTime(int hour, int minute) {
        // The main looper is idled so the dialog opened by the preceding click exists before it is
        // looked up, and idled again after confirming so the picked time is applied before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker sits somewhere in the dialog's view tree, so it is searched for. If none is
        // found, findPicker returns null and this call throws a NullPointerException.
        findPicker(picker.getWindow().getDecorView()).setTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchAndPickedTimesReachTheBandAndItsReplyMarksThemSynced() {
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        // Every 'W' 0x0E is answered with 1, the reply under which the store later reports synced.
        band.answer('W', 0x0E, new byte[] {1});
        // on connect, nothing stored yet: off, 00:00 to 00:00
        assertEquals("[1, 0, 0, 0, 0, 0]", blockFrame(band, 1));

        Activity screen = Robolectric.buildActivity(BlockActivity.class).setup().get();
        ((Switch) screen.findViewById(R.id.block_time_switch)).performClick();
        // Once the switch is on, the frame holds start 23:00 and end 7:00, values the test itself
        // never set.
        assertEquals("[1, 1, 23, 0, 7, 0]", blockFrame(band, 2));
        BlockTimeStore store = BlockTimeStore.getInstance(app);
        AlarmSyncTest.waitFor(app, () -> store.isSynced());
        assertTrue(store.isSynced());

        screen.findViewById(R.id.endTimeLayout).performClick();
        pickTime(6, 5);
        // The store keeps the time as hour:minute without padding, so 6:05 is stored as "6:5",
        // while the screen shows "06:05 AM".
        assertEquals("6:5", store.getEndTime());
        assertEquals("06:05 AM", ((TextView) screen.findViewById(R.id.EndTime)).getText().toString());
        assertEquals("[1, 1, 23, 0, 6, 5]", blockFrame(band, 3));
    }

    /**
     * Searches the view tree depth first. It returns the view itself if it is a
     * RadialPickerLayout, otherwise the first match among its children in child order, and null if
     * nothing in the subtree matches.
     */
    public static RadialPickerLayout findPicker(View view) {
        if (view instanceof RadialPickerLayout) {
            return (RadialPickerLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RadialPickerLayout found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
