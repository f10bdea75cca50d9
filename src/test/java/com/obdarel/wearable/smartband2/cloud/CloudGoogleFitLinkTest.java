package com.obdarel.wearable.smartband2.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.googleFit.GoogleAccountStore;
import com.obdarel.wearable.smartband2.googleFit.GoogleFitActivity;
import com.obdarel.wearable.smartband2.googleFit.GoogleLoginActivity;
import com.obdarel.wearable.smartband2.ui.activities.CloudAccountActivity;
import com.obdarel.wearable.ui.activitys.MoveActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The cloud data sync, linking and disconnecting Google Fit, in a JVM of its own: the app's
 * singletons of an earlier test in the same JVM keep that test's application.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class CloudGoogleFitLinkTest {

    @Test
    public void linkAndDisconnectGoogleFit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = CloudUploadTest.loggedIn(app, cloud, "fit@example.com");
        GoogleAccountStore store = GoogleAccountStore.getInstance(app);

        GoogleLoginActivity page = CloudGoogleFitTest.signInFromAccountScreen(app, cloud, "walker@gmail.test");
        CloudGoogleFitTest.waitFor("bind", page::isFinishing);
        assertEquals("walker@gmail.test", cloud.googleFit(userId).get("accountName"));
        assertEquals(store.getAccessToken(), cloud.googleFit(userId).get("accessToken"));
        assertTrue(store.isTokenUploaded());

        // back on the account screen the linked address shows; disconnecting unbinds it
        cloud.clearRequestLog();
        CloudAccountActivity account = Robolectric.buildActivity(CloudAccountActivity.class).setup().get();
        // the screen's own status query (after its token refresh) is answered first, so its reply
        // can't link the account again behind the disconnect
        CloudGoogleFitTest.waitFor("status", () -> cloud.requestLog().stream().anyMatch(l -> l.contains("/googlefit/token/detail")));
        com.obdarel.wearable.TestBand.runUntil(app, () -> false, 1000);
        assertEquals("walker@gmail.test", ((TextView) account.findViewById(R.id.google_account_email_address)).getText().toString());
        assertTrue(account.findViewById(R.id.account_layout).performClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.disconnect_button).performClick());
        CloudGoogleFitTest.waitFor("disconnect", () -> cloud.googleFit(userId) == null && !store.isTokenUploaded());
        assertNull(store.getAccountEmail());
        assertEquals(account.getString(R.string.string_add_google_account),
                ((TextView) account.findViewById(R.id.google_account_email_label)).getText().toString());
    }
}
