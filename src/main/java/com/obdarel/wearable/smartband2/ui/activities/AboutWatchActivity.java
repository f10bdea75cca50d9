/*
 * Displays the static about-watch layout; its only behaviour is that tapping the cooperator_back
 * image finishes the activity and returns to the previous screen.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;

public class AboutWatchActivity extends Activity  {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_watch);
		ImageView back = (ImageView) findViewById(R.id.cooperator_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
