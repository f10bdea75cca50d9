/*
 * Runs a web sign-in in a WebView and turns the JSON result page into stored account credentials.
 * The URL from the launching intent is loaded through messageHandler, which also handles every
 * later navigation, the load timeout and each result step, so view changes happen on the main
 * thread. When the callback page finishes, injected JavaScript hands the page body to
 * GoogleWebViewBodyParse, which cuts out the JSON and checks its status. A status of 1 leads
 * saveAccountFromJson to store the email and tokens in GoogleAccountStore and then start a bind
 * request. The volatile callbackPageLoaded flag links the page callbacks to the JavaScript bridge
 * and decides whether parsing happens.
 */
package com.obdarel.wearable.smartband2.googleFit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudGoogleFitRequest;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity expects a string extra named "URL"; without it nothing is loaded and only the empty
 * WebView is shown.
 */
public class GoogleLoginActivity extends Activity {
	private static final String TAG = "GoogleLoginActivity";
	/**
	 * Message codes for messageHandler: 0 to 5 drive page loading and result parsing.
	 */
	private static final int WHAT_LOAD_START_MSG = 0;
	private static final int WHAT_LOAD_COMPLETE_MSG = 1;
	private static final int WHAT_LOAD_FAIL_MSG = 2;
	private static final int WHAT_PARSE_LOAD_RESULT_MSG = 3;
	private static final int WHAT_PARSE_LOAD_RESULT_COMPLETE = 4;
	private static final int WHAT_PAESE_LOAD_RESULR_FAILED = 5;

	/**
	 * Codes 6 to 9 drive the account-binding stage that follows a successful parse.
	 */
	private static final int WHAT_CREATE_ACCOUNT_SUCCESS = 6;
	private static final int WHAT_CREATE_ACCOUNT_FAILED = 7;
	private static final int WHAT_ACCOUNT_IS_NOT_EXIST = 8;
	private static final int WHAT_ACCOUNT_IS_EXIST = 9;
	private GoogleAccountStore accountStore;
	private ProgressDialog loadingDialog;
	private LinearLayout timeOutLayout;
	private WebView webView;
	private Button refreshButton;
	/**
	 * One minute; a page still loading with the spinner up after this long is reported as failed.
	 */
	private long timeoutMillis = 60 * 1000;
	private Timer timeoutTimer;
	private String url = null;

