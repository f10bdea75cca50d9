package com.obdarel.wearable.smartband2.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.blocking.BlockTest;
import com.obdarel.wearable.smartband2.clock.provider.Alarm;
import com.obdarel.wearable.smartband2.clock.provider.AlarmInstance;
import com.obdarel.wearable.smartband2.cloud.AlarmSync;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.ui.activities.ClockAlarmActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.GoWatchClockActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInServers;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Alarms: the alarm screen edits the app's alarm provider and AlarmSyncService sends them to the band. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSyncTest {

    /**
     * Set afresh before each test from Robolectric's application.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before any connect, since every test here starts by connecting a
        // band.
        TestBand.grantPermissions(app);
    }

    /** Lets time pass on the clock and for the app's worker threads until the condition holds. */
    public static boolean waitFor(Application app, BooleanSupplier condition) {
        // Up to 150 rounds, each a TestBand.runUntil with a budget of 100 and then a 40 ms real
        // sleep. A condition that never holds, such as () -> false, simply lets the whole span
        // pass.
        for (int i = 0; i < 150; i++) {
            if (TestBand.runUntil(app, condition, 100)) {
                // Returns as soon as runUntil reports the condition met; a timeout returns false
                // instead of failing, so callers assert for themselves.
                return true;
            }
            try {
                // Real time lets the app's worker threads get ahead between rounds of the
                // simulated clock.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a checked exception that every
                // caller would have to declare.
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** The last SYNC_ALARM the band got once n of them have arrived. */
    private byte[] syncAlarm(StandInBand band, int n) {
        // n is 1-based and counts every SYNC_ALARM since connect, so n = 2 returns index 1, the
        // packet after the connect-time one.
        waitFor(app, () -> band.received('F', 7).size() >= n);
        List<byte[]> got = band.received('F', 7);
        // The assert turns a timed-out wait into a failure with a message.
        assertTrue("SYNC_ALARM " + n + " did not come", got.size() >= n);
        return got.get(n - 1);
    }

    private static View alarmList(Activity activity) {
        // Child 0 of this view is the alarm ListView and child 1 is the plus button, as the test
        // uses them.
        return activity.getFragmentManager().findFragmentById(R.id.alarm_clock_fragment).getView();
    }

    @Test
    public void alarmScreenAddsEditsSwitchesAndDeletesAlarmsAndTheBandGetsThem() {
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        // The band's reply is queued before the connect-time sync is sent.
        band.answer('F', 7, new byte[] {8});
        // on connect, with no Alarm.dat yet, the band gets eight cleared slots of 9 bytes
        byte[] first = syncAlarm(band, 1);
        // 1 + 8 * 9 = 73 bytes: a count byte followed by eight 9-byte slot records.
        assertEquals(1 + 8 * 9, first.length);
        assertEquals(8, first[0]);

        Activity screen = Robolectric.buildActivity(ClockAlarmActivity.class).setup().get();
        ViewGroup root = (ViewGroup) alarmList(screen);
        // The reply is queued before the click so that it is already in place when the sync for
        // the new alarm goes out.
        band.answer('F', 7, new byte[] {1});
        root.getChildAt(1).performClick();                       // the plus
        pickTime(7, 30);

        List<Alarm> alarms = Alarm.getAlarms(app.getContentResolver(), null);
        assertEquals(1, alarms.size());
        assertEquals(7, alarms.get(0).hour);
        // The next ring instance supplies the date bytes of the expected record. month + 1 turns
        // its zero-based month into the band's, so month 0 is sent as 1.
        AlarmInstance next = AlarmInstance.getInstances(app.getContentResolver(), alarms.get(0).id).get(0);
        // Packet 2: packet 1 was the connect-time sync.
        byte[] added = syncAlarm(band, 2);
        // count, then id 1, status 0 (set), the date of its next ring, 07:30, 0, bit 0 enabled
        assertEquals(Arrays.toString(new byte[] {1, 1, 0, (byte) (next.year - 2000), (byte) (next.month + 1),
                (byte) next.day, 7, 30, 0, 1}), Arrays.toString(added));

        // a tap on the row edits its time; its switch turns it off, which the band gets with bit 0 clear
        ListView list = (ListView) root.getChildAt(0);
        // The ListView builds its rows only on measure and layout, so without this call
        // getChildAt(0) has no row to return.
        layout(root);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        pickTime(8, 15);
        assertEquals(8, Alarm.getAlarms(app.getContentResolver(), null).get(0).hour);
        // In a one-alarm packet, byte 6 holds the hour and byte 7 the minute: the count is at 0,
        // then id, status, year, month and day.
        byte[] edited = syncAlarm(band, 3);
        assertEquals(8, edited[6]);
        assertEquals(15, edited[7]);
        // Laid out again because the list rebuilds its rows after the edit, and the old row view
        // can be stale.
        layout(root);
        row = (ViewGroup) list.getChildAt(0);
        ((Switch) row.getChildAt(1)).performClick();
        assertEquals(false, Alarm.getAlarms(app.getContentResolver(), null).get(0).enabled);
        // Byte 9 holds the flags, and bit 0 is the enabled bit.
        assertEquals(0, syncAlarm(band, 4)[9] & 1);

        // the bin deletes it: the band is told to clear slot 1 (status 1)
        row.getChildAt(2).performClick();
        assertEquals(0, Alarm.getAlarms(app.getContentResolver(), null).size());
        byte[] cleared = syncAlarm(band, 5);
        // Only the first three bytes are compared: count 1, slot 1, status 1.
        assertEquals(Arrays.toString(new byte[] {1, 1, 1}), Arrays.toString(Arrays.copyOf(cleared, 3)));
    }

    private static void pickTime(int hour, int minute) {
        // Idling runs the posted work that shows the picker dialog, so getLatestDialog finds it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        BlockTest.findPicker(picker.getWindow().getDecorView()).setTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling again runs the work posted by the positive button, which saves the alarm.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void layout(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        // Fixed 720 × 1280 exact specs give the list a real size, so it creates visible rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }
}
