package com.obdarel.wearable.smartband2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.device.AddDeviceGuidActivity_bind;
import com.obdarel.wearable.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
/** Pair and bind a new band from the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class PairBandTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<String> opened = new ArrayList<String>();

    private void grantPermissions() throws Exception {
        TestBand.grantPermissions(app);
    }

    /** Notes each activity the screens start, and brings up the pairing screens among them. */
    private boolean follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue;
            }
            opened.add(next.getComponent().getClassName());
            if (!next.getComponent().getClassName().contains(".device.")) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildActivity(cls, next).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    @Test
    public void pairAndBindANewBand() throws Exception {
        grantPermissions();
        StandInBand band = StandInBand.install("SMARTBAND2", ADDRESS);
        TestBand.runServices(app);
        Activity screen = Robolectric.buildActivity(AddDeviceGuidActivity_connect.class).setup().get();
        ListView list = screen.findViewById(R.id.device_info_list_view);
        band.advertise(-50);
        assertTrue("the band is listed", TestBand.runUntil(app, () -> list.getChildCount() == 1, 15000));
        list.getChildAt(0).findViewById(R.id.device_info_layout).performClick();

        assertTrue(TestBand.runUntil(app, () -> follow() || Tracker.hasAddress(app)
                && BleStateManager.getInstance(app).getBleState() == 12 && opened.size() >= 2, 60000));
        assertEquals(ADDRESS, Tracker.getAddress(app));
        assertEquals("SMARTBAND2", Tracker.getName(app));
        assertEquals(Tracker.getLoginName(app), band.getBoundUser());
        assertEquals(1, band.received('V', 0x01).size());
        assertEquals(AddDeviceGuidActivity_bind.class.getName(), opened.get(0));
        List<Integer> commands = new ArrayList<Integer>();
        for (Intent sent : TestBand.sentBroadcasts(app)) {
            if (BleStateManager.ACTION_BLE_CONNECT_COMMAND.equals(sent.getAction())) {
                commands.add(sent.getIntExtra("extra.connect.command", -1));
            }
        }
        assertEquals(Arrays.asList(6, 2), commands.subList(0, 2));
    }
}
