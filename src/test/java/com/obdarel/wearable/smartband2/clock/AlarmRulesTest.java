/*
 * Checks two alarm rules with a cloud account and a connected band. The app is logged in to the
 * shared cloud server with stored tokens, Wi-Fi is reported connected, one weekday alarm is added
 * on the server, and the band answers every 'F' 7 with 8. Pulling the alarms must send a
 * one-record 'F' 7 and then, because the band's count differs from what was sent, the full
 * eight-slot table. A second pull of the same list must add no alarm to the provider and send no
 * further frame.
 */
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

/**
 * Alarm rules: alarms pulled from the cloud land once in the provider, and a band that counts
 * other than what was sent gets all eight slots again.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
    }

    /** The last SYNC_ALARM the band got once n of them have arrived. */
    private byte[] syncAlarm(StandInBand band, int n) {
        // Waits for the nth 'F' 7 and returns it. Unlike blockFrame in the block tests, it allows
        // more than n frames and only asserts that n arrived.
        AlarmSyncTest.waitFor(app, () -> band.received('F', 7).size() >= n);
        List<byte[]> got = band.received('F', 7);
        assertTrue("SYNC_ALARM " + n + " did not come", got.size() >= n);
        return got.get(n - 1);
    }

    @Test
    public void cloudAlarmLandsOnceAndABandCountingOtherwiseGetsAllSlotsAgain() throws Exception {
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = cloud.createAccount("alarm@example.com", "secret123");
        // tokens holds the access token first and the refresh token second, as they are stored
        // below.
        String[] tokens = cloud.login("alarm@example.com");
        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        prefs.setLoggedIn(true);
        prefs.setAccessToken(tokens[0]);
        prefs.setRefreshToken(tokens[1]);
        prefs.setUserId(userId);
        prefs.setUserName("alarm@example.com");
        // Loads the login preferences just written, so the pulls run as this user.
        CloudRequest.loadLoginState(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported connected before any pull is made.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        cloud.addAlarm(userId, 6, 45, 0x1F, true, true, "gym", false);          // Monday to Friday
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        // Every 'F' 7 is answered with 8, a count that differs from the single record the pull
        // sends.
        band.answer('F', 7, new byte[] {8});
        // The frame sent on connect is consumed first, so indexes 2 and 3 count only frames caused
        // by the pull.
        syncAlarm(band, 1);

        AlarmSync.pullAlarms(app, app.getContentResolver());
        // one record goes out; the band counts 8, so the whole table follows, the alarm in slot 1
        assertEquals(1 + 9, syncAlarm(band, 2).length);
        byte[] all = syncAlarm(band, 3);
        // 1 + 8 * 9 = 73 bytes: the leading byte, then eight 9-byte slots.
        assertEquals(1 + 8 * 9, all.length);
        // Slot 0 spans bytes 1 to 9; it starts with slot number 1 and holds 6 and 45 for the
        // alarm's time.
        assertEquals(Arrays.toString(new byte[] {1, 0, 0x30, 0, 0, 6, 45, 0, 0x3F}),
                Arrays.toString(Arrays.copyOfRange(all, 1, 10)));
        // Slot n starts at byte 1 + 9n. For slot 1 that is byte 10, holding slot number 2, and the
        // next byte, 1, marks the slot cleared.
        for (int slot = 1; slot < 8; slot++) {
            assertEquals(slot + 1, all[1 + slot * 9]);
            assertEquals(1, all[2 + slot * 9]);                  // cleared
        }
        AlarmSync.pullAlarms(app, app.getContentResolver());    // a later login pulls the same list
        // The condition never holds, so this wait only lets the second pull run to the end before
        // the provider is read.
        AlarmSyncTest.waitFor(app, () -> false);
        List<Alarm> alarms = Alarm.getAlarms(app.getContentResolver(), null);
        assertEquals(1, alarms.size());
        assertEquals("gym", alarms.get(0).label);
        // Still three 'F' 7 frames, so the repeated pull sent nothing to the band.
        assertEquals(3, band.received('F', 7).size());
    }
}
