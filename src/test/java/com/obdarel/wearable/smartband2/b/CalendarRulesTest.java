package com.obdarel.wearable.smartband2.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.Switch;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.smartband2.ui.activities.WatchSettingsActivity;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.standin.StandInBand;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calendar rules: a band that counts other than sent loses the baseline, so the next sync (here a
 * time change) clears and adds all again; the reminder switched off deletes the band's events.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    private Application app;

    private int count(StandInBand band, int code, int n) {
        AlarmSyncTest.waitFor(app, () -> band.received('H', code).size() >= n);
        return band.received('H', code).size();
    }

    @Test
    public void miscountedSyncIsRepeatedInFullAndReminderOffDeletesTheEvents() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        Robolectric.setupContentProvider(CalendarTest.PhoneCalendar.class, CalendarContract.AUTHORITY);
        long begin = System.currentTimeMillis() + 86400000L;
        CalendarTest.PhoneCalendar.events.add(new Object[] {7, "Dentist", begin, begin + 3600000L, "FREQ=DAILY;INTERVAL=2"});
        File baseline = new File(Logger.getFilePath("calendar.dat"));

        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        band.answer('H', 0x0A, new byte[] {5});                   // the band counts 5, not 1
        assertEquals(1, count(band, 0x0A, 1));
        byte[] added = band.received('H', 0x08).get(0);
        assertEquals(1, added[118]);                               // daily,
        assertEquals(2, added[119]);                               // every two days
        AlarmSyncTest.waitFor(app, () -> false);
        assertFalse(baseline.exists());

        band.answer('H', 0x0A, new byte[] {1});
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(2, count(band, 0x0A, 2));
        List<byte[]> deletes = band.received('H', 0x0B);
        assertEquals("[99]", Arrays.toString(deletes.get(deletes.size() - 1)));
        assertEquals(2, band.received('H', 0x08).size());          // added again in full
        AlarmSyncTest.waitFor(app, () -> baseline.exists());
        assertTrue(baseline.exists());

        // the band settings' calendar reminder off: the band's event goes
        Activity settings = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.calender_reminder_switch)).performClick();
        assertEquals(3, count(band, 0x0A, 3));
        deletes = band.received('H', 0x0B);
        assertEquals("[1, 7, 0]", Arrays.toString(deletes.get(deletes.size() - 1)));
        List<byte[]> ends = band.received('H', 0x0A);
        assertEquals("[0]", Arrays.toString(ends.get(ends.size() - 1)));
    }
}
