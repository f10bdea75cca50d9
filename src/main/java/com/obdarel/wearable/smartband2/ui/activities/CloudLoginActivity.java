/*
 * Shows the login screen as a one-page ViewPager that holds a CloudLoginFragment. The
 * "previous_tag" and "body" extras from the launching intent are passed to that fragment.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.permission.PermissionFragmentActivity;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

public class CloudLoginActivity extends PermissionFragmentActivity{
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Stays null when the intent has no "previous_tag" extra. getItem then passes
	 * "CloudLoginActivity" as the tag.
	 */
	private String tag = null;
	private String body = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		tag = intent.getStringExtra("previous_tag");
		body = intent.getStringExtra("body");
		setContentView(R.layout.activity_login_layout);
		viewPager = (ViewPager) findViewById(R.id.loginfragment);
		pagerAdapter = new LoginPagerAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);
	}

	private class LoginPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
		public LoginPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if(tag != null){
				return new CloudLoginFragment(tag, body);
			}else{
				return new CloudLoginFragment("CloudLoginActivity", body);
			}
		}

		@Override
		public int getCount() {
			// A single page, so getItem is asked only for position 0.
			return 1;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling runs first. Then, if the isGif setting is on, the welcome
		// screen is started.
		super.onBackPressed();
	    ProfilePrefs pp = ProfilePrefs.getInstance(this);
	    WearableSettings mSettings = WearableSettings.getInstance(this);
	    if(mSettings.isGif()) {
	    	startActivity(new Intent(this, WelcomeSmartbandActivity.class));
	    }
	}
	
}
