/*
 * Exercises the call path end to end with two helpers. PhoneBook answers the app's contacts
 * queries from a static list. Line shadows the platform's telecom manager, so that ending a call
 * turns the line idle and a change of line state reaches the app both as a listener update and as
 * the phone-state broadcast. The test selects "only listed" callers and picks a contact through
 * the pick result. It then checks that an unlisted ring stays off the band, a listed ring sends
 * the name, the band's mute and end keys act and are echoed, and rejected and accepted outcomes
 * are reported.
 */
package com.obdarel.wearable.smartband2.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.obdarel.wearable.PhoneProvider;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.CallRemindActivity;
import com.obdarel.wearable.standin.StandInBand;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Calls: CallRemindActivity picks "only listed" and a contact; a call from a listed number rings on
 * the band ('P'0x67 with the caller's name), the band's 'P'1 mutes the ringer and 'P'2 ends the
 * call through the platform's call API, each echoed, and the phone reports rejected ('P'0x65) or
 * accepted ('P'0x64); an unlisted caller does not reach the band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.Line.class)
public class CallTest {

    /** The phone's contacts: id, name, number; answers the contacts provider's queries the app makes. */
    public static class PhoneBook extends PhoneProvider {
        /**
         * Each row is id, name, number. The list is shared by every query, and install replaces
         * its content, so rows from an earlier install do not remain.
         */
        public static final List<String[]> people = new ArrayList<String[]>();
        /**
         * Pulls the id out of a selection such as "_id = 7" or "contact_id = 7".
         */
        private static final Pattern ID = Pattern.compile("(?:_id|contact_id) = (\\d+)");

        public static void install(String[]... entries) {
            people.clear();
            people.addAll(Arrays.asList(entries));
            // Registers this provider under the contacts authority, so the app's contacts queries
            // land in query below.
            Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        }

