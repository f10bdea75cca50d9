/*
 * Shows the bundled compatible-phone page in a WebView, loading the asset in onStart so it reloads
 * whenever the screen becomes visible. The null check skips loading when the layout has no such
 * view.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obdarel.wearable.smartband2.R;

public class HelpCompatibleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_compatible_webview);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		WebView smartphoneWebView = (WebView)findViewById(R.id.help_compatible_webview);
		if (null != smartphoneWebView) {
			smartphoneWebView.loadUrl("file:///android_asset/Compatible_Phone.htm");
		}
	}
}
