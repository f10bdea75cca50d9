package com.obdarel.wearable.smartband2.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.standin.FotaServer;
import com.obdarel.wearable.standin.StandInServers;
import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.utils.FotaPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The usage report's other start: the same watch connects again and no usage report went out for
 * over thirty days, so WatchCrashTask uploads the phone's record and then the watch's.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sameWatchAfterAMonthSendsBothRecords() throws Exception {
        FirmwareUpdateTest.phone(app);
        FotaServer server = StandInServers.shared().fota;
        // a FOTA task stored under download_id as the download job leaves it, and the watch known from before
        DownloadTask task = new DownloadTask();
        task.setId("1797000000000000001");
        task.setState("DOWNLOADED");
        task.setUpdateInfoJson("{\"fw_id\":\"FW0001\",\"fv\":\"150\",\"tv\":\"160\",\"files\":[]}");
        DownloadEngine.getInstance().init(app);
        DownloadEngine.getInstance().saveDownloadTask(task);
        FotaPref.getInstance(app).setString("download_id", task.getId());
        Tracker.setPrevWatchMacAddress(app, "C0:FF:EE:00:17:04");

        TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:17:04");
        assertTrue(TestBand.runUntil(app, () -> server.notifications().size() == 2, 30000));
        List<String> records = new ArrayList<String>();
        for (FotaServer.Notification n : server.notifications()) {
            assertEquals("5000", n.op);
            assertTrue(n.vkValid);
            assertEquals("160", n.params.get("tv"));
            records.add(n.statData);
        }
        // sent side by side, so in either order
        String joined = records.toString();
        assertTrue(joined, records.stream().anyMatch(r -> r.contains("<Phone><IMEI>490154203237518</IMEI>")));
        assertTrue(joined, records.stream().anyMatch(r -> r.contains("<Watch><BTMAC>C0FFEE001704</BTMAC>")));
        assertTrue(System.currentTimeMillis() - Tracker.getUserInfoUploadTime(app) < 60000);
    }
}
