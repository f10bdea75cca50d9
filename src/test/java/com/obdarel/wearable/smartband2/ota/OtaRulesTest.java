package com.obdarel.wearable.smartband2.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.VersionUtil;
import com.obdarel.wearable.standin.StandInServers;
import com.ralsadex.fota.service.DownloadService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the firmware update rests on, apart from the band link (FirmwareUpdateTest has that). */
@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A package that asks the band of main code 150 to format ('!'06 = 1) and names no base version. */
    @Test
    public void formatFlagOfAPackageWithoutBaseVersionIsKept() throws Exception {
        WearableSettings.getInstance(app).setMainCodeVersion("MC150");
        Map<String, String> bases = VersionUtil.baseVersionMap;
        VersionUtil.baseVersionMap = new HashMap<String, String>();
        try {
            VersionUtil.parseOtaXml(new ByteArrayInputStream(
                    "<root><format_flag>1</format_flag></root>".getBytes(StandardCharsets.US_ASCII)));
            assertTrue(VersionUtil.isFormatEnable(app));
        } finally {
            // statics outlive a test here; the boot checks of a later test read this map
            VersionUtil.baseVersionMap = bases;
        }
    }

    /** The notification's resume with no task known (the service started anew) is let go. */
    @Test
    public void resumeWithoutAKnownTaskDoesNotStopTheService() throws Exception {
        FirmwareUpdateTest.phone(app);
        int requests = StandInServers.shared().fota.fileRequests().size();
        Robolectric.buildService(DownloadService.class,
                new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_RESUME_DOWNLOAD))
                .create().startCommand(0, 1);
        assertEquals(requests, StandInServers.shared().fota.fileRequests().size());
    }
}
