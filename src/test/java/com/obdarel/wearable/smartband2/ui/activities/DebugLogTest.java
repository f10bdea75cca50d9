package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.TestViews;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Debug screen and logs: ten taps open it, it sets the log level, runs the speed test, the band's files and the report are dumped, zipped and shared. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class DebugLogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void tenTapsOpenTheDebugScreenWhichSetsTheLogLevelAndSharesTheReport() throws Exception {
        TestBand.grantPermissions(app);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:24");
        Activity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            me.findViewById(R.id.onetouch_fit_layout).performClick();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DebugLogActivity.class.getName(), intent.getComponent().getClassName());
        Activity debug = Robolectric.buildActivity(DebugLogActivity.class, intent).setup().get();

        // Logging on at WARN.
        Switch logSwitch = debug.findViewById(R.id.log_switch);
        logSwitch.setChecked(true);
        ((Spinner) debug.findViewById(R.id.log_level)).setSelection(3);
        ShadowLooper.idleMainLooper();
        Logger logger = Logger.getInstance(app);
        assertTrue(logger.isLogEnabled());
        assertEquals(Log.WARN, logger.getLogLevel());

        // The speed test: ten full packets to the band.
        int before = band.received('N', 0x01).size();
        ((RadioButton) debug.findViewById(R.id.radioButton10Pkt)).setChecked(true);
        TestViews.withText(debug.getWindow().getDecorView(), "Start speed test").performClick();
        assertTrue(TestBand.runUntil(app, () -> band.received('N', 0x01).size() == before + 10, 20000));

        // The band's files: 8 bytes announced, asked for by offset, written, zipped and shared.
        band.answer('A', 0x20, new byte[] {0, 8, 0, 0, 0});
        band.answer('A', 0x21, "ABCD".getBytes("US-ASCII"));
        TestViews.withText(debug.getWindow().getDecorView(), "Send band files").performClick();
        try (ZipFile archive = new ZipFile(shared())) {
            String got = null;
            for (ZipEntry file : Collections.list(archive.entries())) {
                if (file.getName().startsWith("bandfs_")) {
                    got = new String(archive.getInputStream(file).readAllBytes(), "US-ASCII");
                }
            }
            assertEquals("ABCDABCD", got);
        }
        assertArrayEquals(new byte[] {4, 0, 0, 0}, band.received('A', 0x21).get(1));

        // The report: LogService writes the thread and memory dump, the storage folder is zipped and shared.
        TestViews.withText(debug.getWindow().getDecorView(), "Send report").performClick();
        try (ZipFile archive = new ZipFile(shared())) {
            assertTrue(archive.size() > 0);
        }
        File dump = new File(Logger.getLogFilePath("thread_time.txt"));
        assertTrue(TestBand.runUntil(app, () -> read(dump).contains("MemoryInfo:"), 10000));
    }

    /** The file the screen shares next. */
    private File shared() {
        List<Intent> started = new ArrayList<Intent>();
        assertTrue(TestBand.runUntil(app, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                started.add(next);
            }
            return !started.isEmpty();
        }, 20000));
        assertEquals(Intent.ACTION_SEND, started.get(0).getAction());
        return new File(((Uri) started.get(0).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }
}
