package com.obdarel.wearable.smartband2.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.WatchSettingsActivity;
import com.obdarel.wearable.standin.FotaServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * The firmware update's error path: a package already downloaded (as the download leaves it) is offered on the
 * settings screen from the update-available branch; the band refuses the first file's end, so the
 * update stops there, the screen offers a retry, and no usage report follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareUpdateTest.RealSleep.class)
public class FirmwareOtaFailureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bandRefusingAFileEndsTheUpdateWithARetry() throws Exception {
        FirmwareUpdateTest.phone(app);
        FotaServer server = StandInServers.shared().fota;
        Map<String, byte[]> files = FirmwareUpdateTest.firmwarePackage();
        server.placePackage("SM02-2AALBIG", "150", "160", files);
        File folder = FotaManager.getInstance(app).getSessionFolder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(folder, file.getKey()).toPath(), file.getValue());
        }
        WearableSettings.getInstance(app).setOtaCurefData("SM02-2AALBIG");

        StandInBand band = FirmwareUpdateTest.band(app, "C0:FF:EE:00:17:02", b -> b.answer('!', 0x02, new byte[] {0, -1})
                .answer('!', 0x01, new byte[] {0}).answer('!', 0x04, new byte[] {1}).answer('A', 0x03, new byte[] {5, 0, 0, 0}));
        assertTrue(TestBand.runUntil(app, () -> server.downloadRequests().size() == 1, 60000));

        WatchSettingsActivity screen = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        View update = screen.findViewById(R.id.version_update_key);
        TextView text = screen.findViewById(R.id.firmware_ota_text);
        assertTrue(TestBand.runUntil(app, () -> text.getText().toString().contains("(v160)"), 30000));
        update.performClick();

        assertTrue(TestBand.runUntil(app, () -> band.received('!', 0x04).size() == 1
                && app.getString(R.string.dfu_upgrade_failed).equals(text.getText().toString()), 60000));
        TestBand.runUntil(app, () -> false, 3000);
        assertEquals(1, band.received('!', 0x01).size());
        assertEquals(0, band.received('!', 0x05).size());
        assertEquals(0, band.received('A', 0x03).size());
        assertEquals(View.VISIBLE, update.getVisibility());
        assertNull(FirmwareUpdateTest.report(server, "5000"));
    }
}
