package com.obdarel.wearable.smartband2.clock;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.clock.provider.Alarm;
import com.obdarel.wearable.standin.StandInBand;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alarm slots: alarms added together beside a kept one each get a free slot of their own. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSlotsTest {

    private static Alarm alarm(int hour, int minutes) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.repeatDays.setDays(0x7F);
        return alarm;
    }

    private static byte[] last(StandInBand band) {
        List<byte[]> sent = band.received('F', 7);
        return sent.get(sent.size() - 1);
    }

    @Test
    public void twoNewAlarmsBesideAKeptOneTakeTwoFreeSlots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        band.answer('F', 7, new byte[] {8});
        AlarmSyncTest.waitFor(app, () -> band.received('F', 7).size() == 1);
        band.answer('F', 7, new byte[] {1});
        Alarm.addAlarm(app.getContentResolver(), alarm(6, 45));     // slot 1
        AlarmSyncTest.waitFor(app, () -> false);                 // its sync, and any repeat of it, done
        band.answer('F', 7, new byte[] {2});
        // two earlier alarms land at once, as a cloud pull adds them
        Alarm.addAlarm(app.getContentResolver(), alarm(4, 0));
        Alarm.addAlarm(app.getContentResolver(), alarm(5, 0));
        AlarmSyncTest.waitFor(app, () -> last(band).length == 1 + 2 * 9);
        byte[] both = last(band);
        assertEquals(1 + 2 * 9, both.length);
        assertEquals(4, both[1 + 5]);                              // 4:00 in slot 2
        assertEquals(2, both[1]);
        assertEquals(5, both[10 + 5]);                             // 5:00 in slot 3, not slot 2 again
        assertEquals(3, both[10]);

        // the band counts other than sent: the whole table goes again, each alarm kept in its slot
        AlarmSyncTest.waitFor(app, () -> false);                 // that sync saved
        band.answer('F', 7, new byte[] {8});
        Alarm.addAlarm(app.getContentResolver(), alarm(7, 0));
        AlarmSyncTest.waitFor(app, () -> last(band).length == 1 + 8 * 9);
        byte[] all = last(band);
        assertEquals(1 + 8 * 9, all.length);
        int[] hours = {6, 4, 5, 7};
        for (int slot = 0; slot < hours.length; slot++) {
            assertEquals(slot + 1, all[1 + slot * 9]);
            assertEquals(hours[slot], all[1 + slot * 9 + 5]);
        }
    }
}
