package com.obdarel.wearable.smartband2.findme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.PopFindMeNoticeActivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.FindMyWatchActivity;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Find my phone, find my watch and SOS, from the band's keys: 'R'1 rings and vibrates the phone
 * under PopFindMeNoticeActivity, a tap answers 'R'2, the band's 'R'3 closes it; FindMyWatchActivity
 * (WatchActivity's find button) sends 'R'6 while in front and 'R'8 when it leaves, the band's 'R'7
 * closes it; 'S'1 reaches EmergencyContactCaller.
 */
@RunWith(RobolectricTestRunner.class)
public class FindMeTest {

    private Application app;

    /** The next activity the app started of the class, brought up as the system would. */
    private <T extends Activity> ActivityController<T> started(Class<T> cls) {
        Intent[] found = new Intent[1];
        TestBand.runUntil(app, () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, 10000);
        assertTrue(cls.getSimpleName() + " was not started", found[0] != null);
        return Robolectric.buildActivity(cls, found[0]).setup();
    }

    @Test
    public void bandFindsThePhoneAndThePhoneFindsTheWatch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:11");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // find my phone: the notice rings at full alarm volume and vibrates; a tap answers 'R'2
        band.send('R', 0x01, new byte[0]);
        ActivityController<PopFindMeNoticeActivity> notice = started(PopFindMeNoticeActivity.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(vibrator).isVibrating());
        notice.get().findViewById(R.id.find_my_phone_img).performClick();
        assertTrue(TestBand.runUntil(app, () -> band.received('R', 0x02).size() == 1, 5000));
        assertTrue(notice.get().isFinishing());
        assertTrue(shadowOf(vibrator).isCancelled());
        notice.pause().stop().destroy();

        // again, and the band's cancel closes it
        band.send('R', 0x01, new byte[0]);
        ActivityController<PopFindMeNoticeActivity> second = started(PopFindMeNoticeActivity.class);
        band.send('R', 0x03, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> second.get().isFinishing(), 5000));
        assertEquals(1, band.received('R', 0x02).size());

        // find my watch from the watch screen: 'R'6 while in front, the band's 'R'7 closes it, 'R'8 as it leaves
        Robolectric.buildActivity(WatchActivity.class).setup().get().findViewById(R.id.find_watch_button).performClick();
        ActivityController<FindMyWatchActivity> finder = started(FindMyWatchActivity.class);
        assertTrue(TestBand.runUntil(app, () -> band.received('R', 0x06).size() == 1, 5000));
        band.send('R', 0x07, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> finder.get().isFinishing(), 5000));
        finder.pause().stop().destroy();
        assertTrue(TestBand.runUntil(app, () -> band.received('R', 0x08).size() == 1, 5000));

        // SOS from the band reaches the emergency caller
        band.send('S', 0x01, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> ShadowLog.getLogsForTag("SosCallTag").size() == 1, 5000));
    }
}
