/*
 * Configures the watch's activate-on-wrist-raise switch with a three-step sensitivity slider, and
 * the screen time-out in steps of 5. The switch flag and sensitivity code are packed little-endian
 * into one int in WearableSettings (byte 0 flag, byte 1 code 1 to 3) and synced through
 * SettingsSyncManager. The time-out is stored and synced separately. onCreate builds the controls
 * before restoreSensitivitySetting fills them, and that method also loads screenTimeOut for
 * setupScreenTimeOut to display. settingsRestored keeps the switch listener from syncing while
 * values are being restored.
 */
package com.obdarel.wearable.smartband2.ui.activities.gowatch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WatchDisplayActivity extends Activity {

	private WearableSettings preferences;
	private SettingsSyncManager syncManager;

	private Switch wristRaiseSwitch;
	private TextView screenTimeOutText;
	private SeekBar sensitivitySeekBar;
	private TextView lowText;
	private TextView mediumText;
	private TextView highText;
	private ImageButton minusButton;
	private ImageButton plusButton;
	private int screenTimeOut;
	/**
	 * Mirrors the slider through onProgressChanged; 10 (medium) is the value used before any
	 * progress is reported.
	 */
	private int sensitivityProgress = 10;
	/**
	 * Set only at the end of restore, so the wrist-raise listener writes and syncs nothing before
	 * then.
	 */
	private boolean settingsRestored = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i("WatchDisplayActivityDebug", "---OnCreate---");
		preferences = WearableSettings
				.getInstance(WatchDisplayActivity.this);
		syncManager = SettingsSyncManager
				.getInstance(WatchDisplayActivity.this);

		setContentView(R.layout.activity_settings_display);

		ImageButton backButton = (ImageButton) findViewById(R.id.display_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setupSensitivityControls();
		restoreSensitivitySetting();
		setupScreenTimeOut();
	}

	private void resetSensitivityColors() {
		lowText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
		mediumText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
		highText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
	}

	private void highlightSensitivity(int sensitivityProgress) {
		// The slider snaps to 0, 10 or 20, so any value other than 0 and 20 is shown as medium.
		if (sensitivityProgress == 0) {
			lowText.setTextColor((getResources().getColor(R.color.menu_item_selected_text)));
			mediumText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
			highText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
		} else if (sensitivityProgress == 20) {
			lowText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
			mediumText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
			highText.setTextColor((getResources().getColor(R.color.menu_item_selected_text)));
		} else {
			lowText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
			mediumText.setTextColor((getResources().getColor(R.color.menu_item_selected_text)));
			highText.setTextColor((getResources().getColor(R.color.color_sub_content_text)));
		}
	}

	private byte toSensitivityCode(int progress) {
		// Integer division maps the snapped positions 0, 10 and 20 to codes 1, 2 and 3; an
		// unsnapped 13 would also give 2.
		int val = (progress + 0) / 10 + 1;
		return (byte) val;
	}

	private void syncSensitivitySetting(boolean checked, int progress) {
		Logger.i("WatchDisplayActivityDebug",
				"---Sync Switch Sensitivity Setting---");
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Absolute puts leave the position at 0, so getInt reads the bytes as flag | code << 8.
		// Example: on at high gives 0x0301, which is 769.
		bb.put(0, (checked) ? (byte) 1 : (byte) 0);
		bb.put(1, toSensitivityCode(progress));
		int activateSwitchSensitivity = bb.getInt();
		preferences.setActivateSwitchSensitivity(activateSwitchSensitivity);
		syncManager.syncActivateOnWristRaiseStatus();
	}

	private void restoreSensitivitySetting() {
		Logger.i("WatchDisplayActivityDebug",
				"---Restore Switch Sensitivity Setting---");

		int activateSwitchSensitivity = preferences
				.getActivateSwitchSensitivity();
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(activateSwitchSensitivity);

		byte sensitivityCode = bb.get(1);

		// setProgress reports a change through onProgressChanged, which updates
		// sensitivityProgress, so after the switch below the field holds the restored position.
		sensitivitySeekBar.setProgress(sensitivityProgress);
		switch (sensitivityCode) {
		case 1:
			sensitivitySeekBar
					.setProgress(0);
			break;
		case 2:
			sensitivitySeekBar
					.setProgress(10);
			break;
		case 3:
			sensitivitySeekBar
					.setProgress(20);
			break;
		default:
			// Any code outside 1 to 3, including a zero byte, throws here and onCreate does not
			// complete.
			throw new RuntimeException("Sensitivity Level is error!");
		}

		boolean b = (bb.get(0) == (byte) 1) ? true : false;
		// setChecked notifies only on a change, so setting the opposite state first makes the
		// second call fire the listener with the real state b. This first call may also fire, but
		// settingsRestored is still false, so it does not sync.
		wristRaiseSwitch.setChecked(!b);

		// Enable Feature on Wrist Raise after Switch Sensitivity setting
		// is restored successfully

		settingsRestored = true;
		// This call always changes the state, so the listener runs with settingsRestored true: it
		// sets the slider's enabled state and label colors, then syncs the restored value back.
		wristRaiseSwitch.setChecked(b);
		// Read here so that setupScreenTimeOut, called after this in onCreate, can display it.
		screenTimeOut = preferences.getBacklightTimeOut();
	}

	private void setupSensitivityControls() {
		wristRaiseSwitch = (Switch) findViewById(R.id.switch_activate_on_wrist_raise);

		wristRaiseSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean b) {
						Logger.i("WatchDisplayActivityDebug",
								"---Switch Check Is Changed---");
						// The slider follows the switch. When the switch is off, all labels take
						// the plain color and the current position is kept.
						sensitivitySeekBar.setEnabled(b);
						if (!b) {
							resetSensitivityColors();
						} else {
							highlightSensitivity(sensitivityProgress);
						}
						/*
						 * Only sync to the band once the settings have been restored.
						 */
						if (settingsRestored) {
							syncSensitivitySetting(b, sensitivityProgress);
						}

					}
				});

		sensitivitySeekBar = (SeekBar) findViewById(R.id.sensitivity_seek_bar);
		lowText = (TextView) findViewById(R.id.sensitivity_text_low);
		highText = (TextView) findViewById(R.id.sensitivity_text_high);
		mediumText = (TextView) findViewById(R.id.sensitivity_text_medium);

		sensitivitySeekBar.setMax(20);
		sensitivitySeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						Logger.i("WatchDisplayActivityDebug",
								"---Slider Progress Is Changed---");
						sensitivityProgress = progress;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Logger.i("WatchDisplayActivityDebug",
								"---Slider Tracking Touch Is Stopped---");
						// Snaps the released position to the nearest step, e.g. 13 becomes 10 and
						// 16 becomes 20. The setProgress call updates sensitivityProgress before
						// it is used below, and the value is synced with the switch's current
						// state.
						if (sensitivityProgress < 5) {
							sensitivitySeekBar.setProgress(0);
						} else if (sensitivityProgress < 15) {
							sensitivitySeekBar.setProgress(10);
						} else {
							sensitivitySeekBar.setProgress(20);
						}
						highlightSensitivity(sensitivityProgress);
						syncSensitivitySetting(wristRaiseSwitch.isChecked(),
								sensitivityProgress);
					}
				});
	}

	private void setupScreenTimeOut() {
		screenTimeOutText = (TextView) findViewById(R.id.watch_screen_time_out_value);
		screenTimeOutText.setText(String.valueOf(screenTimeOut));

		minusButton = (ImageButton) findViewById(R.id.wake_screen_time_minus_button);
		// The buttons use grey icons at the limits 5 and 30; this initial check greys a button
		// only when the stored value is exactly on a limit.
		if (screenTimeOut == 5) {
			minusButton
					.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
		}
		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.i("WatchDisplayActivityDebug",
						"---Minus Button Is Clicked---");
				// Lowers the value by 5 only when it is above 5, so this button never takes it
				// below 5, and each change is saved and then synced. A step down always leaves
				// room to go up, so the plus icon returns to its active form.
				if (screenTimeOut > 5) {
					screenTimeOut -= 5;
					screenTimeOutText.setText(String.valueOf(screenTimeOut));
					Logger.i("WatchDisplayActivityDebug",
							"---Sync Watch Screen Time Out Value after Minus Button Is Clicked---");
					preferences.setBacklightTimeOut(screenTimeOut);
					syncManager.syncBlackLight();
				}
				if (screenTimeOut > 5) {
					minusButton
							.setImageResource(R.drawable.watch_screen_wake_up_minus);
				} else {
					minusButton
							.setImageResource(R.drawable.watch_screen_wake_up_minus_grey);
				}

				plusButton
						.setImageResource(R.drawable.watch_screen_wake_up_plus);
			}
		});

		plusButton = (ImageButton) findViewById(R.id.wake_screen_time_plus_button);
		if (screenTimeOut == 30) {
			plusButton
					.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
		}
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.i("WatchDisplayActivityDebug",
						"---Plus Button Is Clicked---");
				// Raises the value by 5 only when it is below 30. Example: 25 becomes 30, the plus
				// icon turns grey and the minus icon returns to active.
				if (screenTimeOut < 30) {
					screenTimeOut += 5;
					screenTimeOutText.setText(String.valueOf(screenTimeOut));
					Logger.i("WatchDisplayActivityDebug",
							"---Sync Watch Screen Time Out Value after Plus Button Is Clicked---");
					preferences.setBacklightTimeOut(screenTimeOut);
					syncManager.syncBlackLight();
				}

				if (screenTimeOut < 30) {
					plusButton
							.setImageResource(R.drawable.watch_screen_wake_up_plus);
				} else {
					plusButton
							.setImageResource(R.drawable.watch_screen_wake_up_plus_grey);
				}

				minusButton
						.setImageResource(R.drawable.watch_screen_wake_up_minus);
			}
		});
	}
}
