/*
 * Static info screen with a back icon that finishes the activity and an underlined website link
 * that opens the same address through an ACTION_VIEW intent.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

public class OneTouchMoveOnlineActivity extends Activity {
	private ImageView backIcon;
	private TextView websiteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("OneTouchMoveOnlineActivity", "---onCreate---");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onetouch_move_online);
		initViews();
	}

	private void initViews() {
		backIcon = (ImageView) findViewById(R.id.back_icon);
		backIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		websiteText = (TextView) findViewById(R.id.website_url);

		// The shown text and the URI opened on click are separate literals and must be changed
		// together.
		websiteText.setText("https://www.vendor.example");
		// underline the website text
		websiteText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		websiteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://www.vendor.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
