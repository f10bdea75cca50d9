/*
 * Lets a signed-in cloud user change their account password. Three text fields decide whether the
 * submit button works. A click checks connectivity, that the new passwords match and their
 * strength, then posts the current and new password with the stored username and token through an
 * HttpRequestTask. The task's result callback dismisses the progress dialog and cancels the
 * 60-second timeout message. When the response status is 1, it stores any new access and refresh
 * tokens in CloudRequest and CloudLoginPrefs and closes the screen. The shared Handler takes that
 * timeout message and turns any other message into a toast through showServerError.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.HttpRequestTask;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudChangePasswordActivity extends Activity {

    private ImageButton backButton;

    private Button submitButton;

    private TextView errorNotice;

    private PasswordClickListener clickListener;

    private EditText currentPassword;

    private EditText confirmPassword;

    private EditText newPassword;

    private Button forgotPasswordButton;

    private ImageButton showPasswordButton;

    private ProgressDialog progressDialog;

    /**
     * Built with no Looper argument while the activity is created, so it uses the main thread's
     * Looper and handleMessage may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // Timeout message queued by requestChangePassword. It restores the submit button only
            // if the progress dialog is still up; when a result arrived first, deliverResult has
            // already removed this message.
            case 61613:
                // Drops any further queued timeout copies, for example a second one left from an
                // earlier submit.
                handler.removeMessages(61613);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    submitButton.setClickable(true);
                }
                break;

            // Any other message is read as a server response: msg.obj's text must be JSON with a
            // "status" field.
            default:
                showServerError(CloudChangePasswordActivity.this, msg.obj.toString());
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Pairs with disableSubmit, so the button's look always tracks whether it takes clicks.
     */
    private void enableSubmit() {
        submitButton.setClickable(true);
        submitButton.setBackgroundResource(R.drawable.button_blue);
        submitButton.setTextColor(getResources()
                .getColor(android.R.color.white));
    }

    /**
     * Transparent background and hint-coloured text make the button look inactive as well as
     * ignoring clicks.
     */
    private void disableSubmit() {
        submitButton.setClickable(false);
        submitButton.setBackgroundResource(R.color.transparent);
        submitButton.setTextColor(getResources().getColor(
                R.color.color_hint_content_text));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obdarel.wearable.smartband2.R.layout.activity_change_password);

        backButton = (ImageButton) findViewById(R.id.change_password_back);
        errorNotice = (TextView) findViewById(R.id.password_error_notice);
        currentPassword = (EditText) findViewById(R.id.current_password_ed);
        // Each of the three watchers hides the mismatch notice on any edit. It enables submit only
        // when its own field and the other two fields are all non-empty, so clearing any one field
        // disables the button again.
        currentPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                errorNotice.setVisibility(View.INVISIBLE);
                if (s == null || s.length() <= 0) {
                    disableSubmit();
                } else {
                    if ((newPassword != null && newPassword.getText().length() > 0)
                            && (confirmPassword != null && confirmPassword.getText().length() > 0)) {
                        enableSubmit();
                    } else {
                        disableSubmit();
                    }
                }

            }
        });

        // newPassword and confirmPassword are still null when the first watcher is attached. The
        // watchers' null checks cover that, and later edits see all three fields assigned.
        newPassword = (EditText) findViewById(R.id.new_password_ed);
        newPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                errorNotice.setVisibility(View.INVISIBLE);
                if (s == null || s.length() <= 0) {
                    disableSubmit();
                } else {
                    if ((currentPassword != null && currentPassword.getText().length() > 0)
                            && (confirmPassword != null && confirmPassword.getText().length() > 0)) {
                        enableSubmit();
                    } else {
                        disableSubmit();
                    }
                }

            }
        });

        confirmPassword = (EditText) findViewById(R.id.confirm_new_password_ed);
        confirmPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                errorNotice.setVisibility(View.INVISIBLE);
                if (s == null || s.length() <= 0) {
                    disableSubmit();
                } else {
                    if ((currentPassword != null && currentPassword.getText().length() > 0)
                            && (newPassword != null && newPassword.getText().length() > 0)) {
                        enableSubmit();
                    } else {
                        disableSubmit();
                    }
                }

            }
        });

        forgotPasswordButton = (Button) findViewById(R.id.btn_forgot_password);
        showPasswordButton = (ImageButton) findViewById(R.id.imgbtn_show_password);
        submitButton = (Button) findViewById(R.id.bt_refer);

        clickListener = new PasswordClickListener();
        if (clickListener != null) {
            backButton.setOnClickListener(clickListener);
            forgotPasswordButton.setOnClickListener(clickListener);
            showPasswordButton.setOnClickListener(clickListener);
            submitButton.setOnClickListener(clickListener);
        }
        // setOnClickListener makes a view clickable, so this must come after the listeners are
        // attached to keep submit off until all three fields have text.
        submitButton.setClickable(false);
    }

    /**
     * Acts only when the new or confirm field has text. The new field's current input type decides
     * the direction, and both fields are switched together; the current-password field is never
     * changed. If the type matches neither exact combination, no field or icon changes but the
     * focus step still runs.
     */
    private void togglePasswordVisibility(ImageButton button) {
        if ((newPassword != null && newPassword.getText().length() > 0)
                || (confirmPassword != null && confirmPassword.getText().length() > 0)) {
            if (newPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                Logger.debug("CloudChangePasswordActivity",
                        "TYPE_TEXT_VARIATION_PASSWORD");
                // The icon shows the resulting state: the show icon once the text is visible, the
                // hide icon once it is masked.
                button.setBackgroundResource(R.drawable.icon_show_password);
                newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else if (newPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                Logger.debug("CloudChangePasswordActivity",
                        "TYPE_TEXT_VARIATION_VISIBLE_PASSWORD");
                button.setBackgroundResource(R.drawable.icon_hide_password);
                newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Moves focus to the new-password field and puts the cursor after its last character.
            newPassword.setFocusable(true);
            newPassword.requestFocus();
            newPassword.setSelection(newPassword.getText().length());
        }
    }

    /**
     * Single listener for all four buttons, dispatching on the clicked view's id.
     */
    private class PasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.change_password_back:
                finish();
                break;
            case R.id.btn_forgot_password:
                Intent intent = new Intent(CloudChangePasswordActivity.this,
                        CloudForgetPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.imgbtn_show_password:
                togglePasswordVisibility((ImageButton) v);
                break;
            case R.id.bt_refer:
                // Connectivity is checked before any validation, so with no network the user only
                // sees the toast.
                if (NetworkUtil.isNetworkConnected(CloudChangePasswordActivity.this)) {
                    checkPasswordsAndSubmit();
                } else {
                    Toast.makeText(CloudChangePasswordActivity.this,
                            CloudChangePasswordActivity.this.getResources().getString
                            (R.string.str_network_no_connection), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Checks match first and strength second. Strength is tested on the confirm field, which
     * equals the new one at that point. A mismatch only shows the notice, and the next edit in any
     * field hides it.
     */
    private void checkPasswordsAndSubmit() {

        if (newPassword.getText().toString()
                .equals(confirmPassword.getText().toString())) {
            if (!isValidPassword(confirmPassword.getText().toString())) {
                showInvalidPasswordDialog();
            } else {
                requestChangePassword();
            }
        } else {
            errorNotice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts 8 to 16 characters that are neither all digits nor all ASCII letters. For example
     * "abc12345" passes, "12345678" fails as digits only, and "abc1234" fails at 7 characters.
     * "!!!!!!!!" passes because neither pattern matches it, and an empty string matches both
     * patterns and fails.
     */
    private boolean isValidPassword(String s) {

        Pattern patternNumber = Pattern.compile("^[0-9]*$"); // just number
        Pattern patternEnglish = Pattern.compile("^[A-Za-z]*$"); // just English

        Matcher matcherNumber = patternNumber.matcher(s);
        Matcher matcherEnglish = patternEnglish.matcher(s);

        return !matcherNumber.matches() && !matcherEnglish.matches()
                && s.length() >= 8 && s.length() <= 16;
    }

    /**
     * Same digits-only test as in isValidPassword. An empty string counts as numeric.
     */
    private boolean isNumericOnly(String s) {

        Pattern patternNumber = Pattern.compile("^[0-9]*$"); // just number
        Matcher matcherNumber = patternNumber.matcher(s);

        return matcherNumber.matches();
    }

    private boolean isLetterOnly(String s) {

        Pattern patternEnglish = Pattern.compile("^[A-Za-z]*$"); // just English

        Matcher matcherEnglish = patternEnglish.matcher(s);

        return matcherEnglish.matches();
    }

    /**
     * Picks the message from why validation failed: error1 for a digits-only or letters-only
     * password, error2 otherwise, which is the mixed-but-wrong-length case.
     */
    private void showInvalidPasswordDialog() {
        Log.i("passtest", "invalidPasswordAlertDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String password = confirmPassword.getText().toString();
        if (isNumericOnly(password) || (isLetterOnly(password))) {
            builder.setMessage(R.string.str_register_password_error1);
        } else {
            builder.setMessage(R.string.str_register_password_error2);
        }

        // add a button
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    // Empty on purpose: the positive button dismisses the dialog by itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        // Not cancelable, so only the OK button closes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The server gets the current password for verification and the new one. Username and token
     * come from CloudRequest's stored values.
     */
    private void requestChangePassword() {

        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSPOST,
                CloudRequest.updatePwdUrl);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", CloudRequest.getUserName()));
        params.add(new BasicNameValuePair("token", CloudRequest.getToken()));
        params.add(new BasicNameValuePair("password", currentPassword.getText().toString()));
        params.add(new BasicNameValuePair("newPassword", newPassword.getText().toString()));

        request.setFormParams(params);

        // The progress dialog is built once and reused on later submits. Its cancel listener drops
        // the pending timeout and re-enables submit.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(
                    R.string.str_request_is_process));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.removeMessages(61613);
                    submitButton.setClickable(true);
                }
            });
        }
        progressDialog.show();
        // Blocks a second submit while this request is in flight. The dialog callbacks, the
        // timeout or the result callback turn it back on.
        submitButton.setClickable(false);
        // time out the request after 60 seconds
        handler.sendEmptyMessageDelayed(61613, 60000L);

        // onPostExecute routes the result into deliverResult, so all result handling lives in one
        // place.
        new HttpRequestTask(handler) {
            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            };

            @Override
            protected void deliverResult(String result) {

                super.deliverResult(result);
                // Cleanup runs only if the dialog is still showing. After a timeout or cancel the
                // response is still parsed below, and a success still closes the screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    submitButton.setClickable(true);
                    handler.removeMessages(61613);
                }
                try {
                    // Status is read through the request object, and 1 counts as success. Any
                    // other status leaves the screen open here.
                    if (request.getJsonInt("status") == 1) {
                        Log.i("CloudChangePasswordActivity",
                                "CloudURL.RESULT_STATUS = CloudURL.RESULT_OK");
                        // The raw result is parsed again to reach the optional "data" object
                        // holding the fresh tokens.
                        JSONObject rseultJsonObject = new JSONObject(result);
                        if (!rseultJsonObject.isNull("data")) {
                            Log.i("CloudChangePasswordActivity", "rseult inlude data object");
                            JSONObject jsonObject = rseultJsonObject.getJSONObject("data");
                            // The new tokens replace the ones in CloudRequest and are also written
                            // to CloudLoginPrefs, so later requests use them.
                            CloudRequest.setRefreshToken(jsonObject.getString("refreshtoken"));
                            CloudRequest.setToken(jsonObject.getString("token"));

                            CloudLoginPrefs prefs = CloudLoginPrefs
                                    .getInstance(CloudChangePasswordActivity.this);
                            prefs.setAccessToken(CloudRequest.getToken());
                            prefs.setRefreshToken(CloudRequest.getRefreshToken());
                        } else {
                            Log.i("CloudChangePasswordActivity", "rseult not inlude data object");
                        }

                        // The screen closes on success whether or not new tokens came back.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }.execute(request);
    }

    /**
     * A null result is ignored, and text without a parseable integer "status" is logged and
     * dropped. Status 1 shows nothing; for example, status 12 shows the current-password toast,
     * and status 5 shows the generic request-failed toast.
     */
    private void showServerError(Context context, String result) {
        if (result != null) {
            Log.d("CloudChangePasswordActivity", "dealWithServerErrorCode result:" + result);
            int status;
            try {
                status = new JSONObject(result).getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            if (1 != status) {
                // 12: the current password is wrong
                if (12 == status) {
                    Toast.makeText(context,
                            getResources().getString(R.string.str_enter_current_password_error),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context,
                            getResources().getString(R.string.str_login_request_failed_error),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

}
