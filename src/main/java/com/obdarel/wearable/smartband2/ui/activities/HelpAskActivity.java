/*
 * Shows a bundled help page. The layout is set in onCreate and the asset HTML is loaded into its
 * WebView in onStart, so the page reloads each time the screen becomes visible.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obdarel.wearable.smartband2.R;

public class HelpAskActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_ask_webview);
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		WebView askWebView = (WebView)findViewById(R.id.help_ask_webview);
		if (null != askWebView) {
			askWebView.loadUrl("file:///android_asset/Help_latest.htm");
		}
	}
}
