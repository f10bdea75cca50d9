/*
 * Runs the smart band app's cloud sign-in screen, in two modes: register, which asks only for an
 * email or phone number and checks it is free, and log in, which also sends a password. A click
 * listener routes each button to these flows, and network replies come back on one main-thread
 * Handler that also drives timeouts, captcha and activation dialogs, and the count of sync
 * results. After a login succeeds, the user's tokens are saved and a sync of profile, settings,
 * alarms and recent fitness data starts. The screen closes when six sync results have arrived or
 * when the 60-second timeout fires.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.AchievementSync;
import com.obdarel.wearable.smartband2.cloud.AlarmSync;
import com.obdarel.wearable.smartband2.cloud.CloudDashboardRequest;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudProfileRequest;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.CloudSessionUtil;
import com.obdarel.wearable.smartband2.cloud.CloudTargetManager;
import com.obdarel.wearable.smartband2.cloud.CloudUserHealthRequest;
import com.obdarel.wearable.smartband2.cloud.CloudWorkoutRequest;
import com.obdarel.wearable.smartband2.cloud.HttpRequestTask;
import com.obdarel.wearable.smartband2.cloud.TimelineRequest;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.sleep.SleepDataOperations;
import com.obdarel.wearable.smartband2.cloud.sport.SportDataOperations;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.ui.menu.SendActivationCodeDialog;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.wxapi.WXEntryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudLoginFragment extends Fragment {
    /**
     * Log tag; also sent as the "parent_tag" extra to the personal-info and activation activities.
     */
    private final String TAG = "CloudLoginActivityTag";
    /**
     * Static, so the register-or-login choice outlives this fragment instance; 0 selects the login
     * view and 1 the register view in onResume, and onDestroy resets it to 0.
     */
    private static int loginMode = 0;
    /**
     * Set only after a register or activation result, and read by onLoginSuccess and finishLogin
     * to send a new account to personal info instead of syncing; login replies and third-party
     * results clear it.
     */
    public static boolean isNewUserFlow = false;
    /**
     * Shared 60-second delay for the MSG_HAND_SHAKE and MSG_FINISH_LOGIN timeouts.
     */
    private final long timeoutMillis = 60000l;
    private LinearLayout titleBar;
    private LinearLayout accountLayout;
    private RelativeLayout accountTips;
    private Button skipButton;
    private Button signSkipButton;
    private Button signCreateButton;
    private LinearLayout thirdLoginLayout;
    private LinearLayout passwordLayout;
    private RelativeLayout thirdMoreLayout;
    private LinearLayout thirdAppLayout;
    private ImageButton backButton;
    private Button registerButton;
    private Button loginButton;
    private Button logInButton;
    private Button forgotPasswordButton;
    private TextView emailErrorNotice;
    private TextView passwordErrorNotice;
    private TextView thirdLoginTip;
    private ImageView googleIcon;
    private ImageView facebookIcon;
    private ImageView twitterIcon;
    private ImageView qqIcon;
    private ImageView sinaIcon;
    private ImageView webchatIcon;
    private ImageView googleExpandIcon;
    private ImageView facebookExpandIcon;
    private ImageView twitterExpandIcon;
    private ImageView moreIcon;
    private ImageView loginLine;
    private ImageView registerLine;
    private EditText emailField;
    private EditText passwordField;
    private LoginClickListener clickListener;
    private ProgressDialog waitDialog;
    private ProgressDialog loginProgressDialog;
    /**
     * True while the login view (with its password row) is shown; setUserVisibleHint shows the
     * keyboard only when this is false.
     */
    private boolean isLoginMode = false;
    private boolean isUserVisible = false;
    /**
     * Becomes true for results from the web third-party flow or a pending login JSON, and is
     * stored by saveLoginPreferences.
     */
    private boolean isThirdPartyLogin = false;
    /**
     * Raw login reply passed to the two-argument constructor; onCreateView processes it once the
     * views exist.
     */
    private String pendingLoginJson;
    /**
     * Caller tag; "WelcomeSmartband" makes finishLogin and skipLogin open another activity, and
     * any other value (including null) just finishes the host activity.
     */
    private String parentTag;
    private ImageView connectingImage;
    private Animation connectingAnimation;

    /**
     * Per-stream watermarks loaded from preferences when the same user logs in again;
     * syncCloudDataToLocal uses them to choose each fetch range, and zero means "no watermark".
     */
    private long lastHeartRateUpdate = 0;
    private long lastDashboardUpdate = 0;
    private long lastTimelineUpdate = 0;
    private long lastWorkoutId = 0;
    /**
     * Static count of sync result messages; when it reaches 6 the login is finished, and startSync
     * and both finish paths reset it to 0.
     */
    private static int SYNCRETRUNCOUNT;
    /**
     * Language codes that have their own download page; any other device language falls back to
     * "en" in showWechatDownloadDialog.
     */
    private static String[] LANGUAGES = { "zh", "en", "th", "id", "vi", "ms", "ja", "ko", "pt", "es", "pl", "it", "ru", "hi", "ar", "he", "tr"};
    /**
     * Captcha dialog created lazily and then reused, so it keeps the click listener it was first
     * built with.
     */
    private SendActivationCodeDialog activationDialog;

    /**
     * Timeout and reset for a pending request: it dismisses the wait dialog, stops the spinner and
     * restores the main button.
     */
    private static final int MSG_HAND_SHAKE = 1;
    private static final int MSG_FINISH_LOGIN = 16;
    private static final int MSG_REGISTER = 33;
    /**
     * The six *_FINISHED codes from here to MSG_GET_ALL_RECORDS_FINISHED all go to the same
     * counting case in the handler.
     */
    private static final int MSG_GET_USER_HEALTH_FINISHED = 61603;
    private static final int MSG_GET_USER_DASHBOARD_FINISHED = 61604;
    private static final int MSG_GET_USER_TIMELINE_FINISHED = 61605;
    private static final int MSG_SHOW_KEYBOARD = 61606;
    private static final int MSG_GET_ACCOUNT_PROFILE_FINISHED = 61608;
    private static final int MSG_GET_USER_WORKOUT_FINISHED = 61607;
    private static final int MSG_GET_PERSONAL_CONFIG_FINISHED = 61609;
    private static final int MSG_GET_ALL_RECORDS_FINISHED = 65410;
    /**
     * When this arrives, the handler stops the first timeout and starts syncCloudDataToLocal.
     */
    private static final int MSG_GET_LASTUPDATE_TIMESTAMP = 21845;

    /**
     * Captcha retry for a server status of -4: it resends the login with the code typed in the
     * dialog and then closes the dialog; an empty code does nothing.
     */
    private class ResendCodeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "SendActivationCodeDialogListener onClick");
            if (activationDialog != null && activationDialog.getImageCode() != null
                    && !activationDialog.getImageCode().isEmpty()) {
                login(activationDialog.getImageCode());
                activationDialog.dismiss();
            }
        }

    }

    /**
     * Sends the email field and the typed captcha to
     * CloudNewUserActivationActivity.sendActivationCode, with replies going to this fragment's
     * handler; the dialog stays open.
     */
    private class ActivationCodeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "SendActivationCodeDialogListener onClick");
            if (activationDialog != null && activationDialog.getImageCode() != null
                    && !activationDialog.getImageCode().isEmpty()) {
                CloudNewUserActivationActivity.sendActivationCode(getActivity(), handler,
                        emailField.getText().toString(), activationDialog.getImageCode());

            }
        }

    }

    /**
     * The main button looks active only while it is clickable; these two helpers keep its
     * clickable state and its style in step.
     */
    private void enableLoginButton() {
        logInButton.setClickable(true);
        logInButton.setBackgroundResource(R.drawable.button_blue);
        logInButton.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void disableLoginButton() {
        logInButton.setClickable(false);
        logInButton.setBackgroundResource(R.color.transparent);
        logInButton.setTextColor(getResources().getColor(R.color.color_hint_content_text));
    }

    /**
     * Register mode needs only a non-empty email field; login mode also needs a non-empty
     * password, and otherwise the button is disabled.
     */
    private void updateLoginButtonState() {
        if(isPasswordLayoutHidden() && null != emailField && null != emailField.getText() && emailField.getText().length() > 0) {
            enableLoginButton();
        } else if(!isPasswordLayoutHidden() && null != emailField && null != emailField.getText() && emailField.getText().length() > 0
                && null != passwordField && null != passwordField.getText() && passwordField.getText().length() > 0) {
            enableLoginButton();
        } else {
            disableLoginButton();
        }
    }

    /**
     * One listener serves every button and icon; it dispatches on the view id.
     */
    private class LoginClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.sign_skip:
            case R.id.login_skip:
                skipLogin();
                break;
            // Both "create" and the login tab set the static loginMode before redrawing, so
            // onResume later shows the same view again.
            case R.id.sign_create:
                loginMode = 1;
                showRegisterView();
                hideConnecting();
                break;
            case R.id.login_login:
                loginMode = 0;
                showLoginView();
                hideConnecting();
                break;
            // Opens password recovery on top of this screen without an animation; this fragment
            // stays as it is.
            case R.id.login_forgot_password:
                Intent forgetIntent = new Intent(getActivity(), CloudForgetPasswordActivity.class);
                forgetIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(forgetIntent);
                break;
            // If a registration is already waiting for activation, this goes straight to the
            // activation screen; otherwise it shows the sign-up tips panel and hides the keyboard.
            case R.id.login_register:
                loginMode = 1;
                if (CloudLoginPrefs.getInstance(getActivity()).isNewUserActivated()) {
                    openActivation(false);
                } else {
                    titleBar.setBackgroundResource(R.color.bg_login_signup);
                    accountLayout.setVisibility(View.GONE);
                    accountTips.setVisibility(View.VISIBLE);
                    loginButton.setTextColor(getResources().getColor(R.color.clock_gray));
                    registerButton.setTextColor(getResources().getColor(android.R.color.white));
                    loginLine.setVisibility(View.INVISIBLE);
                    registerLine.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                hideConnecting();
                break;
            // Without a network only a toast is shown. The password row's visibility picks the
            // step: hidden means register "next", shown means log in.
            case R.id.login_log_in:
                if (NetworkUtil.isNetworkConnected(getActivity())) {
                    if (isPasswordLayoutHidden()) {
                        handleNextClick();
                    } else {
                        handleLoginClick();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            getActivity().getResources().getString(R.string.str_network_no_connection),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // Each provider has a small icon and an expanded icon, and both open the web login
            // with the same numeric type.
            case R.id.imgvw_twitter_expand:
            case R.id.imgvw_twitter:
                openThirdPartyLogin(5);
                break;
            case R.id.imgvw_facebook_expand:
            case R.id.imgvw_facebook:
                openThirdPartyLogin(4);
                break;
            case R.id.imgvw_google_expand:
            case R.id.imgvw_google:
                openThirdPartyLogin(6);
                break;
            // The "more" icon swaps the short provider row for the full list; showThirdPartyLogin
            // swaps it back.
            case R.id.imgvw_more:
                thirdMoreLayout.setVisibility(View.GONE);
                thirdAppLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.imgvw_qq:
                openThirdPartyLogin(2);
                break;
            case R.id.imgvw_sinaweb:
                openThirdPartyLogin(1);
                break;
            // WeChat goes through the native app flow with type 3, not through the web page used
            // by the other providers.
            case R.id.imgvw_webchat:
                loginWithWechat(3);
                break;
            // Back button: returns to the welcome screen when isGif is set, otherwise just closes
            // the host activity.
            case R.id.login_back:
                skipToWelcome();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Register layout: the password row is GONE, which is the signal isPasswordLayoutHidden and
     * the button checks rely on, and the main button reads "next".
     */
    private void showRegisterView() {
        accountLayout.setVisibility(View.VISIBLE);
        accountTips.setVisibility(View.GONE);
        titleBar.setBackgroundResource(R.color.bg_login_signup);
        emailField.requestFocus();
        loginButton.setTextColor(getResources().getColor(R.color.clock_gray));
        registerButton.setTextColor(getResources().getColor(android.R.color.white));
        loginLine.setVisibility(View.INVISIBLE);
        registerLine.setVisibility(View.VISIBLE);
        // Hiding this row switches the mode for the text watchers, the handler's button label and
        // the click dispatch.
        passwordLayout.setVisibility(View.GONE);
        thirdLoginLayout.setGravity(Gravity.TOP);
        showThirdPartyLogin();
        logInButton.setText(getResources().getString(R.string.login_submit_next));
        emailErrorNotice.setVisibility(View.INVISIBLE);
        passwordErrorNotice.setVisibility(View.INVISIBLE);
        thirdLoginTip.setText(getResources().getString(R.string.login_signup_third));
        updateLoginButtonState();
        isLoginMode = false;
        // Posted rather than called so the keyboard request runs on a later pass of the main
        // looper, after the focus request above.
        handler.sendEmptyMessage(MSG_SHOW_KEYBOARD);
        Log.i("username", "register UI " + emailField.getText().toString());
    }

    /**
     * Login layout: the password row is shown, the keyboard is hidden, and an empty email field is
     * filled with the last user name that logged in successfully.
     */
    private void showLoginView() {
        accountLayout.setVisibility(View.VISIBLE);
        accountTips.setVisibility(View.GONE);
        titleBar.setBackgroundResource(R.color.bg_login_login);
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        loginButton.setTextColor(getResources().getColor(android.R.color.white));
        loginLine.setVisibility(View.VISIBLE);
        registerLine.setVisibility(View.INVISIBLE);
        registerButton.setTextColor(getResources().getColor(R.color.clock_gray));
        passwordLayout.setVisibility(View.VISIBLE);
        thirdLoginLayout.setGravity(Gravity.BOTTOM);
        showThirdPartyLogin();
        logInButton.setText(getResources().getString(R.string.menu_str_login));
        emailErrorNotice.setVisibility(View.INVISIBLE);
        passwordErrorNotice.setVisibility(View.INVISIBLE);
        thirdLoginTip.setText(getResources().getString(R.string.login_login_third));
        updateLoginButtonState();
        isLoginMode = true;
        Log.i("username", "Log in UI " + emailField.getText().toString());
        // Prefills only an empty field, so text the user has already typed is kept.
        if(emailField.getText().toString().equals("")) {
            Log.i("username", "Log in UI eEmals = null");
            String lastUserName = CloudLoginPrefs.getInstance(getActivity()).getLastLoginUserName();
            emailField.setText(lastUserName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Both static and instance flags are reset each time the view is built, because the static
        // isNewUserFlow can outlive an earlier instance.
        isNewUserFlow = false;
        isUserVisible = false;
        final LinearLayout loginLayout = (LinearLayout)view.findViewById(R.id.login_layout);
        // Touching empty layout space closes the keyboard; returning false lets the touch still
        // reach the layout.
        loginLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(loginLayout.getWindowToken(), 0);
                return false;
            }
        });
        backButton = (ImageButton) view.findViewById(R.id.login_back);
        registerButton = (Button) view.findViewById(R.id.login_register);
        loginButton = (Button) view.findViewById(R.id.login_login);
        emailField = (EditText) view.findViewById(R.id.email_ed);
        // Every edit hides both error notices and re-applies the rule from updateLoginButtonState.
        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                emailErrorNotice.setVisibility(View.INVISIBLE);
                passwordErrorNotice.setVisibility(View.INVISIBLE);
                if(null != s && s.length() > 0) {
                    // Reads as: register mode, or login mode with a non-empty password, because &&
                    // binds tighter than ||.
                    if(isPasswordLayoutHidden() || !isPasswordLayoutHidden() && (null != passwordField
                            && null != passwordField.getText() && passwordField.getText().length() > 0)) {
                        enableLoginButton();
                    } else {
                        disableLoginButton();
                    }
                } else {
                    disableLoginButton();
                }
            }
        });
        emailErrorNotice = (TextView) view.findViewById(R.id.email_error_notice);

        passwordField = (EditText) view.findViewById(R.id.password_ed);
        // The password watcher enables the button only when both fields have text; it does not
        // check the mode, because the password can only be typed while its row is shown.
        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordErrorNotice.setVisibility(View.INVISIBLE);
                if (null != s && s.length() > 0) {
                    if (null != emailField && null != emailField.getText() && emailField.getText().length() > 0) {
                        enableLoginButton();
                    } else {
                        disableLoginButton();
                    }
                } else {
                    disableLoginButton();
                }
            }
        });
        passwordErrorNotice = (TextView) view.findViewById(R.id.password_error_notice);
        thirdLoginTip = (TextView) view.findViewById(R.id.login_3rd);
        forgotPasswordButton = (Button) view.findViewById(R.id.login_forgot_password);

        titleBar = (LinearLayout) view.findViewById(R.id.login_title_bar);
        passwordLayout = (LinearLayout) view.findViewById(R.id.login_password_layout);
        thirdLoginLayout = (LinearLayout) view.findViewById(R.id.login_3rd_layout);
        logInButton = (Button) view.findViewById(R.id.login_log_in);
        skipButton = (Button) view.findViewById(R.id.login_skip);
        googleIcon = (ImageView) view.findViewById(R.id.imgvw_google);
        facebookIcon = (ImageView) view.findViewById(R.id.imgvw_facebook);
        twitterIcon = (ImageView) view.findViewById(R.id.imgvw_twitter);
        qqIcon = (ImageView) view.findViewById(R.id.imgvw_qq);
        sinaIcon = (ImageView) view.findViewById(R.id.imgvw_sinaweb);
        webchatIcon = (ImageView) view.findViewById(R.id.imgvw_webchat);
        moreIcon = (ImageView) view.findViewById(R.id.imgvw_more);
        loginLine = (ImageView) view.findViewById(R.id.login_login_line);
        registerLine = (ImageView) view.findViewById(R.id.login_register_line);
        thirdMoreLayout = (RelativeLayout) view.findViewById(R.id.third_more_layout);
        thirdAppLayout = (LinearLayout) view.findViewById(R.id.third_app_layout);
        facebookExpandIcon = (ImageView) view.findViewById(R.id.imgvw_facebook_expand);
        twitterExpandIcon = (ImageView) view.findViewById(R.id.imgvw_twitter_expand);
        googleExpandIcon = (ImageView) view.findViewById(R.id.imgvw_google_expand);
        connectingImage = (ImageView) view.findViewById(R.id.roate_connecting_image);
        accountLayout = (LinearLayout) view.findViewById(R.id.account_layout);
        accountTips = (RelativeLayout) view.findViewById(R.id.account_tips);
        signSkipButton = (Button) view.findViewById(R.id.sign_skip);
        signCreateButton = (Button) view.findViewById(R.id.sign_create);

        // All clicks go through the single listener created here.
        clickListener = new LoginClickListener();
        if (null != clickListener) {
            backButton.setOnClickListener(clickListener);
            registerButton.setOnClickListener(clickListener);
            loginButton.setOnClickListener(clickListener);
            logInButton.setOnClickListener(clickListener);
            skipButton.setOnClickListener(clickListener);
            forgotPasswordButton.setOnClickListener(clickListener);
            googleIcon.setOnClickListener(clickListener);
            facebookIcon.setOnClickListener(clickListener);
            twitterIcon.setOnClickListener(clickListener);
            qqIcon.setOnClickListener(clickListener);
            sinaIcon.setOnClickListener(clickListener);
            webchatIcon.setOnClickListener(clickListener);
            moreIcon.setOnClickListener(clickListener);
            signSkipButton.setOnClickListener(clickListener);
            signCreateButton.setOnClickListener(clickListener);
            googleExpandIcon.setOnClickListener(clickListener);
            facebookExpandIcon.setOnClickListener(clickListener);
            twitterExpandIcon.setOnClickListener(clickListener);
        }
        // The button starts disabled until a text watcher or updateLoginButtonState enables it.
        logInButton.setClickable(false);

        // A login reply given to the constructor is handled only after the views are bound,
        // because onLoginSuccess reads emailField. It is counted as a third-party login.
        if (null != pendingLoginJson) {
            if (handleLoginResponse(pendingLoginJson)) {
                isThirdPartyLogin = true;
                onLoginSuccess();
            }
        }

        return view;
    }

    /**
     * With no stored user id set, the sign-up tips panel is shown in place of the form; otherwise
     * the static loginMode chooses the login or register view.
     */
    @Override
    public void onResume() {
        Logger.log(TAG,"---onResume---");
        super.onResume();
        Log.d(TAG, "isNeedMoveVistorDataToCurrUser result:"+isNoLoggedInUser());
        if(isNoLoggedInUser()) {
            titleBar.setBackgroundResource(R.color.bg_login_signup);
            accountLayout.setVisibility(View.GONE);
            accountTips.setVisibility(View.VISIBLE);
            loginButton.setTextColor(getResources().getColor(R.color.clock_gray));
            registerButton.setTextColor(getResources().getColor(android.R.color.white));
            loginLine.setVisibility(View.INVISIBLE);
            registerLine.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }  else {
            if(0 == loginMode){
                showLoginView();
            }  else if (1 == loginMode) {
                showRegisterView();
            }
        }
    }

    /**
     * If no user has logged in yet but a registration is still waiting for activation, the
     * activation screen opens at once.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.log(TAG, "---onActivityCreated---");
        isLoginMode = false;
        if (isNoLoggedInUser() && CloudLoginPrefs.getInstance(getActivity()).isNewUserActivated()) {
            openActivation(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Can run before onCreateView, so emailField is null-checked. On becoming visible with no
     * profile set, the register field gets focus and the keyboard; on hiding, the keyboard is
     * closed only when isGif is set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && !ProfilePrefs.getInstance(getActivity()).isProfileSet()) {
            isUserVisible = true;
            if (null != emailField && !isLoginMode) {
                Logger.log(TAG, "setUserVisibleHint show");
                emailField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailField, 0);
            }
        } else if (!isVisibleToUser) {
            Logger.log(TAG, "setUserVisibleHint hide_false");
            isUserVisible = false;
            if (WearableSettings.getInstance(getActivity())
                    .isGif()) {
                if (null != emailField && null != getActivity()) {
                    emailField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // Returns the shared mode to login so the next instance starts on the login view.
        loginMode = 0;
        super.onDestroy();
    }

    /**
     * Needs passwordLayout, so it can only be called after onCreateView.
     */
    public boolean isPasswordLayoutHidden() {
        return View.GONE == passwordLayout.getVisibility();
    }

    /**
     * Runs on the main thread and receives network replies as well as its own delayed timeout
     * messages. Any exception in a case is caught and printed, so one bad message does not stop
     * the loop.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log(TAG, "handleMessage " + msg.what);
            try {
                switch (msg.what) {
                // The removeMessages call also cancels any second copy of this timeout that is
                // still queued.
                case MSG_HAND_SHAKE:
                    handler.removeMessages(MSG_HAND_SHAKE);
                    if (null != waitDialog && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    hideConnecting();
                    logInButton.setText(getResources().getString(isPasswordLayoutHidden()
                            ? R.string.login_submit_next : R.string.menu_str_login));
                    logInButton.setClickable(true);
                    break;
                // Each finished stream adds one; example: dashboard, timeline, health, workout,
                // profile and all-records replies make six, which finishes the login early and
                // cancels the 60-second MSG_FINISH_LOGIN.
                case MSG_GET_USER_HEALTH_FINISHED:
                case MSG_GET_USER_DASHBOARD_FINISHED:
                case MSG_GET_USER_TIMELINE_FINISHED:
                case MSG_GET_USER_WORKOUT_FINISHED:
                case MSG_GET_ACCOUNT_PROFILE_FINISHED:
                case MSG_GET_ALL_RECORDS_FINISHED:
                    SYNCRETRUNCOUNT ++;
                    Logger.log(TAG, "mSyncRetrunAccount : " + SYNCRETRUNCOUNT);
                    // finishLogin runs only if the progress dialog is still showing, so a count
                    // reached after the timeout has already fired does not close the screen twice.
                    if(SYNCRETRUNCOUNT >= 6){
                        SYNCRETRUNCOUNT = 0;
                        handler.removeMessages(MSG_FINISH_LOGIN);
                        if (null != loginProgressDialog && loginProgressDialog.isShowing()) {
                            loginProgressDialog.dismiss();
                            finishLogin();
                        }
                    }
                    break;
                // Another screen sends this to open activation without an error flag.
                case MSG_REGISTER:
                    openActivation(false);
                    break;
                // Timeout path: the sync progress dialog is still up after 60 seconds, so the
                // login finishes with whatever data has arrived.
                case MSG_FINISH_LOGIN:
                    if (null != loginProgressDialog && loginProgressDialog.isShowing()) {
                        loginProgressDialog.dismiss();
                        SYNCRETRUNCOUNT = 0;
                        finishLogin();
                    }
                    break;
                // Requires the fragment to be attached, since getActivity() is used; if it is not,
                // the exception goes to the catch below.
                case MSG_SHOW_KEYBOARD:
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(emailField, 0);
                    break;
                // Stores a flag that the personal config check has completed.
                case MSG_GET_PERSONAL_CONFIG_FINISHED:
                    CloudLoginPrefs.getInstance(getActivity()).setProfileSettingsSynced(true);
                    break;
                // Codes 65280 and 65535 both close the captcha dialog, clear the
                // pending-activation flag and open activation; only 65535 passes the error flag.
                case 65280:
                    if (null != activationDialog && activationDialog.isShowing()) {
                        activationDialog.dismiss();
                    }
                    CloudLoginPrefs.getInstance(getActivity()).setNewUserActivated(false);
                    openActivation(false);
                    break;
                case 65535:
                    if (null != activationDialog && activationDialog.isShowing()) {
                        activationDialog.dismiss();
                    }
                    CloudLoginPrefs.getInstance(getActivity()).setNewUserActivated(false);
                    openActivation(true);
                    break;
                // Cancels the 60-second MSG_FINISH_LOGIN posted by startSync; syncCloudDataToLocal
                // then posts a fresh one for the data fetches.
                case MSG_GET_LASTUPDATE_TIMESTAMP:
                    handler.removeMessages(MSG_FINISH_LOGIN);
                    Log.d(TAG, "handleMessage MSG_GET_LASTUPDATE_TIMESTAMP");
                    syncCloudDataToLocal();
                    break;
                // Any other code is treated as a server reply whose obj holds JSON with a "status"
                // field.
                default:
                    dealWithServerErrorCode(getActivity(), msg.obj.toString());
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a personal-info activity already on the stack; the host
     * activity is then finished, so back does not return to login.
     */
    private void startPersonalInfoActivity() {
        Log.i("charlietest", "startPersonalInfoActivity");
        Intent personalInfoIntent = new Intent(getActivity(), PersonalInfoActivity.class);
        personalInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        personalInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        personalInfoIntent.putExtra("parent_tag", TAG);
        getActivity().startActivity(personalInfoIntent);
        getActivity().finish();
    }

    public CloudLoginFragment() {
    }

    /**
     * Used when a login reply is already in hand; onCreateView applies it as a third-party login.
     */
    public CloudLoginFragment(String parentTag, String pendingLoginJson) {
        this.parentTag = parentTag;
        this.pendingLoginJson = pendingLoginJson;
    }

    /**
     * Needs 11 digits with an allowed prefix; example: "13812345678" matches as "138" plus eight
     * digits, while "15412345678" fails because 154 is excluded.
     */
    public static boolean isValidPhone(String phone) {
        Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[^4,\\D])|(14[5,7]))\\d{8}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * Local part, "@", domain, then a final label of 2 to 4 letters; a five-letter ending such as
     * ".games" fails.
     */
    public static boolean isValidEmail(String address) {
        Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

    /**
     * Register "next" step: asks the auth endpoint whether the name is already taken, then either
     * shows an error or moves on to the register screen.
     */
    private void checkEmailRegistered(final String email, final int accountType) {
        // Fallback after 60 s: MSG_HAND_SHAKE stops the spinner and re-enables the button.
        // A normal reply removes this message first.
        handler.sendEmptyMessageDelayed(MSG_HAND_SHAKE, timeoutMillis);
        // Stays disabled until the reply arrives or the timeout message restores it.
        logInButton.setClickable(false);
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSPOST,
                CloudRequest.AUTH_URL);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", email));
        request.setFormParams(params);
        // Unlike the login task, this override does not call super.deliverResult, so replies are
        // handled only by the status checks below.
        HttpRequestTask loginTask = new HttpRequestTask(handler) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(String result) {
                // Removing MSG_HAND_SHAKE first stops the 60-second fallback from later resetting
                // the UI.
                logInButton.setClickable(true);
                handler.removeMessages(MSG_HAND_SHAKE);
                try {
                    // Status 1 means the name exists, so registering is refused. Status 65484
                    // shows the no-network toast. Any other status, including an unparsed reply,
                    // opens registration.
                    if (request.getJsonInt("status") == 1) {
                        Logger.log(TAG, "CloudLoginFragment:---RESULT_STATUS = RESULT_OK()---");
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.str_register_email_exist_error),
                                Toast.LENGTH_SHORT).show();
                        hideConnecting();
                        logInButton.setText(getResources().getString(R.string.login_submit_next));
                        logInButton.setClickable(true);
                    } else if (request.getJsonInt("status") == 65484) {
                        // Both refusal branches put back the "next" label that showConnecting
                        // cleared.
                        Logger.log(TAG, "CloudLoginFragment:---RESULT_STATUS = RESULT_ERROR()---");
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.str_network_no_connection),
                                Toast.LENGTH_SHORT).show();
                        hideConnecting();
                        logInButton.setText(getResources().getString(R.string.login_submit_next));
                        logInButton.setClickable(true);
                    } else {
                        // goToRegister leaves the spinner running; onPause hides it when the
                        // register screen covers this one.
                        Logger.log(TAG, "CloudLoginFragment:---goToRegisterActivity()---");
                        goToRegister(email, accountType);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        loginTask.execute(new CloudRequest[] { request });
    }

    /**
     * Picks an account type from the input: a phone number gives 3 and an email gives 2; anything
     * else shows the email error and sends no request.
     */
    private void handleNextClick() {
        int accountType = 2;
        String email = emailField.getText().toString();
        // The phone rule is tested first, so an input matching both patterns is treated as a phone
        // number.
        if(isValidPhone(email)) {
            accountType = 3;
        } else if(isValidEmail(email)) {
            accountType = 2;
        } else {
            emailErrorNotice.setVisibility(View.VISIBLE);
            return;
        }

        showConnecting();
        checkEmailRegistered(email, accountType);
    }

    /**
     * Request code 2 routes the register result to onActivityResult, which begins the new-user
     * flow.
     */
    private void goToRegister(String email, int accountType) {
        Intent registerIntent = new Intent(getActivity(), CloudNewUserRegisterActivity.class);
        registerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        registerIntent.putExtra("email_address", email);
        registerIntent.putExtra("account_type", accountType);
        startActivityForResult(registerIntent, 2);
    }

    /**
     * Invalid input shows the password error notice, not the email one.
     */
    private void handleLoginClick() {
        String email = emailField.getText().toString();
        if(isValidPhone(email) || isValidEmail(email)) {
            login(null);
        } else {
            passwordErrorNotice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null verificationCode is a plain login; a non-null one is a captcha retry from
     * ResendCodeListener.
     */
    private void login(String verificationCode) {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        // Re-validated here because the captcha retry path skips handleLoginClick.
        if(!isValidPhone(email) && !isValidEmail(email)) {
            passwordErrorNotice.setVisibility(View.VISIBLE);
            return;
        }

        // The spinner clears the button text; the reply handler below or MSG_HAND_SHAKE puts it
        // back.
        showConnecting();
        handler.sendEmptyMessageDelayed(MSG_HAND_SHAKE, timeoutMillis);
        logInButton.setClickable(false);

        // Used as the version sent to the server if the package cannot be looked up.
        String versionName = "1.0.0";
        String pName = getActivity().getPackageName();
        try {
            PackageInfo info;
            info = getActivity().getPackageManager().getPackageInfo(pName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fields sent: username, password, a fixed "smartband" channel and the app version, plus
        // the captcha key and code on a retry.
        final CloudRequest request = new CloudRequest(
                CloudRequest.HttpMethod.HTTPSPOST, CloudRequest.LOGIN_URL);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("channel", "smartband"));
        params.add(new BasicNameValuePair("version", versionName));
        // Captcha fields are sent only on a retry from the captcha dialog, paired with the session
        // key held in CloudRequest.captchaKey.
        if (null != verificationCode) {
            params.add(new BasicNameValuePair("captchakey", CloudRequest.captchaKey));
            params.add(new BasicNameValuePair("captchadata", verificationCode));
        }
        request.setFormParams(params);

        HttpRequestTask loginTask = new HttpRequestTask(handler) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(String result) {
                // The base class gets the raw result before the status is checked here.
                super.deliverResult(result);
                handler.removeMessages(MSG_HAND_SHAKE);
                logInButton.setClickable(true);
                try {
                    // On status 1, handleLoginResponse stores the tokens; onLoginSuccess runs only
                    // when the account is activated. The broadcast is sent either way.
                    if(request.getJsonInt("status") == 1) {
                        Logger.log(TAG, "sendLogin onPostExecute exe seccessful");
                        isNewUserFlow = false;
                        // A false result means a parse failure or an account that still needs
                        // activation, so no sync starts.
                        if (handleLoginResponse(result)) {
                            onLoginSuccess();
                        }
                        // The action string is an app-defined broadcast that signals a successful
                        // login.
                        Log.i(TAG,"Send broadcast to GcmRegistrationReceiver after successfully login!");
                        Intent intent = new Intent("GcmRegistrationReceiver.SuccessLogInToGcmRegistration");
                        getActivity().sendBroadcast(intent);
                        Log.i(TAG,"sendLogin onPostExecute exe over");
                    } else if (request.getJsonInt("status") == 65484) {
                        // For status 65484 a network toast is shown; other failure statuses get no
                        // specific handling in this method.
                        Logger.log(TAG, "sendLogin onPostExecute exe failed result = " + result);
                        Logger.log(TAG, "CloudLoginFragment:---sendLogin() RESULT_STATUS = RESULT_ERROR()---");
                        Toast.makeText(getActivity(), getResources().getString(R.string.str_network_no_connection),
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Runs for every reply, so the button is always usable again after a response.
                hideConnecting();
                logInButton.setText(getResources().getString(R.string.menu_str_login));
                logInButton.setClickable(true);
            }
        };
        loginTask.execute(new CloudRequest[] { request });
    }

    /**
     * Stops the spinner whenever another screen covers this one.
     */
    @Override
    public void onPause() {
        Logger.log(TAG, "---onPause---");
        super.onPause();
        hideConnecting();
    }

    /**
     * Shown when WeChat is not installed; "yes" opens a download page in the browser, chosen by
     * device language.
     */
    private void showWechatDownloadDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(android.R.string.dialog_alert_title);
        dialog.setMessage(R.string.str_notice_download_webchat);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The language is lower-cased; the old Hebrew code "iw" is mapped to "he" so it
                // matches the table.
                String language = Locale.getDefault().getLanguage();
                String country = Locale.getDefault().getCountry();
                Uri uri;
                String lan = "iw".equals(language.toLowerCase()) ? "he" : language.toLowerCase();
                Logger.log(TAG, "Current local language is " + lan);
                boolean enLanguage = true;
                // Example: a zh locale with country TW becomes "zh_TW", and zh with country CN
                // stays "zh" and opens the Chinese site; de is not in the table and becomes "en".
                for (String str : LANGUAGES) {
                    if (lan.equals(str)) {
                        enLanguage = false;
                        if (str.equals("zh")) {
                            if (country.toLowerCase().equals("hk") ||
                                    country.toLowerCase().equals("tw") ||
                                    country.toLowerCase().equals("hant")) {
                                lan ="zh_TW";
                            }
                        }
                        break;
                    }
                }
                if (enLanguage) {
                    lan = "en";
                }
                // Only plain "zh" uses the separate site. Every other code, including "zh_TW", is
                // appended as a path segment, because File.separator is "/" on Android.
                if (lan.equals("zh")) {
                    uri = Uri.parse("http://weixin.qq.com");
                } else {
                    uri = Uri.parse("http://www.wechat.com" + File.separator + lan);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Example: type 4 builds the base URL plus "?type=4". The web activity returns its reply body
     * under request code 0.
     */
    public void openThirdPartyLogin(int type) {
        StringBuffer url = new StringBuffer();
        url.append(CloudRequest.THIRD_PARTY_LOGIN_URL);
        url.append("?type=" + type);

        // The buffer is emptied once the string is copied; it is not used again.
        String filterUrl = url.toString();
        url.setLength(0);

        Intent intent = new Intent(getActivity(), CloudThirdWebActivity.class);
        intent.putExtra("url", filterUrl);
        startActivityForResult(intent, 0);
    }

    /**
     * The app handles the login itself and receives the type and the caller tag. This activity is
     * finished, so no result comes back to onActivityResult.
     */
    public void loginWithWechat(int type) {
        if(WXEntryActivity.isWeChatInstalled(getActivity())) {
            Intent intent = new Intent(getActivity(), WXEntryActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("parent_tag", parentTag);
            startActivity(intent);
            getActivity().finish();
        } else {
            showWechatDownloadDialog();
        }
    }

    /**
     * Replaces the login screen with the main watch screen.
     */
    private void goToWatchActivity() {
        Intent intent = new Intent(getActivity(), WatchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * From the welcome flow, a new account goes to personal info, while an existing one marks the
     * profile as set and opens the watch screen. From any other caller, the host activity is just
     * closed.
     */
    private void finishLogin() {
        if("WelcomeSmartband".equals(parentTag)) {
            if(isNewUserFlow) {
                isNewUserFlow = false;
                startPersonalInfoActivity();
            } else {
                ProfilePrefs.getInstance(getActivity()).setProfileSet(true);
                goToWatchActivity();
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Skipping from the welcome flow still asks for personal info; from anywhere else it simply
     * closes.
     */
    private void skipLogin() {
        Log.d("CloudLoginFragment", "mParentTag: " + parentTag);
        if("WelcomeSmartband".equals(parentTag)) {
            startPersonalInfoActivity();
        } else {
            getActivity().finish();
        }
    }

    private void skipToWelcome() {
        ProfilePrefs.getInstance(getActivity());
        // The welcome screen is relaunched only when isGif is set; the host is finished in both
        // cases.
        if(WearableSettings.getInstance(getActivity()).isGif()) {
            Intent hidenLogintent = new Intent(getActivity(), WelcomeSmartbandActivity.class);
            startActivity(hidenLogintent);
        }
        getActivity().finish();
    }

    /**
     * Must run on the main thread after the login has been saved. It shows a blocking dialog,
     * resets the result count, starts the cloud fetches, and arms the 60-second finish timeout.
     */
    private void startSync() {
        loginProgressDialog = ProgressDialog.show(getActivity(), null,
                getResources().getString(R.string.login_wait_content));
        SYNCRETRUNCOUNT = 0;

        // The timestamp fetch replies with MSG_GET_LASTUPDATE_TIMESTAMP, which leads to
        // syncCloudDataToLocal; the other calls here run without reporting to the counter.
        CloudSessionUtil.fetchLatestUploadTimestamps(handler);
        CloudProfileRequest.fetchCloudProfileInfo(handler, getActivity());
        CloudPersonalConfigSync.checkCloudPersonalConfig(handler, getActivity());
        CloudTargetManager.fetchCloudTarget(getActivity());
        AlarmSync.pullAlarms(getActivity(), getActivity().getContentResolver());
        CloudProfileRequest.updateUserDeviceInfo(getActivity());
        AchievementSync.pullAchievements(getActivity().getContentResolver(), getActivity());

        handler.sendEmptyMessageDelayed(MSG_FINISH_LOGIN, timeoutMillis);
    }

    /**
     * Chooses a fetch window for dashboard, timeline and heart rate. If the local watermark equals
     * the cloud upload time, there is nothing to fetch and the finished message is posted at once.
     * Otherwise the fetch resumes from the watermark if it lies at most 31 days before today's
     * start. Anything else starts 30 days before today's start. Times are sent in seconds, while
     * the workout pull uses milliseconds and the last workout id.
     */
    private void syncCloudDataToLocal() {

        Log.d(TAG, "syncCloudDataToLocalByUpdateTime start");
        Log.i(TAG, "lastHeartRateUpdateLocalTime=" + lastHeartRateUpdate);
        Log.i(TAG, "lastDashboardUpdateLocalTime=" + lastDashboardUpdate);
        Log.i(TAG, "lastTimelineUpdateLocalTime=" + lastTimelineUpdate);
        Log.i(TAG, "lastUpdateWorkoutID=" + lastWorkoutId);
        // This finish timeout replaces the one that the timestamp message cancelled.
        handler.sendEmptyMessageDelayed(MSG_FINISH_LOGIN, timeoutMillis);

        // dashboard
        if(lastDashboardUpdate != 0 && lastDashboardUpdate == CloudRequest.lastDashboardUploadTime) {
            // Nothing new on the server, so the fetch is skipped but still counts toward the six
            // results.
            handler.sendEmptyMessage(MSG_GET_USER_DASHBOARD_FINISHED);
        } else if (lastDashboardUpdate != 0 && lastDashboardUpdate <= DateTimeUtil.currentDayStart() && DateTimeUtil.currentDayStart()
                - lastDashboardUpdate <= 31 * DateUtils.DAY_IN_MILLIS) {
            // Example: a watermark 3 days before today's start is within 31 days, so dashboards
            // are fetched from that time to now, both divided by 1000 to get seconds.
            CloudDashboardRequest.checkDashboardsByRange(handler, getActivity()
                    .getContentResolver(), lastDashboardUpdate / DateUtils.SECOND_IN_MILLIS,
                    System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS, 1);
        } else {
            // A zero, future-dated or older-than-31-days watermark gives a fixed window from 30
            // days before today's start to now.
            CloudDashboardRequest.checkDashboardsByRange(
                    handler,
                    getActivity().getContentResolver(),
                    (DateTimeUtil.currentDayStart() - 30 * DateUtils.DAY_IN_MILLIS)
                            / DateUtils.SECOND_IN_MILLIS, System.currentTimeMillis()
                            / DateUtils.SECOND_IN_MILLIS, 1);
        }

        // timeline
        if(lastTimelineUpdate != 0 && lastTimelineUpdate == CloudRequest.lastTimelineUploadTime) {
            // Timeline follows the same three cases as dashboard, checked against the cloud
            // timeline upload time.
            handler.sendEmptyMessage(MSG_GET_USER_TIMELINE_FINISHED);
        } else if (lastTimelineUpdate != 0 && lastTimelineUpdate <= DateTimeUtil.currentDayStart() && DateTimeUtil.currentDayStart()
                - lastTimelineUpdate <= DateUtils.DAY_IN_MILLIS * 31) {
            TimelineRequest.checkTimelinesByRange(
                    getActivity(),
                    handler,
                    getActivity().getContentResolver(),
                    lastTimelineUpdate / DateUtils.SECOND_IN_MILLIS, System.currentTimeMillis()
                            / DateUtils.SECOND_IN_MILLIS, 1);
        } else {
            TimelineRequest.checkTimelinesByRange(
                    getActivity(),
                    handler,
                    getActivity().getContentResolver(),
                    (DateTimeUtil.currentDayStart() - 30 * DateUtils.DAY_IN_MILLIS)
                    / DateUtils.SECOND_IN_MILLIS, System.currentTimeMillis()
                    / DateUtils.SECOND_IN_MILLIS, 1);
        }

        // health heart-rate
        if(lastHeartRateUpdate != 0 && lastHeartRateUpdate == CloudRequest.lastHeartRateUploadTime) {
            // Heart rate uses the same three cases; the summary pull that follows always uses the
            // fixed 30-day window.
            handler.sendEmptyMessage(MSG_GET_USER_HEALTH_FINISHED);
        } else if (lastHeartRateUpdate != 0 && lastHeartRateUpdate <= DateTimeUtil.currentDayStart()
                && DateTimeUtil.currentDayStart() - lastHeartRateUpdate <= 31 * DateUtils.DAY_IN_MILLIS) {
            CloudUserHealthRequest.pullHealthInfoPage(handler, getActivity()
                    .getContentResolver(), lastHeartRateUpdate / DateUtils.SECOND_IN_MILLIS,
                    System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS, 1);
        } else {
            CloudUserHealthRequest.pullHealthInfoPage(
                    handler,
                    getActivity().getContentResolver(),
                    (DateTimeUtil.currentDayStart() - 30 * DateUtils.DAY_IN_MILLIS)
                            / DateUtils.SECOND_IN_MILLIS, System.currentTimeMillis()
                            / DateUtils.SECOND_IN_MILLIS, 1);
        }

        // workout
        CloudWorkoutRequest.pullByTimeRange(handler, getActivity().getContentResolver(),
                DateTimeUtil.currentDayStart() - 30 * DateUtils.DAY_IN_MILLIS,
                System.currentTimeMillis(), lastWorkoutId, getActivity());

        // health heart-rate summary
        CloudUserHealthRequest.pullHealthSummaryInfoPage(
                handler,
                getActivity().getContentResolver(),
                (DateTimeUtil.currentDayStart() - 30 * DateUtils.DAY_IN_MILLIS)
                        / DateUtils.SECOND_IN_MILLIS, System.currentTimeMillis()
                        / DateUtils.SECOND_IN_MILLIS, 0L);
    }


    /**
     * Copies the session from CloudRequest's static fields into preferences. The user id is also
     * added to the id set, so isNoLoggedInUser is false from then on.
     */
    private void saveLoginPreferences(Context context) {

        CloudLoginPrefs preference = CloudLoginPrefs.getInstance(context);
        preference.setLoggedIn(CloudRequest.isLoggedIn());
        preference.setAccessToken(CloudRequest.getToken());
        preference.setRefreshToken(CloudRequest.getRefreshToken());
        preference.setUserId(CloudRequest.getUserId());
        preference.setLastUserId(CloudRequest.getUserId());
        preference.setUserName(CloudRequest.getUserName());
        preference.addUserIdToSet(String.valueOf(CloudRequest.getUserId()));
        preference.setThirdPartyLogin(isThirdPartyLogin);

        // Both profile times are zeroed before the personal info sync starts.
        ProfilePrefs.getInstance(context).setMtime(0L);
        ProfilePrefs.getInstance(context).setPhotoLastUpdateTime(0L);

        SettingsSyncManager.syncPersonalInfo(context);
    }

    /**
     * Stores token, refresh token, name and id in CloudRequest. A returning user gets their saved
     * watermarks back. It returns true only when the user's status is absent or not 1; status 1
     * opens activation, and a parse failure returns false.
     */
    private boolean handleLoginResponse(String response) {
        boolean loginComplete = false;
        try {
            JSONObject responseJson = new JSONObject(response);
            JSONObject user = new JSONObject(response).getJSONObject("user");
            // saveLoginPreferences later writes getRefreshToken() back out as the refresh token.
            CloudRequest.setRefreshToken(responseJson.getString("refreshtoken"));
            CloudRequest.setToken(responseJson.getString("token"));
            CloudRequest.setUserName(user.getString("username"));
            CloudRequest.setUserId(user.getInt("id"));

            CloudLoginPrefs preferences = CloudLoginPrefs.getInstance(getActivity());

            // Same account as last time: the saved sync watermarks are reloaded so only newer data
            // is fetched.
            if (CloudRequest.getUserId() == (preferences.getLastUserId())) {
                Logger.log(TAG, "the same user");
                Logger.log(TAG, "CloudURL.USER_ID() == preference.getLastCloudUserId()");
                lastHeartRateUpdate = preferences.getHeartrateLastTime();
                lastDashboardUpdate = preferences.getDashboardLastTime();
                lastTimelineUpdate = preferences.getTimelineLastTime();
                lastWorkoutId = preferences.getWorkoutLastId();
                Log.i(TAG, "lastHeartRateUpdateLocalTime=" + lastHeartRateUpdate);
                Log.i(TAG, "lastDashboardUpdateLocalTime=" + lastDashboardUpdate);
                Log.i(TAG, "lastTimelineUpdateLocalTime=" + lastTimelineUpdate);
                Log.i(TAG, "lastUpdateWorkoutID=" + lastWorkoutId);
            } else {
                Logger.log(TAG, "the different user");
                // A different account starts from workout id 0 and clears the daily-goal dialog
                // time.
                lastWorkoutId = 0;
                WearableSettings.getInstance(getActivity()).setDailyGoalLastShowDialogTime(0L);
            }
            // A user status of 1 means the account still needs activation, so the pending flag is
            // cleared and the activation screen opens in place of completing the login.
            if(!user.isNull("status") && user.getInt("status") == 1) {
                if(user.getInt("status") == 1) {
                    CloudLoginPrefs.getInstance(getActivity()).setNewUserActivated(false);
                    openActivation(false);
                } else {
                    if (null == activationDialog) {
                        activationDialog = new SendActivationCodeDialog(getActivity(), new ActivationCodeListener());
                    }

                    if (null != activationDialog && !activationDialog.isShowing()) {
                        activationDialog.refreshCaptcha();
                        activationDialog.show();
                    }
                }
            } else {
                loginComplete = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return loginComplete;
    }

    /**
     * Order matters: the logged-in flag and tokens must be saved before startSync, whose requests
     * use them. RESULT_OK is set on the host activity for its caller.
     */
    private void onLoginSuccess() {
        CloudRequest.setLoggedIn(true);
        Logger.log("username", emailField.getText().toString());
        CloudLoginPrefs.getInstance(getActivity()).setLastLoginUserName(emailField.getText().toString());
        broadcastSyncUserId();
        saveLoginPreferences(getActivity());
        getActivity().setResult(Activity.RESULT_OK, null);
        // Existing accounts sync and mark the profile as set. New accounts clear the four profile
        // field flags and go to personal info without a cloud sync.
        if(!isNewUserFlow) {
            startSync();
            ProfilePrefs.getInstance(getActivity()).setProfileSet(true);
        } else {
            CloudLoginPrefs.getInstance(getActivity()).setProfileGenderFlag(false);
            CloudLoginPrefs.getInstance(getActivity()).setProfileAgeFlag(false);
            CloudLoginPrefs.getInstance(getActivity()).setProfileHeightFlag(false);
            CloudLoginPrefs.getInstance(getActivity()).setProfileWeightFlag(false);
            isNewUserFlow = false;
            startPersonalInfoActivity();
        }
    }

    /**
     * Request 0 is the web third-party login, and its "body" extra holds the same JSON as a
     * password login reply. Requests 2 (register) and 3 (activation) start the new-user flow.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        if(requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "3rd Login OK!!!");
                Log.i(TAG,"Send broadcast to GcmRegistrationReceiver after 3rd party successfully login!");
                Intent intent = new Intent("GcmRegistrationReceiver.SuccessLogInToGcmRegistration");
                getActivity().sendBroadcast(intent);
                isNewUserFlow = false;
                isThirdPartyLogin = true;
                if (handleLoginResponse(data.getStringExtra("body"))) {
                    onLoginSuccess();
                }
            } else {
                Log.d(TAG, "3rd Login failed!!!");
            }
        } else if (requestCode == 2 || requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                isNewUserFlow = true;
                // Checked before onLoginSuccess adds the user id. If nobody had logged in before,
                // the sport, sleep and health rows stored without a user are handed over on
                // background threads.
                if(isNoLoggedInUser()) {
                    syncSportSleepHealth();
                }
                onLoginSuccess();
            } else {
                Log.d(TAG, "register Login failed!!!");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a reply's "status" to a toast or to the captcha dialog. A null or non-JSON reply is
     * ignored, and status 1 shows nothing.
     */
    private void dealWithServerErrorCode(Context context, String result) {
        Logger.log(TAG, "dealWithServerErrorCode result:"+result);
        int state = 1;
        if (null == result) {
            return;
        }

        try {
             // A reply without a "status" field throws JSONException and also returns silently.
             state = (new JSONObject(result)).getInt("status");
        } catch (JSONException e) {
            Logger.log(TAG, "dealWithServerErrorCode return:");
            e.printStackTrace();
            return;
        }

        Logger.log(TAG, "dealWithServerErrorCode state:"+state);
        if (1 == state) {
            // success needs no message
        } else if (-1 == state || 112 == state) {
            Toast.makeText(context,
                    getResources().getString(R.string.str_login_username_or_password_error),
                    Toast.LENGTH_SHORT).show();
        } else if (-4 == state) {
            // Status -4 needs a captcha: the dialog is created with the retry listener if none
            // exists, and shown with a fresh image unless it is already on screen.
            if (null == activationDialog) {
                activationDialog = new SendActivationCodeDialog(getActivity(), new ResendCodeListener());
            }

            if (null != activationDialog && !activationDialog.isShowing()) {
                activationDialog.refreshCaptcha();
                activationDialog.show();
            }
        } else if (4 == state) {
            Toast.makeText(context,
                    getResources().getString(R.string.str_login_account_lock_error),
                    Toast.LENGTH_SHORT).show();
        } else if (-5 == state) {   // error verification code
            Toast.makeText(context,
                    getResources().getString(R.string.str_login_verification_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context,
                    getResources().getString(R.string.str_login_request_failed_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tells other components that the profile changed after a login.
     */
    public void broadcastSyncUserId() {
        Log.i(TAG, "---syncUserId---");
        Intent intent = new Intent(BroadcastActions.PROFILE_CHANGE_ACTION);
        getActivity().sendBroadcast(intent);
    }

    /**
     * True only when the stored user id set is null, meaning saveLoginPreferences has never added
     * an id.
     */
    private boolean isNoLoggedInUser() {
        return null == CloudLoginPrefs.getInstance(getActivity()).getUserIdSet();
    }

    /**
     * Three separate threads update the sport, sleep and health tables. Nothing waits for them, so
     * onLoginSuccess carries on while they run.
     */
    private void syncSportSleepHealth() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                SportDataOperations.resetDetailUserIds(getActivity().getContentResolver());
            }
        }).start();
        new Thread(new Runnable() {

            @Override
            public void run() {
                SleepDataOperations.updateSleepDetailVisitorId(getActivity().getContentResolver());
            }
        }).start();

        new Thread(new Runnable() {

            @Override
            public void run() {
                HealthDataOperations.updateHealthInfoVisitorId(getActivity().getContentResolver());
            }
        }).start();
    }

    /**
     * Request code 3 brings the activation result back as a new-user login. The typed name and the
     * error flag go to the activation screen.
     */
    private void openActivation(boolean error) {
        Intent registerIntent = new Intent(getActivity(), CloudNewUserActivationActivity.class);
        registerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        registerIntent.putExtra("parent_tag", TAG);
        registerIntent.putExtra("user_name", emailField.getText().toString());
        registerIntent.putExtra("is_error", error);
        startActivityForResult(registerIntent, 3);
    }

    /**
     * Blanks the button text so the spinning image is shown in its place; callers restore the
     * label.
     */
    public void showConnecting() {
        connectingImage.setVisibility(View.VISIBLE);
        logInButton.setText("");
        connectingAnimation = AnimationUtils.
                loadAnimation(getActivity(), R.anim.roate_watch_time);
        connectingImage.startAnimation(connectingAnimation);
    }

    /**
     * Does nothing until showConnecting has loaded the animation at least once.
     */
    public void hideConnecting() {
        if (null != connectingAnimation ) {
            connectingImage.clearAnimation();
            connectingImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts the provider area back to its short row with the "more" icon.
     */
    private void showThirdPartyLogin() {
        thirdMoreLayout.setVisibility(View.VISIBLE);
        thirdAppLayout.setVisibility(View.GONE);
    }
}
