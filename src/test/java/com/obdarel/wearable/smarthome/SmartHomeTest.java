package com.obdarel.wearable.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smarthome.test.SmartHomeTestActivity;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.test.TestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The home box talks to the app through CoreService's SmartHomeReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {

    private static final String WATCH_EVENT = "com.ralsadex.shbc.device.watch.EventAction";

    private Application app;

    @Before
    public void startServices() {
        app = RuntimeEnvironment.getApplication();
        // CoreService, started by WearableApplication, registers the receiver.
        TestBand.runServices(app);
        assertNotNull(TestBand.service(CoreService.class));
    }

    private void fromBox(String action, int opcode) {
        Intent intent = new Intent(action).putExtra("opcode", opcode).putExtra("timestamp", System.currentTimeMillis());
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> sent(String action) {
        List<Integer> opcodes = new ArrayList<Integer>();
        for (Intent intent : TestBand.sentBroadcasts(app)) {
            if (action.equals(intent.getAction())) {
                opcodes.add(intent.getIntExtra("opcode", 0));
            }
        }
        return opcodes;
    }

    /** The last mode the app set on the band with SET_SYNC (1 real-time), or -1. */
    private static int lastSetSync(StandInBand band) {
        List<byte[]> sent = band.received('M', 0x03);
        return sent.isEmpty() ? -1 : sent.get(sent.size() - 1)[0];
    }

    /**
     * A watch control is answered on the response action; the band's link is reported; the box's
     * data request (199201) starts a sync at once, is told the band is there and keeps the band in
     * real-time mode until the box closes it (199202); a change of the dashboard is reported.
     */
    @Test
    public void boxActionsAreDispatchedAndAnswered() throws Exception {
        fromBox("com.ralsadex.shbc.device.watch.ControlAction", 106101);
        assertEquals(List.of(106101), sent("com.ralsadex.shbc.device.watch.ControlResponseAction"));

        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:02");
        TestBand.runUntil(app, () -> false, 1000);
        assertEquals(List.of(106201), sent(WATCH_EVENT));

        fromBox("com.ralsadex.shbc.device.devicemanager.EventAction", 199201);
        assertTrue(ActionManager.getInstance().isEnabled());
        assertEquals(1, sent(BroadcastActions.GET_DATA_AT_ONCE_ACTION).size());
        assertEquals(List.of(106201, 106201), sent(WATCH_EVENT));
        assertTrue(TestBand.runUntil(app, () -> lastSetSync(band) == 1, 30000));

        fromBox("com.ralsadex.shbc.device.devicemanager.EventAction", 199202);
        assertFalse(ActionManager.getInstance().isEnabled());
        assertTrue(TestBand.runUntil(app, () -> lastSetSync(band) == 0, 30000));

        // The box has talked to the app, so a change of the dashboard is reported (throttled).
        app.getContentResolver().notifyChange(CloudProviderContract.DashboardTable.CONTENT_URI, null);
        assertTrue(StandInBand.runUntil(() -> sent(WATCH_EVENT).contains(106203), 3000));
    }

    /**
     * Opcodes the box only informs of are not handled, a watch status is not answered, a data
     * request is reported back only when fresh.
     */
    @Test
    public void boxOpcodeRules() {
        String control = "com.ralsadex.shbc.device.watch.ControlAction";
        fromBox(control, 0);
        fromBox(control, 106203);
        fromBox(control, 106202);
        assertEquals(List.of(), sent("com.ralsadex.shbc.device.watch.ControlResponseAction"));

        String event = "com.ralsadex.shbc.device.devicemanager.EventAction";
        app.sendBroadcast(new Intent(event).putExtra("opcode", 199201).putExtra("timestamp", System.currentTimeMillis() - 3000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent(BroadcastActions.GET_DATA_AT_ONCE_ACTION).size());
        assertEquals(List.of(), sent(WATCH_EVENT));
        fromBox(event, 199201);
        assertEquals(1, sent(WATCH_EVENT).size());
        fromBox(event, 199202);
        assertFalse(ActionManager.getInstance().isEnabled());
    }

    private static void click(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * The test screen (reached from the band test screen) sends the device actions its
     * preferences name, with the values set on it, and shows the smart-home log.
     */
    @Test
    public void testScreenSendsDeviceActions() {
        Activity tests = Robolectric.buildActivity(TestActivity.class).setup().get();
        click((PreferenceFragment) tests.getFragmentManager().findFragmentById(R.id.fragment_container), "smart_home_test");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartHomeTestActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SmartHomeTestActivity.class, next).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
        String airConditioning = "com.ralsadex.shbc.device.airconditioning.ControlAction";

        click(fragment, "set_air_condition_switch");
        click(fragment, "set_air_condition_all");
        click(fragment, "get_air_clear_switch");
        assertEquals(List.of(101101, 101109), sent(airConditioning));
        assertEquals(List.of(102102), sent("com.ralsadex.shbc.device.airpurifier.ControlAction"));
        List<Intent> intents = TestBand.sentBroadcasts(app);
        Intent all = null;
        for (Intent intent : intents) {
            if (intent.getIntExtra("opcode", 0) == 101109) {
                all = intent;
            }
        }
        assertTrue(all.getBooleanExtra("power", false));
        assertEquals("26", all.getStringExtra("temperature"));
        assertTrue(((TextView) screen.findViewById(R.id.textView_smart_home_log)).getText().toString().contains("opcode=102102"));
    }
}
