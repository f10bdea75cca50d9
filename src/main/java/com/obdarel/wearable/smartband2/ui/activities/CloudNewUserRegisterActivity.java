/*
 * Collects a nickname and password for an account whose email and type arrive in the launching
 * intent, checks the password locally, and posts a registration form over HTTPS through
 * HttpRequestTask. Text watchers on both fields keep the join button enabled only while both
 * fields hold text. Submitting shows a spinner and arms a 60-second delayed message on
 * messageHandler. Whichever arrives first (the task's result, a response message handed to the
 * handler, or the timeout) hides the spinner, makes join clickable again and cancels the pending
 * timeout. A status of 1 opens the activation screen, and an OK result from that screen finishes
 * this one with OK as well.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.HttpRequestTask;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.util.XmlCharUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudNewUserRegisterActivity extends Activity {

    private static final String TAG = "CloudNewUserRegisterActivityTag";
    /**
     * Message code for the network timeout, posted with a delay of timeoutMillis by
     * submitRegistration and removed as soon as any response is handled, so it only fires when
     * nothing came back in time.
     */
    private static final int MSG_HANDLER_NETWORK_FAILED = 0x0000ff;
    // the timeout of listen network when we start sending the request
    private static long timeoutMillis = 60000;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private ImageButton backButton;
    private ImageButton showPasswordButton;
    private Button skipButton;
    private Button joinButton;
    private TextView termsOfUseView;
    private TextView passwordErrorNotice;
    private String accountEmail;
    private int accountType;
    private RegisterClickListener clickListener;
    private ImageView loadingImage;
    private Animation loadingAnimation;
    /**
     * Set in onDestroy so a request that completes after the screen is gone does not touch its
     * views or start the activation screen.
     */
    private boolean destroyed;

    /**
     * Receives the timeout message and any other message, which is read as a server response whose
     * obj is the JSON text. The try/catch keeps a failure in either branch from propagating out of
     * the looper.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            try {
                switch (msg.what) {
                    case MSG_HANDLER_NETWORK_FAILED:
                        // The timeout has fired, so the request is treated as failed. The spinner
                        // is cleared and join becomes clickable again, while any late result is
                        // still processed by deliverResult.
                        messageHandler.removeMessages(MSG_HANDLER_NETWORK_FAILED);
                        hideLoading();
                        joinButton.setClickable(true);
                        break;
                    default: {
                        // Every message code other than the timeout goes here, so a sender must
                        // put the response string in obj.
                        handleServerError(CloudNewUserRegisterActivity.this, msg.obj.toString());
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Restores both the look and the clickability of join. The text watchers call this only when
     * both fields are non-empty.
     */
    private void enableJoinButton() {
        joinButton.setClickable(true);
        joinButton.setBackgroundResource(R.drawable.button_blue);
        joinButton.setTextColor(getResources().getColor(android.R.color.white));

    }

    /**
     * Greys join out with a transparent background and hint-colored text, and blocks clicks.
     */
    private void disableJoinButton() {
        joinButton.setClickable(false);
        joinButton.setBackgroundResource(R.color.transparent);
        joinButton.setTextColor(getResources().getColor(R.color.color_hint_content_text));

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // The email becomes the "username" form field and the type becomes "type". A missing type
        // defaults to 0.
        accountEmail = getIntent().getStringExtra("email_address");
        accountType = getIntent().getIntExtra("account_type", 0);
        backButton = (ImageButton) findViewById(R.id.register_back);
        skipButton = (Button) findViewById(R.id.signup_skip);
        usernameEditText = (EditText) findViewById(R.id.username_ed);
        loadingImage = (ImageView) findViewById(R.id.roate_signup_image);
        usernameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides an earlier password error message, so a stale message never stays
                // next to new input.
                passwordErrorNotice.setVisibility(View.INVISIBLE);
                if (s != null && s.length() > 0) {
                    int end = s.length();
                    // cut the text off at the first character the check rejects
                    for (int i = 0; i < end; i++) {
                        if (XmlCharUtil.isInvalidXmlChar(s.charAt(i))) {
                            s.delete(i, end);
                            break;
                        }
                    }
                    // Re-checked because the cut above may have emptied the field, for example
                    // when the first character was rejected.
                    if (s != null && s.length() > 0) {
                        // passwordEditText is assigned after this watcher is added, so the null
                        // check covers a text change that arrives before that assignment.
                        if (null != passwordEditText
                                && null != passwordEditText.getText()
                                && passwordEditText.getText().length() > 0) {
                            enableJoinButton();
                        } else {
                            disableJoinButton();
                        }
                    } else {
                        disableJoinButton();
                    }
                } else {
                    disableJoinButton();
                }


            }
        });
        passwordEditText = (EditText) findViewById(R.id.password_ed);
        passwordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the nickname watcher without the character filter. Join is enabled only
                // when the nickname field also has text.
                passwordErrorNotice.setVisibility(View.INVISIBLE);
                if (s != null && s.length() > 0) {
                    if (null != usernameEditText
                            && null != usernameEditText.getText()
                            && usernameEditText.getText().length() > 0) {
                        enableJoinButton();
                    } else {
                        disableJoinButton();
                    }
                } else {
                    disableJoinButton();
                }
            }
        });

        showPasswordButton = (ImageButton) findViewById(R.id.signup_show_password);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility((ImageButton) v);
            }
        });

        passwordErrorNotice = (TextView) findViewById(R.id.password_error_notice);
        joinButton = (Button) findViewById(R.id.signup_join);
        termsOfUseView = (TextView) findViewById(R.id.terms_of_use);
        applyTermsLink(termsOfUseView);

        // The same listener serves back, skip and join, and dispatches on the view id.
        clickListener = new RegisterClickListener();
        if (null != clickListener) {
            backButton.setOnClickListener(clickListener);
            skipButton.setOnClickListener(clickListener);
            joinButton.setOnClickListener(clickListener);
        }


        // Must come after setOnClickListener, because setting a click listener makes an Android
        // view clickable. Join therefore starts unclickable until both fields have text.
        joinButton.setClickable(false);
    }

    private void togglePasswordVisibility(ImageButton showTogglePasswordBtn) {
        // Does nothing while the field is empty, so the eye icon and input type cannot change on
        // an empty password.
        if (passwordEditText == null || passwordEditText.getText().length() <= 0) {
            return;
        }
        // Only the two exact type combinations are switched. Any other input type is left as it
        // is, though the cursor is still moved.
        if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            Logger.log(TAG, "TYPE_TEXT_VARIATION_PASSWORD");
            // show password
            showTogglePasswordBtn.setBackgroundResource(R.drawable.icon_show_password);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            Logger.log(TAG, "TYPE_TEXT_VARIATION_VISIBLE_PASSWORD");
            // hide password
            showTogglePasswordBtn.setBackgroundResource(R.drawable.icon_hide_password);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Puts the cursor after the last character once the input type has changed.
        passwordEditText.setSelection(passwordEditText.getText().length());
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Drops the pending timeout and any queued response messages so none run against a
        // destroyed activity.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Focuses the nickname field and asks for the soft keyboard each time the screen returns
        // to the foreground.
        usernameEditText.requestFocus();
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(usernameEditText,
                InputMethodManager.SHOW_IMPLICIT);
        super.onResume();
        // Restores the join label, which showLoading clears while a request is in flight.
        joinButton.setText(getResources().getString(R.string.str_join_now));
    }

    /**
     * Accepts 8 to 16 characters that are neither all digits nor all ASCII letters. Example:
     * "abc12345" (8, mixed) passes, "12345678" fails as all digits, "a1b2" fails as too short, and
     * an empty string fails because "*" also matches an empty string.
     */
    private boolean isValidPassword(final String password) {
        Pattern p = Pattern.compile("^[0-9]*$");
        Pattern p1 = Pattern.compile("^[A-Za-z]*$");
        Matcher m = p.matcher(password);
        Matcher m1 = p1.matcher(password);
        if (m.matches() || m1.matches()) {
            return false;
        }
        if (password.length() < 8 || password.length() > 16) {
            return false;
        }
        return true;
    }

    /**
     * True for a string of digits only, including the empty string. Used to choose which error
     * message to show.
     */
    private boolean isNumericOnly(final String password) {
        Pattern p = Pattern.compile("^[0-9]*$");
        Matcher m = p.matcher(password);
        if (m.matches()) {
            return true;
        }
        return false;
    }

    /**
     * True for ASCII letters only, including the empty string. Letters outside A–Z and a–z make it
     * false.
     */
    private boolean isAlphabeticOnly(final String password) {
        Pattern p1 = Pattern.compile("^[A-Za-z]*$");
        Matcher m1 = p1.matcher(password);
        if (m1.matches()) {
            return true;
        }
        return false;
    }

    private void validateAndSubmit() {
        String password = passwordEditText.getText().toString();
        if (isValidPassword(password)) {
            submitRegistration();
        } else {
            // An all-digit or all-letter password gets error1. Any other failure, which is a
            // length outside 8 to 16 here, gets error2. Example: "ab1" gets error2.
            if (isNumericOnly(password) || isAlphabeticOnly(password)) {
                passwordErrorNotice.setText(getResources().getString(R.string.str_register_password_error1));
            } else {
                passwordErrorNotice.setText(getResources().getString(R.string.str_register_password_error2));
            }
            passwordErrorNotice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spinner, the timeout message and the unclickable join button are set before the request
     * starts, so a second tap cannot send a duplicate request while one is pending.
     */
    private void submitRegistration() {
        String userName = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        showLoading();
        messageHandler.sendEmptyMessageDelayed(MSG_HANDLER_NETWORK_FAILED, timeoutMillis);
        joinButton.setClickable(false);

        // send register request
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSPOST, CloudRequest.registerUrl);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        // The account email is sent as "username" and the text of the nickname field as
        // "nickname". The field named usernameEditText holds the nickname.
        postParams.add(new BasicNameValuePair("username", this.accountEmail));
        postParams.add(new BasicNameValuePair("password", password));
        postParams.add(new BasicNameValuePair("type", String.valueOf(accountType)));
        postParams.add(new BasicNameValuePair("nickname", userName));
        postParams.add(new BasicNameValuePair("isSend", String.valueOf(1)));
        postParams.add(new BasicNameValuePair("client_id", String.valueOf(89499310)));
        request.setFormParams(postParams);

        new HttpRequestTask(messageHandler) {

            @Override
            protected void onPostExecute(Object result) {
                // Routes the AsyncTask result through deliverResult so the destroyed check and the
                // UI reset below always run on completion.
                deliverResult((String) result);
            }


            @Override
            protected void deliverResult(final String result) {
                // When the activity is gone, the result is dropped before the superclass sees it
                // and before any view is touched.
                if (destroyed) {
                    return;
                }
                super.deliverResult(result);
                hideLoading();
                joinButton.setClickable(true);
                // Cancels the timeout so it cannot later reset the UI a second time.
                messageHandler.removeMessages(MSG_HANDLER_NETWORK_FAILED);
                try {
                    // The status is read from the request object rather than from the result
                    // string. Only status 1 opens activation, and nothing in this method handles
                    // other statuses.
                    final int status = request.getJsonInt("status");
                    if (status == 1) {
                        openActivation();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }.execute(request);
    }

    /**
     * open the second page : activation.
     */
    private void openActivation() {
        // Marks the new account as not yet activated before the activation screen opens.
        CloudLoginPrefs.getInstance(this).setNewUserActivated(false);
        final Intent usernameIntent = new Intent(this, CloudNewUserActivationActivity.class);
        usernameIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        usernameIntent.putExtra("parent_tag", TAG);
        usernameIntent.putExtra("user_name", this.accountEmail);
        usernameIntent.putExtra("nick_name", this.usernameEditText.getText().toString());
        // Request code 0 is the code onActivityResult checks for.
        startActivityForResult(usernameIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the activation screen closes this screen and passes OK back to
        // its caller. Cancelling there leaves the form open.
        if (requestCode == 0) {   // activate
            Log.d(TAG, " onActivityResultevan1:" + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, null);
                Log.d(TAG, " onActivityResultevan:" + resultCode);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The UI reset happens before parsing, so even an unparsable response leaves the form usable.
     * A JSON error returns with no toast.
     */
    private void handleServerError(final Context context, final String result) {
        hideLoading();
        joinButton.setClickable(true);
        messageHandler.removeMessages(MSG_HANDLER_NETWORK_FAILED);
        if (null != result) {
            Log.d(TAG, "dealWithServerErrorCode result:" + result);
            int status = 0;
            try {
                final JSONObject reader = new JSONObject(result);
                status = reader.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Status 1 means success and shows nothing. Each non-1 status maps to its own message:
            // 5 email error, 2 email already exists, 4 password error (long toast), -5
            // verification error, 0 server error, and any other value a generic request failure.
            if (1 != status) {
                if (5 == status) {
                    Toast.makeText(context, getResources().getString(R.string.str_register_email_error),
                            Toast.LENGTH_SHORT).show();
                } else if (2 == status) {
                    Toast.makeText(context, getResources().getString(R.string.str_register_email_exist_error),
                            Toast.LENGTH_SHORT).show();
                } else if (4 == status) {
                    Toast.makeText(context, getResources().getString(R.string.str_register_password_error),
                            Toast.LENGTH_LONG).show();
                } else if (-5 == status) {
                    Toast.makeText(context, getResources().getString(R.string.str_login_verification_error),
                            Toast.LENGTH_SHORT).show();
                } else if (status == 0) {
                    Toast.makeText(context, getResources().getString(R.string.str_mie_account_server_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.str_login_request_failed_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * add terms of use link
     *
     * @param view the text view that shows the terms of use
     */
    private void applyTermsLink(final TextView view) {
        // Builds the prefix string, a space, then the link text. Example: with a 10-character
        // prefix, indexFrom is 11 and the link spans from 11 to the full length.
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(getResources().getString(R.string.str_terms_of_use) + " ");
        final int indexFrom = spannableString.length();
        spannableString.append(getResources().getString(R.string.string_help_option_terms_of_use));
        final int indexTo = spannableString.length();
        // The prefix, including the trailing space, takes the label color and the link text takes
        // the highlight color.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_label_text)), 0,
                indexFrom, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.color_steps_run)),
                indexFrom,
                indexTo,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // onClick is overridden, so tapping the link opens the address in the app's own web
        // activity instead of the default URL handler.
        spannableString.setSpan(new URLSpan("https://service.example/terms_and_privacy") {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(CloudNewUserRegisterActivity.this, AboutWebAcitity.class);
                intent.putExtra("url", "https://service.example/terms_and_privacy");
                startActivity(intent);
            }
        }, indexFrom, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the URLSpan.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * click listener for the back, skip and join buttons
     */
    private class RegisterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Back and skip both just close the screen without setting a result.
            switch (v.getId()) {
                case R.id.register_back:
                case R.id.signup_skip:
                    CloudNewUserRegisterActivity.this.finish();
                    break;
                case R.id.signup_join:
                    // Network connectivity is checked before local validation, so an offline user
                    // sees only the no-connection toast.
                    if (NetworkUtil.isNetworkConnected(CloudNewUserRegisterActivity.this)) {
                        CloudNewUserRegisterActivity.this.validateAndSubmit();
                    } else {
                        Toast.makeText(
                                CloudNewUserRegisterActivity.this,
                                CloudNewUserRegisterActivity.this.getResources().getString(
                                        R.string.str_network_no_connection),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * to show loading/rotating image, and toggle with join now button
     */
    public void showLoading() {
        loadingImage.setVisibility(View.VISIBLE);
        // Clears the label so the rotating image shows in its place. The animation is stored so
        // hideLoading can tell whether one was started.
        joinButton.setText("");
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.roate_watch_time);
        loadingImage.startAnimation(loadingAnimation);
    }

    /**
     * to hide loading/rotating image, and toggle with join now button
     */
    public void hideLoading() {
        // The label is always restored. The image is cleared and hidden only when showLoading has
        // run at least once, because loadingAnimation stays null until then.
        joinButton.setText(getResources().getString(R.string.str_join_now));
        if (null != loadingAnimation) {
            loadingImage.clearAnimation();
            loadingImage.setVisibility(View.INVISIBLE);
        }
    }
}
