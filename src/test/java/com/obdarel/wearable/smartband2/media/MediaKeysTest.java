package com.obdarel.wearable.smartband2.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.standin.StandInBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Media keys: the band's 'K'1 starts the phone's polling of the player, which reports the play
 * state ('K'0x65) and the volume ('K'0x66) as they change; a player's track change goes to the band
 * as artist and title ('K'0x64); 'K'2..8 press play, pause, stop, next and previous on the phone
 * and set the music volume.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaKeysTest {

    private Application app;

    /** The polling thread sleeps in real time: lets the app run until condition holds, 10 s at most. */
    private boolean within(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!TestBand.runUntil(app, condition, 100) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void bandControlsThePlayerAndHearsItsState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:13");
        AudioManager audio = (AudioManager) TestBand.service(CoreService.class).getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // the band opens the player screen: the phone reports paused and its volume
        band.send('K', 0x01, new byte[] {1});
        assertTrue(within(() -> band.received('K', 0x66).size() == 1));
        assertEquals("[0]", Arrays.toString(band.received('K', 0x65).get(0)));
        assertEquals(Arrays.toString(new byte[] {(byte) max, 5}), Arrays.toString(band.received('K', 0x66).get(0)));

        // a track starts in the phone's player
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "AB").putExtra("track", "XYZ"));
        assertTrue(within(() -> band.received('K', 0x64).size() == 1));
        assertEquals("[2, 65, 66, 3, 88, 89, 90]", Arrays.toString(band.received('K', 0x64).get(0)));
        shadowOf(audio).setIsMusicActive(true);
        assertTrue(within(() -> band.received('K', 0x65).size() == 2));
        assertEquals("[1]", Arrays.toString(band.received('K', 0x65).get(1)));

        // the band's keys press the phone's media keys and set its volume, which the phone reports back
        for (int key = 0x02; key <= 0x06; key++) {
            int presses = 2 * (key - 1);
            band.send('K', key, new byte[0]);
            assertTrue(within(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == presses));
        }
        band.send('K', 0x07, new byte[] {9});
        assertTrue(within(() -> band.received('K', 0x66).size() == 2));
        assertEquals(Arrays.toString(new byte[] {(byte) max, 9}), Arrays.toString(band.received('K', 0x66).get(1)));
        band.send('K', 0x08, new byte[] {3});
        assertTrue(within(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3));
        List<Integer> pressed = new ArrayList<Integer>();
        for (KeyEvent event : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                pressed.add(event.getKeyCode());
            }
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS), pressed);
    }
}
