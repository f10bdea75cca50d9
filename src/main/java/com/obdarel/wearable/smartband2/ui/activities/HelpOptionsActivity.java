/*
 * Help menu screen: six option rows from the layout share one click listener, which opens the
 * matching screen, and the menu drawer is set up on creation. Two of the rows open the same
 * web-page activity and differ only in the "url" extra they pass.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.menu.MenuDrawerController;

public class HelpOptionsActivity extends Activity {
	private RelativeLayout howToUseOption;
	private RelativeLayout aboutOption;
	private RelativeLayout userManualOption;
	private RelativeLayout termsOption;
	private RelativeLayout cooperatorOption;
	private RelativeLayout videoOption;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_options);
		// The content view must be set first, because initViews looks up every row by id.
		initViews();
	}
	
	/**
	 * Does nothing beyond the superclass call.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initViews() {
		howToUseOption = (RelativeLayout)findViewById(R.id.option_how_to_use);
		aboutOption = (RelativeLayout)findViewById(R.id.option_help_about);
		userManualOption = (RelativeLayout)findViewById(R.id.option_help_user_manual);
		termsOption = (RelativeLayout)findViewById(R.id.option_help_terms_of_use);
		cooperatorOption = (RelativeLayout)findViewById(R.id.option_help_cooperator);
		videoOption = (RelativeLayout)findViewById(R.id.option_help_video);
		
		// One listener serves all six rows and tells them apart by view id.
		HelpOptionsClickListener clickListener = new HelpOptionsClickListener();
		howToUseOption.setOnClickListener(clickListener);
		aboutOption.setOnClickListener(clickListener);
		userManualOption.setOnClickListener(clickListener);
		termsOption.setOnClickListener(clickListener);
		cooperatorOption.setOnClickListener(clickListener);
		videoOption.setOnClickListener(clickListener);
		new MenuDrawerController(HelpOptionsActivity.this).setupViews();
	}
	
	/**
	 * Maps each option row's id to the activity it starts; an id with no matching case does
	 * nothing.
	 */
	private class HelpOptionsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent;
			switch(view.getId()) {
			case R.id.option_how_to_use:
				intent = new Intent(HelpOptionsActivity.this, HowUseWatchAcitivity.class);
				// HowUseWatchAcitivity checks this tag to show its help title bar and hide its
				// dashboard button.
				intent.putExtra("previous_tag", "HelpOptionsActivity");
				startActivity(intent);
				break;
				
			case R.id.option_help_about :
				intent = new Intent(HelpOptionsActivity.this, AboutActivity.class);
				startActivity(intent);
				break;
				
			case R.id.option_help_video : 
				intent = new Intent(HelpOptionsActivity.this, VideoActivity.class);
				startActivity(intent);
				break;
				
			case R.id.option_help_cooperator :
				intent = new Intent(HelpOptionsActivity.this, CooperatorActivity.class);
				startActivity(intent);
				break;
				
			case R.id.option_help_terms_of_use :
				// Terms of use and the user manual both open AboutWebAcitity; only the "url" extra
				// differs.
				intent = new Intent(HelpOptionsActivity.this, AboutWebAcitity.class);
				String privacyUrl = "https://band.example/terms_and_privacy";
				intent.putExtra("url", privacyUrl);
				startActivity(intent);
				break;
				
			case R.id.option_help_user_manual :
				intent = new Intent(HelpOptionsActivity.this, AboutWebAcitity.class);
				String help = "https://band.example/help";
				intent.putExtra("url", help);
				startActivity(intent);
				break;
			}
		}
		
	}
}
