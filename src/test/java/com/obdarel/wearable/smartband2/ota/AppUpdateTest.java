package com.obdarel.wearable.smartband2.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.obdarel.wearable.HttpClientTestRunner;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.MeActivity;
import com.obdarel.wearable.standin.ApkUpdateServer;
import com.obdarel.wearable.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/**
 * The Me screen asks the app-update server and offers the newer APK; with the
 * phone's storage full nothing is downloaded (error case), with room DownloadManager gets the APK's
 * address (Robolectric's DownloadManager records the request and downloads nothing).
 */
@RunWith(HttpClientTestRunner.class)
public class AppUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The Me screen on a phone on wifi; the system reports the network, so the screen checks for an update. */
    private MeActivity openMe() {
        ShadowLog.stream = System.out;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return me;
    }

    private static void clickOk() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerApkIsOfferedAndDownloaded() throws Exception {
        ApkUpdateServer server = StandInServers.shared().apkUpdate;
        server.offer("1.2.0", "PK stand-in apk 1.2.0".getBytes(StandardCharsets.US_ASCII));
        MeActivity me = openMe();
        View button = me.findViewById(R.id.version_update_key);
        // 1.2.0 (code 0x010200) is above the installed version code 1: the screen offers it
        assertTrue(TestBand.runUntil(app, () -> button.getVisibility() == View.VISIBLE, 10000));
        assertTrue(server.checks().get(0).contains("\"update\":\"" + app.getPackageName() + "@1\""));
        TextView version = me.findViewById(R.id.onetouch_fit_version_text);
        assertTrue(version.getText().toString(), version.getText().toString().contains("(v1.2.0)"));

        // the phone's storage is full: nothing is downloaded, the user is told
        button.performClick();
        clickOk();
        assertTrue(TestBand.runUntil(app, () -> app.getString(R.string.str_storage_not_enough)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        // with room, the next check offers it again and the download goes to the offered APK
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestBand.runUntil(app, () -> button.getVisibility() == View.VISIBLE, 10000));
        int fetched = server.downloads().size();
        button.performClick();
        clickOk();
        assertTrue(TestBand.runUntil(app, () -> shadowOf(dm).getRequestCount() == 1 && server.downloads().size() > fetched, 10000));
        String url = shadowOf(shadowOf(dm).getRequest(app.getSharedPreferences("apk_update_info", 0).getLong("key_cash_apk_download_id", -1))).getUri().toString();
        assertTrue(url, url.matches("http://[^/]+/apk/app_update-1\\.2\\.0\\.apk"));
        assertTrue(server.downloads().get(fetched).startsWith("GET "));
    }
}
