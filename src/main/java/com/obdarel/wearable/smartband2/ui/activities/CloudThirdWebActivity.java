/*
 * Runs a third-party login page in a WebView and returns the login result to the calling activity.
 * Every load, including links the page follows, goes through handler message 0, which shows a
 * spinner and calls loadUrl. Each page start arms a 60-second timer, and if the spinner is still
 * up when it fires, a timeout layout with a refresh button replaces the page. When a page at the
 * login callback address finishes, injected JavaScript passes the page body to
 * ThirdWebViewBodyParse, which reads a JSON status and either finishes with that body as the
 * result or restarts the login.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudThirdWebActivity extends Activity {

    private WebView wv;
    private ProgressDialog loadingDialog;

    private Timer timeoutTimer;
    /**
     * Delay before a page that still shows the spinner counts as timed out: 1000 * 60 = 60000 ms.
     */
    private long timeoutMillis = 1000 * 60;// 60s
    private LinearLayout timeOutLayout;
    private Button refreshButton;
    private String url = null;

    /**
     * JSON text cut from the last parsed callback page body, or empty if none was parsed;
     * returnResult sends whatever it holds under the "body" extra.
     */
    private String bodyJson = "";

    /**
     * Set when the url carries "type=2"; the back key then returns the result at once.
     */
    private boolean finishOnBack = false;

    /**
     * Whether the page currently shown is the login callback page.
     */
    private volatile boolean onCallbackPage = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);
        initViews();
        // A missing extra leaves url null, and then reloadUrl and the refresh button both do
        // nothing.
        url = getIntent().getStringExtra("url");
        reloadUrl();

        ThirdWebViewBodyParse parseBodyJavascriptInterface = new ThirdWebViewBodyParse();
        // With null data the bridge method only writes its log lines; the calls that parse come
        // from the script sent by message 3.
        parseBodyJavascriptInterface.wvBodyParse(null);
    }

    
    /**
     * Load the webview via chosen url.
     * 
     */
    private void reloadUrl() {
        // Goes through message 0 rather than calling loadUrl directly, so the spinner shows and
        // any timeout layout hides first. finishOnBack is only ever set to true, so once a
        // "type=2" address is loaded it stays on for the life of the activity.
        if (url != null) {
            Log.d("CloudThirdWebActivityTag", "onCreate loading..........." + url);
            handler.sendMessage(handler.obtainMessage(0, url));
            if (url.contains("type=2")) {
                finishOnBack = true;
            }
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    public void initViews() {
        timeOutLayout = (LinearLayout) findViewById(R.id.time_out_layout);
        refreshButton = (Button) findViewById(R.id.time_out_refresh);

        wv = (WebView) findViewById(R.id.wv);
        // JavaScript must be on for the message 3 script to run and reach the bridge, which is
        // registered under the name that script calls.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new ThirdWebViewBodyParse(), "thirdWebViewBodyParse");

        WebSettings webSetting = wv.getSettings();
        wv.setSaveEnabled(false);
        webSetting.setLoadsImagesAutomatically(true);
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("CloudThirdWebActivityTag", "start loading..........." + url);
                // Returning true stops the WebView from navigating by itself; the handler loads
                // the same address instead, so each followed link also shows the spinner.
                handler.sendMessage(handler.obtainMessage(0, url));

                return true;
            }

            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                // Cleared at every page start, so a body that arrives for an earlier callback page
                // is ignored once navigation has moved on.
                onCallbackPage = false;
                super.onPageStarted(view, url, favicon);
                // turn on the timer
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                timeoutTimer = new Timer("CloudThirdWebActivityTag timer");
                TimerTask checkTimeOutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Message 1 dismisses the spinner once progress reaches 100, so a spinner
                        // still showing after timeoutMillis means the page never completed;
                        // message 2 then shows the timeout layout.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            Log.d("CloudThirdWebActivityTag", "timeout..........." + url);
                            handler.sendEmptyMessage(2);
                            timeoutTimer.cancel();
                            timeoutTimer.purge();
                        }
                    }
                };
                timeoutTimer.schedule(checkTimeOutTask, timeoutMillis);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("CloudThirdWebActivityTag", "load completed" + url);
                wv.setVisibility(View.VISIBLE);

                // Only a finished page at the callback address triggers reading of the body; any
                // other page leaves the flag false.
                boolean isCallback = url != null
                        && url.startsWith("https://login.cloudaccount.example/account/thirdParty/callback");
                onCallbackPage = isCallback;
                if (isCallback) {
                    handler.sendEmptyMessage(3);
                }
                // turn off the timer
                timeoutTimer.cancel();
                timeoutTimer.purge();

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });
        wv.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int newProgress) {
                // The dismiss comes 500 ms after full progress; if a timeout has already dismissed
                // the spinner, message 1 finds it gone and does nothing.
                if (newProgress == 100) {
                    Log.d("CloudThirdWebActivityTag", "progress completed...........");
                    handler.sendEmptyMessageDelayed(1, 500);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getResources().getString(R.string.str_loading_notice));

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The url field is set only in onCreate, so refresh always retries the start
                // address, not the page that timed out.
                if (url != null) {
                    handler.sendMessage(handler.obtainMessage(0, url));
                }
            }
        });

    }

    /**
     * Bridge object exposed to page JavaScript; its method runs on a WebView thread rather than
     * the UI thread, so it reads the volatile onCallbackPage and sends every UI change through the
     * handler or returnResult.
     */
    public class ThirdWebViewBodyParse {
        @JavascriptInterface
        public void wvBodyParse(String data) {
            Log.d("CloudThirdWebActivityTag", "ThirdWebViewBodyParse " + this.getClass().getSimpleName());
            Log.d("CloudThirdWebActivityTag", "wvBodyParse: data length : " + (data == null ? "null" : data.length() + " chars"));
             // Parsing happens only while the callback page is current; data from any other page
             // is ignored.
             if (null!=data && onCallbackPage) {  
                 // take the text from the first '{' to the last '}'
                 int startIndex = data.indexOf('{');
                 int endIndex = data.lastIndexOf('}');
                 // For example "<pre>{"status":1}</pre>" yields {"status":1}; text without a brace
                 // pair leaves an empty string, which the JSON parser rejects.
                 bodyJson = (startIndex >= 0 && endIndex >= startIndex) ? data.substring(startIndex, endIndex+1) : "";
                 Log.d("CloudThirdWebActivityTag", "wvBodyParse: result length : " + bodyJson.length());
                  try {
                      JSONObject joResult = new JSONObject(bodyJson);
                      // Status 1 finishes with this body as the result; any other status goes to
                      // message 4. A missing status key or unparseable text throws JSONException
                      // and goes to message 5.
                      if (null != joResult && (1 == joResult.getInt("status"))) {
					// success, we return here.
                          returnResult();
                       } else {
					// login failed let user know
					handler.sendEmptyMessage(4);
                       }
				} catch (JSONException e) { // can't recognize the json format
                      // Message 5 makes the hidden callback page visible again, so the user sees
                      // what came back.
                      handler.sendEmptyMessage(5);
                      e.printStackTrace();
                   }
              }
         }
    }


    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        // Shows the spinner unless it is already up, hides any timeout layout and
                        // loads the address carried in msg.obj.
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        timeOutLayout.setVisibility(View.GONE);
                        wv.setVisibility(View.VISIBLE);
                        wv.loadUrl(msg.obj.toString());
                        break;
                    case 1:
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        break;
                    case 2:
                        // timeout
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        wv.stopLoading();
                        wv.setVisibility(View.GONE);
                        timeOutLayout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        // Passes the body markup of the loaded callback page to the bridge; the
                        // WebView is hidden meanwhile, so the raw callback text is not shown.
                        wv.loadUrl("javascript:"
                                + "window.thirdWebViewBodyParse" + "."
                                + "wvBodyParse" + "("
                                + "document.body.innerHTML);");

                        wv.setVisibility(View.INVISIBLE);
                        break;
                    case 4:
                        // Login failed: after the toast, history is cleared and the login starts
                        // again from the start address through message 0.
                        Toast.makeText(CloudThirdWebActivity.this,
                                getResources().getString(R.string.str_3rd_login_fail), Toast.LENGTH_SHORT).show();
                        wv.clearHistory();
                        reloadUrl();
                        break;
                    case 5:
                        // show the page again
                        wv.setVisibility(View.VISIBLE);
                        timeOutLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back moves one page back in the WebView unless finishOnBack is set; with finishOnBack,
        // or with no history, the activity finishes with whatever bodyJson holds. Other keys get
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("CloudThirdWebActivityTag", "onKeyDown...........goBack");
            if (wv.canGoBack()) {
                if (finishOnBack) {
                    wv.clearHistory();
                    Log.d("CloudThirdWebActivityTag", "onKeyDown...........quit");
                    returnResult();
                } else {
                    wv.goBack();
                }
            } else {
                Log.d("CloudThirdWebActivityTag", "onKeyDown...........ConfirmExit");
                returnResult();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
   
    public void returnResult() {
        // Posted to the UI thread because the JavaScript bridge thread also calls this. It always
        // reports RESULT_OK, so the outcome lies only in the "body" extra.
        this.runOnUiThread(new Runnable() {

            public void run() {
                Intent data = new Intent();
                data.putExtra("body", bodyJson);
                setResult(RESULT_OK, data);
                finish();
            }

        });
    }

    @Override
    protected void onDestroy() {
        // Stops a pending timeout, so its task cannot post to the handler after the activity is
        // gone.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        super.onDestroy();
    }


}
