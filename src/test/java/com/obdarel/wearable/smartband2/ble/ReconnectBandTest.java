package com.obdarel.wearable.smartband2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A known band logs in at start and again after a drop; the watch screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectBandTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void knownBandLogsInAgainAfterADropAndTheWatchScreenShowsIt() {
        StandInBand band = TestBand.connect(app, "SMARTBAND2", ADDRESS);
        band.answer('W', 0x08, new byte[] {3});
        Activity watch = Robolectric.buildActivity(WatchActivity.class).setup().get();
        LinearLayout main = watch.findViewById(R.id.main_layout);
        assertEquals(R.id.watch_paired_layout, main.getChildAt(0).getId());

        band.drop();
        boolean[] shownDisconnected = {false};
        assertTrue("logged in again", TestBand.runUntil(app, () -> {
            int shown = main.getChildAt(0).getId();
            shownDisconnected[0] |= shown == R.id.watch_paired_disconnected_layout;
            return shownDisconnected[0] && shown == R.id.watch_paired_layout && band.received('V', 0x02).size() == 2
                    && WearableSettings.getInstance(app).getBatteryLevel() == 3;
        }, 60000));
        ImageView battery = watch.findViewById(R.id.battery_level_img);
        assertEquals(R.drawable.battery4, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }
}
