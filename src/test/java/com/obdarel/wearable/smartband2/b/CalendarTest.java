package com.obdarel.wearable.smartband2.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.obdarel.wearable.PhoneProvider;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.standin.StandInBand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calendar: CalendarService sends the phone's coming events to the band (add, update, delete,
 * then the count), keeps what the band confirmed in calendar.dat and answers the band's list.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * The phone's calendar for the test: one event row per entry, with its instance, alert and
     * reminder derived from it, answering the queries of the calendar provider's contract.
     */
    public static class PhoneCalendar extends PhoneProvider {
        static final List<Object[]> events = new ArrayList<Object[]>();   // id, title, begin, end[, rrule]

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPathSegments().get(0);
            String id = args == null ? null : args[0];
            MatrixCursor c;
            if (path.equals("instances")) {
                c = new MatrixCursor(new String[] {"event_id", "startMinute", "endMinute", "startDay", "endDay", "begin", "end"});
            } else if (path.equals("events")) {
                c = new MatrixCursor(new String[] {"_id", "eventTimezone", "allDay", "hasAlarm", "rrule", "title",
                        "eventLocation", "description", "dtstart", "dtend"});
            } else if (path.equals("calendar_alerts")) {
                c = new MatrixCursor(new String[] {"event_id", "state"});
            } else {
                c = new MatrixCursor(new String[] {"event_id", "minutes"});
            }
            for (Object[] e : events) {
                long begin = (Long) e[2];
                long end = (Long) e[3];
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(begin);
                int minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
                if (path.equals("instances")) {
                    int day = (int) (begin / 86400000L) + 2440588;
                    c.addRow(new Object[] {e[0], minute, minute + (int) ((end - begin) / 60000), day, day, begin, end});
                } else if (String.valueOf(e[0]).equals(id)) {
                    if (path.equals("events")) {
                        c.addRow(new Object[] {e[0], "UTC", 0, 1, e.length > 4 ? e[4] : null, e[1], "", "", begin, end});
                    } else if (path.equals("calendar_alerts")) {
                        c.addRow(new Object[] {e[0], CalendarContract.CalendarAlerts.STATE_SCHEDULED});
                    } else {
                        c.addRow(new Object[] {e[0], 15});
                    }
                }
            }
            return c;
        }

        /** A change the user makes in the calendar app: the provider tells its observers. */
        static void changed(Application app) {
            app.getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
    }

    /** The n-th item (group 'H', code) the band got, once it came. */
    private byte[] got(StandInBand band, int code, int n) {
        AlarmSyncTest.waitFor(app, () -> band.received('H', code).size() >= n);
        List<byte[]> items = band.received('H', code);
        assertTrue(String.format("'H'%02X #%d did not come", code, n), items.size() >= n);
        return items.get(n - 1);
    }

    private static String title(byte[] record) {
        int end = 2;
        while (end < 102 && record[end] != 0) {
            end++;
        }
        return new String(record, 2, end - 2, StandardCharsets.UTF_8);
    }

    @Test
    public void comingEventsReachTheBandAndItsListIsAnswered() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        long begin = tomorrow.getTimeInMillis();
        PhoneCalendar.events.add(new Object[] {7, "Dentist", begin, begin + 3600000L});

        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        band.answer('H', 0x0A, new byte[] {1});
        // on connect, with no calendar.dat: clear all, add the event, then the count
        assertEquals("[99]", Arrays.toString(got(band, 0x0B, 1)));
        byte[] added = got(band, 0x08, 1);
        assertEquals(134, added.length);
        assertEquals(7, added[0]);
        assertEquals("Dentist", title(added));
        assertEquals(600, (added[108] & 0xFF) | (added[109] << 8));       // starts at 10:00
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), added[104]);
        assertEquals("[1]", Arrays.toString(got(band, 0x0A, 1)));
        AlarmSyncTest.waitFor(app, () -> new File(Logger.getFilePath("calendar.dat")).exists());
        assertTrue(new File(Logger.getFilePath("calendar.dat")).exists());

        // the user renames it: an update, not an add
        PhoneCalendar.events.get(0)[1] = "Dentist, Dr Ames";
        PhoneCalendar.changed(app);
        assertEquals("Dentist, Dr Ames", title(got(band, 0x09, 1)));
        got(band, 0x0A, 2);
        assertEquals(1, band.received('H', 0x08).size());

        // the band lists an event 9 the phone does not have: the phone sends its own and deletes 9
        band.send('H', 0x02, new byte[] {1, 9, 0, 0, 0, 0, 0});
        assertEquals("Dentist, Dr Ames", title(got(band, 0x06, 1)));
        assertEquals("[1, 9, 0]", Arrays.toString(got(band, 0x0B, 2)));

        // the event is removed on the phone: the band deletes it and counts none
        PhoneCalendar.events.clear();
        PhoneCalendar.changed(app);
        band.answer('H', 0x0A, new byte[] {0});
        assertEquals("[1, 7, 0]", Arrays.toString(got(band, 0x0B, 3)));
        assertEquals("[0]", Arrays.toString(got(band, 0x0A, 3)));
    }
}
