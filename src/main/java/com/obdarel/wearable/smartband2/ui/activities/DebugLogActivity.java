/*
 * Debug screen for toggling logging and sensor capture, driving BLE connection, speed, OTA and
 * Bluetooth stress tests, collecting and sharing diagnostic archives, and filling the local
 * databases with generated sport and sleep data. Most controls act by broadcasting intents.
 * Results come back through DebugActionReceiver, which posts its UI updates with runOnUiThread.
 * The RSSI, auto-reconnect, auto-speed and Bluetooth-toggle tests share the one timer field, so
 * only one runs at a time, and tapping any of those buttons while one is active stops it. onCreate
 * must run first because it builds the handler and view fields, and onDestroy stops the timer, the
 * repeating speed-test message and the receiver.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.ble.BleCmdService;
import com.obdarel.wearable.smartband2.ble.BleDeviceHelper;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.dashboard.DashboardDataDao;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.sleep.CloudSleepDetail;
import com.obdarel.wearable.smartband2.cloud.sleep.SleepDataOperations;
import com.obdarel.wearable.smartband2.cloud.sport.CloudSportDetail;
import com.obdarel.wearable.smartband2.cloud.sport.SportDataOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.DataMerger;
import com.obdarel.wearable.smartband2.sync.MergeTimelineData;
import com.obdarel.wearable.smartband2.sync.SleepStage;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.DiagnosticUtil;
import com.obdarel.wearable.smartband2.util.LogService;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MtkTester;
import com.obdarel.wearable.smartband2.util.VersionUtil;
import com.obdarel.wearable.smartband2.util.ZipUtil;
import com.obdarel.wearable.test.TestActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DebugLogActivity extends Activity {
	
	private Spinner logLevelSpinner;
	private Switch logSwitch;
	private Spinner freqSpinner;
	private TextView filenameTextView;
	
	private DebugActionReceiver actionReceiver;
	private ProgressDialog progressDialog;
	private ImageView bleStateImageView;
	private SharedPreferences prefs;
	private Toast toast; 
	private TextView autoStatusTextView;
	/**
	 * Shared by the four periodic tests; null means none is running, which is how each toggle
	 * button decides between starting and stopping.
	 */
	Timer timer;
	private boolean bondedDeviceFilter = false;
	/**
	 * Read with contains() by updateServerLabel and setServerURLAddress, so it must be set, as
	 * onCreate does, before either runs.
	 */
	private String apkVersion = null;
	/**
	 * Period of the auto-speed and Bluetooth-toggle timers. With 10 s, autoChangeSpeedTestClick
	 * switches every 2*60*1000/10000 = 12 ticks.
	 */
	private long speedChangeIntervalMs=10*1000;
	
	private RadioGroup speedRadioGroup;
	private RadioGroup testRadioGroup;
	private TextView speedTextView;
	private TextView rssiTextView;	
	private TextView speedModeTextView;
	private ViewGroup autoTestLayout;
	private RelativeLayout speedTestLayout;
	private Button apkDownloadButton;
	private CheckBox otaFormatCheckBox, otaFormatDebugCheckBox;
	/**
	 * Set when a memory dump is requested and cleared on success or failure; a success broadcast
	 * that arrives while this is false is ignored.
	 */
	private boolean memDumpPending = false;
	/**
	 * Post-incremented on each tap, so tap n compares n-1 against 12 and the OTA buttons appear
	 * from the 14th tap on.
	 */
	private int otaTestPress = 0;
	private boolean bandFsPending = false;
	/**
	 * Keeps DebugHandler re-posting the endless speed-test message; clearing it ends the loop
	 * after the message already queued.
	 */
	private boolean mSpeedTesting=false;
	
	public void testClick(View view){
		startActivity(new Intent(DebugLogActivity.this, TestActivity.class));
		
	}
	public void testMTKClick(View view){
		MtkTester.startTest(getApplicationContext());
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_log_activity);
		// Created before anything can post to it; speedTestStartClick and every InsertDataTask
		// rely on this field being non-null.
		handler = new DebugHandler();
		// Holds the saved APK-download server choice used by updateServerLabel and
		// setServerURLAddress.
		prefs = getSharedPreferences("apk_update_info", Context.MODE_PRIVATE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		Log.i(logTag, "Width = " + width);
		Log.i(logTag, "Height = " + height);
		
		// Shows whichever trace button matches the current tracing state; startTraceClick and
		// stopTraceClick swap them afterwards.
		if (DiagnosticUtil.tracing) {
			findViewById(R.id.stop_trace_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.start_trace_button).setVisibility(View.VISIBLE);
		}

		// When this debug box is off, the format box below cannot be clicked and only mirrors
		// VersionUtil.isFormatEnable.
		otaFormatDebugCheckBox = (CheckBox) findViewById(R.id.ota_format_debug_enable);
		otaFormatDebugCheckBox.setChecked(VersionUtil.isDebugFormatFlagUse());
		otaFormatDebugCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VersionUtil.setDebugFormatFlagUse(isChecked);
				// Guards a callback that fires before the format box is looked up a few lines
				// below.
				if (otaFormatCheckBox != null) {
					otaFormatCheckBox.setClickable(VersionUtil.isDebugFormatFlagUse());
					otaFormatCheckBox.setChecked(VersionUtil.isFormatEnable(DebugLogActivity.this));
				}
			}
		});

		otaFormatCheckBox = (CheckBox)findViewById(R.id.ota_format);
		otaFormatCheckBox.setChecked(VersionUtil.isFormatEnable(this));
		otaFormatCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The choice is written only in debug mode. The box is then re-read from
				// VersionUtil, so outside debug mode it snaps back to the effective value.
				if (VersionUtil.isDebugFormatFlagUse()) {
					VersionUtil.setDebugFormatEnable(isChecked);
				}
				if (otaFormatCheckBox != null) {
					otaFormatCheckBox.setChecked(VersionUtil.isFormatEnable(DebugLogActivity.this));
				}
			}
		});
		testRadioGroup = (RadioGroup) findViewById(R.id.test_radioGroup);
		speedRadioGroup = (RadioGroup) findViewById(R.id.speed_radioGroup);
		autoTestLayout = (ViewGroup) findViewById(R.id.auto_test_layout);
		speedTestLayout = (RelativeLayout) findViewById(R.id.speedTest_layout);
		bleStateImageView = (ImageView)findViewById(R.id.ble_state_imageView);
		autoStatusTextView = (TextView) findViewById(R.id.auto_bt_text_view);
		speedTextView = (TextView)findViewById(R.id.speedTextView);
	    
		// Shows the curef text plus the hex of its ASCII bytes, e.g. "AB" gives "0X4142". The hex
		// part is built only for two or more bytes, so a one-byte value leaves it empty.
		final TextView curef_name_text=(TextView)findViewById(R.id.curef_name);
		String curef_data=WearableSettings.getInstance(this).getCurefData();
		String curef_ascll="";
		byte[] curef_data_byte=curef_data.getBytes(Charset.forName("US-ASCII"));
		if(curef_data_byte!=null&&curef_data_byte.length>1){
			for(byte temp:curef_data_byte)
				curef_ascll+=String.format("%02X", temp);
		}
		curef_name_text.setText("Watch Curef:"+curef_data+"\r\n0X"+curef_ascll);

		rssiTextView = (TextView)findViewById(R.id.rssiTextView);
		speedModeTextView= (TextView) findViewById(R.id.speedModeTextView);
		filenameTextView = (TextView)findViewById(R.id.filename_text_view);
		// Only persists the default speed-mode setting through Tracker; nothing else on this
		// screen reads it.
		Switch speedMode = (Switch)findViewById(R.id.speedMode_switch);
		speedMode.setChecked(Tracker.isSpeedModeDefaultOpen(this));
		speedMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				Tracker.setSpeedModeDefaultOpen(DebugLogActivity.this,isChecked);
				
			}
		});
		// The speed-test and auto-test switches only show or hide their panels, which start
		// hidden.
		Switch speedTestButton = (Switch)findViewById(R.id.speedTest_switch);
		speedTestLayout.setVisibility(View.GONE);
		speedTestButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					speedTestLayout.setVisibility(View.VISIBLE);
				}else{
					speedTestLayout.setVisibility(View.GONE);
				}
			}
		});
		Switch autoTestButton = (Switch)findViewById(R.id.auto_test_switch);
		autoTestLayout.setVisibility(View.GONE);	
		
		autoTestButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					autoTestLayout.setVisibility(View.VISIBLE);
				}else{
					autoTestLayout.setVisibility(View.GONE);
				}
			}
		});

		needLoginCheckBox = (CheckBox)findViewById(R.id.need_login_checkbox);
		needLoginCheckBox.setChecked(BleCmdService.getNeedLogin());

		// The file-name label is filled only while sensor capture is on, both at start and when
		// toggled.
		Switch sensorSwitch = (Switch)findViewById(R.id.sensor_data_switch);
		sensorSwitch.setChecked(Tracker.isSensorDebugSwitchOn(this));
		if (sensorSwitch.isChecked()) {
			filenameTextView.setText(WearableApplication.getStoragePath() + Logger.getSensorLogPath());
		}

		sensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Logger.prepareSensorLog();
					filenameTextView.setText(WearableApplication.getStoragePath() + Logger.getSensorLogPath());
				} else {
					filenameTextView.setText("");
				}
				// The new switch state is saved before the broadcast goes out, and the broadcast
				// carries only the command code, not the on/off value.
				Tracker.setSensorDebugSwitch(DebugLogActivity.this, isChecked);
				Intent intent = new Intent(BroadcastActions.SENSOR_DATA_DEBUG_ACTION);
				intent.putExtra("ACTION_SENSOR_DATA_DEBUG.key", Command.SENSOR_DEBUG_SWITCH.code);
				DebugLogActivity.this.sendBroadcast(intent);
			}
		});

		// These strings must match the "125Hz" comparison in sendFreqClick; anything else falls
		// back to 15.625 Hz.
		final String[] freqs = {"15.625Hz", "125Hz"};
		freqSpinner = (Spinner)findViewById(R.id.freq_spinner);
		freqSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_text_view, freqs));
		
		// The Android Log priorities VERBOSE(2) through ASSERT(7) as strings, so a level maps to
		// spinner position level-2 and applyLogLevel parses the selected string back to the level.
		final String[] items = {String.valueOf(Log.VERBOSE), String.valueOf(Log.DEBUG), String.valueOf(Log.INFO), 
				String.valueOf(Log.WARN), String.valueOf(Log.ERROR), String.valueOf(Log.ASSERT)};
	
		logSwitch = (Switch)findViewById(R.id.log_switch);
		// Logging off dims the level spinner and makes it unclickable; on restores it. Either way
		// the new setting is applied at once.
		logSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applyLogLevel();
				if(!logSwitch.isChecked()){
					logLevelSpinner.setAlpha(0.5f);
					logLevelSpinner.setClickable(false);
				}else{
					logLevelSpinner.setAlpha(1.0f);
					logLevelSpinner.setClickable(true);
				}
			}
		});
		
		// The listener is attached before setSelection below, so restoring the saved level also
		// routes through applyLogLevel.
		logLevelSpinner = (Spinner)findViewById(R.id.log_level);
		logLevelSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_text_view, items));
		logLevelSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				applyLogLevel();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		Logger logger = Logger.getInstance(this);
		// Subtracts 2 because the list starts at Log.VERBOSE, e.g. a stored INFO level of 4
		// selects position 2.
		logLevelSpinner.setSelection(logger.getLogLevel() - 2);
		
		// A CompoundButton listener fires only on a real change. From the default unchecked state
		// it runs just when logging is enabled, which is why the disabled case is styled again
		// below.
		logSwitch.setChecked(logger.isLogEnabled());
		
		if(!logSwitch.isChecked()){
			logLevelSpinner.setAlpha(0.5f);
			logLevelSpinner.setClickable(false);
		}
		
		// Each registerAction call registers this same receiver with a one-action filter, so every
		// action listed here reaches onReceive.
		actionReceiver = new DebugActionReceiver(this);
		actionReceiver.registerAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
		actionReceiver.registerAction(BleStateManager.ACTION_MEMORY_DUMP_SUCCESS);
		actionReceiver.registerAction(BleStateManager.ACTION_MEMORY_DUMP_FAIL);
		actionReceiver.registerAction(BleStateManager.ACTION_MEMORY_DUMP_PROGRESS);
		actionReceiver.registerAction(BleStateManager.ACTION_BAND_FS_SUCCESS);
		actionReceiver.registerAction(BleStateManager.ACTION_BAND_FS_FAIL);
		actionReceiver.registerAction(BleStateManager.ACTION_BAND_FS_PROGRESS);
		
		actionReceiver.registerAction(BleStateManager.ACTION_BLE_CONNECT_INFORMATION);
		actionReceiver.registerAction(BleStateManager.ACTION_BLE_TEST_RESULT);
		
		TextView versionNameTextView = (TextView)findViewById(R.id.version_name);
		// Loaded before updateServerLabel, which needs it when no server choice has been saved.
		apkVersion = VersionUtil.getTestApkVersionName(this);
		versionNameTextView.setText("Current apk version: "+ apkVersion);
		apkDownloadButton = (Button)findViewById(R.id.apkdownload_server_url);
		String serverFlag = prefs.getString("key_cash_apkdownload_server_is_test", null);
		updateServerLabel(serverFlag);
		
		sendData1EditText = (EditText) findViewById(R.id.send_Data1);
		sendData2EditText = (EditText) findViewById(R.id.send_Data2);
	}

	private EditText sendData1EditText;
	private EditText sendData2EditText;

	/**
	 * Sends the two numbers in send_two_data_action only when both fields are non-empty and parse
	 * as ints. Otherwise it just logs and returns.
	 */
	public void sensorSendData(View view) {
		if (sendData1EditText.getText().length() != 0 && sendData2EditText.getText().length() != 0) {
			final int data1;
			final int data2;
			try {
				data1 = Integer.parseInt(sendData1EditText.getText().toString());
				data2 = Integer.parseInt(sendData2EditText.getText().toString());
			} catch (NumberFormatException e) {
				Log.i(logTag, "Input is not a valid number");
				return;
			}
			Intent intent = new Intent("send_two_data_action");
			intent.putExtra("first_value",data1);
			intent.putExtra("second_value",data2);
			sendBroadcast(intent);

		} else {
			Log.i(logTag, "Input is null");
		}

	}
	/**
	 * Reads the switch and the selected level together and hands both to Logger. Any exception,
	 * such as a missing selection, is logged instead of thrown into the UI callback.
	 */
	private void applyLogLevel(){
		try{
			boolean logEnable = logSwitch.isChecked();
			int level = Integer.parseInt((String) logLevelSpinner.getSelectedItem());
			Logger.getInstance(this).setLogConfig(logEnable, level);
		}catch(Exception e){
			Logger.logWarning(logTag, "mLogSpinner onItemClick "+e.toString(), e);
		}

	}
	
	/**
	 * The value sent is the rate times 1000: 15.625 Hz gives 15625 and 125 Hz gives 125000. A null
	 * selection is caught and logged.
	 */
	public void sendFreqClick(View view){
		try {
			Log.v(logTag, freqSpinner.getSelectedItem().toString());
			int freq = 15625;
			if (freqSpinner.getSelectedItem().equals("125Hz")) {
				freq = 125000;
			}
			
			Intent intent = new Intent(BroadcastActions.SENSOR_DATA_DEBUG_ACTION);
			intent.putExtra("ACTION_SENSOR_DATA_DEBUG.key", Command.SENSOR_DEBUG_MPU_FREQ.code);
			intent.putExtra("ACTION_SENSOR_DATA_DEBUG.value", freq);
			sendBroadcast(intent);
		}catch (NullPointerException e) {
			Log.w(logTag,"",e);
		}
	}

	/**
	 * Turns BLE, dump and speed-test broadcasts into screen updates; every view change is wrapped
	 * in runOnUiThread.
	 */
	class DebugActionReceiver extends BroadcastReceiver{
		Context context;
		public DebugActionReceiver(Context context) {
			this.context = context;
		}
		public void registerAction(String actionName) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(actionName);
			context.registerReceiver(this, filter);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(logTag, "onReceive action:" + action);
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				BluetoothAdapter.getDefaultAdapter().getState();
			}
			else if (action.equals(BleStateManager.ACTION_BLE_CONNECT_STATUS)) {
				// Only status 12 counts as connected; every other value, including -1 for a
				// missing extra, shows the disconnected state.
				switch(intent.getIntExtra("extra.connect.status", -1)) {
					case 12:
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								autoStatusTextView.setText("CONNECT_STATE_CONNECTED");
								bleStateImageView.setImageResource(R.drawable.mydevices_menu_connected);
							}
						});
						break;
					default:
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								autoStatusTextView.setText("CONNECT_STATE_DISCONNECTED");
								bleStateImageView.setImageResource(R.drawable.mydevices_menu_failure);
							}
						});
						break;
				}
			} 
			else if (action.equals(BleStateManager.ACTION_MEMORY_DUMP_SUCCESS)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Zips only when this screen asked for the dump. zipAndShare then replaces
						// the waiting dialog with its own.
						if (memDumpPending) {
							zipAndShare(Logger.getMemoryDumpPath(),"memoryDump");
							memDumpPending = false;
						}
					}
				});
			}
			else if (action.equals(BleStateManager.ACTION_MEMORY_DUMP_FAIL)) {
				// Clearing the flag means a late success broadcast for the failed request starts
				// no share. The waiting dialog is dismissed and the code is shown with its
				// errorCodeName label.
				final int code = intent.getIntExtra(BleStateManager.ACTION_MEMORY_DUMP_VALUE, -1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						memDumpPending = false;
						if (progressDialog!=null && progressDialog.isShowing()) {
							progressDialog.cancel();
							progressDialog = null;
						}
						Toast.makeText(DebugLogActivity.this, "fail code:" + "(" + code + ") " + errorCodeName(code), Toast.LENGTH_LONG).show();
					}
				});
			}
				
			else if (action.equals(BleStateManager.ACTION_MEMORY_DUMP_PROGRESS)) {
				// The previous toast is cancelled so percentages replace each other instead of
				// queueing. A missing extra shows as "-1%".
				final int progress = intent.getIntExtra(BleStateManager.ACTION_MEMORY_DUMP_VALUE, -1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (toast!=null) {
								toast.cancel();
							}
							toast = Toast.makeText(DebugLogActivity.this, progress + "%", Toast.LENGTH_SHORT);
							toast.show();
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else if (action.equals(BleStateManager.ACTION_BAND_FS_SUCCESS)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bandFsPending) {
							zipAndShare(Logger.getBandFsPath(),"BandFs");
							bandFsPending = false;
						}
					}
				});
			} else if (action.equals(BleStateManager.ACTION_BAND_FS_FAIL)) {
				// Same handling as a failed memory dump, but for the band file-system request and
				// its own pending flag.
				final int code = intent.getIntExtra(BleStateManager.ACTION_BAND_FS_VALUE, -1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bandFsPending = false;
						if (progressDialog!=null && progressDialog.isShowing()) {
							progressDialog.cancel();
							progressDialog = null;
						}
						Toast.makeText(DebugLogActivity.this, "fail code:" + "(" + code + ") " + errorCodeName(code), Toast.LENGTH_LONG).show();
					}
				});
			} else if (action.equals(BleStateManager.ACTION_BAND_FS_PROGRESS)) {
				final int progress = intent.getIntExtra(BleStateManager.ACTION_BAND_FS_VALUE, -1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (toast!=null) {
								toast.cancel();
							}
							toast = Toast.makeText(DebugLogActivity.this, progress + "%", Toast.LENGTH_SHORT);
							toast.show();
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else if (BleStateManager.ACTION_BLE_CONNECT_INFORMATION.equals(action)) {
				// Missing extras default to 0, and since only a positive speed or a negative RSSI
				// is shown, those defaults leave the text unchanged.
				final float speed = intent.getFloatExtra("extra.ble.speed", 0.0f);
				final int rssi = intent.getIntExtra("extra.ble.rssi", 0);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(speed>0){
							speedTextView.setText("speed:"+String.valueOf(speed)+" B/s");
						}
						if(rssi<0){
							rssiTextView.setText("rssi:"+rssi);
						}
					}
				});
			} else if (BleStateManager.ACTION_BLE_TEST_RESULT.equals(action)) {
				// Only command 32, the speed-mode query sent from onResume, is handled: value 0
				// shows Normal, 1 shows High, and anything else blanks the label.
				int command = intent.getIntExtra("EXTRA.SpeedTest.command",
						-1);
				switch (command) {
				case 32:
					final int speedMode = intent.getIntExtra(
							"EXTRA.SpeedTest.value", 0);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String speedModeStr = "";
							if (speedMode == 0) {
								speedModeStr = "Normal";
							} else if (speedMode == 1) {
								speedModeStr = "High";
							}
							speedModeTextView.setText(speedModeStr);
						}
					});
					break;

				default:
					break;
				}
			}
		}
	}
	/**
	 * Codes 0 to 6 have names; any other value, including -1 from a missing extra, is "Unknown".
	 */
	private String errorCodeName(int errorCode) {
		String name;
		switch(errorCode) {
			case 0:
				name = "OK";
				break;
			case 1:
				name = "KO";
				break;
			case 2:
				name = "GET_NOT_ENABLE";
				break;
			case 3:
				name = "DIR_READ_ERR";
				break;
			case 4:
				name = "FILE_READ_ERR";
				break;
			case 5:
				name = "MALLOC_ERR";
				break;
			case 6:
				name = "ERR_MAX";
				break;
			default:
				name = "Unknown";
				break;
		}
		return name;
	}
	/**
	 * Initialized when the instance is built, so it reads "DebugLogActivityTag" for this class.
	 */
	private String logTag = getClass().getSimpleName()+"Tag";
	private void requestRssi() {
		Intent readRssiIntent = new Intent(BleStateManager.ACTION_BLE_READ_RSSI);
		sendBroadcast(readRssiIntent);
	}
	/**
	 * Toggles RSSI polling: after a 1 s delay one read request is broadcast each second from the
	 * timer thread until the next tap.
	 */
	public void readRssiClick(View view) {
		if (timer==null) {
			timer = new Timer(logTag + " timer");
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					requestRssi();
				}
			};

			timer.schedule(task,1000,1000);
			autoStatusTextView.setText("getRssi...");
		} else {
			timer.cancel();
			timer.purge();
			timer = null;
			autoStatusTextView.setText("stop");
		}
		
	}
	/**
	 * The radio choice is read once when the test starts. A later change takes effect only after
	 * stopping and starting again.
	 */
	public void disconnectBleClick(View view) {
		final int id = testRadioGroup.getCheckedRadioButtonId();
		if (timer==null) {
			timer = new Timer(logTag + " timer");
			TimerTask task = new TimerTask() {

				// disconnecting only picks the countdown wording; the real action is chosen each
				// cycle from the live BLE state.
				boolean disconnecting = true;
				int second = 0;
				int maxSecond = 20;

				@Override
				public void run() {
					// Ticks once a second, and the action fires when the counter passes maxSecond,
					// e.g. with 20 on the 21st tick. The wait for the next cycle comes from the
					// radio choice, where the random option gives 0 to 149 seconds.
					if (++second > maxSecond) {
						// When enabled, the bond with the saved device address is removed before
						// each connect or disconnect step.
						if(bondedDeviceFilter){
							String address=Tracker.getAddress(DebugLogActivity.this);
							BluetoothAdapter badapter=BluetoothAdapter.getDefaultAdapter();
							for(BluetoothDevice btDevice : badapter.getBondedDevices()){
								if((btDevice.getAddress()).equals(address)){
									BleDeviceHelper.removeBond(btDevice);
								}
							}
						}
						second = 0;
						if (id == R.id.radioButton10sec) {
							maxSecond = 20;
						} else if (id == R.id.radioButton_random) {
							maxSecond = (int) (150 * Math.random());
						}
						// Uses the same state value 12 that the receiver treats as connected:
						// connected means send disconnect command 1, otherwise reconnect command
						// 5.
						boolean isConnected = BleStateManager.getInstance().getBleState() == 12 ? true : false;
						
						if (isConnected) {
							Intent disconnect = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
							disconnect.putExtra("extra.connect.command", 1);
							sendBroadcast(disconnect);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(DebugLogActivity.this, "AUTO re-connect " + "disconnect ," + maxSecond, Toast.LENGTH_LONG).show();
								}
							});
							disconnecting = false;
						} else {
							Intent reconnect = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
							reconnect.putExtra("extra.connect.command", 5);
							sendBroadcast(reconnect);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(DebugLogActivity.this, "AUTO re-connect " + "reconnect," + maxSecond, Toast.LENGTH_LONG).show();
								}
							});
							disconnecting = true;
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Shows the seconds left in this cycle, maxSecond minus the
								// elapsed ticks.
								autoStatusTextView.setText("Auto test run... " + (disconnecting ? "to disconnect" : "to reconnect") + " " + (maxSecond - second));	
							}
						});
					}
				}
			};

			timer.schedule(task,1000,1000);
			autoStatusTextView.setText("AUTO re-connect Run...");
		} else {
			timer.cancel();
			timer.purge();
			timer = null;
			autoStatusTextView.setText("stop");
		}
	}
	
	public void forceOTA(View view) {
		sendBroadcast(new Intent(BleStateManager.ACTION_OTA_COMMAND).putExtra("extra.ota.command", 5));
	}

	/**
	 * Deletes the local FOTA file before broadcasting the OTA command.
	 */
	public void resetOTA(View view) {
		FotaManager fotaManager = FotaManager.getInstance();
		fotaManager.deleteFotaFile();
		sendBroadcast(new Intent(BleStateManager.ACTION_OTA_COMMAND).putExtra("extra.ota.command", 6));
	}

	public void startOTA(View view) {
		sendBroadcast(new Intent(BleStateManager.ACTION_OTA_COMMAND).putExtra("extra.ota.command", 3));
	}

	public void pauseOTA(View view) {
		sendBroadcast(new Intent(BleStateManager.ACTION_OTA_COMMAND).putExtra("extra.ota.command", 4));
	}

	public void clearDumpFile(View view) {
		Logger.deleteDumpFiles();
	}

	public void showOtaTest(View view) {
		if(otaTestPress++ > 12) {
			findViewById(R.id.ota_test_button_layout).setVisibility(View.VISIBLE);
		}
	}

	public void testCrash(View view) {
		DiagnosticUtil.testCrash();
	}

	public void clearLogs(View view) {
		Logger.deleteLogFiles();
	}
	/**
	 * The pending flag is set before the start broadcast so the success broadcast is accepted. The
	 * dialog is cancelable, and a failure or zipAndShare dismisses it.
	 */
	public void reportMemDumpSendClick(View view) {

		WearableApplication.sendAppBroadcast(this);
		memDumpPending = true;
		sendBroadcast(new Intent(BleStateManager.ACTION_MEMORY_DUMP_START));
		progressDialog = new ProgressDialog(DebugLogActivity.this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
		progressDialog.show();
	}

	public void reportBandFsSendClick(View view) {

		WearableApplication.sendAppBroadcast(this);
		bandFsPending = true;
		sendBroadcast(new Intent(BleStateManager.ACTION_BAND_FS_START));
		progressDialog = new ProgressDialog(DebugLogActivity.this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
		progressDialog.show();
	}

	/**
	 * Triggers diagnostic dumps and report preparation. A failure there is logged and the whole
	 * storage directory is still zipped, under a timestamped name so each report gets a new file.
	 */
	public void reportSendClick(View view) {
		try {
			Intent logIntent = new Intent(DebugLogActivity.this, LogService.class);
			logIntent.setAction(Logger.ACTION_DUMP_DIAGNOSTICS);
			startService(logIntent);

			sendBroadcast(new Intent(Logger.REPORT_LOG_ACTION));
			DiagnosticUtil.dumpThreadInfo();
			Logger.prepareReport(DebugLogActivity.this);

		} catch (Exception e1) {
			Logger.logError(logTag, "", e1);
		}

		String path = WearableApplication.getStoragePath();
		String zipName = "log_" + DateTimeUtil.formatFileStamp(System.currentTimeMillis());

		zipAndShare(path, zipName);

	}
	
	/**
	 * Writes the archive to the external storage root as zipName.zip, deleting an old file of that
	 * name first. If that delete fails, the dialog is dismissed and nothing else happens.
	 */
	public void zipAndShare(final String path,final String zipName) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(DebugLogActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
			progressDialog.show();
			// e.g. zipName "memoryDump" gives <external storage>/memoryDump.zip.
			final String zipPath = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + zipName + ".zip";
			File t = new File(zipPath);
			if (!t.exists() || t.delete()) {
				// Zipping runs on its own thread so the UI stays responsive; the dialog is
				// non-cancelable until it finishes or fails.
				Thread mThread = new Thread() {
					@Override
					public void run() {
						try {
							ZipUtil.zipToFile(zipPath, new File(path));
							if (progressDialog != null) {
								progressDialog.cancel();
								progressDialog = null;
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(DebugLogActivity.this, "compress complete", Toast.LENGTH_LONG).show();
								}
							});
							// Dump files are deleted only after the archive was written, then the
							// zip is offered through an ACTION_SEND share intent.
							Logger.deleteDumpFiles();
							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipPath)));
							shareIntent.setType("application/x-zip-compressed");
				    		startActivity(shareIntent);

						} catch (Exception e) {
							if (progressDialog != null) {
								progressDialog.cancel();
								progressDialog = null;
							}
							e.printStackTrace();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(DebugLogActivity.this, "fail", Toast.LENGTH_LONG).show();
								}
							});
						}

					}
				};
				mThread.start();

			} else {
				progressDialog.cancel();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Speed-mode command 0 selects normal, and speedHighTestClick below sends 1 for high.
	 */
	public void speedNormalTestClick(View view){
		Intent intent = new Intent(BleStateManager.ACTION_BLE_SPEED_TEST);
		intent.putExtra("EXTRA.SpeedTest.command", 0);
		sendBroadcast(intent);
	}
	public void speedHighTestClick(View view){
		Intent intent = new Intent(BleStateManager.ACTION_BLE_SPEED_TEST);
		intent.putExtra("EXTRA.SpeedTest.command", 1);
		sendBroadcast(intent);
			
	}

	public void startTraceClick(View view) {
		DiagnosticUtil.sendStartTraceBroadcast(this);
		findViewById(R.id.stop_trace_button).setVisibility(View.VISIBLE);
		findViewById(R.id.start_trace_button).setVisibility(View.GONE);
	}

	public void stopTraceClick(View view) {
		DiagnosticUtil.sendStopTraceBroadcast(this);
		findViewById(R.id.stop_trace_button).setVisibility(View.GONE);
		findViewById(R.id.start_trace_button).setVisibility(View.VISIBLE);
	}
	/**
	 * Alternates BLE speed mode every ticksPerSwitch ticks of speedChangeIntervalMs: 12 ticks of
	 * 10 s. The first tick comes after 1 s, so the first switch lands about 111 s after start. The
	 * status shows the remaining seconds, e.g. 120 at tick 0.
	 */
	public void autoChangeSpeedTestClick(View view) {
		if (timer==null) {
			timer = new Timer(logTag + " timer");
			TimerTask task = new TimerTask()
			{

				boolean isHighSpeed = false;
				final long ticksPerSwitch = 2*60*1000/speedChangeIntervalMs;
				long currentTick = 0;

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							autoStatusTextView.setText("Auto speed mode change Run..."
									+ (ticksPerSwitch - currentTick) * speedChangeIntervalMs/1000);
						}
					});
					if (++currentTick >= ticksPerSwitch) {
						currentTick = 0;
						// isHighSpeed starts false, so the first switch sends 0 (Normal) and sets
						// it. The next sends 1 (High) and clears it, so the flag means the next
						// switch goes to high.
						if (isHighSpeed) {
							isHighSpeed = false;
							Intent intent = new Intent(
									BleStateManager.ACTION_BLE_SPEED_TEST);
							intent.putExtra(
									"EXTRA.SpeedTest.command",
									1);
							sendBroadcast(intent);	
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(DebugLogActivity.this, "High", Toast.LENGTH_LONG).show();
								}
							});
						} else {
							isHighSpeed = true;
							Intent intent = new Intent(
									BleStateManager.ACTION_BLE_SPEED_TEST);
							intent.putExtra(
									"EXTRA.SpeedTest.command",
									0);
							sendBroadcast(intent);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(DebugLogActivity.this, "Normal", Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
			};

			timer.schedule(task,1000,speedChangeIntervalMs);
			autoStatusTextView.setText("Auto speed mode change Run...");
		} else {
			timer.cancel();
			timer.purge();
			timer = null;
			autoStatusTextView.setText("stop");
		}

	}

	public void goMyDeviceClick(View view) {
	}
	
	/**
	 * Maps the radio choice to 10, 100 or 10000 packets; with no choice -1 is sent as the count.
	 * Choosing 10000 starts the endless mode in DebugHandler instead.
	 */
	public void speedTestStartClick(View view) {
		int id = speedRadioGroup.getCheckedRadioButtonId();
		Log.v(logTag, "mSpeedGroup:" + id);
		int numberOfPakages = -1;
		if (id == R.id.radioButton10Pkt) {
			numberOfPakages = 10;
		} else if (id == R.id.radioButton100Pkt) {
			numberOfPakages = 100;
		} else if (id == R.id.radioButton10000Pkt) {
			numberOfPakages = 10000;
		}
		if (numberOfPakages >=10000 ){
			 // The message is handled on the main thread only after this method returns, so
			 // mSpeedTesting is already true when it first runs.
			 handler.sendEmptyMessage(1);
			 mSpeedTesting = true;
		} else {
			sendSpeedTestValue(numberOfPakages);
			mSpeedTesting = false;
		}
	}
	/**
	 * Command 16 starts a speed test with the given packet count as its value.
	 */
	private void sendSpeedTestValue(int numberOfPakages){
		Intent intent = new Intent(BleStateManager.ACTION_BLE_SPEED_TEST);
		intent.putExtra("EXTRA.SpeedTest.command",
				16);
		intent.putExtra("EXTRA.SpeedTest.value", numberOfPakages);
		sendBroadcast(intent);
	}
	/**
	 * Clears the flag so DebugHandler stops re-posting, then sends an intent without a command
	 * extra, followed by command 17.
	 */
	public void speedTestStopClick(View view) {
		mSpeedTesting = false;
		sendBroadcast(new Intent(BleStateManager.ACTION_BLE_SPEED_TEST));
		Intent intent = new Intent(BleStateManager.ACTION_BLE_SPEED_TEST);
		intent.putExtra("EXTRA.SpeedTest.command",
				17);
		sendBroadcast(intent);
	}
	private DebugHandler handler;
	/**
	 * Built with no Looper argument in onCreate, so its messages run on the main thread; what 1 is
	 * the only message handled.
	 */
	private class DebugHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what){
				case 1:
						// endless speed test: send 100 packets every 20 seconds while testing
						sendSpeedTestValue(100);
						if(mSpeedTesting){
							// Re-posts only while testing; onDestroy also removes any queued
							// message.
							handler.sendEmptyMessageDelayed(1, 20000);
						}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Logger.logError(logTag, "", e);
			}
		}
	}

 	public void insertDataClick(View view){
 		showDatePicker();
 	}
 	private Calendar calendar;
 	private MergeTimelineData sportSleepDb = null;
 	private long selectedDateMillis;
	/**
	 * The chosen date is set to 00:00:00 and moved back two hours, so picking a day gives 22:00 of
	 * the previous day. The millisecond field keeps the value from Calendar.getInstance.
	 */
	private void showDatePicker() {

		calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(
							DatePickerDialog dialog, int year, int month,
							int dayOfMonth) {

						calendar.set(year, month, dayOfMonth, 0, 0, 0);
						Logger.logInfo(logTag,"year: "+year+" month: "+month+" dayofMonth: "+dayOfMonth);
						selectedDateMillis = calendar.getTimeInMillis()-2*60*60*1000;
						insertTestData(selectedDateMillis);
					}
				}, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show(getFragmentManager(),"datePicker");
		
	}
 	
 	/**
 	 * Saves a 1 ms timeline entry in state "EmotionalPulse", with the emotion id string stored as
 	 * xinfo3.
 	 */
 	private static void insertEmotionalPulse(Context context,long startTime,String state,int watchType){
 		if (context != null) {
			CloudTimelineData timelineData = new CloudTimelineData();
			timelineData.setWatchType(watchType);
			timelineData.setUserId(CloudRequest.getUserId());
			timelineData.setTimezone(DateTimeUtil.timezoneHours());
			timelineData.setState("EmotionalPulse");
			timelineData.setXinfo3(state);
			timelineData.setStartTime(startTime);
			timelineData.setEndTime(startTime + 1);

			TimelineDataOperations.saveTimelineData(
					context.getContentResolver(), timelineData, 
					true);
		}
 	}
 	
 	/**
 	 * Saves one heartbeat reading at startTime for the current user.
 	 */
 	private static void insertHeartbeat(Context context,long startTime,int heartbeat,int watchType){
 		if (context != null) {
			CloudUserHealthInfo cloudHealthInfo = new CloudUserHealthInfo();
			cloudHealthInfo.setUserId(CloudRequest.getUserId());
			cloudHealthInfo.setTimezone(DateTimeUtil.timezoneHours());
			cloudHealthInfo.setCheckTime(startTime);
			cloudHealthInfo.setValue(heartbeat);
			cloudHealthInfo.setType("heartbeat");
			HealthDataOperations.insertHeartRate(
					context.getContentResolver(), cloudHealthInfo, 
					true);
		}
 	}
 	
 	/**
 	 * Generates synthetic data for one range, usually a day, on a pool thread. It clears sport
 	 * details in the range, writes random sleep then sport segments, and merges them into the
 	 * dashboard tables.
 	 */
 	class InsertDataTask implements Runnable {

		final long startMillis;
		final long endMillis;

		InsertDataTask(long startMillis, long endMillis) {
			this.startMillis = startMillis;
			this.endMillis = endMillis;
		}
		ActivityType[] types = new ActivityType[] { ActivityType.CLIMBING,  ActivityType.RUN, ActivityType.WALK };
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			Logger.logDebug(logTag, "insert "+startMillis+" "+DateTimeUtil.formatIsoDate(startMillis)
					+" => "+DateTimeUtil.formatIsoDate(endMillis));
			SportDataOperations.clearDetails(getContentResolver(), startMillis, endMillis);
			int count=0;
			Random random = new Random();
			int typeLen = ActivityType.values().length;
			// Segments start at a random offset within the first hour of the range.
			long time = startMillis+Math.abs(random.nextInt())%3600000L;
			// A day-long range gives 86400000/96 = 900000 ms, i.e. 15 minutes.
			long interval15m = (endMillis-startMillis)/96;
			List<CloudSleepDetail> sleepDetails = new ArrayList<CloudSleepDetail>();
			List<CloudSportDetail> sportDetails = new ArrayList<CloudSportDetail>();
			// About one run in ten adds an emotional pulse, and about one in five a heartbeat of
			// 40 to 119, each within the first ten intervals after the first segment start.
			if(Math.abs(random.nextInt())%10 ==0){
				DebugLogActivity.insertEmotionalPulse(getApplicationContext(),Math.abs(random.nextInt())%10*interval15m+time,
						EmotionManager.toIdString((byte)(Math.abs(random.nextInt())%7), (byte)0, (byte)0, (byte)0, (byte)0), 2);
			}
			if(Math.abs(random.nextInt())%5 ==0){
				DebugLogActivity.insertHeartbeat(getApplicationContext(), Math.abs(random.nextInt())%10*interval15m+time, Math.abs(random.nextInt())%80+40, 2);
			}
			// the first 32 segments are sleep records, the rest sport records
			while (true) {
				count++;
				// A segment lasts 1, 1.25, 1.5 or 1.75 intervals, e.g. 15 to 26.25 minutes for a
				// day. The loop ends at the first segment that would pass endMillis.
				long endTime = time+(long)((1+((float)(Math.abs(random.nextInt())%4)/4))*interval15m);
				if (time > endMillis || endTime > endMillis) {
					break;
				}
				if(count>32){
					// count 33 gives CLIMBING, 34 RUN and 35 WALK, repeating. A type that is
					// disabled or not exercise writes nothing, but time still advances.
					ActivityType type = types[(count) % types.length];
					if(type.isEnabled() && type.isExercise()){
						CloudSportDetail detail = CloudSportDetail.obtain();
						detail.setTimestamp(time);
						detail.setTimeEnd(endTime);
						detail.setSportType(type.name());
						double speed = Math.abs(Math.sin(time)*100.0);
						int i =1+(count)%types.length;
						// Steps are a random value below 1000 times a multiplier of 1 to 3, and
						// the distance is 0.75 per step.
						int steps = (int)((speed+Math.abs(random.nextInt()))%1000.0)*i;
						detail.setSpeedAverage((float)(steps*50*(Math.abs(random.nextInt())%10)));
						detail.setDistance(0.75f*steps);
						detail.setDurations((detail.getTimeEnd()-detail.getTimestamp())/1000);
						detail.setExtraLong2((long)steps);
						detail.setUsrId(CloudRequest.getUserId());
						sportDetails.add(detail);
						// Extending endTime after the detail is stored leaves an extra empty
						// interval before the next segment.
						if(random.nextBoolean()){
							endTime+=interval15m;
						}
					}
				}
				else{
					// The stage byte cycles 2, 3, 1 for count 1, 2, 3. A null or disabled stage is
					// skipped, and an AWAKE segment is cut to 1 to 19 minutes.
					SleepStage sleepStage = SleepStage.fromByte((byte) ((1+count%3)));
					if(sleepStage!=null&&sleepStage.isEnabled()){
						if(sleepStage.equals(SleepStage.AWAKE)){
							endTime=time+60*1000L*(1+Math.abs(random.nextInt())%19);
						}
						CloudSleepDetail sleepDetail = new CloudSleepDetail();
						sleepDetail.setWatchType(2);
						sleepDetail.setState(sleepStage.getCode());
						sleepDetail.setTimestamp(time);
						sleepDetail.setTimeEnd(endTime);
						sleepDetail.setUsrId(CloudRequest.getUserId());
						sleepDetail.setDataType(1);
						sleepDetails.add(sleepDetail);
					}
				}
				// Consecutive segments are separated by one second.
				time=endTime+1000;	
			}
			if(sleepDetails.size()>0){
				SleepDataOperations.bulkInsertSleepDetails(getContentResolver(), sleepDetails);
			}
			if(sportDetails.size()>0){
				SportDataOperations.insertDetails(getApplicationContext().getContentResolver(), sportDetails);
			}

			Logger.logInfo(logTag,"insert "+startMillis+" test sport data ... "+(System.currentTimeMillis()-start)+" "+count);
			DataMerger merger = new DataMerger(getApplicationContext());
			merger.mergeSportRange(startMillis, endMillis);
			merger.mergeSleepRange(startMillis, endMillis);
			// Sleep review and the timeline merge run only when the range starts within the fixed
			// age threshold; older ranges get only the sport and sleep merges.
			if ((System.currentTimeMillis() - startMillis) < 889032704L) {
				// One MergeTimelineData, created on first need, is shared by every task.
				if (sportSleepDb == null) {
					sportSleepDb = new MergeTimelineData(getApplicationContext());
				}
				sportSleepDb.reviewSleepData(endMillis);
				sportSleepDb.mergeTimeline(startMillis,endMillis);
			}
			Logger.logDebug(logTag,"insert "+startMillis+" complete "+(System.currentTimeMillis()-start));
			// Posted to the main-thread handler; cancelling the previous toast leaves only the
			// latest completion visible.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if (pendingToast!=null) {
						pendingToast.cancel();
					}
					pendingToast = Toast.makeText(getApplicationContext(), 
							DateTimeUtil.formatLogTimestamp(startMillis)+" to "+DateTimeUtil.formatLogTimestamp(endMillis)+" complete", Toast.LENGTH_SHORT);
					pendingToast.show();
				}
			});
		}
	}

	// Clears stored data, then inserts generated test data for each day from startTime until today.
	public void insertTestData(long startTime) {
		// Days are inserted on 8 threads, so they may finish in any order. The deletes below run
		// first, on the calling thread.
		final int threads=8;
		ExecutorService executor = Executors.newFixedThreadPool(threads);
		// Timeline rows are deleted up to the end of the newest entry; with no entries this step
		// is skipped.
		CloudTimelineData timelineData = CloudTimelineData.queryFirst(getContentResolver(), null, null, "start_time DESC");
		
		if (timelineData != null) {
			TimelineDataOperations.deleteTimelineDatas(getContentResolver(), 0L, 
					timelineData.getEndTime());
		}
		
		DashboardDataDao.deleteInRange(getContentResolver(), 0L, System.currentTimeMillis());
		
		SportDataOperations.clearDetails(getContentResolver(), 0L, System.currentTimeMillis());
        SleepDataOperations.clearSleepDetails(getContentResolver());
        HealthDataOperations.deleteAllHealthInfo(getContentResolver());
        // Picking today gives a start of yesterday 22:00, which is not after today's start, so one
        // task covers 22:00 to 22:00. The next start is later than today's start and ends the
        // loop. A future date inserts nothing but the data is still cleared.
        while(startTime<=DateTimeUtil.currentDayStart()){
        	executor.execute(new InsertDataTask(startTime, startTime+86400000L));
        	startTime = startTime+86400000L;
        }
        // Already queued days still run; the pool only stops accepting new tasks.
        executor.shutdown();
		
	}
	
	private Toast pendingToast = null;
	private Object lock = new Object();

	/**
	 * Flips the Bluetooth adapter off or on every speedChangeIntervalMs after a 1 s delay, until
	 * tapped again.
	 */
	public void testBtClick(View view){
		if (timer==null) {
			timer = new Timer(logTag + " timer");
			TimerTask task = new TimerTask()
			{
				@Override
				public void run() {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter.isEnabled()) {
						adapter.disable();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(DebugLogActivity.this, "Bluetooth turn off", Toast.LENGTH_LONG).show();
							}
						});
					} else {
						adapter.enable();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(DebugLogActivity.this, "Bluetooth turn on", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			};

			timer.schedule(task,1000, speedChangeIntervalMs);
			autoStatusTextView.setText("BT switch Run...");
		} else {
			timer.cancel();
			timer.purge();
			timer = null;
			autoStatusTextView.setText("stop");
		}
	}
	/**
	 * With no saved choice, a version name containing "-" counts as the test server. Any
	 * unrecognised flag is logged and shown as official.
	 */
	public void updateServerLabel(String serverFlag){
		boolean isTestServer = false;
		if(serverFlag==null){
			if(apkVersion.contains("-")){
				isTestServer = true;
			}else {
				isTestServer = false;
			}
		}else if (serverFlag.equals("release_server")) {
			isTestServer = false;
		} else if(serverFlag.equals("test_server")) {
			isTestServer = true;
		} else {
			isTestServer = false;
			Log.d(logTag, "ERROR serverFlag!!!");
		}
		if(isTestServer){
			apkDownloadButton.setText("APK download server : Test-URL");
		}else {
			apkDownloadButton.setText("APK download server : Official-URL");
		}
	}
	
	/**
	 * Flips the saved choice between release_server and test_server. With no saved choice it
	 * stores release_server when the version contains "-" and test_server otherwise; an
	 * unrecognised flag is saved unchanged.
	 */
	public void setServerURLAddress(View view){
		String flag = prefs.getString("key_cash_apkdownload_server_is_test", null);
		if(flag == null){
			if(apkVersion.contains("-")){
				flag = "release_server";
			}else {
				flag = "test_server";
			}
		} else if (flag.equals("release_server")) {
			flag = "test_server";
		} else if(flag.equals("test_server")) {
			flag = "release_server";
		} else {
			Log.d(logTag, "ERROR serverFlag!!!");
		}
		// commit() writes synchronously, so the label below reflects a stored value.
		prefs.edit().putString("key_cash_apkdownload_server_is_test", flag).commit();
		updateServerLabel(flag);
	}
	/**
	 * Without a saved device address the icon shows unconnected. Otherwise state 12 shows
	 * connected, 6 connecting and anything else failure.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (Tracker.hasAddress(this)) {
			BleStateManager bleState = BleStateManager.getInstance();
			if (bleState.getBleState() == 12) {
				bleStateImageView.setImageResource(R.drawable.mydevices_menu_connected);
			} else if (bleState.getBleState() == 6) {
				bleStateImageView.setImageResource(R.drawable.mydevices_menu_connecting);
			} else {
				bleStateImageView.setImageResource(R.drawable.mydevices_menu_failure);
			}
		} else {
			bleStateImageView.setImageResource(R.drawable.mydevices_menu_unconnect);
		}

		// Queries the current speed mode; the answer arrives as command 32 in DebugActionReceiver.
		Intent intent = new Intent(BleStateManager.ACTION_BLE_SPEED_TEST);
		intent.putExtra("EXTRA.SpeedTest.command", 32);
		sendBroadcast(intent);

	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		if (timer != null) {
		    timer.cancel();
		    timer.purge();
		    timer = null;
		}
		mSpeedTesting = false;
		handler.removeMessages(1);
		unregisterReceiver(actionReceiver);
		super.onDestroy();
	}
	private CheckBox needLoginCheckBox;

	/**
	 * The box is re-read after setting so it shows the value BleCmdService actually holds.
	 */
	public void needLoginClick(View view) {
		BleCmdService.setNeedLogin(needLoginCheckBox.isChecked());
		needLoginCheckBox.setChecked(BleCmdService.getNeedLogin());
	}

}
