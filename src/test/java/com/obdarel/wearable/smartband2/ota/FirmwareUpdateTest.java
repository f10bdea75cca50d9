package com.obdarel.wearable.smartband2.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The firmware download, update and usage report as the settings screen chains them: the update server offers a
 * package (check.php, download_request.php), the user downloads it (the files, notify.php), the
 * app sends it to the band ('!'02, 01, 03..., 04 per file, then the format flag 06 and 05), reads the band's crash and
 * app-entry counts ('A'03/02) and uploads them as the usage report (notify.php op 5000).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareUpdateTest.RealSleep.class)
public class FirmwareUpdateTest {

    /**
     * SystemClock.sleep blocks as on a phone (Robolectric's only moves its clock on): the settings
     * screen waits for the download with it. A fifth of the time, as TestBand.runUntil runs the
     * app's clock five times faster than real time.
     */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis / 5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    static byte[] firmware(String version, int size) {
        byte[] bytes = new byte[size];
        byte[] head = version.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(bytes, 0, 20, (byte) ' ');
        System.arraycopy(head, 0, bytes, 0, head.length);
        for (int i = 20; i < size; i++) {
            bytes[i] = (byte) (i * 7 + size);
        }
        return bytes;
    }

    /** The package of version 160: three firmware files and the M1 description with the boot bases. */
    static Map<String, byte[]> firmwarePackage() {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("M1_160.ota", firmware("M1160", 2600));
        files.put("S1_160.ota", firmware("S1160", 300));
        files.put("Q1_160.ota", firmware("Q1160", 250));
        files.put("M1_160.xml", ("<root><format_flag>0</format_flag><check_bin><name>uboot</name><base>100</base>"
                + "<name>bootload</name><base>100</base></check_bin></root>").getBytes(StandardCharsets.US_ASCII));
        return files;
    }

    /** The phone on wifi with room to spare, its identity readable, the manifest's permissions granted. */
    static void phone(Application app) throws Exception {
        ShadowLog.stream = System.out;
        TestBand.grantPermissions(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
    }

    /**
     * The band, connected, of main code 150 (reference SM02-2AALBIG by its series), boot versions
     * at the bases, 75 % battery: its answers are set once it is linked, then it drops out of range
     * and comes back, so the app reads them on the new link.
     */
    static StandInBand band(Application app, String address, java.util.function.Consumer<StandInBand> answers) {
        StandInBand band = TestBand.connect(app, "SMARTBAND2", address);
        band.answerText('W', 0x72, "MC150").answerText('W', 0x70, "UB100").answerText('W', 0x71, "BL100")
                .answer('W', 0x08, new byte[] {3});
        answers.accept(band);
        int logins = band.received('V', 0x02).size();
        band.drop();
        assertTrue("logged in again", TestBand.runUntil(app, () -> band.received('V', 0x02).size() > logins, 60000));
        return band;
    }

    /** The firmware files as the band received them in '!'03 packets (offset, data), a new file at offset 0. */
    static List<byte[]> received(StandInBand band) {
        List<byte[]> files = new ArrayList<byte[]>();
        ByteArrayOutputStream out = null;
        for (byte[] p : band.received('!', 0x03)) {
            int offset = (p[0] & 0xff) | (p[1] & 0xff) << 8 | (p[2] & 0xff) << 16;
            if (offset == 0) {
                out = new ByteArrayOutputStream();
                files.add(null);
            }
            assertEquals(out.size(), offset);
            out.write(p, 4, p.length - 4);
            files.set(files.size() - 1, out.toByteArray());
        }
        return files;
    }

    /** The update server's last report of this kind (op), or null. */
    static FotaServer.Notification report(FotaServer server, String op) {
        FotaServer.Notification found = null;
        for (FotaServer.Notification n : server.notifications()) {
            found = op.equals(n.op) ? n : found;
        }
        return found;
    }

    @Test
    public void packageIsDownloadedSentToTheBandAndReported() throws Exception {
        phone(app);
        FotaServer server = StandInServers.shared().fota;
        Map<String, byte[]> files = firmwarePackage();
        String fwId = server.placePackage("SM02-2AALBIG", "150", "160", "New steps counter", files);

        StandInBand band = band(app, "C0:FF:EE:00:17:01", b -> {
            // no package yet, then each start, end and completion accepted, then its counts
            b.answer('!', 0x02, new byte[] {0, -1}).answer('!', 0x01, new byte[] {0}).answer('!', 0x04, new byte[] {0})
                    .answer('A', 0x03, new byte[] {5, 0, 0, 0});
            byte[] entries = new byte[48];
            for (int i = 0; i < 12; i++) {
                entries[i * 4] = (byte) (i + 1);
            }
            b.answer('A', 0x02, entries);
        });
        // on connect the main code version leads to a check: 160 is offered
        assertTrue(TestBand.runUntil(app, () -> server.downloadRequests().size() == 1, 60000));
        assertEquals("150", server.checks().get(0).get("fv"));
        assertEquals(fwId, server.downloadRequests().get(0).get("fw_id"));

        WatchSettingsActivity screen = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        View update = screen.findViewById(R.id.version_update_key);
        TextView text = screen.findViewById(R.id.firmware_ota_text);
        assertTrue(TestBand.runUntil(app, () -> screen.findViewById(R.id.watch_ota_firmware_layout).getVisibility()
                == View.VISIBLE, 30000));
        assertTrue(text.getText().toString(), text.getText().toString().contains("(v160)"));
        update.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("New steps counter"));
        // the first file's connection drops after 1000 bytes: the download goes on from there
        server.cutNextDownload(1000);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the four files land in the package folder, checked against the check's checksums
        File folder = FotaManager.getInstance(app).getSessionFolder();
        assertTrue(TestBand.runUntil(app, () -> report(server, "1000") != null, 60000));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            assertArrayEquals(file.getValue(), Files.readAllBytes(new File(folder, file.getKey()).toPath()));
        }
        assertTrue(server.fileRequests().toString(), server.fileRequests().stream()
                .anyMatch(r -> r.startsWith("GET ") && r.endsWith("/M1_160.ota bytes=1000-")));

        // the app sends the three files to the band and completes the update
        assertTrue(TestBand.runUntil(app, () -> band.received('!', 0x05).size() == 1, 120000));
        assertEquals(3, band.received('!', 0x01).size());
        assertEquals(3, band.received('!', 0x04).size());
        List<byte[]> sent = received(band);
        assertEquals(3, sent.size());
        assertArrayEquals(files.get("M1_160.ota"), sent.get(0));
        assertArrayEquals(files.get("S1_160.ota"), sent.get(1));
        assertArrayEquals(files.get("Q1_160.ota"), sent.get(2));
        ProgressBar progress = screen.findViewById(R.id.ota_progressbar);
        String complete = app.getString(R.string.ota_upgrade_upload_complete1, "160");
        assertTrue(text.getText().toString(), TestBand.runUntil(app, () -> progress.getProgress() == 100
                && complete.equals(text.getText().toString()), 30000));
        assertArrayEquals(new byte[] {0}, band.received('!', 0x06).get(0));

        // the band's counts go to the update server as the usage report
        assertTrue(TestBand.runUntil(app, () -> report(server, "5000") != null, 30000));
        FotaServer.Notification report = report(server, "5000");
        assertTrue(report.vkValid);
        assertTrue(report.statData, report.statData.contains("<WatchCrashTimes>5</WatchCrashTimes>"));
        assertTrue(report.statData, report.statData.contains("<name>AIRLANE</name><entryTimes>12</entryTimes>"));
    }
}