        /** The picker's answer for a person: the uri of the person's phone row. */
        public static Uri pick(String id) {
            // Appends the id as a last path segment. This gives a three-segment uri, and query
            // reads the id from it when the selection names none.
            return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] all = {"_id", "contact_id", "display_name", "data1", "photo_thumb_uri"};
            // A null projection gets all five columns.
            MatrixCursor c = new MatrixCursor(projection == null ? all : projection);
            List<String> segments = uri.getPathSegments();
            Matcher m = ID.matcher(selection == null ? "" : selection);
            // The id is taken from the selection first, then from a third path segment. With
            // neither, the id test passes for every row.
            String id = m.find() ? m.group(1) : segments.size() == 3 ? segments.get(2) : null;
            for (String[] p : people) {
                // Phone-lookup uris match by number: the second path segment is compared with each
                // stored number through PhoneNumberUtils.compare rather than by string equality.
                // All other uris match by id.
                boolean match = segments.get(0).equals("phone_lookup")
                        ? PhoneNumberUtils.compare(p[2], segments.get(1)) : id == null || id.equals(p[0]);
                if (match) {
                    Object[] row = new Object[c.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        String col = c.getColumnName(i);
                        // Columns ending in "_id" get the person's id, "display_name" gets the
                        // name and "data1" gets the number. Any other column, such as the photo
                        // thumbnail, is null.
                        row[i] = col.endsWith("_id") ? p[0] : col.equals("display_name") ? p[1]
                                : col.equals("data1") ? p[2] : null;
                    }
                    c.addRow(row);
                }
            }
            return c;
        }
    }

    /** The phone's call line: ending the call through the platform's call API makes the line idle. */
    @Implements(TelecomManager.class)
    public static class Line extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow instance, so the test hands it the context
         * that endCall uses.
         */
        static Context phone;
        /**
         * Counts endCall calls, so tests can see whether the band's end key reached the platform.
         */
        static int ended;

        @Override
        @Implementation
        public boolean endCall() {
            ended++;
            // The line is reported idle with an empty number, so the app sees the call end the
            // same way as a ring that stops.
            state(phone, TelephonyManager.CALL_STATE_IDLE, "");
            return true;
        }

        /** The phone's line changes: its listeners, then the phone-state broadcast. */
        static void state(Context phone, int state, String number) {
            TelephonyManager telephony = (TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE);
            // The shadow keeps the number only while the line is not idle, whereas the broadcast
            // below always carries the number passed in.
            shadowOf(telephony).setCallState(state, state == TelephonyManager.CALL_STATE_IDLE ? "" : number);
            // Indexed by the state constant: idle is 0, ringing 1 and offhook 2, matching the
            // order of the broadcast's state names here.
            String[] names = {TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING,
                    TelephonyManager.EXTRA_STATE_OFFHOOK};
            phone.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, names[state])
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
            // Idles the main looper so listeners and the broadcast are handled before the caller
            // continues.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listedCallerRingsOnTheBandWhichMutesAndEndsTheCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        // One contact with id 7, a name and a number.
        PhoneBook.install(new String[] {"7", "Ann Lee", "555-0101"});
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:12");
        Context phone = TestBand.service(CoreService.class);
        Line.phone = phone;
        AudioManager audio = (AudioManager) phone.getSystemService(Context.AUDIO_SERVICE);

        // the user keeps only listed callers and picks Ann
        ActivityController<CallRemindActivity> screen = Robolectric.buildActivity(CallRemindActivity.class).setup();
        CallRemindActivity remind = screen.get();
        // Clicking this item turns "all callers" off, leaving only listed contacts, as the next
        // line asserts.
        remind.findViewById(R.id.all_incoming_call_item).performClick();
        assertFalse(WearableSettings.getInstance(app).isCallRemindAll());
        remind.findViewById(R.id.add_contact_button).performClick();
        Intent pick = shadowOf(remind).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the pick result as if the person with id 7 was chosen. The stored entry asserted
        // next is built from the name and number that PhoneBook returns for that id.
        shadowOf(remind).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneBook.pick("7")));
        // A listed contact is stored as "@name_" plus the name and "@number_" plus the number.
        assertTrue(WearableSettings.getInstance(app).getCallingContactIds().contains("@name_Ann Lee@number_555-0101"));
        assertEquals("Ann Lee", ((TextView) remind.findViewById(R.id.contact_name)).getText().toString());

        // a caller not on the list stays off the band
        Line.state(phone, TelephonyManager.CALL_STATE_RINGING, "555-0199");
        // The unlisted number rings and goes idle. The wait below for exactly one 0x67 would fail
        // if this ring had reached the band.
        Line.state(phone, TelephonyManager.CALL_STATE_IDLE, "555-0199");
        // Ann rings: her name goes to the band; the band mutes the ringer, then rejects the call
        Line.state(phone, TelephonyManager.CALL_STATE_RINGING, "555-0101");
        assertTrue(TestBand.runUntil(app, () -> band.received('P', 0x67).size() == 1, 5000));
        assertEquals("Ann Lee", new String(band.received('P', 0x67).get(0), StandardCharsets.UTF_8));
        band.send('P', 0x01, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> band.received('P', 0x01).size() == 1, 5000));
        // After the echo of 'P' 0x01, the ring stream must be muted.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        band.send('P', 0x02, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> band.received('P', 0x65).size() == 1, 5000));
        // 'P' 0x02 went through endCall exactly once. Line then moved the line to idle, which
        // produced the rejected report.
        assertEquals(1, Line.ended);
        assertEquals(TelephonyManager.CALL_STATE_IDLE, ((TelephonyManager) phone.getSystemService(Context.TELEPHONY_SERVICE)).getCallState());
        assertTrue(TestBand.runUntil(app, () -> band.received('P', 0x02).size() == 1, 5000));
        // Once the call is over, the ring stream is unmuted again.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));

        // Ann again, answered on the phone: accepted
        Line.state(phone, TelephonyManager.CALL_STATE_RINGING, "555-0101");
        // Ringing followed by offhook is an answered call, reported as 'P' 0x64. The name goes out
        // again as the second 0x67, while the rejected count stays at 1.
        Line.state(phone, TelephonyManager.CALL_STATE_OFFHOOK, "555-0101");
        assertTrue(TestBand.runUntil(app, () -> band.received('P', 0x64).size() == 1, 5000));
        assertEquals(2, band.received('P', 0x67).size());
        assertEquals(1, band.received('P', 0x65).size());
    }
}
