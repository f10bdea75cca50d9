package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.clock.AlarmSyncTest;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.standin.StandInBand;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Language: the band's list of languages is offered, and the one chosen is sent (W 0x01). */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void bandsLanguagesAreListedAndTheChosenOneIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        // the band reports its languages: 7-byte dial codes, the first one in use
        band.send('W', 0x0D, "*#0033#*#0049#".getBytes(StandardCharsets.US_ASCII));
        WearableSettings settings = WearableSettings.getInstance(app);
        // The list reaches WearableSettings after the frame is handled, so the test waits until it
        // is set.
        AlarmSyncTest.waitFor(app, () -> settings.getLanguageList() != null);
        assertEquals("Français", settings.getLanguage());

        Activity watchSettings = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        assertEquals("Français", ((TextView) watchSettings.findViewById(R.id.language_info)).getText().toString());
        watchSettings.findViewById(R.id.language_layout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(LanguageSettingsActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.language_list);
        // Two codes in the frame give two rows.
        assertEquals(2, list.getAdapter().getCount());
        int german = 0;
        // Rows are maps, so the row is found by its item_text label, not by a fixed position. If
        // the label were missing, the loop would run past the end and throw.
        while (!"Deutsch".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(german)).get("item_text"))) {
            german++;
        }
        list.performItemClick(null, german, german);
        // Choosing a row saves the language and finishes the screen.
        assertTrue(screen.isFinishing());
        assertEquals("Deutsch", settings.getLanguage());
        AlarmSyncTest.waitFor(app, () -> !band.received('W', 0x01).isEmpty());
        List<byte[]> sent = band.received('W', 0x01);
        // The newest W 0x01 frame must be exactly the second seven-byte code from the list, with
        // nothing around it.
        assertEquals("*#0049#", new String(sent.get(sent.size() - 1), StandardCharsets.US_ASCII));
    }
}
