/*
 * Shows and edits three NFC preferences: a switch for WearableSettings' NFC control, plus
 * NfcSettings' unlock-phone and launch-app checkboxes. onResume reloads all three from storage. It
 * shows the unlock row only when a system setting reads "yes". updatingViews is raised around that
 * reload so the switch listener does not write back or sync to the cloud for programmatic changes.
 * The checkbox listeners don't consult it, so a reload that changes a box stores the same value
 * again.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.nfc.NfcSettings;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

public class NfcSettingsActivity extends Activity {

	private ImageView backButton;
	private LinearLayout unlockPhoneLayout;
	private CheckBox launchCheckBox;
	private CheckBox unlockPhoneCheckBox;
	private Switch nfcSwitch;
	private NfcSettings nfcHelper;
	private WearableSettings preferences;
	/**
	 * True only during onResume's refresh; it tells the switch listener that the change came from
	 * code, not the user.
	 */
	private boolean updatingViews = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("NfcLog", "----onCreate----");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_settings);

		nfcHelper = NfcSettings.getInstance(this);
		preferences = WearableSettings.getInstance(this);
		initViews();

	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.nfc_settings_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nfcSwitch = (Switch) findViewById(R.id.nfc_setting_switch);
		nfcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!updatingViews) {
					// The local preference is always saved. The cloud sync runs only when logged
					// in with a profile set.
					preferences.setNfcControl(isChecked);
					if (CloudRequest.isLoggedIn() && ProfilePrefs.getInstance(NfcSettingsActivity.this).isProfileSet()) {
						CloudPersonalConfigSync.sendPersonalConfigToCloud(NfcSettingsActivity.this);
					}
				}
			}
		});

		unlockPhoneLayout = (LinearLayout) findViewById(R.id.nfc_unlock_phone_checkbox_layout);
		unlockPhoneCheckBox = (CheckBox) findViewById(R.id.nfc_unlock_phone_checkbox);
		unlockPhoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("NfcLog", "---onCheckedChanged---");
				// Reads the box's own state instead of isChecked; both give the new value.
				if (unlockPhoneCheckBox.isChecked()) {
					Log.i("NfcLog", "---unlock checkbox --onCheckedChanged: on---");
					nfcHelper.setNfcUnlockPhone(true);
				} else {
					Log.i("NfcLog", "---unlock checkbox --onCheckedChanged: off---");
					nfcHelper.setNfcUnlockPhone(false);
				}
			}
		});

		launchCheckBox = (CheckBox) findViewById(R.id.nfc_launch_smartband2_checkbox);
		launchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("NfcLog", "---onCheckedChanged---");
				if (launchCheckBox.isChecked()) {
					nfcHelper.setNfcLaunchApk(true);
					Log.i("NfcLog", "---launch checkbox --onCheckedChanged: on---");

				} else {
					Log.i("NfcLog", "---launch checkbox --onCheckedChanged: off---");
					nfcHelper.setNfcLaunchApk(false);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		Log.i("NfcLog", "----onResume()----");

		super.onResume();

		updatingViews = true;

		String isNfcSupportUnlock = Settings.System.getString(getContentResolver(), "com.obdarel.nfc.support.unlock");
		Log.i("NfcLog", "isNfcSupportUnlock = " + isNfcSupportUnlock);

		// A missing setting or any value other than "yes" hides the row, and the unlock checkbox
		// is then left unrefreshed.
		if (isNfcSupportUnlock != null && "yes".equals(isNfcSupportUnlock)) {
			unlockPhoneLayout.setVisibility(View.VISIBLE);
			boolean b = nfcHelper.isNfcUnlockPhone();
			unlockPhoneCheckBox.setChecked(b);
		} else {
			unlockPhoneLayout.setVisibility(View.GONE);
		}

		boolean launchChecked = nfcHelper.isNfcLaunchApk();
		launchCheckBox.setChecked(launchChecked);

		// setChecked fires the listener only when the state changes, and updatingViews suppresses
		// that write.
		nfcSwitch.setChecked(preferences.isNfcControl());

		updatingViews = false;
	}
}
