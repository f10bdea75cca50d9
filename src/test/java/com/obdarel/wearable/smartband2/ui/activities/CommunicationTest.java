package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.c.CallTest.PhoneBook;
import com.obdarel.wearable.smartband2.notifications.NotificationsListener;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Communication settings: shake to mute goes to the band ('W'0x8B), messages off takes type 7 out
 * of the band's chosen types ('Q'0x83), calls on the watch keep their own setting apart from the
 * call reminder; AddVipContactsActivity lists the contacts grouped by initial (pinyin for Chinese
 * names), saves the chosen ones as VIPs and their numbers as the calling contacts, and VIP only
 * limits call reminders to them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    private Application app;

    private Intent nextStarted(Class<?> cls) {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(cls.getName()));
        return next;
    }

    private static void click(ListView list, String text) {
        int row = shadowOf(list).findIndexOfItemContainingText(text);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void settingsReachTheBandAndVipContactsBecomeTheCallList() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotificationsListener.class), true);
        PhoneBook.install(new String[] {"7", "Ann Lee", "555-0101"}, new String[] {"9", "Bob Ray", "555-0199"},
                new String[] {"8", "\u5f20\u4f1f", "13800000000"});
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:15");
        WearableSettings settings = WearableSettings.getInstance(app);

        Robolectric.buildActivity(WatchActivity.class).setup().get().findViewById(R.id.watch_communication_layout).performClick();
        ActivityController<CommunicationActivity> screen =
                Robolectric.buildActivity(CommunicationActivity.class, nextStarted(CommunicationActivity.class)).setup();
        CommunicationActivity comm = screen.get();
        int shakes = band.received('W', 0x8B).size();
        comm.findViewById(R.id.communication_shake_to_mute_switch_layout).performClick();
        assertTrue(TestBand.runUntil(app, () -> band.received('W', 0x8B).size() == shakes + 1, 5000));
        assertEquals("[1]", Arrays.toString(band.received('W', 0x8B).get(shakes)));

        // messages off: type 7 leaves the band's chosen types; calls off: the call reminder's one setting, which CallTask reads
        comm.findViewById(R.id.message_on_watch).performClick();
        assertFalse(settings.isSnsReminder());
        assertTrue(TestBand.runUntil(app, () -> !band.received('Q', 0x83).isEmpty(), 5000));
        assertEquals("7:0;", settings.getNotificationAppInfo());
        comm.findViewById(R.id.incoming_call_on_watch).performClick();
        assertFalse(settings.isCallingAlarmWatchSwitcher());
        assertFalse(settings.isCallingAlarmSwitcher());

        // VIP contacts: grouped by initial, two chosen and saved
        GridLayout grid = comm.findViewById(R.id.VIP_contacts_list);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.add_VIP_contact_button).performClick();
        AddVipContactsActivity add = Robolectric.buildActivity(AddVipContactsActivity.class,
                nextStarted(AddVipContactsActivity.class)).setup().get();
        ListView list = add.findViewById(R.id.add_vip_contact_list);
        assertTrue(TestBand.runUntil(app, () -> list.getAdapter() != null, 5000));
        shadowOf(list).populateItems();
        String[] index = new String[3];
        for (int i = 0; i < 3; i++) {
            index[i] = ((TextView) list.getChildAt(i).findViewById(R.id.vip_contact_list_index)).getText().toString();
        }
        assertEquals("[A, B, Z]", Arrays.toString(index));
        click(list, "Ann Lee");
        click(list, "\u5f20\u4f1f");
        assertEquals("2/10", ((TextView) add.findViewById(R.id.communication_selected_num)).getText().toString());
        add.findViewById(R.id.set_goal_save).performClick();
        assertTrue(add.isFinishing());
        assertEquals(new HashSet<String>(Arrays.asList("7", "8")), settings.getCommVipContactIds());
        assertEquals(new HashSet<String>(Arrays.asList("@name_Ann Lee@number_555-0101", "@name_\u5f20\u4f1f@number_13800000000")),
                settings.getCallingContactIds());

        // back on the screen: the two VIPs and the add button; VIP only turns "all calls" off
        screen.pause().resume();
        assertEquals(3, grid.getChildCount());
        comm.findViewById(R.id.communication_only_VIP_switch_layout).performClick();
        assertTrue(settings.isCallRemindNone());
        assertFalse(settings.isCallRemindAll());
    }
}
