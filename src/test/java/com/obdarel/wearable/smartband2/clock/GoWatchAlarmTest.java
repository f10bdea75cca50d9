/*
 * Checks the Go watch clock screen's alarm tab. An alarm added straight to the provider shows up
 * in the tab's list, and a long press on its row opens a day picker. Picking two days sets the
 * alarm's repeat bits and produces an 11-byte SYNC_ALARM. The test reuses AlarmSyncTest's waitFor
 * and layout, and it pumps the main looper after each UI step so that dialogs and list reloads
 * take effect before the next one.
 */
package com.obdarel.wearable.smartband2.clock;

import static org.junit.Assert.assertEquals;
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

import com.android.datetimepicker.time.RadialPickerLayout;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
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

/** Alarms on the Go watch: its clock screen's alarm tab, records of 10 bytes with the repeat days. */
@RunWith(RobolectricTestRunner.class)
public class GoWatchAlarmTest {

    /**
     * Set afresh before each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
    }

    @Test
    public void goWatchClockScreenSendsTenByteRecordsWithRepeatDays() {
        // A separate device name and address from the SmartBand 2 tests; the rest of the test
        // expects 10-byte records for this device.
        StandInBand band = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:02");
        band.answer('F', 7, new byte[] {8});
        // Waits for the connect-time sync to consume the first reply before queueing the reply for
        // the next sync.
        AlarmSyncTest.waitFor(app, () -> band.received('F', 7).size() == 1);
        band.answer('F', 7, new byte[] {1});
        Activity screen = Robolectric.buildActivity(GoWatchClockActivity.class).setup().get();
        // Switches the clock screen to its alarm tab before the alarm is added, so the tab's list
        // is already showing.
        screen.findViewById(R.id.alarm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Alarm alarm = new Alarm();
        alarm.hour = 21;
        alarm.minutes = 5;
        // Added through the provider, not the screen, so the tab's list must pick it up on its
        // own.
        Alarm.addAlarm(app.getContentResolver(), alarm);
        // Idled so the list reloads with the new row before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) screen.getFragmentManager().findFragmentById(R.id.frameLayout_content).getView();
        ListView list = (ListView) root.getChildAt(0);
        // Laid out so the ListView creates the row that the long press targets.
        AlarmSyncTest.layout(root);
        // a long press picks the days: Saturday and Sunday
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView dayList = days.getListView();
        // Positions 5 and 6 set bits 5 and 6: 0x20 + 0x40 = 0x60, the value asserted below.
        dayList.performItemClick(dayList.getChildAt(5), 5, 5);
        dayList.performItemClick(dayList.getChildAt(6), 6, 6);
        days.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's posted save before the provider is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x60, Alarm.getAlarms(app.getContentResolver(), null).get(0).repeatDays.getBits());
        // Byte 9 of exactly 1 carries the enable bit alone with no day bits, so the wait goes on
        // until a one-alarm packet of 1 + 10 = 11 bytes with days arrives.
        AlarmSyncTest.waitFor(app, () -> {
            List<byte[]> got = band.received('F', 7);
            return !got.isEmpty() && got.get(got.size() - 1).length == 11 && got.get(got.size() - 1)[9] != 1;
        });
        List<byte[]> got = band.received('F', 7);
        // Byte 9 is the day bits shifted up one place with bit 0 for enabled: 0x60 << 1 = 0xC0,
        // plus 1 gives 0xC1.
        assertEquals(Arrays.toString(new byte[] {1, 1, 0, 0x30, 0, 0, 21, 5, 0, (byte) 0xC1, 0}),
                Arrays.toString(got.get(got.size() - 1)));
    }

}