	/**
	 * Written by the bridge method on the JavaScript thread and read later by the Runnable posted
	 * in processParsedResult.
	 */
	private String parsedResult = "";
	private ProgressDialog waitingDialog;
	/**
	 * Set on the UI thread when the callback page finishes and read-and-cleared on the JavaScript
	 * bridge thread, hence volatile.
	 */
	private volatile boolean callbackPageLoaded = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_googlefit);
		// Views and the handler's dialogs must exist before any load message is handled.
		initViews();
		url = this.getIntent().getStringExtra("URL");
		// Only posts a message, so it runs after onCreate returns; by then accountStore below is
		// already assigned.
		loadPendingUrl();
		GoogleWebViewBodyParse webViewBodyParse = new GoogleWebViewBodyParse();
		// With null data this call parses nothing and only clears callbackPageLoaded.
		webViewBodyParse.googleBodyParse(null);
		accountStore = GoogleAccountStore.getInstance(this);
	}

	private void loadPendingUrl() {
		if (url != null) {
			Log.d(TAG, "onCreate loading..........." + url);
			messageHandler.sendMessage(messageHandler.obtainMessage(WHAT_LOAD_START_MSG, url));
		}
	}

    @SuppressLint("SetJavaScriptEnabled")
	public void initViews() {
        timeOutLayout = (LinearLayout) findViewById(R.id.time_out_layout);
        refreshButton = (Button) findViewById(R.id.time_out_refresh);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        
        // Exposes googleBodyParse to page scripts as window.googleWebViewBodyParse, which the
        // script injected under WHAT_PARSE_LOAD_RESULT_MSG calls.
        webView.addJavascriptInterface(new GoogleWebViewBodyParse(), "googleWebViewBodyParse");
        webView.setSaveEnabled(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(0);
        webView.setWebViewClient(new WebViewClient() {

			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "start loading..........." + url);
                messageHandler.sendMessage(messageHandler.obtainMessage(WHAT_LOAD_START_MSG, url));                
                return true;
            }
            

			@Override
                public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                // Cleared on each new page so a stale flag from an earlier callback page cannot
                // let a later body be parsed.
                callbackPageLoaded = false;
                super.onPageStarted(view, url, favicon);
                // Only one timeout is pending at a time; the previous page's timer is dropped
                // before a new one is started.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                timeoutTimer = new Timer("GoogleLoginActivity timer");
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
	                    // The task runs on the Timer's own thread, so it only posts a message; it
	                    // fires only if the spinner is still showing, and once
	                    // WHAT_LOAD_COMPLETE_MSG has dismissed it the timeout does nothing.
	                    if(loadingDialog != null && loadingDialog.isShowing()){
	                        Log.d(TAG, "timeout..........." + url);
	                        messageHandler.sendEmptyMessage(WHAT_LOAD_FAIL_MSG);
	                        timeoutTimer.cancel();
	                        timeoutTimer.purge();
	                    }
                    }
                };
                timeoutTimer.schedule(task, timeoutMillis);

            }

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "load completed" + url);
				webView.setVisibility(View.VISIBLE);

				// the account center's callback page carries the login result as JSON
				if (url.startsWith("https://login.vendor.example/account/thirdParty/callback")) {
					callbackPageLoaded = true;
					messageHandler.sendEmptyMessage(WHAT_PARSE_LOAD_RESULT_MSG);
				}
				timeoutTimer.cancel();
				timeoutTimer.purge();
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 may arrive before rendering ends; the 500 ms delay keeps the
				// spinner up a little longer before it is dismissed.
				if (newProgress == 100) {
	                Log.d(TAG, "progress completed...........");
	                messageHandler.sendEmptyMessageDelayed(WHAT_LOAD_COMPLETE_MSG, 500);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(this.getResources().getString(
                R.string.str_loading_notice));
        
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setMessage(getResources().getText(R.string.str_snapshot_waitting));
        waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(url != null) {
                	messageHandler.sendMessage(messageHandler.obtainMessage(WHAT_LOAD_START_MSG, url));
            	}
            }
        });
    }
    
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If the main thread has been interrupted, the message is passed to the base handler
			// without any action.
			if (Thread.currentThread().isInterrupted()) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case WHAT_LOAD_START_MSG:
				Log.d(TAG, "WHAT_LOAD_START_MSG ======= 1");
				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show();
				}
				timeOutLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				// The next page to load travels as msg.obj, so every sender of WHAT_LOAD_START_MSG
				// must attach a non-null URL.
				webView.loadUrl(msg.obj.toString());
				break;
			case WHAT_LOAD_COMPLETE_MSG:
				Log.d(TAG, "WHAT_LOAD_COMPLETE_MSG ======= 2");
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case WHAT_LOAD_FAIL_MSG:
				Log.d(TAG, "WHAT_LOAD_FAIL_MSG ======= 3");
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				webView.stopLoading();
				webView.setVisibility(View.GONE);
				timeOutLayout.setVisibility(View.VISIBLE);
				break;
			case WHAT_PARSE_LOAD_RESULT_MSG:
				Log.d(TAG, "WHAT_PARSE_LOAD_RESULT_MSG ======= 4");
				 // The injected script calls the bridge with the whole body HTML; hiding the view
				 // keeps the raw result page off screen while it is parsed.
				 webView.loadUrl("javascript:window.googleWebViewBodyParse"+
                 ".googleBodyParse(document.body.innerHTML);");
				 webView.setVisibility(View.INVISIBLE);
				break;
			case WHAT_PARSE_LOAD_RESULT_COMPLETE:
				Log.d(TAG, "WHAT_PARSE_LOAD_RESULT_COMPLETE ======= 5");
				// Reached when the result JSON has a status other than 1: the sign-in is reported
				// as failed and the start URL is loaded again with history cleared.
				Toast.makeText(GoogleLoginActivity.this,
						GoogleLoginActivity.this.getResources().getString(R.string.str_3rd_login_fail), Toast.LENGTH_SHORT)
						.show();
				webView.clearHistory();
				loadPendingUrl();
				break;
			case WHAT_PAESE_LOAD_RESULR_FAILED:					
				Log.d(TAG, "WHAT_PAESE_LOAD_RESULR_FAILED ======= 6");
				// A body without valid JSON makes the hidden page visible again instead of leaving
				// a blank screen.
				webView.setVisibility(View.VISIBLE);
				timeOutLayout.setVisibility(View.GONE);
				break;
			case WHAT_CREATE_ACCOUNT_SUCCESS:
				if(waitingDialog != null && waitingDialog.isShowing()){
					waitingDialog.dismiss();
				}	
				finish();
				break;
			case WHAT_CREATE_ACCOUNT_FAILED:
				if(waitingDialog != null && waitingDialog.isShowing()){
					waitingDialog.dismiss();
				}	
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.download_network_not_available), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case WHAT_ACCOUNT_IS_NOT_EXIST:
				// Credentials are already stored at this point; the spinner covers the bind
				// request, which is given the filled store and this handler.
				if (waitingDialog != null && !waitingDialog.isShowing()) {
					waitingDialog.show();
				}
				CloudGoogleFitRequest.bindGoogleAccount(accountStore, GoogleLoginActivity.this,
							messageHandler);
				break;
			case WHAT_ACCOUNT_IS_EXIST:
				if(waitingDialog != null && waitingDialog.isShowing()){
					waitingDialog.dismiss();
				}
				showSameAccountDialog();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};


    public class GoogleWebViewBodyParse {
    	
		@JavascriptInterface
		public void googleBodyParse(String data) {
			// Called by page script on the WebView's JavaScript thread rather than the UI thread,
			// so it only posts messages or hands work to runOnUiThread.
			Log.d(TAG, "GoogleWebViewBodyParse " + getClass().getSimpleName());
			Log.d(TAG, "googleBodyParse: data received : " + (data != null));
			// The flag is read and cleared in one place so one callback page is parsed at most
			// once, even if the script is run twice.
			boolean fromCallbackPage = callbackPageLoaded;
			callbackPageLoaded = false;
			if(data != null && fromCallbackPage) {
				// The JSON is cut from the first '{' to the last '}' inclusive; for a body of
				// <pre>{"status":1}</pre>, begin is 5 and end is 17, giving {"status":1}.
				int begin = data.indexOf('{');
				int end = data.lastIndexOf('}') + 1;
				if (begin < 0 || end <= begin) {
					messageHandler.sendEmptyMessage(WHAT_PAESE_LOAD_RESULR_FAILED);
					return;
				}
				parsedResult = data.substring(begin, end);
				Log.d(TAG, "googleBodyParse: result length : " + parsedResult.length());
					try {
						JSONObject resultJson = new JSONObject(parsedResult);
						// A missing or non-integer "status" key throws JSONException and takes the
						// failure path below.
						if (resultJson != null && resultJson.getInt("status") == 1) {
							processParsedResult();
						} else {
							messageHandler.sendEmptyMessage(WHAT_PARSE_LOAD_RESULT_COMPLETE);
						}
					} catch (JSONException e) {
						messageHandler.sendEmptyMessage(WHAT_PAESE_LOAD_RESULR_FAILED);
						e.printStackTrace();			
					}			
			}
		}
    }
    
	public void processParsedResult() {
		// Moves account saving onto the UI thread, where the Toast and finish() in
		// saveAccountFromJson have to run.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "runOnUiThread ======= end");
				saveAccountFromJson(parsedResult);
			}
		});
	}


	private void saveAccountFromJson(String result) {
		try {
			JSONObject resultJson = new JSONObject(result);
			// A null or absent "user" leads to the error Toast and closes the activity without
			// storing anything.
			if(resultJson.getInt("status") == 1 && !resultJson.isNull("user")) {
				Log.i(TAG, "paraseResultJosnFromAccountCenter");
				resultJson = new JSONObject(result);
				JSONObject userJson = resultJson.getJSONObject("user");
				// All three values are read before any setter is called, so a missing key throws
				// before the store is touched and nothing is partly saved.
				String email = userJson.getString("email");
				String accessToken = resultJson.getString("thirdToken");
				String refreshToken = resultJson.getString("thirdRefreshToken");
				accountStore.setAccountEmail(email);
				accountStore.setAccessToken(accessToken);
				accountStore.setRefreshToken(refreshToken);
				messageHandler.sendEmptyMessage(WHAT_ACCOUNT_IS_NOT_EXIST);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.download_network_not_available), Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			messageHandler.sendEmptyMessage(WHAT_CREATE_ACCOUNT_FAILED);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the dialog makes a later timer task or handler message skip it.
		if (loadingDialog != null) {
			loadingDialog.cancel();
			loadingDialog = null;
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		super.onDestroy();
	}

	public void showSameAccountDialog() {

		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		Window window = dialog.getWindow();
		// The content view is set after show(), because showing the AlertDialog puts in its
		// default layout, which would replace a view set earlier.
		dialog.show();

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_same_account_google_fit, null);
		window.setContentView(view);

		TextView cancelButton = (TextView) window.findViewById(R.id.cancel_button);
		TextView relogin = (TextView) window.findViewById(R.id.log_in_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				finish();
			}
		});
		
		relogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-login opens GoogleFitActivity and closes this screen; cancel just closes it.
				Intent loginIntent = new Intent(GoogleLoginActivity.this, GoogleFitActivity.class);
				startActivity(loginIntent);
				dialog.dismiss();
				finish();
			}
		});
	}
}
