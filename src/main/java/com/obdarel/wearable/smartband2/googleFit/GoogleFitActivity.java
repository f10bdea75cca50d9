/*
 * Screen that starts the Google Fit login. Its sync button opens GoogleLoginActivity with a login
 * URL built from CloudRequest.thirdPartyLoginUrl and two query parameters, and its back button
 * just closes the screen.
 */
package com.obdarel.wearable.smartband2.googleFit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;

public class GoogleFitActivity extends Activity {

	private Button syncButton;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_google_fit);
		backButton = (ImageButton)findViewById(R.id.account_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        setupSyncButton();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setupSyncButton() {
		syncButton = (Button) findViewById(R.id.sync_Bt);
		syncButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent loginIntent = new Intent(GoogleFitActivity.this, GoogleLoginActivity.class);
                loginIntent.putExtra("URL", buildLoginUrl(6, 1));
                startActivity(loginIntent);
                // This screen closes once the login screen starts, so going back from the login
                // skips it.
                GoogleFitActivity.this.finish();
			}
		});
	}
	
    /**
     * Appends the two values as query parameters; for example buildLoginUrl(6, 1) gives the base
     * URL followed by ?type=6&scopeType=1, with no encoding of any part.
     */
    public String buildLoginUrl(int partyType,int scopeType) {
	 	StringBuffer sbUrl=new StringBuffer();
		sbUrl.append(CloudRequest.thirdPartyLoginUrl);
		sbUrl.append("?type="+partyType);
	 	sbUrl.append("&scopeType="+scopeType);
	 	String url = sbUrl.toString();
	 	sbUrl.setLength(0);
	 	return url;
	}
}
