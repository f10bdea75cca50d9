/*
 * Shows and edits the paired watch's settings: reminder switches, temperature unit, blocking
 * period, screen timeout, language, NFC, location city, factory reset, unpairing and firmware
 * update. onCreate registers stateReceiver and binds every view. onResume loads stored values into
 * the controls with suppressListeners raised, so the listeners don't store or sync them again.
 * Each listener then saves a user change in WearableSettings or BlockTimeStore and syncs it to the
 * watch or the cloud. The firmware section runs checkFotaVersion, may start startFotaDownload, and
 * then follows OtaController callbacks through otaListener. Handler message 0 closes the screen
 * when Bluetooth goes off or the watch is unpaired or not connected.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.blocking.BlockActivity;
import com.obdarel.wearable.smartband2.blocking.BlockTimeStore;
import com.obdarel.wearable.smartband2.c.CallManagerClient;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.ota.OtaController;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class WatchSettingsActivity extends BasePermissionActivity {

	private static final String TAG = "WatchSettingsActivityDebug";
	// BLE state value reported when the watch is connected
	private static final int BLE_STATE_CONNECTED = 12;

	private RelativeLayout screenTimeoutLayout;
	private RelativeLayout languageLayout;
	private RelativeLayout blockTimeLayout;
	private ImageView backButton;
	private Switch incomingCallSwitch;
	private Switch calendarReminderSwitch;
	private Switch antiLostSwitch;
	/**
	 * Raised while code sets switch states itself, as onResume does, so the checked-change
	 * listeners skip storing and syncing values that came from storage.
	 */
	private boolean suppressListeners = false;
	private TextView screenTimeoutInfo;
	private TextView languageInfo;
	private WearableSettings preferences;
	private SettingsSyncManager settingsSyncManager;
	private LinearLayout incomingCallArea;
	private RelativeLayout helpLayout;
	private RelativeLayout factoryResetLayout;
	private LinearLayout nfcReminderArea;
	private NfcAdapter nfcAdapter;
	private Switch nfcSwitch;
	private Spinner temperatureUnitSpinner;
	private ImageView nfcDivideLine;
	private RelativeLayout watchUnpairedLayout;
	private AlertDialog factoryResetDialog = null;
	private BleCmdManager bleManager;
	private RelativeLayout firmwareLayout;
	private LinearLayout otaFirmwareLayout;
	private TextView firmwareText;
	private TextView firmwareOtaText;
	private DisplayMetrics displayMetrics;
	/**
	 * Latest firmware version from FotaManager. checkFotaVersion's background step fills it only
	 * while a network is connected, and every download message and the update dialog title use it.
	 */
	private String firmwareVersion;
	private TextView progressText;
	private Button versionUpdateButton;
	private RelativeLayout otaProgressLayout;
	private ProgressBar otaProgressBar;
	/**
	 * Display format for block times. parseBlockTime and getDefaultBlockTime rebuild it from the
	 * device's 24-hour setting, and it stays null until one of them runs, so each format call in
	 * this class comes after one of those calls.
	 */
	private SimpleDateFormat timeFormat;
	private BlockTimeStore blockTimeConfig;
	private Switch blockTimeSwitch;
	private TextView blockTimeInfo;
	private String[] languageList;
	/**
	 * Same object as this, kept so anonymous classes and AsyncTasks can pass it as a Context.
	 */
	private Activity activity;
	private ImageView locationRefreshIcon;
	private TextView locationCityText;
	private Animation refreshAnimation;
	private AlertDialog gpsDialog;
	private AlertDialog networkDialog;
	private Toast toast;
	/**
	 * Extra "parent_tag" from the starting intent; the value "VersionUtil" makes onResume scroll
	 * to the end of the page.
	 */
	private String parentTag;
	/**
	 * True while an OTA upload is under way. It starts from BleStateManager.isTrackerEnabled in
	 * initFirmwareViews and is then changed by the otaListener states. While it is true,
	 * checkFotaVersion's result doesn't replace the upload views.
	 */
	private boolean otaInProgress = false;
	private OtaController otaController;
	/**
	 * Stays true until the first onResume; the incoming call switch ignores changes made before
	 * then.
	 */
	private boolean firstResume = true;
	private ScrollView scrollView;

	/**
	 * Message 0 closes the screen. Message 1 starts a location refresh after checking, in that
	 * order, that a network is connected and that a location provider is on, and shows the
	 * matching dialog instead when either check fails. stateReceiver, the refresh icon and
	 * onResume send these messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: 
				finish();
				break;
			case 1: 
				if (!isNetworkConnected()) {
					showNetworkDialog();
				} else if (!isLocationEnabled(activity)) {
					showLocationDialog();
				} else {
					// The spin started here stops when stateReceiver gets ACTION_LOCATION_UPDATE.
					if (refreshAnimation != null) {
						Log.i(TAG, "img start anim");
						locationRefreshIcon.startAnimation(refreshAnimation);
					}
					Intent intent = new Intent("com.obdarel.gowatch.ACTION_START_LOCATION_UPDATE");
					activity.sendBroadcast(intent);
				}

				break;
			default:
				break;
			}
		}
	};
	/**
	 * Reacts to the three actions registered in onCreate. Bluetooth turning off closes the screen,
	 * and a location update shows the new city. A BLE connect status closes the screen unless a
	 * watch address is still stored and the state equals BLE_STATE_CONNECTED.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "BroadcastReceiver:" + intent);
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// The adapter's current state is read, not the intent's extra, and only STATE_OFF
				// closes the screen; intermediate states such as turning off leave it open.
				int bleState = BluetoothAdapter.getDefaultAdapter().getState();
				if (bleState == BluetoothAdapter.STATE_OFF) {
					Logger.i(TAG, "auto exit watch settings cause ble off");
					handler.sendEmptyMessage(0);
				}
			} else if (action.equals("com.obdarel.gowatch.ACTION_LOCATION_UPDATE")) {
				if (refreshAnimation != null) {
					locationRefreshIcon.clearAnimation();
				}
				// An empty city extra falls back to the city stored in WearableSettings; any other
				// value, including a missing extra, goes to setText as it is.
				if ("".equals(intent.getStringExtra("location_city"))) {
					locationCityText.setText(WearableSettings
							.getInstance(activity).getLocationCity());
				} else {
					locationCityText.setText(intent
							.getStringExtra("location_city"));
				}
			}else if(BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)){
				if(Tracker.hasAddress(getApplicationContext())){
					Logger.i(TAG, "----Watch paired---- "+Tracker.getName(getApplicationContext()));
				BleStateManager bleStateManager = BleStateManager.getInstance();
				if(bleStateManager.getBleState() == BLE_STATE_CONNECTED){
					Logger.i(TAG, "----Ble CONNECT_STATE_CONNECTED----");
				}else{
					handler.sendEmptyMessage(0);
				}
				}else{
					Logger.i(TAG, "----Watch unpaired----");
					handler.sendEmptyMessage(0);
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "----onCreate----");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_settings);
		parentTag = getIntent().getStringExtra("parent_tag");
		// Reset so the first, automatic firmware check from initFirmwareViews reports its result
		// silently; only a tap on the firmware row sets it to 1.
		updateRequestSource = 0;

		preferences = WearableSettings.getInstance(this);
		settingsSyncManager = SettingsSyncManager.getInstance(this);
		activity = this;
		// Registered here and unregistered in onDestroy, so the broadcasts are handled for the
		// activity's whole life, including while another screen is on top.
		IntentFilter intentFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.obdarel.gowatch.ACTION_LOCATION_UPDATE");
		intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
		registerReceiver(stateReceiver, intentFilter);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Any download FotaManager is running is stopped before the firmware check in bindViews
		// starts.
		FotaManager.getInstance(activity).stopDownload();

		// Must follow the assignments of activity and preferences, which bindViews uses directly,
		// for example activity.getResources for the unit names.
		bindViews();

	}

	/**
	 * Looks up each view and attaches its listener. Rows that open another screen do so with an
	 * explicit intent, and switches store their new state and then sync it. Ends with
	 * initFirmwareViews, which starts the first firmware check.
	 */
	private void bindViews() {
		backButton = (ImageView) findViewById(R.id.watch_settings_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		scrollView = (ScrollView) findViewById(R.id.scroll_view);

		// Incoming call reminder
		incomingCallArea = (LinearLayout) findViewById(R.id.incoming_call_reminder_area);
		incomingCallArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallManagerClient.startCallRemindActivity(WatchSettingsActivity.this);
			}
		});
		incomingCallSwitch = (Switch) findViewById(R.id.incoming_call_reminder_switch);
		incomingCallSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.v(TAG, "call incoming "+firstResume);
						// A change stores the new state. Turning the switch on also opens the call
						// reminder screen, which the surrounding row opens on a tap as well.
						if (!suppressListeners && !firstResume) {
							boolean isCallReminderOn = incomingCallSwitch
									.isChecked();
							preferences
									.setCallingAlarmSwitcher(isCallReminderOn);

							if (isCallReminderOn) {
								CallManagerClient.startCallRemindActivity(WatchSettingsActivity.this);
							}

						}

					}
				});

		calendarReminderSwitch = (Switch) findViewById(R.id.calender_reminder_switch);
		calendarReminderSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The value is saved first and then synced; the sync call is given no
						// value of its own. The anti-lost switch below follows the same order.
						if (!suppressListeners) {
							boolean isCalendarReminderOn = calendarReminderSwitch
									.isChecked();
							preferences.setCalendarReminder(isCalendarReminderOn);

							settingsSyncManager.syncCalendarReminderStatus();
						}

					}

				});

		antiLostSwitch = (Switch) findViewById(R.id.antilost_reminder_switch);
		antiLostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!suppressListeners) {
					boolean isAntiLossReminderOn = antiLostSwitch.isChecked();
					preferences.setAntiLossReminder(isAntiLossReminderOn);
					settingsSyncManager.syncAntiLossReminderStatus();
				}
			}

		});

		blockTimeLayout = (RelativeLayout) findViewById(R.id.block_time_layout);
		blockTimeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WatchSettingsActivity.this,
						BlockActivity.class);
				startActivity(intent);
			}
		});

		blockTimeInfo = (TextView) findViewById(R.id.block_time_info);

		// Item positions double as the stored unit: position 0 is Celsius and 1 is Fahrenheit, in
		// the order added below, and WearableSettings.getTemperature is used as the position
		// directly.
		temperatureUnitSpinner = (Spinner) findViewById(R.id.temperature_unit_spinner);
		List<String> temperatureUnitList = new ArrayList<String>();
		temperatureUnitList.add(activity.getResources().getString(
				R.string.str_temperature_unit_celsius));
		temperatureUnitList.add(activity.getResources().getString(
				R.string.str_temperature_unit_fahrenheit));
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, temperatureUnitList);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		temperatureUnitSpinner.setAdapter(spinnerAdapter);

		// The stored selection is applied before the listener is attached.
		temperatureUnitSpinner.setSelection(WearableSettings.getInstance(this)
				.getTemperature());
		temperatureUnitSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Unlike the switches, this listener doesn't check suppressListeners; each
						// selection is stored and synced.
						WearableSettings.getInstance(WatchSettingsActivity.this)
								.setTemperature(position);
						SettingsSyncManager.getInstance()
								.syncTemperatureUnit();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		nfcReminderArea = (LinearLayout) findViewById(R.id.nfc_reminder_area);
		nfcReminderArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "tape the nfc layout!");
				Intent intent = new Intent(WatchSettingsActivity.this,
						NfcSettingsActivity.class);
				startActivity(intent);

			}
		});

		nfcDivideLine = (ImageView) findViewById(R.id.nfc_divide_line);

		nfcSwitch = (Switch) findViewById(R.id.nfc_reminder_switch);

		nfcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stores the NFC setting and uploads the personal configuration only when the user
				// is logged in to the cloud and has a profile set; nothing is sent to the watch
				// here.
				if (!suppressListeners) {
					boolean isNfcOn = nfcSwitch.isChecked();
					preferences.setNfcControl(isNfcOn);

					if (CloudRequest.isLoggedIn() && ProfilePrefs.getInstance(WatchSettingsActivity.this).isProfileSet()) {
						CloudPersonalConfigSync.sendPersonalConfigToCloud(WatchSettingsActivity.this);
					}

				}

			}
		});

		blockTimeSwitch = (Switch) findViewById(R.id.block_time_switch);
		blockTimeSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Both branches mark the period as not yet synced and broadcast
						// "Sync_block_time". Switching on also fills in the period and shows it.
						if (suppressListeners) {
							return;
						}
						Intent intent = new Intent();
						if (isChecked) {
							blockTimeConfig.setEnabled(true);
							blockTimeConfig.setSynced(false);

							blockTimeInfo.setVisibility(View.VISIBLE);
							String start_time_text = blockTimeConfig
									.getStartTime();
							String end_time_text = blockTimeConfig.getEndTime();
							// Missing or unreadable times are replaced by the defaults and written
							// back: start 23:00 at index 0 and end 07:00 at index 1. By the time
							// timeFormat is used below, parseBlockTime or getDefaultBlockTime has
							// set it.
							Date start_time = parseBlockTime(start_time_text);
							Date end_time = parseBlockTime(end_time_text);
							if (start_time == null) {
								start_time = getDefaultBlockTime(0);
								blockTimeConfig.setTime("23:00", 0);
							}
							if (end_time == null) {
								end_time = getDefaultBlockTime(1);
								blockTimeConfig.setTime("07:00", 1);
							}
							// With stored times 22:30 and 06:45 on a 12-hour device in an English
							// locale, this shows "10:30 PM - 06:45 AM".
							blockTimeInfo.setText(timeFormat.format(start_time)
									+ " - " + timeFormat.format(end_time));

							intent.setAction("Sync_block_time");
							sendBroadcast(intent);
						} else {
							blockTimeConfig.setEnabled(false);
							blockTimeConfig.setSynced(false);
							blockTimeInfo.setVisibility(View.GONE);

							intent.setAction("Sync_block_time");
							sendBroadcast(intent);
						}

						// Runs after either branch, so turning the period on and turning it off
						// both reach the cloud, under the same login and profile condition as the
						// NFC switch.
						if (CloudRequest.isLoggedIn() && ProfilePrefs.getInstance(WatchSettingsActivity.this).isProfileSet()) {
							CloudPersonalConfigSync.sendPersonalConfigToCloud(WatchSettingsActivity.this);
						}
					}
				});

		screenTimeoutLayout = (RelativeLayout) findViewById(R.id.screen_timeout_layout);
		screenTimeoutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WatchSettingsActivity.this,
						ScreentimeoutActivity.class);
				startActivity(intent);
			}
		});
		screenTimeoutInfo = (TextView) findViewById(R.id.screen_time_out_info);

		languageLayout = (RelativeLayout) findViewById(R.id.language_layout);
		languageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WatchSettingsActivity.this,
						LanguageSettingsActivity.class);
				// The list is rebuilt on each tap, is null when no languages are stored, and is
				// passed as the "language_list" extra.
				languageList = getLanguageList();
				intent.putExtra("language_list", languageList);
				startActivity(intent);
			}
		});
		languageInfo = (TextView) findViewById(R.id.language_info);

		helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
		helpLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WatchSettingsActivity.this,
						HelpOptionsActivity.class);
				startActivity(intent);
			}
		});
			
		factoryResetLayout = (RelativeLayout) findViewById(R.id.factory_reset_layout);
		factoryResetLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startFactoryReset();
			}
		});

		watchUnpairedLayout = (RelativeLayout) findViewById(R.id.watch_unpaired_layout);
		watchUnpairedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDeviceDialog();
			}
		   });
		
		locationCityText = (TextView) findViewById(R.id.location_city_text);
		// The stored city shows at once; onResume asks for a fresh one only when this stored value
		// is the empty string.
		locationCityText.setText(WearableSettings.getInstance(activity)
				.getLocationCity());
		locationRefreshIcon = (ImageView) findViewById(R.id.locatin_refresh_icon);

		// Linear interpolation keeps the rotation at a constant speed.
		refreshAnimation = AnimationUtils.loadAnimation(this,
				R.anim.nfc_pair_refresh_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		refreshAnimation.setInterpolator(lir);
		locationRefreshIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "img on click");
				// Goes through the handler, so the tap runs the same network and location checks
				// as the automatic refresh in onResume.
				handler.sendEmptyMessage(1);
			}
		});

		initFirmwareViews();

	}

	/**
	 * Returns the default block time for an index: 0 gives 23:00 and 1 gives 07:00, parsed with a
	 * fixed HH:mm pattern, and any other index returns null. It also rebuilds timeFormat from the
	 * 24-hour setting, so callers can format the result straight away.
	 */
	private Date getDefaultBlockTime(int id) {
		Date default_block_time = null;
		SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
		if (is24HourFormat()) {
			timeFormat = new SimpleDateFormat("HH:mm");
		} else {
			timeFormat = new SimpleDateFormat("hh:mm a");
		}
		if (0 == id) {
			try {
				default_block_time = sdf1.parse("23:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (1 == id) {
			try {
				default_block_time = sdf1.parse("07:00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return default_block_time;
	}

	/**
	 * Releases the OTA controller, unregisters stateReceiver, stops the location spin and any FOTA
	 * download, and cancels a visible toast before the framework teardown.
	 */
	@Override
	public void onDestroy() {
		if (otaController != null) {
			otaController.release();
		}
		unregisterReceiver(stateReceiver);
		if (refreshAnimation != null) {
			locationRefreshIcon.clearAnimation();
		}
		Logger.i(TAG, "WatchSettingsActivity onDestroy");
		FotaManager.getInstance(activity).stopDownload();
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "----onResume()----");
		super.onResume();
		// Cleared here, but suppressListeners guards the block below, so the call switch still
		// ignores the value loaded into it.
		firstResume = false;
		// Each switch below is set from storage with listeners suppressed, so loading a value
		// doesn't store it again, sync it or open the call reminder screen.
		suppressListeners = true;
		boolean isCallReminderOn = preferences.isCallingAlarmSwitcher();
		incomingCallSwitch.setChecked(isCallReminderOn);

		boolean isCalendarReminderOn = preferences.isCalendarReminder();
		calendarReminderSwitch.setChecked(isCalendarReminderOn);

		boolean isAntiLostReminderOn = preferences.isAntiLossReminder();
		antiLostSwitch.setChecked(isAntiLostReminderOn);

		boolean isNfcOn = preferences.isNfcControl();
		nfcSwitch.setChecked(isNfcOn);

		// The stored screen timeout is inserted into a formatted string resource.
		String screenTimeout = getResources().getString(R.string.smartband_settings_sleep_time, preferences.getScreenTimeout());
		screenTimeoutInfo.setText(screenTimeout);

		// Tamil and Burmese names need bundled fonts to render
		if(preferences.getLanguage().toString().equals("\u0ba4\u0bae\u0bbf\u0bb4\u0bcd")){
			Typeface typeface = Typeface.createFromAsset(activity.getAssets(),
					"fonts/Lohit-Tamil.ttf");
			languageInfo.setTypeface(typeface);
		}else if(preferences.getLanguage().toString().equals("\u1017\u1019\u102c")){
			Typeface typeface = Typeface.createFromAsset(activity.getAssets(),
					"fonts/Padauk.ttf");
			languageInfo.setTypeface(typeface, Typeface.NORMAL);
		}else{
			Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
	    languageInfo.setTypeface(typeface);
		}
		
		// One stored language name is shown through LanguageUtil.getKhmerDisplayName(); every
		// other name is shown as stored.
		if (preferences.getLanguage().toString()
				.equals("\u1781\u17d2\u1798\u17c2\u179a (\u1780\u1798\u17d2\u1796\u17bb\u1787\u17b6)")) {
			languageInfo.setText(LanguageUtil.getKhmerDisplayName());
		} else {
			languageInfo.setText(preferences.getLanguage());
		}
		suppressListeners = false;

		// NFC hardware is checked on every resume; with no adapter, the NFC row and its divider
		// are hidden.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (null == nfcAdapter) {
			nfcReminderArea.setVisibility(View.GONE);
			nfcDivideLine.setVisibility(View.GONE);
		}

		blockTimeConfig = BlockTimeStore.getInstance(this);
		boolean isEnabled = blockTimeConfig.isEnabled();

		// Raised again because suppressListeners was cleared above and the block switch is set
		// after that.
		suppressListeners = true;
		blockTimeSwitch.setChecked(isEnabled);
		suppressListeners = false;
		// The time text shows only when both stored times parse. If either is missing or
		// unreadable the text is hidden, while the switch still shows enabled; the switch listener
		// substitutes defaults in that case instead.
		if (blockTimeConfig.isEnabled()) {
			String start_time_text = blockTimeConfig.getStartTime();
			String end_time_text = blockTimeConfig.getEndTime();
			Date start_time = parseBlockTime(start_time_text);
			Date end_time = parseBlockTime(end_time_text);
			if ((start_time == null) || (end_time == null)) {
				blockTimeInfo.setVisibility(View.GONE);
			} else {
				blockTimeInfo.setVisibility(View.VISIBLE);
				blockTimeInfo.setText(timeFormat.format(start_time) + " - "
						+ timeFormat.format(end_time));
			}
		} else {
			blockTimeInfo.setVisibility(View.GONE);
		}
		
		   // An empty stored city triggers an automatic location request, which may show the
		   // network or location dialog.
		   if("".equals(WearableSettings.getInstance(activity).getLocationCity())){
			   Log.i(TAG, "----SEND MSG_START_UPDATE_LOCATION()----");
				handler.sendEmptyMessage(1);
		   }
		   
		// When started with the parent tag "VersionUtil", the page scrolls to its end after a 100
		// ms delay posted on the handler.
		if ("VersionUtil".equals(parentTag)) {
			Logger.i(TAG, "need scroll to bottom");
			handler.postDelayed(new Runnable() {
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 100);

		}

	}

	/**
	 * Tells the user the watch must be connected for the feature named by the resource id, with
	 * that name lower-cased into the message. The positive button opens WatchActivity and the
	 * negative button only dismisses.
	 */
	private void showConnectDialog(Context context, int id) {
		   String snFeature = context.getResources().getString(id).toString()
					.toLowerCase();
			new AlertDialog.Builder(context)
					.setTitle(
							context.getResources().getString(
									R.string.smartband_setting_wallpaper_connect_title))
					.setMessage(
							context.getResources().getString(
									R.string.smartband_setting_wallpaper_connect_context,
									snFeature))
					.setPositiveButton(R.string.smartband_setting_wallpaper_now,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											WatchSettingsActivity.this,
											WatchActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.smartband_setting_wallpaper_later,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create().show();
		
	}

	/**
	 * Maps each stored dial code, trimmed, to a language name through LanguageUtil. Returns null
	 * for a null or empty set. The order follows HashSet iteration, so it isn't sorted.
	 */
	private String[] getLanguageList() {

		HashSet<String> languageSet = (HashSet<String>) preferences
				.getLanguageList();
		String[] languageList = null;
		int index = 0;
		if (languageSet != null && languageSet.size() > 0) {

			languageList = new String[languageSet.size()];

			for (String dialCode : languageSet) {
				String languageName = new String();
				languageName = LanguageUtil
						.getNameByDialCode(dialCode.toString().trim());

				languageList[index] = languageName;
				index++;
			}
		}
		return languageList;
	}

	/**
	 * Runs only while the BLE state equals BLE_STATE_CONNECTED and otherwise shows
	 * showConnectDialog for the reset feature. A stored battery level of exactly 0 shows the low
	 * battery notice instead of the confirmation. Confirming sends SYNC_SETTINGS_FACTORY_RESET
	 * through CommandManager with callbacks that ignore the result.
	 */
	private void startFactoryReset() {
		if(BleStateManager.getInstance().getBleState() == BLE_STATE_CONNECTED){
			if (preferences.getBatteryLevel() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("")
						.setMessage(R.string.str_low_battery_dialog_title);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.create().show();
			} else {
				factoryResetDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.smartband_settings_factory_reset)
						.setMessage(R.string.smartband_factory_reset_confirm)
						.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								bleManager = BleCmdManager.getInstance();
								CommandManager.getInstance().sendCommand(
										CommandProtocol.Command.SYNC_SETTINGS_FACTORY_RESET,
										null, new CommandManager.ResultCallback() {
									@Override
									public void onResult(long result) {
									}

									@Override
									public void onResultCode(long id, int code) {
									}
								});

							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				factoryResetDialog.show();
			}
		}else{
			showConnectDialog(this, R.string.smartband_settings_factory_reset);
		}
	}

	/**
	 * Asks for confirmation; only the OK button calls deleteDevice.
	 */
	private void showDeleteDeviceDialog() {
			Logger.i(TAG, "startDeleteDevice AlertDialog show()");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_remove_devices_title).setMessage(R.string.str_remove_device_content);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteDevice();
				}
			});
			
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
			   public void onClick(DialogInterface dialog, int which) {
			   }
            });
			builder.create().show();
		}


    /**
     * Broadcasts ACTION_BLE_CONNECT_COMMAND with command value 6 and closes the screen 500 ms
     * later. Whatever receives the broadcast handles the command.
     */
    private void deleteDevice(){
 	   Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
       intent.putExtra("extra.connect.command", 6);
       sendBroadcast(intent);
       Logger.i(TAG, "deleteDevice done");
       handler.postDelayed(new Runnable() {
      		@Override
     			public void run() {
     				finish();
  				}
       	},500);
    }
    
	
	/**
	 * Runs the FotaManager download on a separate thread while the task's background step polls it
	 * once a second. The poll publishes progress and stops early on a BLE disconnect, a lost
	 * network or a lack of free space. The result code picks the message in onPostExecute. On
	 * CODE_SUCCESS, with a ready file and boot versions at or above their base, the OTA upload
	 * starts straight away.
	 */
	private void startFotaDownload() {
		new AsyncTask<Void, Integer, Integer>() {
			private final int CODE_NONE = -1;
			private final int CODE_SUCCESS = 0;
			private final int CODE_NO_SPACE = 1;
			private final int CODE_NO_NETWORK = 2;
			private final int CODE_SERVER_ERROR = 3;
			private final int CODE_TIMEOUT = 4;
			private final int CODE_DISCONNECTED = 5;
			// volatile because the download thread writes these flags and the polling loop in
			// doInBackground reads them on another thread.
			volatile boolean isDownloadFinished;
			volatile boolean isDownloadSuccess;
			@Override
			protected void onPreExecute() {
				// Hides the update button and shows the progress area. The text width is the
				// screen width minus 32 dp, as in every state that hides the button.
				String textMiddle = String
						.format(activity
								.getString(R.string.dfu_upgrade_start_download_firmware),
								firmwareVersion);
				firmwareOtaText.setWidth(displayMetrics.widthPixels
						- ((int) (32f * displayMetrics.density)));
				firmwareOtaText.setText(textMiddle);
				progressText.setText(R.string.ota_upgrade_make_sure);
				otaProgressLayout.setVisibility(View.VISIBLE);
				versionUpdateButton.setVisibility(View.INVISIBLE);

			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// The published value is the download percent divided by 10 in integer arithmetic.
				// A quotient of 0 leaves the bar untouched, so a reading of 9 shows nothing.
				if (values != null && values[0] > 0)
					otaProgressBar.setProgress(values[0]);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// Every code returned here is one of the CODE_ constants above.
				int code = CODE_SUCCESS;
				// Without a network nothing starts, and CODE_NO_NETWORK is returned at once.
				if (NetworkUtil.isNetworkConnected(activity)) {
					Logger.i(TAG, "FOTA: startDownloadFotaFirmware");
					Thread thread = new Thread() {
						@Override
						public void run() {
							isDownloadSuccess = FotaManager.getInstance(
									activity).downloadFotaVersion();
							isDownloadFinished = true;
						}
					};
					thread.start();
					// poll the download once a second until it ends, fails or times out
					int count = 0;
					while (true) {
						// count grows by 200 only on a poll where the download is still running
						// with network and space; every other branch breaks. 600 * 1000 / 200
						// allows 3000 such polls, about 50 minutes of one-second sleeps, before
						// the loop gives up with CODE_NONE.
						if (count < 600 * 1000) {
							SystemClock.sleep(1 * 1000);
							publishProgress(FotaManager.getInstance(activity)
									.getDownloadPercent() / 10);
							// BLE state is checked before the download flags, so a disconnect wins
							// even on the poll where the download has just finished.
							if (BleStateManager.getInstance().getBleState() != BLE_STATE_CONNECTED){
								FotaManager.getInstance(activity).stopDownload();
								code = CODE_DISCONNECTED;
								break;
							}
							if (!isDownloadFinished) {
								if (NetworkUtil.isNetworkConnected(activity)) {
									if (FotaManager.getInstance(activity)
											.isFreeSpaceForDownload()) {
										count += 200;
									} else {
										Logger.i(TAG,"doInBackground have not free space for download");
										FotaManager.getInstance(activity).stopDownload();
										code = CODE_NO_SPACE;
										break;
									}
								} else {
									Logger.i(TAG,"doInBackground Network is not connection");
									FotaManager.getInstance(activity).stopDownload();
									code = CODE_NO_NETWORK;
									break;
								}
							} else {
								if (isDownloadSuccess) {
									Logger.i(TAG,"doInBackground DownloadSuccess");
									break;
								} else {
									// A finished but failed download becomes CODE_SERVER_ERROR
									// unless mFotaStatus equals 999. In that case it stays
									// CODE_NONE and onPostExecute shows nothing.
									if (FotaManager.getInstance(activity).mFotaStatus != 999) {
										Logger.i(TAG,"doInBackground server error = "+ FotaManager.getInstance(activity).mFotaStatus);
										code = CODE_SERVER_ERROR;
										break;
									}
									code = CODE_NONE;
									break;
								}
							}
						} else {
							code = CODE_NONE;
							break;
						}
					}
					Logger.i(TAG,"isDownloadFinished "+ isDownloadFinished+ " isDownloadSuccess "+ isDownloadSuccess + " code " + code);
					// Only the give-up path reaches this point with the download unfinished and
					// CODE_NONE, so that case is stopped and becomes CODE_TIMEOUT. A finished,
					// failed download left at CODE_NONE keeps that code.
					if (!isDownloadFinished && code == CODE_NONE) {
						FotaManager.getInstance(activity).stopDownload();
						code = CODE_TIMEOUT;
					}
					Logger.i(TAG,"FOTA: isDownloadFinished "+ isDownloadFinished
									+ " isDownloadSuccess "+ isDownloadSuccess
									+ " code " + code);
					return code;
				} else {
					Log.d(TAG,
							"FOTA: Downloading do not start for the network connection error");
					return CODE_NO_NETWORK;
				}
			}
			@Override
			protected void onPostExecute(Integer result) {
				// Each failure case brings back the update button and narrows the text by 134 dp
				// to leave room for it. For example, on a 720 px screen at density 2 the text is
				// 720 - 268 = 452 px wide.
				switch (result) {
				case CODE_SUCCESS:
		            VersionUtil.setNeedDownload(false);
		            // The upload starts only when VersionUtil finds the file ready and both the
		            // uboot and bootloader versions compare at or above their base. Otherwise
		            // canUpdate is cleared and the views stay as they are.
		            if (true == VersionUtil.isRealOtaFileReady(activity)){
		    				if(VersionUtil.compareWithBaseVersion("uboot",WearableSettings.getInstance(activity).getUbootVersion()) >= 0 
		    						&& VersionUtil.compareWithBaseVersion("bootload",WearableSettings.getInstance(activity).getBootloaderVersion()) >= 0 ){
		    					VersionUtil.setCanUpdate(true);
		    					Logger.i(TAG," CODE_SUCCESS setRomCanUpdate true");
		    					otaProgressBar.setProgress(0);
		    					// The bar is reset to 0 so the upload progress from otaListener
		    					// starts from an empty bar.
		    					otaController.onButtonClick(null);
		    				}else{
		    					VersionUtil.setCanUpdate(false);
		    					Logger.i(TAG,"setRomCanUpdate false");
		    				}
		            }else{
		            	VersionUtil.setCanUpdate(false);
		            	Logger.i(TAG,"setRomCanUpdate false");
		            }
					break;
				case CODE_NO_SPACE:
					String version1 = "v" + firmwareVersion;
					String result1 = String
							.format(activity
									.getString(R.string.string_could_not_download_update_firmware),
									version1);
					FotaManager.getInstance(activity).stopDownload();
					firmwareOtaText.setWidth(displayMetrics.widthPixels
							- ((int) (134f * displayMetrics.density)));
					firmwareOtaText.setText(result1);
					progressText
							.setText(R.string.string_not_enough_storage_available);
					versionUpdateButton.setVisibility(View.VISIBLE);
					break;
				case CODE_NO_NETWORK:
					firmwareOtaText.setWidth(displayMetrics.widthPixels
							- ((int) (134f * displayMetrics.density)));
					progressText.setText(R.string.dfu_waiting_for_internet);
					versionUpdateButton.setVisibility(View.VISIBLE);
					break;
				// A server error and a timeout share the same message.
				case CODE_SERVER_ERROR:
				case CODE_TIMEOUT:
					String version2 = "v" + firmwareVersion;
					String result2 = String
							.format(activity
									.getString(R.string.string_could_not_download_update_firmware),
									version2);
					firmwareOtaText.setWidth(displayMetrics.widthPixels
							- ((int) (134f * displayMetrics.density)));
					firmwareOtaText.setText(result2);
					progressText.setText(R.string.login_webview_error_info);
					versionUpdateButton.setVisibility(View.VISIBLE);
					break;
				case CODE_DISCONNECTED:
					String version = "v" + firmwareVersion;
					String result3 = String
							.format(activity
									.getString(R.string.string_could_not_download_update_firmware),
									version);
					firmwareOtaText.setWidth(displayMetrics.widthPixels
							- ((int) (134f * displayMetrics.density)));
					firmwareOtaText.setText(result3);
					progressText.setText(R.string.ota_upgrade_wait_connect);
					versionUpdateButton.setVisibility(View.VISIBLE);
					break;
				case CODE_NONE:
				default:
					break;
				}
				
			}
		}.execute();

	}

	/**
	 * Set in onPreExecute, which runs synchronously inside execute, and cleared in onPostExecute.
	 * A tap on the firmware row during a check starts no second check, but its updateRequestSource
	 * of 1 still applies to the running check's result.
	 */
	private boolean fotaCheckRunning = false;

	/**
	 * Compares the server's version from FotaManager with three others: the watch's version
	 * series, VersionUtil.getDownloadVersion (assetVersion) and getOtaDownLoadedVersion. It then
	 * sets VersionUtil's needDownload, allNeedUpdate and canUpdate flags. onPostExecute reads
	 * those flags to pick one of four displays: an automatic download, an update prompt, an
	 * install button, or the plain firmware row.
	 */
	private void checkFotaVersion() {
		if (fotaCheckRunning) {
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			String watchVersion;
			String downloadedVersion;
			String assetVersion;
			boolean needUpdate = false;

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread during execute, so the firmware row shows the watch's
				// version before the server is asked.
				watchVersion = VersionUtil
						.getVersionSeries(WearableSettings.getInstance(activity)
								.getMainCodeVersion());
				assetVersion = VersionUtil.getDownloadVersion(activity);
				downloadedVersion = VersionUtil.getOtaDownLoadedVersion();
				String text = String.format(
						activity.getString(R.string.dfu_upgrade_firmware),
						watchVersion);
				firmwareText.setText(text);
				fotaCheckRunning = true;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Without a network, firmwareVersion keeps its last value. It is null until a
				// check succeeds, and the first branch below needs it non-empty.
				if (NetworkUtil.isNetworkConnected(activity)) {
					firmwareVersion = FotaManager.getInstance(activity).getFotaVersion();
				}
				Logger.i(TAG, "FOTA: " + firmwareVersion + " ASSET: " + assetVersion + " WATCH: " + watchVersion + " WATCH2: " + downloadedVersion);
				// The first branch applies when a server version exists and is newer than
				// assetVersion, is equal to it but not yet downloaded, is from another series, or
				// isSameCUReference returns 0. needUpdate then needs the server version ranked
				// above the watch's and either above downloadedVersion or equal to it with an OTA
				// state below 2. For example, equal to downloadedVersion with state 1 gives true,
				// and with state 2 gives false.
				if (watchVersion != null && !watchVersion.isEmpty() && firmwareVersion != null && !firmwareVersion.isEmpty() && (VersionUtil.compareVersion(firmwareVersion, assetVersion) > 0
						|| (VersionUtil.compareVersion(firmwareVersion, assetVersion) == 0 && !FotaManager.getInstance(activity).isAlreadyDownload())
						|| !VersionUtil.isSameSeries(firmwareVersion, assetVersion) || VersionUtil.isSameCUReference(activity) == 0)) {
                int watchCompare = VersionUtil.compareVersion(firmwareVersion, watchVersion);
                int downloadedCompare = VersionUtil.compareVersion(firmwareVersion, downloadedVersion);
                needUpdate = watchCompare > 0 && (downloadedCompare > 0 || (downloadedCompare == 0 && VersionUtil.getOtaState() < 2));
                Logger.i(TAG, "fotaServerVersion != null result = " + needUpdate +", OTAstate= " + VersionUtil.getOtaState());
                VersionUtil.setNeedDownload(needUpdate);
                VersionUtil.setAllNeedUpdate(needUpdate);
			} else if (watchVersion != null && !watchVersion.isEmpty()&& assetVersion != null && !assetVersion.isEmpty() && FotaManager.getInstance(activity).isAlreadyDownload() && VersionUtil.isSameSeries(assetVersion, watchVersion) && VersionUtil.isSameCUReference(activity)==1) {
											VersionUtil.setNeedDownload(false);
											int watchCompare = VersionUtil.compareVersion(assetVersion, watchVersion);
											int downloadedCompare = VersionUtil.compareVersion(assetVersion, downloadedVersion);
											needUpdate = watchCompare > 0 && (downloadedCompare > 0 || (downloadedCompare == 0 && VersionUtil.getOtaState() < 2));
											Logger.i(TAG, "downloadVersion != null result = " + needUpdate +", OTAstate = " + VersionUtil.getOtaState());
											VersionUtil.setAllNeedUpdate(needUpdate);
											if (VersionUtil.compareWithBaseVersion("uboot",WearableSettings.getInstance(activity).getUbootVersion()) >= 0 
						    						&& VersionUtil.compareWithBaseVersion("bootload",WearableSettings.getInstance(activity).getBootloaderVersion()) >= 0 ){
						    					VersionUtil.setCanUpdate(true);
						    					Logger.i(TAG,"downloadVersion != null setRomCanUpdate true");
						    				}else{
						    					VersionUtil.setCanUpdate(false);
						    					Logger.i(TAG,"downloadVersion != null setRomCanUpdate false");
						    				}
										} else {
			             // Clears both flags; canUpdate keeps whatever value it had.
			             Logger.i(TAG, "setNeedDownload  setRomNeedUpdate false");	
		            				VersionUtil.setNeedDownload(false);
		            				VersionUtil.setAllNeedUpdate(false);
										}

				// The result is always true, and onPostExecute doesn't read it.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				fotaCheckRunning = false;
				// Nothing changes while an upload is in progress, and a finishing or destroyed
				// activity is left alone.
				if (!otaInProgress) {
					Logger.i(TAG, "onPostExecute  Show Button");
					if (!isFinishing() && !isDestroyed()) {
						if (VersionUtil.isNeedDownload()) {
							Logger.i(TAG, "WatchCrashTask ThePrevWatchMACAddress is: " + Tracker.getPrevWatchMacAddress(activity));
							Logger.i(TAG, "WatchCrashTask TheCurrentWatchMACAddress is: " + Tracker.getAddress(activity));
							// An automatic download needs all of these: Wi-Fi, a non-empty
							// assetVersion equal to the server version, a download not yet done or
							// not successful, and the current watch address equal to the previous
							// one. The addresses are compared after removing colons and
							// upper-casing, so "aa:bb:cc:dd:ee:ff" matches "AABBCCDDEEFF".
							if(NetworkUtil.isWifiConnected(activity) && assetVersion != null && ! assetVersion.isEmpty()
									&& VersionUtil.compareVersion(firmwareVersion,  assetVersion) == 0
									&& (!FotaManager.getInstance(activity).isAlreadyDownload()
									||(!FotaManager.getInstance(activity).downloadSuccess))
									&& (Tracker.getAddress(activity).replace(":","").toUpperCase().compareTo(Tracker.getPrevWatchMacAddress(activity).replace(":", "").toUpperCase())==0)){
								Logger.i(TAG, "onPostExecute  Automatically download");
								String text = String.format(activity.getString(R.string.dfu_upgrade_start_download_firmware),firmwareVersion);
								firmwareOtaText.setWidth(displayMetrics.widthPixels	- (int) (32f * displayMetrics.density));
								firmwareOtaText.setText(text);
								progressText.setText(R.string.ota_upgrade_make_sure);
								// The button is wired to retry the download but stays hidden until
								// a failure in startFotaDownload's onPostExecute shows it.
								versionUpdateButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										startFotaDownload();
									}
								});
								otaFirmwareLayout.setVisibility(View.VISIBLE);
								firmwareLayout.setVisibility(View.GONE);
								otaProgressLayout.setVisibility(View.VISIBLE);
								versionUpdateButton.setVisibility(View.INVISIBLE);

								startFotaDownload();
							}else{
								// The version is wrapped for display, so "1.2.3" becomes
								// "(v1.2.3)".
								String firmwareVersion1 = "(v" + firmwareVersion+ ")";
								String textMiddle = String.format(activity.getString(R.string.dfu_upgrade_new_firmware),firmwareVersion1);
								firmwareOtaText.setWidth(displayMetrics.widthPixels	- ((int) (134f * displayMetrics.density)));
								firmwareOtaText.setText(textMiddle);
								versionUpdateButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showFirmwareUpdateDialog();
									}
								});
								otaFirmwareLayout.setVisibility(View.VISIBLE);
								firmwareLayout.setVisibility(View.GONE);
								// A user-requested check opens the download dialog right away; the
								// automatic check only shows the prompt.
								if (updateRequestSource == 1) {
									showFirmwareUpdateDialog();
								}
							}
						} else if (VersionUtil.isUpdateAvailable()) {
							String firmwareVersion = "(v" + assetVersion+ ")";
							String textMiddle = String.format(activity.getString(R.string.dfu_upgrade_new_firmware),firmwareVersion);
							firmwareOtaText.setWidth(displayMetrics.widthPixels	- ((int) (134f * displayMetrics.density)));
							firmwareOtaText.setText(textMiddle);
							versionUpdateButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									otaController.onButtonClick(v);
								}
							});

							otaFirmwareLayout.setVisibility(View.VISIBLE);
							firmwareLayout.setVisibility(View.GONE);
						} else {
							otaFirmwareLayout.setVisibility(View.GONE);
							firmwareLayout.setVisibility(View.VISIBLE);
							// With no update, the plain firmware row returns. Only a
							// user-requested check says so with a toast, which replaces any toast
							// still visible.
							if (updateRequestSource == 1) {
								if (toast != null) {
									toast.cancel();
									toast = null;
								}
								toast = Toast.makeText(WatchSettingsActivity.this,R.string.string_no_new_version_ext, Toast.LENGTH_SHORT);
								
								toast.show();
							}
						}
					} else {
						Logger.i(TAG, "Activity Destroyed or isFinishing");
					}
				}
			}
		}.execute();

	}

	/**
	 * 0 for the automatic check started from initFirmwareViews and 1 after the user taps the
	 * firmware row. Nothing sets it back to 0 afterwards, so later checks in this activity also
	 * act as user-requested.
	 */
	private int updateRequestSource = 0;
	/**
	 * While an upload is marked in progress and the bar isn't full, a lost BLE connection hides
	 * the button and shows the wait-for-connection text with the 32 dp margin.
	 */
	private  void updateOtaProgress() {
		try {
			if (otaInProgress && (otaProgressBar.getProgress() < otaProgressBar.getMax())) {
				if (BleStateManager.getInstance().getBleState() != BLE_STATE_CONNECTED) {
					versionUpdateButton.setVisibility(View.INVISIBLE);
					firmwareOtaText.setWidth(displayMetrics.widthPixels	- ((int) (32f * displayMetrics.density)));
					firmwareOtaText.setText(R.string.ota_upgrade_wait_connect);
				}
			}
		} catch (NullPointerException e) {

		}
	}
	
    /**
     * Receives OtaController's state and progress. Each state change updates the views through
     * runOnUiThread and then calls onDone, which checks the BLE connection again through
     * updateOtaProgress. States 0 to 3 mark an upload as in progress, and state 4 clears the mark,
     * which lets checkFotaVersion update the views again.
     */
    private OtaController.OtaCallback otaListener = new OtaController.OtaCallback() {
        @Override
        public void onStateChanged(int state) {
            switch (state) {
            case 0: // upload complete
            	otaInProgress = true;
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
		                otaProgressBar.setClickable(false);
		                // Filling the bar to its max also makes updateOtaProgress skip its
		                // disconnect message from then on.
		                otaProgressBar.setProgress(otaProgressBar.getMax());
		                String firmwareVersion = VersionUtil.getOtaDownLoadedVersion();
						String textMiddle = String.format(activity.getString(R.string.ota_upgrade_upload_complete1),firmwareVersion);
						firmwareOtaText.setWidth(displayMetrics.widthPixels	- ((int) (32f * displayMetrics.density)));
						firmwareOtaText.setText(textMiddle);
		                progressText.setText(R.string.ota_upgrade_upload_complete2);
					}
                });

                break;
                
            case 1: // upload ongoing
            case 3:
            	otaInProgress = true;
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						versionUpdateButton.setVisibility(View.INVISIBLE);
		                String firmwareVersion = VersionUtil.getOtaDownLoadedVersion();
						String textMiddle = String.format(activity.getString(R.string.ota_upgrade_doing),firmwareVersion);
						firmwareOtaText.setWidth(displayMetrics.widthPixels	- ((int) (32f * displayMetrics.density)));
						firmwareOtaText.setText(textMiddle);
	                progressText.setText(R.string.ota_upgrade_make_sure);
	               
	                // During the upload, tapping the bar broadcasts ACTION_OTA_COMMAND with
	                // command 4; the paused state rewires the same tap to command 3.
	                otaProgressBar.setClickable(true);
	                otaProgressBar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(BleStateManager.ACTION_OTA_COMMAND);
			                intent.putExtra("extra.ota.command", 4);
			                activity.sendBroadcast(intent);
						}
	                });
	                otaFirmwareLayout.setVisibility(View.VISIBLE);
					firmwareLayout.setVisibility(View.GONE);
	                otaProgressLayout.setVisibility(View.VISIBLE);
					}
                });

				break;
            case 2: // upload failed
            	otaInProgress = true;
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// After a failure, the retry button appears only while connected;
						// otherwise the text asks the user to wait for the connection.
						if(BleStateManager.getInstance().getBleState() == BLE_STATE_CONNECTED){
							versionUpdateButton.setVisibility(View.VISIBLE);
			                firmwareOtaText.setWidth(displayMetrics.widthPixels	- ((int) (134f * displayMetrics.density)));
			                firmwareOtaText.setText(R.string.dfu_upgrade_failed);
						}else{
							versionUpdateButton.setVisibility(View.INVISIBLE);
			                firmwareOtaText.setWidth(displayMetrics.widthPixels	- ((int) (32f * displayMetrics.density)));
			                firmwareOtaText.setText(R.string.ota_upgrade_wait_connect);
						}
		                progressText.setText(R.string.ota_upgrade_make_sure);
		                otaProgressBar.setClickable(false);
                     
					}
                });

				break;
            case 4: // upload paused
            	otaInProgress = false;
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
		            	versionUpdateButton.setVisibility(View.INVISIBLE);
		                progressText.setText(R.string.string_dfu_upgrade_continue);
		                otaProgressBar.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(BleStateManager.ACTION_OTA_COMMAND);
				                intent.putExtra("extra.ota.command", 3);
				                activity.sendBroadcast(intent);
								
							}
						});
					}
                });

				break;
            default:
                break;
            }
			// Called for every state, including values not handled above.
			onDone();

        }

        @Override
        public void onProgress(final int progress) {
            // The value is posted to the UI thread and set on the bar unchanged.
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
					otaProgressBar.setProgress(progress);		
				}
            });
        }

        @Override
        public void onDone() {
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            updateOtaProgress();
		            
				}
            });
        }
    };

	/**
	 * Asks before downloading firmwareVersion. On Wi-Fi the message is FotaManager's description,
	 * and on another network it adds a warning about downloading without Wi-Fi. With no network no
	 * dialog appears. Either positive button calls startFotaDownload.
	 */
	public void showFirmwareUpdateDialog() {
		String title = String.format(
				activity.getString(R.string.dfu_upgrade_firmware),
				firmwareVersion);
		String messagePormat = activity.getString(R.string.string_firmware_download_popup_content);
		String message = String.format(messagePormat,firmwareVersion);

		Logger.i(TAG, "showDialogDownloadFotaFirmware");
		if (NetworkUtil.isWifiConnected(activity)) {
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(
							FotaManager.getInstance(activity).getDescription())
					.setPositiveButton(R.string.version_update_item,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startFotaDownload();
								}
							})
					.setNegativeButton(R.string.smartband_setting_wallpaper_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create().show();
		} else if (NetworkUtil.isNetworkConnected(activity)) {
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(
							getResources()
									.getString(
											R.string.string_firmware_download_without_wifi_content)
									+ "\n\n"
									+ FotaManager.getInstance(activity)
											.getDescription())
					.setPositiveButton(R.string.version_update_item,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startFotaDownload();
								}
							})
					.setNegativeButton(R.string.smartband_setting_wallpaper_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).create().show();
		}

	}

	/**
	 * Every view is looked up before checkFotaVersion runs, because its onPreExecute writes
	 * firmwareText during execute.
	 */
	private void initFirmwareViews() {
		firmwareLayout = (RelativeLayout) findViewById(R.id.watch_firmware_layout);
		firmwareText = (TextView) findViewById(R.id.firmware_text);
		otaFirmwareLayout = (LinearLayout) findViewById(R.id.watch_ota_firmware_layout);
		firmwareOtaText = (TextView) findViewById(R.id.firmware_ota_text);

		firmwareLayout.setOnClickListener(new View.OnClickListener() {
			// With a network, the tap shows a waiting toast, marks the request as user-made and
			// runs checkFotaVersion; without one it only shows a toast. Any earlier toast is
			// cancelled first, so only the newest one shows.
			@Override
			public void onClick(View v) {
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
				if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
					toast = Toast.makeText(WatchSettingsActivity.this, R.string.str_snapshot_waitting, Toast.LENGTH_SHORT);
					toast.show();
					updateRequestSource = 1;
					checkFotaVersion();
				} else {
					toast = Toast.makeText(WatchSettingsActivity.this, R.string.download_network_not_available, Toast.LENGTH_SHORT);
					toast.show();
				}
              
			}
		});

		// For Arabic as the default language, the firmware text is aligned left.
		if (Locale.getDefault().getLanguage().toLowerCase().equals("ar")) {
			firmwareOtaText.setGravity(Gravity.LEFT);
		}
		versionUpdateButton = (Button) findViewById(R.id.version_update_key);
		otaProgressLayout = (RelativeLayout) findViewById(R.id.watch_ota_progressbar_layout);
		progressText = (TextView) findViewById(R.id.progress_text);
		otaProgressBar = (ProgressBar) findViewById(R.id.ota_progressbar);
		// The check starts before otaController exists. Its onPostExecute, which may use
		// otaController, is posted to the UI thread and so runs only after this method has
		// returned.
		checkFotaVersion();
		otaInProgress = BleStateManager.getInstance().isTrackerEnabled();
		otaController = new OtaController(this, otaListener);
	}

	/**
	 * Parses an "HH:mm" string and returns null for null or unreadable input; the Date holds only
	 * the time of day on the epoch day. As a side effect it rebuilds the timeFormat field, not the
	 * local of the same name, for display. For example, "23:00" later shows as "11:00 PM" on a
	 * 12-hour device in an English locale.
	 */
	private Date parseBlockTime(String time) {

		Date timeTemp = null;
		if (time != null) {
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			if (is24HourFormat()) {
				this.timeFormat = new SimpleDateFormat("HH:mm");
			} else {
				this.timeFormat = new SimpleDateFormat("hh:mm a");
			}
			try {
				timeTemp = timeFormat.parse(time);

			} catch (ParseException e) {
				e.printStackTrace();

			}

		}

		return timeTemp;
	}

	private boolean is24HourFormat() {
		return DateFormat.is24HourFormat(this);
	}

	/**
	 * Only one network dialog exists at a time. The field is non-null while the dialog shows and
	 * is cleared by both buttons and by cancel, so the next refresh attempt can show it again.
	 * Touches outside the dialog don't close it.
	 */
	private void showNetworkDialog() {

		if (networkDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.string_dialog_open_network_title);
			builder.setMessage(R.string.string_dialog_open_network_message)
					.setPositiveButton(R.string.settings,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent networkSettings = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
									networkSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivity(networkSettings);
									networkDialog = null;
								}
							})
					.setNegativeButton(R.string.str_sync_later,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									networkDialog = null;
								}
							});
			networkDialog = builder.create();
			networkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					networkDialog = null;
				}
			});
			networkDialog.setCanceledOnTouchOutside(false);
			networkDialog.show();

		}

	}

	/**
	 * Same single-instance rule as showNetworkDialog; the positive button clears the field and
	 * opens the system location settings in a new task.
	 */
	private void showLocationDialog() {
		if (gpsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.string_dialog_open_gps_title);
			builder.setMessage(R.string.string_dialog_open_network_message)
					.setPositiveButton(R.string.str_set_bluetooth_open,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									gpsDialog = null;
									Intent locationSettings = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									locationSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivity(locationSettings);
								}
							})
					.setNegativeButton(R.string.str_sync_later,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									gpsDialog = null;
								}
							});
			gpsDialog = builder.create();
			gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					gpsDialog = null;
				}
			});
			gpsDialog.setCanceledOnTouchOutside(false);
			gpsDialog.show();

		}

	}

	/**
	 * True when either the mobile or the Wi-Fi NetworkInfo is present and connected. A null
	 * NetworkInfo, as on a device without that network type, counts as not connected. The two
	 * branches differ only in their logging and result.
	 */
	boolean isNetworkConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobNetInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mWifiNetInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean result;
		if ((null != mMobNetInfo && mMobNetInfo.isConnected())
				|| (null != mWifiNetInfo && mWifiNetInfo.isConnected())) {
			if (mMobNetInfo != null && mWifiNetInfo != null) {
				Logger.i(TAG, "mobileInfo.isConnected() = "
						+ mMobNetInfo.isConnected()
						+ " wifiInfo.isConnected() = "
						+ mWifiNetInfo.isConnected());
			} else {
				Logger.i(TAG, "mobileInfo = " + mMobNetInfo + " wifiInfo = "
						+ mWifiNetInfo);
			}
			result = true;
		} else {
			Logger.d(TAG, "NetworkInfo is not active ");
			if (mMobNetInfo != null && mWifiNetInfo != null) {
				Logger.i(TAG, "mobileInfo.isConnected() = "
						+ mMobNetInfo.isConnected()
						+ " wifiInfo.isConnected() = "
						+ mWifiNetInfo.isConnected());
			} else {
				Logger.i(TAG, "mobileInfo = " + mMobNetInfo + " wifiInfo = "
						+ mWifiNetInfo);
			}

			result = false;

		}
		return result;

	}

	/**
	 * True when the GPS or the network location provider is enabled; it doesn't check for a
	 * location fix or permission.
	 */
	public static final boolean isLocationEnabled(Context context) {
		LocationManager locationManager = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE));
		boolean gpsIsUsable = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkIsUsable = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Logger.i(TAG, "gps status = " + gpsIsUsable + " network status = " + networkIsUsable);
		return gpsIsUsable || networkIsUsable;
	}

}
