/*
 * Runs the password-recovery screen: the user types a phone number or email, solves a captcha in a
 * dialog, and two HTTPS POSTs go out in sequence. checkUserExists posts the name to the auth URL,
 * and only on status 1 does it call submitCaptcha. submitCaptcha posts the name with the captcha
 * and, on status 1, opens CloudResetPasswordActivity and finishes. The handler, the progress
 * dialog and the destroyed flag are shared by both request callbacks. They keep the submit button,
 * the spinner and the 10-second timeout message in step.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.HttpRequestTask;
import com.obdarel.wearable.smartband2.ui.menu.SendActivationCodeDialog;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudForgetPasswordActivity extends Activity {

	private ImageButton backButton;
	private Button submitButton;
	private EditText emailEditText;
	private TextView emailErrorView;

	private ProgressDialog progressDialog;
	private SendActivationCodeDialog receiveCodeDialog;

	private ButtonClickListener buttonListener;
	/**
	 * Set in onDestroy and checked first in both deliverResult overrides, so a response arriving
	 * after teardown touches no views and starts no activity.
	 */
	private boolean destroyed;

	/**
	 * Handles the timeout message 242 posted by checkUserExists; any other message code is treated
	 * as carrying a server JSON string in obj. The outer catch swallows any exception here,
	 * including a message whose obj is null.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Logger.log("CloudForgetPasswordActivity",
					"handleMessage what = " + msg.what);
			try {
				switch (msg.what) {
				// request timed out
				case 242:
					// Clears any further copies of the timeout still queued.
					handler.removeMessages(242);
					// If the user already cancelled the dialog, its cancel listener has re-enabled
					// the button, so nothing more is needed.
					if (null != progressDialog && progressDialog.isShowing()) {
						progressDialog.dismiss();
						submitButton.setEnabled(true);
					}
					break;
				default:
					showServerError(CloudForgetPasswordActivity.this, msg.obj.toString());
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Clickability and colours follow whether the field has text; setEnabled is toggled separately
	 * while a request is in flight.
	 */
	private void enableSubmitButton(){
		submitButton.setClickable(true);
		submitButton.setBackgroundResource(R.drawable.button_blue);
		submitButton.setTextColor(this.getResources().getColor(android.R.color.white));
	}
	
	private void disableSubmitButton(){
		submitButton.setClickable(false);
		submitButton.setBackgroundResource(R.color.transparent);
		submitButton.setTextColor(this.getResources().getColor(R.color.color_hint_content_text));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		backButton = (ImageButton) findViewById(R.id.forget_password_back);
		submitButton = (Button) findViewById(R.id.bt_refer);
		emailEditText = (EditText) findViewById(R.id.email_ed);
		// Registering this before emailErrorView is assigned works because afterTextChanged only
		// runs on edits, which happen after onCreate returns.
		emailEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit hides the invalid-address notice shown by showCaptchaDialog.
				emailErrorView.setVisibility(View.INVISIBLE);
				if(s != null && s.length() > 0){
					enableSubmitButton();
				}else{
					disableSubmitButton();
				}
			}
		});
		
		emailErrorView = (TextView) findViewById(R.id.email_error_notice);

		buttonListener = new ButtonClickListener();
		if (buttonListener != null) {
			backButton.setOnClickListener(buttonListener);
			submitButton.setOnClickListener(buttonListener);
		}
		// The field starts empty and the watcher has not fired yet, so the button starts
		// non-clickable.
		submitButton.setClickable(false);
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, not just the first, so focus and the soft keyboard come back after
		// the captcha dialog or a pause.
		emailEditText.requestFocus(); 
		InputMethodManager inputManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE); 
		inputManager.showSoftInput(emailEditText, 1);
		super.onResume();
	}

	private class SendCodeDialogListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			Log.i("CloudForgetPasswordActivity", "SendActivationCodeDialogListener onClick");
			// An empty captcha entry leaves the dialog open and sends nothing.
			if (null != receiveCodeDialog
					&& null != receiveCodeDialog.getImageCode()
					&& !receiveCodeDialog.getImageCode().isEmpty()) {
				checkUserExists(receiveCodeDialog.getImageCode());
				receiveCodeDialog.dismiss();
			}
		}
	}

	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.bt_refer:
				if (NetworkUtil.isNetworkConnected(CloudForgetPasswordActivity.this)) {
					showCaptchaDialog();
				} else {
					Toast.makeText(
							CloudForgetPasswordActivity.this,
							getResources().getString(
									R.string.str_network_no_connection),
							Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.forget_password_back:
				CloudForgetPasswordActivity.this.finish();
				break;

			default:
				break;
			}
		}

	}

	private void showCaptchaDialog() {
		String username = emailEditText.getText().toString();
		// Input passes if it is either a valid phone number or a valid email; failing both only
		// shows the notice and opens no dialog.
		if(!CloudLoginFragment.isValidPhone(username) && !CloudLoginFragment.isValidEmail(username)){
			emailErrorView.setVisibility(View.VISIBLE);
		}else{
			// The dialog is built once and reused; refreshCaptcha runs before every show so each
			// attempt gets a new image.
			if (receiveCodeDialog == null) {
				receiveCodeDialog = new SendActivationCodeDialog(CloudForgetPasswordActivity.this, new SendCodeDialogListener());
			}
			if (receiveCodeDialog != null && !receiveCodeDialog.isShowing()) {
				receiveCodeDialog.refreshCaptcha();
				receiveCodeDialog.show();
			}
		}
	}
	
	/**
	 * Second request of the chain, reached only from checkUserExists on status 1, while the
	 * progress dialog and its timeout are still pending.
	 */
	private void submitCaptcha(final String username, final String code){
		final CloudRequest request = new CloudRequest(
				CloudRequest.HttpMethod.HTTPSPOST,
				CloudRequest.findPwdBackUrl);

		List<NameValuePair> findPwdPairs = new ArrayList<NameValuePair>();
		findPwdPairs.add(new BasicNameValuePair("username", username));

		// The shared CloudRequest.captchaKey goes as captchakey next to the typed code.
		findPwdPairs.add(new BasicNameValuePair("captchakey",
				CloudRequest.captchaKey));

		findPwdPairs.add(new BasicNameValuePair("captchadata", code));
		// Fixed client_id sent as a decimal string.
		findPwdPairs.add(new BasicNameValuePair("client_id",
				String.valueOf(89499310)));
		request.setFormParams(findPwdPairs);

		new HttpRequestTask(handler) {
			@Override
			protected void onPostExecute(Object object) {
				String result = (String) object;
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				if (destroyed) {
					return;
				}
				super.deliverResult(result);

				// The progress dialog stays up across both requests, so the spinner and timeout
				// are cleared here, at the end of the chain.
				if (null != progressDialog && progressDialog.isShowing()) {
					progressDialog.dismiss();
					submitButton.setEnabled(true);
					handler.removeMessages(242);
				}

				try {
					// Any status other than 1 leaves the user on this screen with the button
					// enabled again.
					int status = request.getJsonInt("status");
					if (1 == status) {
						Intent intent = new Intent(
								CloudForgetPasswordActivity.this,
								CloudResetPasswordActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						// The typed text is passed as usr_email even when it is a phone number.
						intent.putExtra("usr_email", emailEditText
								.getText().toString());
						CloudForgetPasswordActivity.this.startActivity(intent);
						CloudForgetPasswordActivity.this.finish();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

		}.execute(new CloudRequest[]{request});
	}

	/**
	 * First request of the chain: checks the typed name against the auth URL before the captcha is
	 * sent.
	 */
	private void checkUserExists(final String code) {

		final String email = emailEditText.getText()
				.toString();

		// The dialog is created once; cancelling it drops the pending timeout and re-enables the
		// button.
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(
					CloudForgetPasswordActivity.this);
			progressDialog.setMessage(getResources().getString(
					R.string.str_request_is_process));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.removeMessages(242);
					submitButton.setEnabled(true);
				}
			});
		}

		progressDialog.show();
		// Posted once and not renewed by submitCaptcha, so these 10000 ms cover both requests
		// together.
		handler.sendEmptyMessageDelayed(242, 10000L);
		submitButton.setEnabled(false);

		final CloudRequest request = new CloudRequest(
				CloudRequest.HttpMethod.HTTPSPOST,
				CloudRequest.AUTH_URL);

		List<NameValuePair> registerPairs = new ArrayList<NameValuePair>();

		registerPairs.add(new BasicNameValuePair("name", email));

		request.setFormParams(registerPairs);

		new HttpRequestTask(handler) {
			@Override
			protected void onPostExecute(Object object) {
				String result = (String) object;
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				if (destroyed) {
					return;
				}
				super.deliverResult(result);
				try {
					int status = request.getJsonInt("status");

					// On success the spinner is kept showing and control passes to submitCaptcha;
					// on failure the spinner and timeout are cleared here.
					if (1 == status) {
						submitCaptcha(email, code);
					} else {
						if (null != progressDialog && progressDialog.isShowing()) {
							progressDialog.dismiss();
							submitButton.setEnabled(true);
							handler.removeMessages(242);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}.execute(new CloudRequest[]{request});

	}
	
	/**
	 * Maps a non-1 status to a toast: 3 or -1 mean the user does not exist, -5 means verification
	 * failed, and any other value gives a generic failure. Status 1, or text that is not JSON with
	 * a status, shows nothing.
	 */
	private void showServerError(Context context, String result) {
		if (null != result && null != context) {
			Log.d("CloudForgetPasswordActivity", "dealWithServerErrorCode result:" + result);
	
			int errorCode;
			JSONObject jsonObject;
	
			try {
				jsonObject = new JSONObject(result);
				errorCode = jsonObject.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
	
			if (1 != errorCode) {
	
				if (3 == errorCode
						|| -1 == errorCode) {
					Toast.makeText(context,
							getResources().getString(
									R.string.str_user_not_exist_error),
							Toast.LENGTH_SHORT).show();
				} else if (-5 == errorCode) {
					Toast.makeText(
							context,
							getResources().getString(
									R.string.str_login_verification_error),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							context,
							getResources().getString(
									R.string.str_login_request_failed_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
