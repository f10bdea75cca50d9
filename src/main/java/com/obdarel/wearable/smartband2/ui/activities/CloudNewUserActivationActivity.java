/*
 * Runs the account-activation screen: the user enters an emailed code, or asks for a new one
 * through a captcha dialog. The target user and the launching tag are kept in CloudLoginPrefs, so
 * that a relaunch with different extras still activates the same pending account. Resending goes
 * through the static sendActivationCode, which reports back to this screen's handler with 65280 or
 * 65535. submitActivationCode posts the code with a 60-second timeout message 65297. On status 1
 * it stores tokens and the user id, syncs the profile name and avatar, clears the pending flag and
 * finishes with RESULT_OK.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.AvatarSync;
import com.obdarel.wearable.smartband2.cloud.CloudLoginState;
import com.obdarel.wearable.smartband2.cloud.CloudProfileRequest;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.HttpRequestTask;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.ui.menu.SendActivationCodeDialog;
import com.obdarel.wearable.smartband2.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudNewUserActivationActivity extends Activity {

	private ImageButton backButton;
	private Button activateButton, resendButton;	
	private EditText codeEditText;
	private TextView infoView, errorView;	
	/**
	 * Taken from the launch intent, or from CloudLoginPrefs when an activation is already pending.
	 */
	private String parentTag, userName;
	/**
	 * From the is_error extra; when true, the error notice is visible as soon as the screen opens.
	 */
	private boolean hasError;
	private CloudLoginPrefs userPreference;
	private final String TAG = "CloudNewUserActivationActivity";
	private SendActivationCodeDialog captchaDialog;

	private ProgressDialog progressDialog;
	
	/**
	 * Receives the send-result codes from sendActivationCode and the activation timeout from
	 * submitActivationCode. Any other code is parsed as server JSON from obj.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// activation code sent
			case 65280:
				errorView.setVisibility(View.INVISIBLE);
				if(captchaDialog != null && captchaDialog.isShowing()){
					captchaDialog.dismiss();
				}
				break;
			// sending the activation code failed
			case 65535:
				errorView.setVisibility(View.VISIBLE);
				if(captchaDialog != null && captchaDialog.isShowing()){
					captchaDialog.dismiss();
				}
				break;	
			// activation request timed out
			case 65297:
				handler.removeMessages(65297);
				// If the user cancelled the dialog, its cancel listener has already made the
				// button clickable again.
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
					activateButton.setClickable(true);
				}
				break;			
			default:
				showServerError(CloudNewUserActivationActivity.this, msg.obj.toString());
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Only clickability and look change here; submitActivationCode toggles clickability again
	 * around its request.
	 */
	private void enableActivateButton(){
		activateButton.setClickable(true);
		activateButton.setBackgroundResource(R.drawable.button_blue);
		activateButton.setTextColor(getResources().getColor(android.R.color.white));
	}
	
	private void disableActivateButton(){
		activateButton.setClickable(false);
		activateButton.setBackgroundResource(R.color.transparent);
		activateButton.setTextColor(getResources().getColor(R.color.color_hint_content_text));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentTag = getIntent().getStringExtra("parent_tag");
		userName = getIntent().getStringExtra("user_name");
		hasError = getIntent().getBooleanExtra("is_error", false);

		setContentView(R.layout.activity_activation);
		
		userPreference = CloudLoginPrefs.getInstance(this);
		// A true flag means an earlier launch already saved the tag and username, and those
		// override this intent's extras. Otherwise this launch's values are saved and the flag is
		// set. Only a successful activation in submitActivationCode clears it.
		if(userPreference.isNewUserActivated()){
			parentTag = userPreference.getNewUserActivationTag();
			userName = userPreference.getNewUserActivationUsername();
		}else{
			userPreference.setNewUserActivated(true);
			userPreference.setNewUserActivationTag(parentTag);
			userPreference.setNewUserActivationUsername(userName);
		}

		backButton = (ImageButton) findViewById(R.id.activation_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudNewUserActivationActivity.this.finish();
			}
		});

		infoView = (TextView) findViewById(R.id.register_successful_info);
		codeEditText = (EditText) findViewById(R.id.dactcode_ed);
		codeEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s != null && s.length() > 0){
					enableActivateButton();
				}else{
					disableActivateButton();
				}
			}
		});
		errorView = (TextView) findViewById(R.id.send_email_error_notice);
		if(hasError){
			errorView.setVisibility(View.VISIBLE);
		}
	
		activateButton = (Button) findViewById(R.id.bt_activation);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submitActivationCode();
			}
		});
		

		resendButton = (Button) findViewById(R.id.email_resend);
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Built once and reused; each show fetches a fresh captcha image.
				if(captchaDialog == null){
				    captchaDialog = new SendActivationCodeDialog(CloudNewUserActivationActivity.this, new ActivationCodeListener());
				}
				if(captchaDialog != null && !captchaDialog.isShowing()){
					captchaDialog.refreshCaptcha();
					captchaDialog.show();
				}
			}

		});
		
		// Both known tags show the same sent-to message; any other tag leaves infoView with its
		// layout text.
		if ("CloudLoginActivityTag".equals(parentTag)) {
			showSentInfoOnLaunch();
		} else if ("CloudNewUserRegisterActivityTag".equals(
				parentTag)) {
			showSendInfo(infoView);
		}
		// The code field starts empty, so the button starts non-clickable until the watcher sees
		// text.
		activateButton.setClickable(false);
		codeEditText.requestFocus();
		InputMethodManager inputManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE); 
		inputManager.showSoftInput(codeEditText, 1);
	}

	/**
	 * Joins the four pieces and colours the second piece and the username. For example, with
	 * lengths 3, 15 and 13 for the three strings, start1=3, start2=18 and start3=31. Spans then
	 * cover 3 to 18 and 31 to the end.
	 */
	private void showSendInfo(TextView tv) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(getResources().getString(R.string.login_register_confiration_an));
		int start1 = builder.length();
		builder.append(getResources().getString(R.string.login_register_activation_code_1));
		int start2 = builder.length();
		builder.append(getResources().getString(R.string.login_register_confiration_sendto));
		int start3 = builder.length();
		builder.append(userName);
		// EXCLUSIVE_INCLUSIVE lets text added at a span's end take the colour, but text added at
		// its start does not.
		builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_steps_run)), start1, start2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_steps_run)), start3, builder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE); 
		tv.setText(builder);
	}

	private void showSentInfoOnLaunch() {
		showSendInfo(infoView);
	}
	
	/**
	 * Static so it can be called with any Context and Handler; the context hosts the progress
	 * dialog. The handler receives 65280 when the status is 1 and 65535 when it is not.
	 */
	public static void sendActivationCode(Context context, final Handler handler , String email, String code) {
		final CloudRequest request = new CloudRequest(
				CloudRequest.HttpMethod.HTTPSPOST,
				CloudRequest.sendActCodeUrl);

		List<NameValuePair> registerPairs = new ArrayList<NameValuePair>();
		registerPairs.add(new BasicNameValuePair("username", email));

		registerPairs.add(new BasicNameValuePair("captchakey",
				CloudRequest.captchaKey));

		registerPairs.add(new BasicNameValuePair("captchadata", code));
		
		registerPairs.add(new BasicNameValuePair("client_id",
				String.valueOf(89499310)));
		request.setFormParams(registerPairs);

		// A new dialog per call, not the activity's progressDialog, so this works without an
		// activity instance's fields.
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.str_request_is_process));
		dialog.show();
		
		// If the dialog is still showing after 60000 ms, the task cancels it and reports 65535 as
		// a failed send.
		final Timer timer = new Timer("sendDastCode timer");
		TimerTask task = new TimerTask() {
			@Override
			public void run() { 
				if (null != dialog && dialog.isShowing()) {
					Log.d("sendDastCode", "timeout");
					dialog.cancel();
					timer.purge();
					handler.sendEmptyMessage(65535);
				}
			}
		};
		timer.schedule(task, 60000L);

		new HttpRequestTask() {
			@Override
			protected void onPostExecute(Object object) {
				String result = (String) object;
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				super.deliverResult(result);
				// Cancelling the dialog and the timer here stops the timeout task from also
				// reporting after a real result.
				dialog.cancel();
				timer.cancel();
				timer.purge();
				try {
					int errorCode = request.getJsonInt("status");
					if (1 == errorCode) {
						if (null != handler) {
							handler.sendEmptyMessage(65280);
						}
					} else {
						if (null != handler) {
							handler.sendEmptyMessage(65535);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}.execute(new CloudRequest[]{request});
	}

	/**
	 * The username comes from the field set in onCreate, and the code from the edit text as typed;
	 * an empty code is still sent if this is reached.
	 */
	private void submitActivationCode() {
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(
					CloudNewUserActivationActivity.this);
			progressDialog.setMessage(getResources().getString(
					R.string.str_request_is_process));
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.removeMessages(65297);
					activateButton.setClickable(true);
				}
			});
		}

		progressDialog.show();
		activateButton.setClickable(false);
		// The timeout is removed in deliverResult or by the dialog's cancel listener; otherwise
		// the handler dismisses the dialog after 60000 ms.
		handler.sendEmptyMessageDelayed(65297, 60000L);

		final CloudRequest request = new CloudRequest(
				CloudRequest.HttpMethod.HTTPSPOST,
				CloudRequest.activationUrl);

		List<NameValuePair> activationPairs = new ArrayList<NameValuePair>();
		activationPairs.add(new BasicNameValuePair("username", userName));

		activationPairs.add(new BasicNameValuePair("validcode", codeEditText.getText().toString()));
		activationPairs.add(new BasicNameValuePair("isReturnToken", String.valueOf(1)));
		request.setFormParams(activationPairs);
		
		new HttpRequestTask() {
			@Override
			protected void onPostExecute(Object object) {
				String result = (String) object;
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				if (null != progressDialog && progressDialog.isShowing()) {
					progressDialog.dismiss();
					activateButton.setClickable(true);
					handler.removeMessages(65297);
				}

				try {
					int status = request.getJsonInt("status");
					// The raw result is parsed again because the tokens and user fields sit under
					// data and data.user. If any key is missing, a JSONException skips the rest,
					// and values already stored stay set.
					if (1 == status) {
						CloudRequest.setLoggedIn(true);
						JSONObject jo = new JSONObject(result).getJSONObject("data");
						JSONObject userObject = jo.getJSONObject("user");
						
						CloudRequest.setRefreshToken(jo.getString("refreshtoken"));
						CloudRequest.setToken(jo.getString("token"));
						CloudRequest.setUserName(userObject.getString("username"));
						CloudRequest.setUserId(userObject.getInt("id"));
						String username = userObject.getString("nickname");
						// The local profile gets the HTML-unescaped nickname, while the cloud
						// profile update receives the nickname as returned.
						ProfilePrefs.getInstance(CloudNewUserActivationActivity.this).updateName(StringUtil.unescapeHtml(username));
						CloudProfileRequest.updateCloudProfileInfo(CloudNewUserActivationActivity.this, username);
						
						// The avatar is uploaded only if a local icon file already exists.
						File file = CloudLoginState.getIconFile(CloudNewUserActivationActivity.this);
						if(null != file && file.exists()){
							AvatarSync.uploadAvatar(CloudNewUserActivationActivity.this, file);
						}
						
						// RESULT_OK, with no data intent.
						CloudNewUserActivationActivity.this.setResult(RESULT_OK, null);
						
						// Clearing the pending flag makes the next launch use its own intent
						// extras instead of the saved ones.
						if(null != userPreference){
							userPreference.setNewUserActivated(false);
						}
						CloudLoginPrefs.getInstance(CloudNewUserActivationActivity.this).setProfileNameFlag(true);
						CloudNewUserActivationActivity.this.finish();
						
					}else{
						Toast.makeText(CloudNewUserActivationActivity.this,
								getResources().getString(R.string.str_activation_fail), Toast.LENGTH_SHORT).show();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}.execute(new CloudRequest[]{request});
	}

	/**
	 * Maps a non-1 status to a toast: 0 means sending mail failed, -5 means verification failed,
	 * and any other value gives a generic failure. Unparsable text shows nothing.
	 */
	private void showServerError(Context context, String result) {
		if (null != result) {
			Log.d("CloudNewUserActivationActivity", "dealWithServerErrorCode result:" + result);
	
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
	
				if (0 == errorCode) {
					Toast.makeText(context, getResources().getString(R.string.str_send_mail_fail), Toast.LENGTH_SHORT).show();
				}else if (-5 == errorCode) {
					Toast.makeText(context, getResources().getString(R.string.str_login_verification_error), Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(
							context,
							getResources().getString(
									R.string.str_login_request_failed_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	
	}
	
	/**
	 * Sends a new code only when captcha text was entered. The dialog is not dismissed here; the
	 * handler closes it when 65280 or 65535 arrives.
	 */
	private class ActivationCodeListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			Log.i(TAG, "SendActivationCodeDialogListener onClick");
			if(null != captchaDialog &&
					null != captchaDialog.getImageCode() && 
					!captchaDialog.getImageCode().isEmpty()) {
				sendActivationCode(CloudNewUserActivationActivity.this, handler, userName, captchaDialog.getImageCode());
			}				
		}
		
	}

}
