package com.obdarel.wearable.smartband2.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.NfcSettingsActivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.standin.StandInBand;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * NFC: a tag carrying a band's address, read by NfcTagReceiverActivity, makes NfcHandlerService
 * pair with that band (NfcPairConnectGuideActivity), or unlock the phone and open the app.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class NfcTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        WearableSettings.getInstance(app).setGif(false);          // the first run is over
        // the launcher is in front, as when a phone is held to a band
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
    }

    /** The phone reads a tag whose NDEF record holds the band's address. */
    private void touchTag(String address) {
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/vnd.band",
                address.getBytes(StandardCharsets.US_ASCII)));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message})
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
        Activity reader = Robolectric.buildActivity(NfcTagReceiverActivity.class, intent).setup().get();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void tagOfAnUnpairedBandPairsTheAppWithIt() {
        // the settings screen's switch and launch box, as the user leaves them
        Activity settings = Robolectric.buildActivity(NfcSettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.nfc_unlock_phone_checkbox_layout).getVisibility());
        ((CheckBox) settings.findViewById(R.id.nfc_launch_smartband2_checkbox)).performClick();
        assertTrue(NfcSettings.getInstance(app).isNfcLaunchApk());
        assertTrue(WearableSettings.getInstance(app).isNfcControl());

        StandInBand band = StandInBand.install("SMARTBAND2", ADDRESS);
        band.setBoundUser(Tracker.getLoginName(app));
        touchTag(ADDRESS);
        AlarmSyncTest.waitFor(app, () -> peekStarted(NfcPairConnectGuideActivity.class) != null);
        assertEquals(ADDRESS, NfcSettings.getInstance(app).getBtAddress());
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(NfcPairConnectGuideActivity.class.getName(), guide.getComponent().getClassName());

        // the guide asks the link service for a quick pairing with the tag's band
        Activity screen = Robolectric.buildActivity(NfcPairConnectGuideActivity.class, guide).setup().get();
        AlarmSyncTest.waitFor(app, () -> {
            band.advertise(-50);
            return BleStateManager.getInstance(app).getBleState() == 12;
        });
        assertEquals(12, BleStateManager.getInstance(app).getBleState());
        assertEquals(ADDRESS, Tracker.getAddress(app));
        AlarmSyncTest.waitFor(app, () -> screen.isFinishing());
        assertEquals(WatchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tagOfThePairedBandUnlocksAndOpensTheAppOnlyAsTheSwitchesSay() {
        Tracker.saveTracker(app, "SMARTBAND2", ADDRESS, 1);
        Settings.System.putString(app.getContentResolver(), "com.obdarel.nfc.support.unlock", "yes");
        Activity settings = Robolectric.buildActivity(NfcSettingsActivity.class).setup().get();
        for (int box : new int[] {R.id.nfc_unlock_phone_checkbox, R.id.nfc_launch_smartband2_checkbox}) {
            if (!((CheckBox) settings.findViewById(box)).isChecked()) {
                settings.findViewById(box).performClick();
            }
        }
        assertTrue(NfcSettings.getInstance(app).isNfcUnlockPhone());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        // the NFC switch off: the tag does nothing
        ((Switch) settings.findViewById(R.id.nfc_setting_switch)).performClick();
        assertFalse(WearableSettings.getInstance(app).isNfcControl());
        touchTag(ADDRESS);
        AlarmSyncTest.waitFor(app, () -> peekStarted(WelcomeActivity.class) != null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(unlocks().isEmpty());

        // on, with the phone locked: unlock, then a second later the app opens
        ((Switch) settings.findViewById(R.id.nfc_setting_switch)).performClick();
        touchTag(ADDRESS);
        AlarmSyncTest.waitFor(app, () -> peekStarted(WelcomeActivity.class) != null);
        assertEquals(1, unlocks().size());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a tag of another band while locked: no unlock, no pairing
        touchTag("C0:FF:EE:00:00:09");
        AlarmSyncTest.waitFor(app, () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(1, unlocks().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private List<Intent> unlocks() {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent sent : TestBand.sentBroadcasts(app)) {
            if ("com.obdarel.wavelife.ACTION_NFC_UNLOCK_PHONE".equals(sent.getAction())) {
                found.add(sent);
            }
        }
        return found;
    }

    private Intent peekStarted(Class<?> cls) {
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())
                ? next : null;
    }
}
