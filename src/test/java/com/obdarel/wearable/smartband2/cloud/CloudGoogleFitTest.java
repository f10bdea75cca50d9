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
 * The cloud data sync: Google Fit is linked from the account screen through the
 * third-party page (type 6) and bound on the stand-in cloud, then disconnected; the account
 * screen's status query keeps the phone's record in step with the cloud's.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class CloudGoogleFitTest {

    static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // TestBand paces the clock with real time, so the app's requests on their own threads keep up.
        assertTrue("timed out waiting for " + what,
                com.obdarel.wearable.TestBand.runUntil(RuntimeEnvironment.getApplication(), condition, 30000));
    }

    /** From the account screen to the sign-in page, signed in there as the page's form does. */
    static GoogleLoginActivity signInFromAccountScreen(Application app, CloudServer cloud, String google) {
        CloudAccountActivity account = Robolectric.buildActivity(CloudAccountActivity.class).setup().get();
        waitFor("status query", () -> cloud.requestLog().stream().anyMatch(l -> l.contains("/googlefit/token/detail")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.findViewById(R.id.account_layout).performClick());
        Intent fit = shadowOf(app).getNextStartedActivity();
        assertEquals(GoogleFitActivity.class.getName(), fit.getComponent().getClassName());
        GoogleFitActivity fitActivity = Robolectric.buildActivity(GoogleFitActivity.class, fit).setup().get();
        assertTrue(fitActivity.findViewById(R.id.sync_Bt).performClick());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertTrue(login.getStringExtra("URL").contains("type=6"));
        GoogleLoginActivity page = Robolectric.buildActivity(GoogleLoginActivity.class, login).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = page.findViewById(R.id.webView);
        assertEquals(login.getStringExtra("URL"), shadowOf(web).getLastLoadedUrl());
        // the page's form leads to the callback; the WebView reports it and hands over its body
        String callback = cloud.thirdPartySignIn("login.vendor.example", 6, google, "Fit User");
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, callback, null);
        client.onPageFinished(web, callback);
        shadowOf(Looper.getMainLooper()).idle();
        String html = cloud.callbackPage(callback);
        String body = html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>"));
        ((GoogleLoginActivity.GoogleWebViewBodyParse) shadowOf(web).getJavascriptInterface("googleWebViewBodyParse"))
                .googleBodyParse(body);
        return page;
    }

    /** A Google account bound to another user is refused (1801); a revoked one is cleared. */
    @Test
    public void usedOrRevokedGoogleAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = StandInServers.shared().cloud;
        int other = cloud.createAccount("other@example.com", "secret123");
        cloud.bindGoogleAccount(other, "shared@gmail.test");
        int userId = CloudUploadTest.loggedIn(app, cloud, "second@example.com");
        GoogleAccountStore store = GoogleAccountStore.getInstance(app);

        GoogleLoginActivity page = signInFromAccountScreen(app, cloud, "shared@gmail.test");
        waitFor("same-account dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.log_in_button) != null);
        assertNull(cloud.googleFit(userId));
        assertFalse(store.isTokenUploaded());
        assertFalse(page.isFinishing());

        // bound, then revoked at Google: the status query clears the phone's record and offers a reconnect
        cloud.bindGoogleAccount(userId, "mine@gmail.test");
        cloud.revokeGoogleAccess("mine@gmail.test");
        store.setTokenIsUpload(true);
        store.setAccountEmail("mine@gmail.test");
        Robolectric.buildActivity(CloudAccountActivity.class).setup();
        waitFor("reconnect dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.reconnect_button) != null);
        assertFalse(store.isTokenUploaded());
        assertNull(store.getAccountEmail());
        assertNotNull(cloud.googleFit(userId));
    }

    private static long count(CloudServer cloud, String path) {
        return cloud.requestLog().stream().filter(l -> l.contains(path)).count();
    }

    /** The main screen asks the cloud for the Google Fit binding at most once in six hours. */
    @Test
    public void mainScreenAsksForTheBindingEverySixHours() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = CloudUploadTest.loggedIn(app, cloud, "six@example.com");
        cloud.bindGoogleAccount(userId, "six@gmail.test");
        GoogleAccountStore store = GoogleAccountStore.getInstance(app);
        cloud.clearRequestLog();

        Robolectric.buildActivity(MoveActivity.class).setup();
        waitFor("status", () -> store.isTokenUploaded() && "six@gmail.test".equals(store.getAccountEmail()));
        Robolectric.buildActivity(MoveActivity.class).setup();
        waitFor("second token refresh", () -> count(cloud, "/account/refreshToken") == 2);
        StandInBand.runUntil(() -> false, 2000);
        assertEquals(1, count(cloud, "/googlefit/token/detail"));

        // the check compares wall-clock times (not Robolectric's clock): the last query is put six hours back
        store.setCheckTime(store.getCheckTime() - Duration.ofHours(6).plusMinutes(1).toMillis());
        Robolectric.buildActivity(MoveActivity.class).setup();
        waitFor("query after six hours", () -> count(cloud, "/googlefit/token/detail") == 2);
    }
}
