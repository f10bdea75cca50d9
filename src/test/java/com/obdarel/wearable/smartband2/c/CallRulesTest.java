/*
 * Runs two call rules against one connected band, with an empty phone book so every caller is
 * unknown. While all calls are reminded, a ringing number reaches the band as 'P' 0x67 holding the
 * number itself, and a return to idle yields 'P' 0x65. After the reminder switch is clicked off, a
 * new ring and the band's 'P' 0x01 and 'P' 0x02 must leave no trace: no second 0x67, no echoes,
 * the ringer not muted and no call ended.
 */
package com.obdarel.wearable.smartband2.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.CallRemindActivity;
import com.obdarel.wearable.standin.StandInBand;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With all calls reminded, a caller the phone book lacks rings on the band by number and a ring
 * left unanswered is reported rejected; with the reminder switched off, calls stay off the band and
 * the band's mute and end keys do nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.Line.class)
public class CallRulesTest {

    @Test
    public void unknownCallersGoByNumberAndTheSwitchStopsCallsAndKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        // install with no entries clears the list, so the caller's number cannot be matched to a
        // name.
        CallTest.PhoneBook.install();
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:18");
        // Line sends its state changes through the service's context and keeps it in a static
        // field for use by endCall.
        Context phone = TestBand.service(CoreService.class);
        CallTest.Line.phone = phone;

        CallTest.Line.state(phone, TelephonyManager.CALL_STATE_RINGING, "555-0300");
        assertTrue(TestBand.runUntil(app, () -> band.received('P', 0x67).size() == 1, 5000));
        assertEquals("555-0300", new String(band.received('P', 0x67).get(0), StandardCharsets.UTF_8));
        CallTest.Line.state(phone, TelephonyManager.CALL_STATE_IDLE, "555-0300");
        // A ring that goes back to idle without being answered is reported as 'P' 0x65.
        assertTrue(TestBand.runUntil(app, () -> band.received('P', 0x65).size() == 1, 5000));

        // the user switches the reminder off
        CallRemindActivity remind = Robolectric.buildActivity(CallRemindActivity.class).setup().get();
        remind.findViewById(R.id.call_reminder_switch).performClick();
        // The disabled add-contact button confirms that the switch click took effect before the
        // next ring.
        assertFalse(remind.findViewById(R.id.add_contact_button).isEnabled());
        CallTest.Line.state(phone, TelephonyManager.CALL_STATE_RINGING, "555-0300");
        band.send('P', 0x01, new byte[0]);
        band.send('P', 0x02, new byte[0]);
        // The condition never holds, so this only lets 3 seconds of app work run, giving any frame
        // the app might send time to appear.
        TestBand.runUntil(app, () -> false, 3000);
        assertEquals(1, band.received('P', 0x67).size());
        // Neither the mute key nor the end key may be echoed back to the band.
        assertEquals(0, band.received('P', 0x01).size() + band.received('P', 0x02).size());
        assertFalse(((AudioManager) phone.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_RING));
        // endCall on the platform's call API was never reached.
        assertEquals(0, CallTest.Line.ended);
    }
}
