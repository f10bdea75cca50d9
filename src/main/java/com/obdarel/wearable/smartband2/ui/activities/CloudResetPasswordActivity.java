/*
 * Lets a user set a new cloud account password using a verification code sent to their email, and
 * lets them ask for a new code after solving an image captcha. Three text watchers allow submit
 * only while the code, password and confirmation fields are all non-empty. Submit checks that the
 * two passwords match, shows a blocking dialog and posts the form through an HttpRequestTask;
 * resend opens a captcha dialog whose listener calls verifyCaptcha, which posts through another
 * task behind a wait dialog. Both requests queue message 253 on the shared handler, and after 60
 * seconds it closes whichever dialog is still open. Each task's deliverResult closes its dialog
 * and cancels that message when its reply arrives.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.HttpRequestTask;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.ui.menu.SendActivationCodeDialog;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudResetPasswordActivity extends Activity {

    private ImageButton backButton;

    private EditText verificationEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    private Button submitButton;
    private Button resendButton;

    private TextView passwordErrorView;

    private ResetPasswordClickListener clickListener;

    /**
     * Account name from the launching intent, sent as "username" in both requests; it is null if
     * the "usr_email" extra was absent.
     */
    private String userEmail;

    private ProgressDialog processDialog; // 显示一个屏蔽界面，不允许操作
    private ProgressDialog waitDialog; // 显示一个等待提示的框

    private SendActivationCodeDialog sendCodeDialog;

    /**
     * Created during field setup, so it is bound to the thread that builds the activity. Message
     * 253 is the 60-second timeout, and any other message is treated as a server reply whose text
     * is in msg.obj. Any exception here is caught and logged, including a null msg.obj.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try{
                switch (msg.what) {
                case 253:
                    // Clears any further queued timeouts. If submit and resend were both used
                    // within 60 seconds, two 253 messages are pending, so the first one to fire
                    // closes both dialogs and cancels the second.
                    messageHandler.removeMessages(253);
                    if (processDialog != null && processDialog.isShowing()) {
                        processDialog.dismiss();
                        // Only the process dialog path restores clicking. The button's colours are
                        // not changed here, so it keeps whatever styling the watchers last set.
                        submitButton.setClickable(true);
                    }
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                    break;
                default:
                    showServerError(CloudResetPasswordActivity.this, msg.obj.toString());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
        }
        
    };

    // disable the submit botton
    private void disableSubmitButton() {
        // Makes the button unclickable and restyles it with the hint colour on a transparent
        // background; enableSubmitButton reverses both steps.
        submitButton.setClickable(false);
        submitButton.setBackgroundResource(R.color.transparent);
        submitButton.setTextColor(getResources().getColor(R.color.color_hint_content_text));
    }
    // enable the submit botton
    private void enableSubmitButton() {
        submitButton.setClickable(true);
        submitButton.setBackgroundResource(R.drawable.button_blue);
        submitButton.setTextColor(getResources().getColor(android.R.color.white));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userEmail = getIntent().getStringExtra("usr_email");

        setContentView(R.layout.activity_reset_password);

        backButton = (ImageButton) this.findViewById(R.id.reset_password_back);

        verificationEdit = (EditText) this.findViewById(R.id.verification_ed);
        // The three watchers follow the same rule: hide the password error notice, then enable
        // submit only if all three fields have text. Example: code "123456", password "abc",
        // confirm empty leaves it disabled; typing "a" into confirm enables it. They refer to
        // views assigned later in onCreate, which works because they run only when text changes
        // after onCreate has finished.
        verificationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                passwordErrorView.setVisibility(View.INVISIBLE);
                if(editable == null || editable.length() <= 0 ){
                    disableSubmitButton();
                }else{
                    if(passwordEdit.getText() == null
                            || passwordEdit.getText().length() <= 0
                            || confirmPasswordEdit.getText() == null
                            || confirmPasswordEdit.getText().length() <= 0){
                        disableSubmitButton();
                    }else{
                        enableSubmitButton();
                    }
                }
            }
        });

        passwordEdit = (EditText) this.findViewById(R.id.password_ed);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                passwordErrorView.setVisibility(View.INVISIBLE);
                if(editable == null || editable.length() <= 0 ){
                    disableSubmitButton();
                }else{
                    if(verificationEdit.getText() == null
                            || verificationEdit.getText().length() <= 0
                            || confirmPasswordEdit.getText() == null
                            || confirmPasswordEdit.getText().length() <= 0){
                        disableSubmitButton();
                    }else{
                        enableSubmitButton();
                    }
                }
            }
        });

        confirmPasswordEdit = (EditText) this.findViewById(R.id.confirm_password_ed);
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                passwordErrorView.setVisibility(View.INVISIBLE);
                if(editable == null || editable.length() <= 0 ){
                    disableSubmitButton();
                }else{
                    if(verificationEdit.getText() == null
                            || verificationEdit.getText().length() <= 0
                            || passwordEdit.getText() == null
                            || passwordEdit.getText().length() <= 0){
                        disableSubmitButton();
                    }else{
                        enableSubmitButton();
                    }
                }
            }
        });

        passwordErrorView = (TextView) this.findViewById(R.id.password_error_notice);

        submitButton = (Button) this.findViewById(R.id.bt_refer);

        resendButton = (Button) this.findViewById(R.id.email_resend);

        clickListener = new ResetPasswordClickListener();

        if (null != clickListener) {
            backButton.setOnClickListener(clickListener);
            resendButton.setOnClickListener(clickListener);
            submitButton.setOnClickListener(clickListener);
        }

        // The button starts unclickable but keeps its layout styling until the first edit runs a
        // watcher.
        submitButton.setClickable(false);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending 253 timeout so it cannot try to close dialogs after the activity is
        // gone.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }
    @Override
    protected void onResume() {
       // verification edit gets focus, and show input method automatically
       verificationEdit.requestFocus();
       // Runs on every resume, not only the first. SHOW_IMPLICIT only asks for the keyboard, and
       // the system may decline to show it.
       InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
       inputMethodManager.showSoftInput(verificationEdit, InputMethodManager.SHOW_IMPLICIT);
       super.onResume();
   }

    public class ResetPasswordClickListener implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches on the id of the clicked view. The same listener is attached to the back,
            // resend and submit buttons.
            switch (v.getId()) {
            case R.id.reset_password_back:
                finish();
                break;

            case R.id.email_resend:
                // The captcha dialog is built once and reused. refreshCaptcha is called before
                // each show, and only when the dialog is not already visible.
                if (sendCodeDialog == null) {
                    sendCodeDialog = new SendActivationCodeDialog(CloudResetPasswordActivity.this, new SendActivationCodeDialogListener());
                }
                if (sendCodeDialog != null && !sendCodeDialog.isShowing()) {
                    sendCodeDialog.refreshCaptcha();
                    sendCodeDialog.show();
                }
                break;

              case R.id.bt_refer:
                  // When offline, only a toast is shown; no request is made and the button state
                  // is left unchanged.
                  if(NetworkUtil.isNetworkConnected(CloudResetPasswordActivity.this)){
                      resetPassword();
                  }else{
                      Toast.makeText(CloudResetPasswordActivity.this, getResources().getString(R.string.str_network_no_connection), Toast.LENGTH_SHORT).show();
                  }
                  break;

            default:
                break;
            }
        }
    }

    /**
     * Reads all three fields. If the passwords differ (for example "abc1" and "abc2"), it shows a
     * toast and clears the confirm field, which fires that field's watcher and disables submit.
     * Otherwise it locks submit, starts the timeout and posts username, safecode and newPassword.
     */
    void resetPassword() {
        String passwordtext = passwordEdit.getText().toString();
        String cpwtext = confirmPasswordEdit.getText().toString();
        String safecode = verificationEdit.getText().toString();
        if (!passwordtext.equals(cpwtext)) {
            Toast.makeText(CloudResetPasswordActivity.this, getResources().getString(R.string.str_repeat_password_error), Toast.LENGTH_SHORT).show();
            confirmPasswordEdit.setText("");
        } else {
            // The process dialog is built once and reused on later submits. Cancelling it
            // re-enables submit, but the request keeps running and its 60-second timeout stays
            // queued.
            if (processDialog == null) {
                processDialog = new ProgressDialog(this);
                processDialog.setMessage(getResources().getString(R.string.str_request_is_process));
                processDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        submitButton.setClickable(true);
                    }
                });
            }
            processDialog.show();
            submitButton.setClickable(false);
            //60 seconds out of time to refuse message
            messageHandler.sendEmptyMessageDelayed(253, 60 * 1000);
            CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSPOST, CloudRequest.updatePwdBySafeCodeUrl);
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            postParams.add(new BasicNameValuePair("username", userEmail));
            postParams.add(new BasicNameValuePair("safecode", safecode));
            postParams.add(new BasicNameValuePair("newPassword", passwordtext));

            request.setFormParams(postParams);
            // 请求完成后解析返回值，成功则关闭页面
            new HttpRequestTask(messageHandler) {

                @Override
                protected void onPostExecute(Object result) {

                    deliverResult((String) result);
                }

                @Override
                protected void deliverResult(String result) {
                    super.deliverResult(result);
                    // This is skipped if the timeout has already closed the dialog, because the
                    // timeout cleared its own message and re-enabled submit.
                    if (processDialog != null && processDialog.isShowing()) {
                        processDialog.dismiss();
                        submitButton.setClickable(true);
                        messageHandler.removeMessages(253);
                    }
                    try {
                        // Only a status of 1 closes the page; any other status leaves the form
                        // open for another try. A NullPointerException raised while reading the
                        // status is caught and logged, and the page stays open.
                        if (request.getJsonInt("status") == 1) {
                            finish();
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }.execute(request);
        }

    }

    /**
     * 使用图形验证码请求服务器重新发送验证码
     * 
     * @param account
     *            用户账号
     * @param userCaptcharCode
     *            用户输入的图形验证码
     **/
    private void verifyCaptcha(String account, String userCaptcharCode) {
        // Posts the account, the shared captcha key and the user's captcha text to the
        // find-password URL, asking the server to send a new code.
        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSPOST, CloudRequest.findPwdBackUrl);

        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("username", account));
        // The captcha key comes from the shared CloudRequest.captchaKey, so it must hold the key
        // of the captcha image the user was shown.
        postParams.add(new BasicNameValuePair("captchakey", CloudRequest.captchaKey));
        postParams.add(new BasicNameValuePair("captchadata", userCaptcharCode));

        request.setFormParams(postParams);
        //60 seconds out of time to refuse message
        messageHandler.sendEmptyMessageDelayed(253, 60 * 1000);
        // A new wait dialog replaces the field on each call; ProgressDialog.show creates and shows
        // it in one step.
        waitDialog = ProgressDialog.show(this, null, getResources().getString(R.string.str_snapshot_waitting));
        new HttpRequestTask(messageHandler) {

            @Override
            protected void onPostExecute(Object result) {

                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(String result) {
                super.deliverResult(result);
                try {
                    // The wait dialog is closed and the timeout cancelled only on status 1. On any
                    // other status the dialog stays open until showServerError or message 253
                    // closes it.
                    if (request.getJsonInt("status") == 1) {
                        if(waitDialog != null){
                            waitDialog.dismiss();
                            messageHandler.removeMessages(253);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }.execute(request);
    }

    /**
     * Called from the handler for any message other than 253. It first closes the wait dialog,
     * whatever the reply says. A null result shows nothing, and text that is not JSON or has no
     * "status" causes a silent return.
     */
    private void showServerError(Context context, String result) {
        if(waitDialog != null){
            waitDialog.dismiss();
        }
        if (null != result) {
            Log.d("CloudResetPasswordActivity", "dealWithServerErrorCode result:" + result);
            JSONObject json = null;
            int status;
            try {
                json = new JSONObject(result);
                status = json.getInt("status");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Maps status codes to toasts: 4 gives the password error, 0 and -5 give the
            // verification error, and any other status except 1 gives the general failure.
            // Example: {"status":-5} shows the verification error; {"status":1} shows nothing.
            if (1 != status) {
                if (4 == status) {
                    Toast.makeText(context, getResources().getString(R.string.str_register_password_error), Toast.LENGTH_SHORT).show();
                } else if (0 == status) {
                    Toast.makeText(context, getResources().getString(R.string.str_login_verification_error), Toast.LENGTH_SHORT).show();
                } else if (-5 == status) {
                    Toast.makeText(context, getResources().getString(R.string.str_login_verification_error), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.str_login_request_failed_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 点击发送邮件的验证
     * 
     */
    private class SendActivationCodeDialogListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.i("CloudResetPasswordActivity", "SendActivationCodeDialogListener onClick");
            // Proceeds only when the captcha text is non-null and non-empty. In that case it sends
            // the request and closes the dialog; otherwise the dialog stays open and nothing is
            // sent.
            if (sendCodeDialog != null && sendCodeDialog.getImageCode() != null && !sendCodeDialog.getImageCode().isEmpty()) {
                verifyCaptcha(userEmail, sendCodeDialog.getImageCode());
                sendCodeDialog.dismiss();
            }

        }
    }
}
