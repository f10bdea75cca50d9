package com.obdarel.wearable.smartband2.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.standin.FotaServer;
import com.obdarel.wearable.standin.StandInServers;
import com.ralsadex.fota.service.FotaCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The firmware download's error path: the download servers fail, FotaManager's download ends unsuccessful
 * with the task kept (paused), and when the system reports the network again ServiceStartReceiver
 * has DownloadService resume it to the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareUpdateTest.RealSleep.class)
public class FotaResumeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void failedDownloadResumesWhenTheNetworkComesBack() throws Exception {
        FirmwareUpdateTest.phone(app);
        FotaServer server = StandInServers.shared().fota;
        Map<String, byte[]> files = FirmwareUpdateTest.firmwarePackage();
        server.placePackage("SM02-2AALBIG", "150", "160", files);
        // what pairing and the band's version answer leave
        Tracker.saveTracker(app, "SMARTBAND2", "C0:FF:EE:00:17:03", 1);
        WearableSettings.getInstance(app).setMainCodeVersion("MC150");
        // the check as FotaManager.getFotaVersion starts it
        app.startService(new Intent(app, FotaCheckService.class).setAction(FotaCheckService.ACTION_CHECK)
                .putExtra("check_type", "2"));
        assertTrue(TestBand.runUntil(app, () -> TestBand.sentBroadcasts(app).stream()
                .anyMatch(i -> FotaCheckService.ACTION_CHECK_FINISHED.equals(i.getAction())), 30000));
        assertEquals(1, server.downloadRequests().size());

        // both download servers fail the probes and the first file
        for (int i = 0; i < 4; i++) {
            server.failNext("/fw/", 503);
        }
        AtomicReference<Boolean> downloaded = new AtomicReference<Boolean>();
        new Thread(() -> downloaded.set(FotaManager.getInstance(app).downloadFotaVersion())).start();
        assertTrue(TestBand.runUntil(app, () -> downloaded.get() != null, 60000));
        assertFalse(downloaded.get());
        File folder = FotaManager.getInstance(app).getSessionFolder();
        assertEquals(0, folder.listFiles().length);

        // the network is back: the paused task goes on
        int requests = server.fileRequests().size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestBand.runUntil(app, () -> FirmwareUpdateTest.report(server, "1000") != null, 60000));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(folder, file.getKey()).toPath()));
        }
        assertTrue(server.fileRequests().size() > requests);
    }
}
