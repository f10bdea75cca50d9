/*
 * Walks the go-watch settings screens in one test, making each change through the real view. It
 * then compares the newest 'W' frame the band object logged for that code, as a byte-array string,
 * with the expected bytes, and checks WearableSettings for the kept value. The band field is set
 * by connect at the start of the test and read by latest(), so the helpers must not run before it.
 * quiet() first lets the frames sent on connect settle, so later checks see only new sends. The
 * test ends with the home time zone list and the twelve-tap device information dialog.
 */
package com.obdarel.wearable.smartband2.ui.activities.gowatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.blocking.BlockTest;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.ui.activities.device.DeviceInfoDialog;
import com.obdarel.wearable.standin.StandInBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Go-watch settings: each screen's change reaches the watch and is kept. */
@RunWith(RobolectricTestRunner.class)
public class GoWatchSettingsTest {

    private Application app;
    private StandInBand band;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
    }

    /** The latest 'W' code the watch got is (or soon becomes) the expected data. */
    private void assertSent(int code, String expected) {
        // Waits for the expected value first, then asserts with a label such as 'W'85 for code
        // 0x85, so a timeout still fails naming the code and both values.
        AlarmSyncTest.waitFor(app, () -> expected.equals(latest(code)));
        assertEquals(String.format("'W'%02X", code), expected, latest(code));
    }

    private String latest(int code) {
        List<byte[]> got = band.received('W', code);
        // Arrays.toString turns bytes 0 and 0x12 into [0, 18]; null, when nothing was received for
        // the code, never equals an expected string.
        return got.isEmpty() ? null : Arrays.toString(got.get(got.size() - 1));
    }

    /** Lets the link run until the watch has received nothing new for a while. */
    private void quiet() {
        int last = -1;
        // Stops when a round adds no frame or after 30 rounds; last starts at -1, so the first
        // comparison always differs and at least one round runs.
        for (int i = 0; i < 30 && band.receivedFrames().size() != last; i++) {
            last = band.receivedFrames().size();
            TestBand.runUntil(app, () -> false, 2000);
            try {
                // The 300 ms sleep adds real time between rounds on top of runUntil.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Builds the activity from the started intent itself, so extras the caller put in reach the
     * new screen.
     */
    private <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void settingsScreensReachTheWatchAndAreKept() {
        band = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:02");
        band.send('W', 0x08, new byte[] {80});                    // battery
        quiet();                                                  // the settings sent on connect
        WearableSettings settings = WearableSettings.getInstance(app);
        Activity screen = Robolectric.buildActivity(GoWatchSettingsActivity.class).setup().get();

        ((Switch) screen.findViewById(R.id.calender_reminder_switch)).performClick();
        assertSent(0x85, "[0]");
        assertFalse(settings.isCalendarReminder());

        ((Spinner) screen.findViewById(R.id.temperature_unit_spinner)).setSelection(1);   // Fahrenheit
        // The spinner's selection reaches its listener only after the main looper runs, so it is
        // idled before the send is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSent(0x11, "[1]");
        assertEquals(1, settings.getTemperature());

        // anti-loss at ten metres (distance code 0x12 in the second byte)
        screen.findViewById(R.id.antilost_reminder_area).performClick();
        Activity antiLoss = next(WatchAntiLossActivity.class);
        antiLoss.findViewById(R.id.radio_ten_meters).performClick();
        assertSent(0x81, "[0, 18]");
        // The distance code 0x12 in the high byte gives 0x1200, that is 4608, as the kept value.
        assertEquals(0x1200, settings.getAntiLossValue());

        // inactivity reminder: switched, then a start time of 9:30 (its window ends at 18:00)
        screen.findViewById(R.id.inactivity_reminder_area).performClick();
        Activity inactivity = next(WatchInactivityReminderActivity.class);
        Switch reminder = (Switch) inactivity.findViewById(R.id.switch_inactivity_reminder);
        reminder.performClick();
        // Reads the switch state after the click instead of assuming it, so the expected first
        // byte matches whichever way it toggled.
        int on = reminder.isChecked() ? 1 : 0;
        assertSent(0x82, "[" + on + ", 60, 7, 30, 18, 0]");
        inactivity.findViewById(R.id.start_time_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Setting 9:30 changes only the third and fourth bytes, 7 and 30 to 9 and 30; the rest of
        // the frame stays as before.
        BlockTest.findPicker(picker.getWindow().getDecorView()).setTime(9, 30);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertSent(0x82, "[" + on + ", 60, 9, 30, 18, 0]");

        // display: wrist raise off, backlight 15 s -> 20 s
        screen.findViewById(R.id.display_layout).performClick();
        Activity display = next(WatchDisplayActivity.class);
        display.findViewById(R.id.switch_activate_on_wrist_raise).performClick();
        assertSent(0x8A, "[0, 3]");
        display.findViewById(R.id.wake_screen_time_plus_button).performClick();
        // One press of plus moves the backlight from 15 to 20, a step of 5, both in the frame and
        // in the setting.
        assertSent(0x0C, "[20]");
        assertEquals(20, settings.getBacklightTimeOut());

        screen.findViewById(R.id.factory_reset_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The confirmed reset sends a 'W' 0x0B frame with no data bytes.
        assertSent(0x0B, "[]");

        // home time zone from the clock screen's list (R.xml.timezones): Pacific Time
        Activity clock = Robolectric.buildActivity(GoWatchClockActivity.class).setup().get();
        clock.findViewById(R.id.set_home_time_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.time_zone_list);
        // A tall exact layout makes the dialog's list create its row views, so getChildAt(2)
        // returns the third entry.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("America/Los_Angeles", settings.getHomeTimeZoneId());
        // sign (1 east, 0 west) and hours: 8 in winter, 7 in summer
        int hours = TimeZone.getTimeZone("America/Los_Angeles").getOffset(System.currentTimeMillis()) / 3600000;
        assertSent(0xA4, "[0, " + -hours + ", 0, 0]");
        assertTrue(((TextView) clock.findViewById(R.id.home_time_GMT_value)).getText().toString().endsWith("Pacific Time"));

        // twelve quick taps on the watch screen's device information show its dialog
        Activity watch = Robolectric.buildActivity(WatchActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        watch.getWindow().getDecorView().findViewsWithText(found, "Show Device Information", View.FIND_VIEWS_WITH_TEXT);
        // Eleven taps leave the dialog absent; the twelfth, once the looper idles, shows a
        // DeviceInfoDialog under the tag WatchActivityDebug.
        for (int i = 0; i < 11; i++) {
            found.get(0).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(watch.getFragmentManager().findFragmentByTag("WatchActivityDebug"));
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(watch.getFragmentManager().findFragmentByTag("WatchActivityDebug") instanceof DeviceInfoDialog);
    }
}
