/*
 * Shows an about screen. It sets the title from the app name string and fills three tip views with
 * numbered tip strings. Tapping the back image closes the screen. Tapping the underlined website
 * text opens a help web page in whatever app handles ACTION_VIEW.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

public class AboutOnetouchActivity extends Activity  {

	private TextView tipView4 ;
	private TextView tipView5 ;
	private TextView tipView6 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_onetouch_fit);
		ImageView back = (ImageView) findViewById(R.id.cooperator_back);
		TextView onetouchfit = (TextView) findViewById(R.id.onetouchfit);
		onetouchfit.setText(getResources().getString(R.string.app_name));
		tipView4 = (TextView) findViewById(R.id.string_fit_tip4);
		tipView5 = (TextView) findViewById(R.id.string_fit_tip5);
		tipView6 = (TextView) findViewById(R.id.string_fit_tip6);
		// The numbers are added here in code, so the tip string resources hold unnumbered text;
		// tip4, tip5 and tip6 are shown as items 1, 2 and 3.
		tipView4.setText("1. "+getResources().getString(R.string.string_onetouch_fit_tip4));
		tipView5.setText("2. "+getResources().getString(R.string.string_onetouch_fit_tip5));
		tipView6.setText("3. "+getResources().getString(R.string.string_onetouch_fit_tip6));
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView onetouch_fit_website = (TextView) findViewById(R.id.onetouch_fit_website);
		// setFlags replaces the paint's whole flag set with the underline flag alone, rather than
		// adding the flag to the ones already set.
		onetouch_fit_website.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); 
		onetouch_fit_website.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Parsed on each tap; if no installed app handles this ACTION_VIEW intent,
				// startActivity throws.
				Uri uri =Uri.parse("https://support.example/help");  
				Intent intent= new Intent(Intent.ACTION_VIEW,uri);     
				startActivity(intent);
			}
		});
	}

}
