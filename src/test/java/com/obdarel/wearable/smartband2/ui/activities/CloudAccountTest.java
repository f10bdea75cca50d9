package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud account's jobs, each from its first screen against the stand-in cloud server: sign-up
 * with activation, password login with logout and token refresh, third-party login, and forgotten
 * and changed passwords. Each job also gets one wrong input and shows the screen's own message.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class CloudAccountTest {
    private Application app;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = StandInServers.shared().cloud;
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        // statics outlive a test: the login state is loaded from the fresh app's preferences, as at start
        CloudRequest.loadLoginState(app, false);
    }

    /** Lets the main looper and the requests' threads run until the condition holds. */
    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, StandInBand.runUntil(condition, 30000));
    }

    /** Clicks a view as a user can: only when it takes clicks. */
    private static void click(View view) {
        assertTrue("not clickable: " + view, view.isClickable());
        assertTrue(view.performClick());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Brings up the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        assertNotNull("no activity started", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished activity's result back to the activity that started it. */
    private static void returnResult(Activity caller, Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Reports the activity as the top of the running task, as the system does for the one in front. */
    private void inFront(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity.getClass());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void logIn(final CloudLoginActivity login, String email, String password) {
        type(login, R.id.email_ed, email);
        type(login, R.id.password_ed, password);
        click(login.findViewById(R.id.login_log_in));
    }

    private void waitForToast(Activity activity, int message) {
        final String text = activity.getString(message);
        waitFor(text, () -> text.equals(toast()));
    }

    /** Shows the captcha dialog's picture and types the characters it shows. */
    private void solveCaptcha() {
        final Dialog captcha = ShadowDialog.getLatestDialog();
        assertTrue(captcha.isShowing());
        final ImageView picture = captcha.findViewById(R.id.captcha_image_view);
        waitFor("captcha picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
        ((EditText) captcha.findViewById(R.id.image_code_ed)).setText(cloud.captchaCode(CloudRequest.captchaKey));
        click(captcha.findViewById(R.id.bt_senddactcode));
    }

    /**
     * The stand-in sign-in page, as the third-party screen's WebView would show it (Robolectric's
     * WebView loads nothing): the page leads to the url, the WebViewClient sees it load, and the
     * screen's script hands it the page's body as the server returns it.
     */
    private static void showPage(WebView web, String url, String html) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        String body = html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>"));
        ((CloudThirdWebActivity.ThirdWebViewBodyParse) shadowOf(web).getJavascriptInterface("thirdWebViewBodyParse"))
                .wvBodyParse(body);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A visitor who has set up a profile signs up from the login screen (as the Me screen
     * opens it): the address check sends a new address to registration; a password of letters
     * only is refused there, then the account is made, a new activation code is asked for through
     * the captcha dialog (its key, then its picture) and the code activates the account: the user
     * is logged in, the profile and avatar are on the cloud, and the new user goes on to the
     * personal info screen.
     */
    @Test
    public void signUp() throws Exception {
        String email = "new.user@mail.test";
        ProfilePrefs.getInstance(app).setProfileSet(true);
        final CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();

        // no one logged in on this phone: the sign-up tips first
        assertEquals(View.VISIBLE, login.findViewById(R.id.account_tips).getVisibility());
        click(login.findViewById(R.id.sign_create));
        type(login, R.id.email_ed, email);
        click(login.findViewById(R.id.login_log_in));
        waitFor("registration", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(email, registerIntent.getStringExtra("email_address"));
        assertEquals(2, registerIntent.getIntExtra("account_type", 0));

        final CloudNewUserRegisterActivity register = open(registerIntent);
        type(register, R.id.username_ed, "Newbie");
        type(register, R.id.password_ed, "onlyletters");
        click(register.findViewById(R.id.signup_join));
        TextView notice = register.findViewById(R.id.password_error_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(register.getString(R.string.str_register_password_error1), notice.getText().toString());
        assertFalse(cloud.hasAccount(email));

        type(register, R.id.password_ed, "secret123");
        click(register.findViewById(R.id.signup_join));
        waitFor("activation screen", () -> shadowOf(register).peekNextStartedActivityForResult() != null);
        assertTrue(cloud.hasAccount(email));
        assertFalse(cloud.isActivated(email));
        Intent activationIntent = shadowOf(register).getNextStartedActivityForResult().intent;
        final CloudNewUserActivationActivity activation = open(activationIntent);

        // a new code, through the captcha: its key, then its picture
        String firstCode = cloud.activationCode(email);
        click(activation.findViewById(R.id.email_resend));
        final Dialog captcha = ShadowDialog.getLatestDialog();
        solveCaptcha();
        waitFor("code sent", () -> !captcha.isShowing());
        String code = cloud.activationCode(email);
        assertFalse(code.equals(firstCode));

        // a photo the account's icon file holds goes to the new account
        File icon = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        type(activation, R.id.dactcode_ed, code);
        click(activation.findViewById(R.id.bt_activation));
        waitFor("activation", activation::isFinishing);
        final int userId = cloud.userId(email);
        waitFor("profile and avatar upload", () -> "Newbie".equals(cloud.profile(userId).get("nick_name"))
                && cloud.avatar(userId) != null);
        assertTrue(cloud.isActivated(email));

        returnResult(register, activationIntent, activation);
        returnResult(login, registerIntent, register);
        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        assertTrue(prefs.isLoggedIn());
        assertEquals(userId, prefs.getUserId());
        assertEquals(email, prefs.getUserName());
        assertTrue(cloud.isTokenValid(prefs.getAccessToken()));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /**
     * Log in with a password (a wrong one first, refused with the screen's message); the
     * state is saved and the profile change broadcast; the dashboard refreshes the token on start;
     * logging out from the Me screen ends the session on the cloud and here.
     */
    @Test
    public void logInRefreshAndLogOut() throws Exception {
        String email = "ann@mail.test";
        cloud.createAccount(email, "secret123", "Ann");
        final CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        click(login.findViewById(R.id.login_login));
        logIn(login, email, "wrong1234");
        waitForToast(login, R.string.str_login_username_or_password_error);
        final CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        assertFalse(prefs.isLoggedIn());

        logIn(login, email, "secret123");
        waitFor("login and first sync", login::isFinishing);
        assertTrue(prefs.isLoggedIn());
        assertEquals(cloud.userId(email), prefs.getUserId());
        assertEquals(email, prefs.getUserName());
        assertEquals(email, prefs.getLastLoginUserName());
        final String token = prefs.getAccessToken();
        assertTrue(cloud.isTokenValid(token));
        boolean broadcast = false;
        for (Intent sent : TestBand.sentBroadcasts(app)) {
            broadcast |= BroadcastActions.PROFILE_CHANGE_ACTION.equals(sent.getAction());
        }
        assertTrue(broadcast);

        Robolectric.buildActivity(MoveActivity.class).setup();
        waitFor("token refresh", () -> !token.equals(prefs.getAccessToken()));
        assertTrue(cloud.isTokenValid(prefs.getAccessToken()));

        final MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        inFront(me);
        final View logOut = me.findViewById(R.id.log_out_layout);
        assertEquals(View.VISIBLE, logOut.getVisibility());
        click(logOut);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("logout", () -> !prefs.isLoggedIn() && logOut.getVisibility() == View.GONE);
        assertEquals(0, cloud.sessionCount(email));
        assertFalse(CloudRequest.isLoggedIn());
    }

    /**
     * Third-party login. Google opens the account center's sign-in page; a callback page
     * whose sign-in is not finished is refused with the screen's message and the page is loaded
     * again; after signing in there, the callback's login JSON logs the user in. WeChat is not
     * installed, so its icon offers the download instead.
     */
    @Test
    public void thirdPartyLogin() throws Exception {
        final CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        click(login.findViewById(R.id.login_login));
        click(login.findViewById(R.id.imgvw_google_expand));
        Intent webIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        String page = CloudRequest.THIRD_PARTY_LOGIN_URL + "?type=6";
        assertEquals(page, webIntent.getStringExtra("url"));
        CloudThirdWebActivity third = open(webIntent);
        WebView web = third.findViewById(R.id.wv);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        String callback = cloud.thirdPartySignIn("login.cloudaccount.example", 6, "gina@mail.test", "Gina");
        String html = cloud.callbackPage(callback);
        showPage(web, callback, cloud.callbackPage(callback));
        assertEquals(third.getString(R.string.str_3rd_login_fail), toast());
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertFalse(third.isFinishing());

        showPage(web, callback, html);
        returnResult(login, webIntent, third);
        final CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        assertTrue(prefs.isLoggedIn());
        assertTrue(prefs.isThirdPartyLogin());
        assertEquals("gina@mail.test", prefs.getUserName());
        assertTrue(cloud.isTokenValid(prefs.getAccessToken()));
        waitFor("first sync", login::isFinishing);

        CloudLoginActivity again = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        click(again.findViewById(R.id.login_login));
        click(again.findViewById(R.id.imgvw_more));
        click(again.findViewById(R.id.imgvw_webchat));
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.str_notice_download_webchat), shadowOf(download).getMessage().toString());
        assertFalse(again.isFinishing());
    }

    /**
     * A forgotten password is reset with the safe code sent after the captcha (an address
     * typed wrong first is refused on the screen); the new password logs in; then the account
     * screen changes it (a wrong current password first gets the screen's message), and the new
     * tokens the change returns are kept.
     */
    @Test
    public void forgotResetAndChangePassword() throws Exception {
        String email = "bob@mail.test";
        cloud.createAccount(email, "secret123", "Bob");
        final CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        click(login.findViewById(R.id.login_login));
        click(login.findViewById(R.id.login_forgot_password));
        final CloudForgetPasswordActivity forget = open(shadowOf(app).getNextStartedActivity());
        type(forget, R.id.email_ed, "bob@mail");
        click(forget.findViewById(R.id.bt_refer));
        assertEquals(View.VISIBLE, forget.findViewById(R.id.email_error_notice).getVisibility());
        assertEquals(null, ShadowDialog.getLatestDialog());

        type(forget, R.id.email_ed, email);
        click(forget.findViewById(R.id.bt_refer));
        solveCaptcha();
        waitFor("reset screen", forget::isFinishing);
        Intent resetIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(email, resetIntent.getStringExtra("usr_email"));
        final CloudResetPasswordActivity reset = open(resetIntent);
        type(reset, R.id.verification_ed, cloud.safeCode(email));
        type(reset, R.id.password_ed, "newpass123");
        type(reset, R.id.confirm_password_ed, "newpass123");
        click(reset.findViewById(R.id.bt_refer));
        waitFor("reset", reset::isFinishing);
        assertTrue(cloud.checkPassword(email, "newpass123"));

        logIn(login, email, "newpass123");
        waitFor("login", login::isFinishing);

        CloudAccountActivity account = Robolectric.buildActivity(CloudAccountActivity.class).setup().get();
        assertEquals(email, ((TextView) account.findViewById(R.id.account_email_addr)).getText().toString());
        click(account.findViewById(R.id.account_change_password));
        final CloudChangePasswordActivity change = open(shadowOf(app).getNextStartedActivity());
        type(change, R.id.current_password_ed, "secret123");
        type(change, R.id.new_password_ed, "third1234");
        type(change, R.id.confirm_new_password_ed, "third1234");
        click(change.findViewById(R.id.bt_refer));
        waitForToast(change, R.string.str_enter_current_password_error);
        assertFalse(change.isFinishing());

        type(change, R.id.current_password_ed, "newpass123");
        click(change.findViewById(R.id.bt_refer));
        waitFor("change", change::isFinishing);
        assertTrue(cloud.checkPassword(email, "third1234"));
        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        assertTrue(cloud.isTokenValid(prefs.getAccessToken()));
        assertEquals(CloudRequest.getToken(), prefs.getAccessToken());
    }

    /**
     * The login replies the login screen handles besides a wrong password: a locked account, and
     * after three wrong passwords the captcha, where a wrong code is refused and the right one
     * logs in.
     */
    @Test
    public void loginReplies() throws Exception {
        cloud.createAccount("locked@mail.test", "secret123");
        cloud.lockAccount("locked@mail.test");
        cloud.createAccount("carl@mail.test", "secret123");
        final CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        click(login.findViewById(R.id.login_login));
        logIn(login, "locked@mail.test", "secret123");
        waitForToast(login, R.string.str_login_account_lock_error);

        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        for (int i = 0; i < CloudServer.CAPTCHA_AFTER_FAILURES; i++) {
            logIn(login, "carl@mail.test", "wrong" + i + "pass");
            waitForToast(login, R.string.str_login_username_or_password_error);
            ShadowToast.reset();
        }
        logIn(login, "carl@mail.test", "secret123");
        waitFor("captcha", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog captcha = ShadowDialog.getLatestDialog();
        ((EditText) captcha.findViewById(R.id.image_code_ed)).setText("none");
        click(captcha.findViewById(R.id.bt_senddactcode));
        waitForToast(login, R.string.str_login_verification_error);
        assertFalse(prefs.isLoggedIn());

        click(login.findViewById(R.id.login_log_in));
        waitFor("captcha again", captcha::isShowing);
        solveCaptcha();
        waitFor("login", login::isFinishing);
        assertEquals("carl@mail.test", prefs.getUserName());
    }

    /**
     * The address check both screens make: signing up with an address already used keeps the
     * login screen with its message; the forgotten-password screen refuses an address no account
     * has.
     */
    @Test
    public void addressChecks() throws Exception {
        cloud.createAccount("dora@mail.test", "secret123");
        final CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        click(login.findViewById(R.id.sign_create));
        type(login, R.id.email_ed, "dora@mail.test");
        click(login.findViewById(R.id.login_log_in));
        waitForToast(login, R.string.str_register_email_exist_error);
        assertEquals(null, shadowOf(login).getNextStartedActivityForResult());

        final CloudForgetPasswordActivity forget = Robolectric.buildActivity(CloudForgetPasswordActivity.class).setup().get();
        type(forget, R.id.email_ed, "nobody@mail.test");
        click(forget.findViewById(R.id.bt_refer));
        solveCaptcha();
        waitForToast(forget, R.string.str_user_not_exist_error);
        assertFalse(forget.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** A refresh the cloud refuses (the session ended there) logs the user out on the dashboard. */
    @Test
    public void refusedRefreshLogsOut() throws Exception {
        cloud.createAccount("eve@mail.test", "secret123");
        final CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        click(login.findViewById(R.id.login_login));
        logIn(login, "eve@mail.test", "secret123");
        waitFor("login", login::isFinishing);
        cloud.expireSessions("eve@mail.test");

        Robolectric.buildActivity(MoveActivity.class).setup();
        final CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        waitFor("logout", () -> !prefs.isLoggedIn());
        assertFalse(CloudRequest.isLoggedIn());
        assertEquals(-1, CloudRequest.getUserId());
    }

    /**
     * An account still waiting for activation: its login opens the activation screen, where a
     * wrong code is refused with the screen's message; leaving it, the login screen sends the
     * user straight back to activation for that address, and the right code logs the new user in.
     */
    @Test
    public void pendingActivation() throws Exception {
        cloud.createUnactivatedAccount("finn@mail.test", "secret123", "Finn");
        final CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        click(login.findViewById(R.id.login_login));
        logIn(login, "finn@mail.test", "secret123");
        waitFor("activation screen", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        CloudNewUserActivationActivity activation = open(shadowOf(login).getNextStartedActivityForResult().intent);
        type(activation, R.id.dactcode_ed, "1");
        click(activation.findViewById(R.id.bt_activation));
        waitForToast(activation, R.string.str_activation_fail);
        assertFalse(activation.isFinishing());
        assertFalse(CloudRequest.isLoggedIn());
        click(activation.findViewById(R.id.activation_back));

        final CloudLoginActivity again = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        Intent resume = shadowOf(again).getNextStartedActivityForResult().intent;
        final CloudNewUserActivationActivity resumed = open(resume);
        assertTrue(((TextView) resumed.findViewById(R.id.register_successful_info)).getText().toString()
                .endsWith("finn@mail.test"));
        type(resumed, R.id.dactcode_ed, cloud.activationCode("finn@mail.test"));
        click(resumed.findViewById(R.id.bt_activation));
        waitFor("activation", resumed::isFinishing);
        returnResult(again, resume, resumed);
        assertTrue(CloudLoginPrefs.getInstance(app).isLoggedIn());
        assertTrue(cloud.isActivated("finn@mail.test"));
        assertEquals(PersonalInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The reset screen's refusals: a confirmation that differs is cleared without asking the
     * cloud, and a wrong safe code shows its message once and keeps the screen.
     */
    @Test
    public void refusedSafeCode() throws Exception {
        cloud.createAccount("gus@mail.test", "secret123");
        CloudResetPasswordActivity reset = open(new Intent(app, CloudResetPasswordActivity.class)
                .putExtra("usr_email", "gus@mail.test"));
        type(reset, R.id.verification_ed, "1");
        type(reset, R.id.password_ed, "newpass123");
        type(reset, R.id.confirm_password_ed, "newpass124");
        click(reset.findViewById(R.id.bt_refer));
        assertEquals(reset.getString(R.string.str_repeat_password_error), toast());
        assertEquals("", ((EditText) reset.findViewById(R.id.confirm_password_ed)).getText().toString());

        ShadowToast.reset();
        type(reset, R.id.confirm_password_ed, "newpass123");
        click(reset.findViewById(R.id.bt_refer));
        waitForToast(reset, R.string.str_login_verification_error);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(reset.isFinishing());
        assertTrue(cloud.checkPassword("gus@mail.test", "secret123"));
    }
}
