/*
 * Runs the watch settings screen. It loads stored preferences into switches, a spinner and text
 * rows, writes user changes back to WearableSettings or BlockTimeStore, and pushes them to the
 * watch through SettingsSyncManager or broadcasts, and to the cloud when a profile is set. A
 * broadcast receiver and a Handler close the screen when Bluetooth turns off or the watch is no
 * longer in BLE state 12 or unpaired, and they also drive a location refresh. Firmware work runs
 * in two AsyncTasks: a version check that decides whether to download, offer or hide an update,
 * and a download task that polls FotaManager and may hand off to OtaController. OtaController
 * reports upload states through otaCallback, which redraws the firmware rows on the UI thread.
 * Several paths share state: suppressListeners, otaInProgress, checkingFirmware, updateRequested
 * and the timeFormat field.
 */
package com.obdarel.wearable.smartband2.ui.activities.gowatch;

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
import com.obdarel.wearable.smartband2.blocking.BlockActivity;
import com.obdarel.wearable.smartband2.blocking.BlockTimeStore;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.ota.OtaController;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.FlipToMuteActivity;
import com.obdarel.wearable.smartband2.ui.activities.LanguageSettingsActivity;
import com.obdarel.wearable.smartband2.ui.activities.NfcSettingsActivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Most fields are touched only on the UI thread. The exceptions are firmwareVersion, which the
 * version check writes from its background thread, and otaInProgress, which otaCallback sets
 * before it posts its view updates to the UI thread.
 */
public class GoWatchSettingsActivity extends BasePermissionActivity {

    private Switch calendarReminderSwitch;
    private Switch antilostSwitch;
    private Switch inactivitySwitch;
    private Switch nfcSwitch;
    private Switch flipToMuteSwitch;
    private LinearLayout antilostArea;
    private LinearLayout inactivityArea;
    private RelativeLayout displayLayout;
    private RelativeLayout blockTimeLayout;
    private RelativeLayout factoryResetLayout;
    private RelativeLayout unpairedLayout;
    private RelativeLayout languageLayout;
    private RelativeLayout otaProgressLayout;
    private TextView firmwareText;
    private TextView progressText;
    private TextView firmwareOtaText;
    private Button versionUpdateButton;

    /**
     * While a settings dialog is showing, its field is non-null. The show methods use that as a
     * guard so a second request does not stack a second dialog. Every button and the cancel
     * listener set the field back to null.
     */
    private AlertDialog gpsDialog;
    private AlertDialog networkDialog;
    private LinearLayout nfcArea;
    private ImageView nfcDivideLine;
    private LinearLayout flipToMuteTextLayout;
    private ImageView backButton;
    private Switch blockTimeSwitch;
    private TextView blockTimeInfo;
    private Spinner temperatureUnitSpinner;
    private ScrollView scrollView;
    private Toast toast;
    private ImageView updateRotateImage;

    private RelativeLayout mFirmwareLayout;
    private LinearLayout otaFirmwareLayout;
    private ProgressBar ota_progressbar;

    /**
     * BlockTimeStore is assigned in onResume, not in onCreate. The block time switch listener
     * dereferences it, so that listener relies on onResume having run at least once.
     */
    private BlockTimeStore blockManager;
    /**
     * This formatter is for display only. It is rebuilt as "HH:mm" or "hh:mm a" by parseTime and
     * getDefaultTime according to the system 24-hour setting. It must have been set by one of them
     * before blockTimeInfo text is built with it.
     */
    private SimpleDateFormat timeFormat;

    private WearableSettings preferences;
    private NfcAdapter nfcAdapter;
    private String languageList[];
    private TextView languageInfoText;
    private Handler handler;
    /**
     * The screen metrics set in onCreate. Firmware texts get their width as widthPixels minus 32
     * or 134 density-scaled pixels. For example, at 1080 px wide and density 3.0, the widths are
     * 984 px and 678 px.
     */
    private DisplayMetrics dm;;
    private TextView locationCityText;
    private ImageView locationRefreshIcon;
    private Animation animation;
    /**
     * This is true while onResume pushes stored values into the switches. Each switch listener
     * returns early while it is true, so setChecked calls made during loading neither write
     * preferences back nor send sync commands.
     */
    private boolean suppressListeners = false;
    private AlertDialog factoryResetDialog = null;
    private Activity activity;
    private BleCmdManager bleManager;
    private SettingsSyncManager settingsSync;
    private Animation updateAnimation;
    /**
     * The firmware version reported by FotaManager. It is written in the check task's background
     * step only when a network is connected, so with no network it keeps the previous value, which
     * starts as null. The download texts format it as "v" plus the version.
     */
    private String firmwareVersion;
    /**
     * The value of the "parent_tag" intent extra. It may be null. Only the value "VersionUtil" has
     * an effect: it makes onResume scroll to the bottom.
     */
    private String parentTag;

    /**
     * This is 1 once the user taps the firmware row for a manual check, and 0 otherwise. When it
     * is 1, the check result either opens the download dialog at once or shows a "no new version"
     * toast.
     */
    private int updateRequested = 0;

    /**
     * This is true from the check task's onPreExecute until its result is handled. It makes a
     * second checkFirmwareVersion call return without starting another task.
     */
    private boolean checkingFirmware = false;

    private boolean firstResume = true;

    /**
     * The order matters here. preferences, settingsSync, activity and dm must all be set before
     * initViews. initViews starts the firmware version check, whose onPreExecute runs immediately
     * and reads activity and the stored watch version.
     */
    @Override
    protected void onCreate(Bundle saveInstanceBundle) {
        Logger.debug("WatchSettingDebug", "----onCreate----");
        super.onCreate(saveInstanceBundle);
        // Starts each creation with no manual check requested, so the first automatic version
        // check neither opens the download dialog nor shows the "no new version" toast.
        updateRequested = 0;
        setContentView(R.layout.activity_go_watch_settings);
        parentTag = getIntent().getStringExtra("parent_tag");

        preferences = WearableSettings.getInstance(this);
        settingsSync = SettingsSyncManager.getInstance(this);
        activity = this;
        // The receiver listens for the Bluetooth adapter state, location results and BLE connect
        // status. It is registered here and unregistered in onDestroy, so it lives exactly as long
        // as this activity instance.
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.obdarel.gowatch.ACTION_LOCATION_UPDATE");
        intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);

        registerReceiver(receiver, intentFilter);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Stops any firmware download that FotaManager may still be running before this screen
        // builds its own firmware rows.
        FotaManager.getInstance(activity).stopDownload();

        initViews();
    }

    /**
     * Finds every view and attaches its listener. Rows that open sub-screens simply start an
     * activity. Switches write preferences and send a sync. The last step, initFirmwareViews,
     * starts the version check.
     */
    private void initViews() {

        // Message 0 closes the screen. It is sent by the receiver and by nothing else here.
        // Message 1 refreshes the location: the network is checked first, then the location
        // providers. A dialog is shown for the first check that fails. Only when both checks pass
        // does the icon spin and the start broadcast go out.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // exit watch settings
                    case 0:
                        finish();
                        break;
                    // start location update
                    case 1:
                        // if net not open ,remind open
                        if (!isNetworkConnected()) {
                            showNetworkSettingsDialog();

                        } else if (!isLocationEnabled(activity)) {
                            // if location not open ,remind open
                            showLocationSettingsDialog();
                            break;
                        } else {
                            // The animation is loaded later in initViews than this Handler is
                            // created. The null check covers a message that arrives before that
                            // point.
                            if (animation != null) {
                                Log.i("WatchSettingDebug", "img start anim");
                                locationRefreshIcon.startAnimation(animation);
                            }
                            // The answer comes back as the ACTION_LOCATION_UPDATE broadcast. The
                            // receiver then stops the spin and shows the city, so nothing here
                            // waits for a result.
                            Intent intent = new Intent("com.obdarel.gowatch.ACTION_START_LOCATION_UPDATE");
                            activity.sendBroadcast(intent);
                            break;
                        }
                        break;
                }
            }
        };

        backButton = (ImageView) findViewById(R.id.watch_settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        calendarReminderSwitch = (Switch) findViewById(R.id.calender_reminder_switch);
        calendarReminderSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This guard appears in every switch listener. It skips writes while onResume is
                // restoring stored states. Without it, showing the screen would re-send every
                // setting to the watch.
                if (suppressListeners){
                    return;
                }
                boolean enabled = calendarReminderSwitch.isChecked();
                preferences.setCalendarReminder(enabled);
                settingsSync.syncCalendarReminderStatus();
            }
        });

        antilostArea = (LinearLayout) findViewById(R.id.antilost_reminder_area);
        antilostArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoWatchSettingsActivity.this, WatchAntiLossActivity.class);
                startActivity(intent);
            }

        });
        antilostSwitch = (Switch) findViewById(R.id.antilost_reminder_switch);
        antilostSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (suppressListeners){
                    return;
                }
                // Only the lowest byte of the stored anti-loss int is the on/off flag; the other
                // three bytes are kept. The int is written into a 4-byte buffer in little-endian
                // order, so byte 0 is the least significant byte.
                boolean antilostBtnChecked = antilostSwitch.isChecked();
                int b = preferences.getAntiLossValue();
                ByteBuffer orderedBuf = ByteBuffer.allocate(4);
                orderedBuf.order(ByteOrder.LITTLE_ENDIAN);// 低位在前，高位在后
                orderedBuf.asIntBuffer().put(b);

                if (antilostBtnChecked) {
                    // set 0x01
                    orderedBuf.put(0, (byte) 0x01);
                    preferences.setAntiLossValue(orderedBuf.asIntBuffer().get());
                } else {
                    // set 0x00
                    orderedBuf.put(0, (byte) 0x00);
                    preferences.setAntiLossValue(orderedBuf.asIntBuffer().get());
                }
                // The new value is stored before the sync call is made.
                settingsSync.syncAntiLossReminderStatus();
            }
        });
        inactivityArea = (LinearLayout) findViewById(R.id.inactivity_reminder_area);
        inactivityArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoWatchSettingsActivity.this, WatchInactivityReminderActivity.class);
                startActivity(intent);
            }

        });
        inactivitySwitch = (Switch) findViewById(R.id.inactivity_reminder_switch);
        inactivitySwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (suppressListeners){
                    return;
                }
                boolean inactivityBtnChecked = inactivitySwitch.isChecked();
                // This packs and unpacks the same way as the anti-loss switch: only the lowest
                // byte of the inactivity value changes, to 1 or 0.
                int b = preferences.getInactivityReminderValue();
                ByteBuffer inActiveByte = ByteBuffer.allocate(4);
                inActiveByte.order(ByteOrder.LITTLE_ENDIAN);// 低位在前，高位在后
                inActiveByte.asIntBuffer().put(b);

                if (inactivityBtnChecked) {
                    // set 0x01
                    inActiveByte.put(0, (byte) 0x01);
                    preferences.setInactivityReminderValue(inActiveByte.asIntBuffer().get());
                } else {
                    // set 0x00
                    inActiveByte.put(0, (byte) 0x00);
                    // getInt reads the buffer from position 0 in little-endian order, which gives
                    // the same int as the asIntBuffer read in the other branch.
                    preferences.setInactivityReminderValue(inActiveByte.getInt());
                }
                settingsSync.syncInactivityReminderStatus();
            }
        });

        displayLayout = (RelativeLayout) findViewById(R.id.display_layout);
        displayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoWatchSettingsActivity.this, WatchDisplayActivity.class);
                startActivity(intent);
            }

        });

        blockTimeLayout = (RelativeLayout) findViewById(R.id.block_time_layout);
        blockTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoWatchSettingsActivity.this, BlockActivity.class);
                startActivity(intent);
            }

        });
        blockTimeInfo = (TextView) findViewById(R.id.block_time_info);

        // The list index is the stored value: position 0 is Celsius and position 1 is Fahrenheit.
        // The stored integer is passed straight to setSelection, so it must be 0 or 1.
        temperatureUnitSpinner = (Spinner) findViewById(R.id.temperature_unit_spinner);
        List<String> list = new ArrayList<String>();
        list.add(activity.getResources().getString(R.string.str_temperature_unit_celsius));
        list.add(activity.getResources().getString(R.string.str_temperature_unit_fahrenheit));

        ArrayAdapter<String> temperatureUnit_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        temperatureUnit_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        temperatureUnitSpinner.setAdapter(temperatureUnit_adapter);
        temperatureUnitSpinner.setSelection(WearableSettings.getInstance(this).getTemperature());
        // Unlike the switches, this listener does not check suppressListeners. Every selection
        // event stores the position and calls syncTemperatureUnit.
        temperatureUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                WearableSettings.getInstance(GoWatchSettingsActivity.this).setTemperature(position);
                SettingsSyncManager.getInstance().syncTemperatureUnit();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        nfcArea = (LinearLayout) findViewById(R.id.nfc_reminder_area);
        nfcArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("WatchSettingDebug", "tape the nfc layout!");
                Intent intent = new Intent(GoWatchSettingsActivity.this, NfcSettingsActivity.class);
                startActivity(intent);
            }
        });
        nfcDivideLine = (ImageView) findViewById(R.id.nfc_divide_line);
        nfcSwitch = (Switch) findViewById(R.id.nfc_reminder_switch);
        // Turning NFC control on or off only changes the local preference. Nothing here syncs it
        // to the watch; the only other effect is the cloud upload that follows.
        nfcSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (suppressListeners){
                    return;
                }
                boolean nfcChecked = nfcSwitch.isChecked();
                preferences.setNfcControl(nfcChecked);
                // The personal config is sent to the cloud only when both conditions hold: the
                // user is logged in and a profile is set. If either is missing, the change stays
                // local.
                if(!CloudRequest.isLoggedIn() || !ProfilePrefs.getInstance(GoWatchSettingsActivity.this).isProfileSet()) {
                    //do nothing
                } else {
                    CloudPersonalConfigSync.sendPersonalConfigToCloud(GoWatchSettingsActivity.this);
                }
            }
        });
        blockTimeSwitch = (Switch) findViewById(R.id.block_time_switch);
        blockTimeSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (suppressListeners){
                    return;
                }
                // Both branches mark the block time as not synced and broadcast "Sync_block_time".
                // This happens whether the feature is being turned on or off.
                Date startDate;
                Date endDate;
                Intent intent = new Intent();
                if (isChecked) {
                    blockManager.setEnabled(Boolean.valueOf(true));
                    blockManager.setSynced(Boolean.valueOf(false));
                    blockTimeInfo.setVisibility(View.VISIBLE);
                    String startTime = blockManager.getStartTime();
                    String endTime = blockManager.getEndTime();

                    startDate = parseTime(startTime);
                    endDate = parseTime(endTime);
                    // When a stored time is missing or cannot be parsed, the screen falls back to
                    // 23:00 for the start (index 0) and 07:00 for the end (index 1). The fallback
                    // is also written into the store, so the next parse succeeds.
                    if (startDate == null) {
                        startDate = getDefaultTime(0);
                        blockManager.setTime("23:00", 0);
                    }
                    if (endDate == null) {
                        endDate = getDefaultTime(1);
                        blockManager.setTime("07:00", 1);
                    }
                    // timeFormat is set by parseTime when the stored string is not null, or by
                    // getDefaultTime otherwise, so it always exists by this point. The text reads
                    // like "11:00 PM - 07:00 AM" on a 12-hour system.
                    blockTimeInfo.setText(timeFormat.format(startDate) + " - " + timeFormat.format(endDate));
                    intent.setAction("Sync_block_time");
                    sendBroadcast(intent);
                } else {
                    blockManager.setEnabled(Boolean.valueOf(false));
                    blockManager.setSynced(Boolean.valueOf(false));
                    blockTimeInfo.setVisibility(View.GONE);
                    intent.setAction("Sync_block_time");
                    sendBroadcast(intent);
                }
                // This uses the same cloud rule as the NFC switch: an upload happens only when
                // logged in with a profile set.
                if(!CloudRequest.isLoggedIn() || !ProfilePrefs.getInstance(GoWatchSettingsActivity.this).isProfileSet()) {
                    //do nothing
                } else {
                    CloudPersonalConfigSync.sendPersonalConfigToCloud(GoWatchSettingsActivity.this);
                }
            }
        });
        languageLayout = (RelativeLayout) findViewById(R.id.language_layout);
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoWatchSettingsActivity.this, LanguageSettingsActivity.class);
                // The list is rebuilt on each tap, so it reflects the preferences at that moment.
                // It can be null when no languages are stored, and it is passed on as is.
                languageList = getLanguageList();
                intent.putExtra("language_list", languageList);
                startActivity(intent);                   
            }
        });

        languageInfoText = (TextView) findViewById(R.id.language_info);

        flipToMuteSwitch = (Switch) findViewById(R.id.flip_to_mute_switch);
        flipToMuteSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (suppressListeners){
                    return;
                }
                // Turning the master switch off clears both the incoming and the calendar mute
                // flags. Turning it on restores each one from its own checkbox preference. The
                // checkbox choices therefore survive a round trip through off.
                preferences.setMuteOnWatch(isChecked);
                if (!isChecked) {
                    preferences.setIncomingMuteOnWatch(false);
                    preferences.setCalendarMuteOnWatch(false);
                } else if (isChecked) {
                    preferences.setIncomingMuteOnWatch(preferences.isIncomingMuteCheckBox());
                    preferences.setCalendarMuteOnWatch(preferences.isCalendarEventsMuteCheckBox());
                }
                // A single broadcast carries the flip-to-mute command code. Whatever listens for
                // ACTION_BLE_SYNC_SETTINGS_PROFILE does the actual sending to the watch.
                Intent sendIntent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
                sendIntent.putExtra("extra.sync.event.id", CommandProtocol.Command.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER.code);
                sendBroadcast(sendIntent);
            }
        });

        flipToMuteTextLayout = (LinearLayout) findViewById(R.id.flip_to_mute_text_layout);
        flipToMuteTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoWatchSettingsActivity.this, FlipToMuteActivity.class);
                startActivity(intent);
            }

        });

        factoryResetLayout = (RelativeLayout) findViewById(R.id.factory_reset_layout);
        factoryResetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFactoryResetDialog();
            }
        });

        unpairedLayout = (RelativeLayout) findViewById(R.id.watch_unpaired_layout);
        unpairedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveDeviceDialog();
            }
        });

        locationCityText = (TextView) findViewById(R.id.location_city_text);

        Log.i("citydebug", "mLocationCityText = " + WearableSettings.getInstance(activity).getLocationCity());

        // Shows the last stored city straight away. onResume asks for a fresh location when this
        // stored value is empty.
        locationCityText.setText(WearableSettings.getInstance(activity).getLocationCity());

        locationRefreshIcon = (ImageView) findViewById(R.id.locatin_refresh_icon);

        // A linear interpolator gives the refresh icon a constant rotation speed. The receiver
        // clears the animation when a location result arrives, and onDestroy clears it too.
        animation = AnimationUtils.loadAnimation(this, R.anim.nfc_pair_refresh_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);

        locationRefreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("WatchSettingDebug", "img on click");
                // The tap goes through message 1 so that it shares the network and location checks
                // with the automatic refresh in onResume.
                handler.sendEmptyMessage(1);

            }
        });
        // This runs last because the firmware views it finds are used by the version check it
        // starts.
        initFirmwareViews();
    }

    /**
     * Returns the fallback block time for a type: 0 gives 23:00, 1 gives 07:00, and any other type
     * gives null. As a side effect, it also resets timeFormat to match the system clock setting.
     */
    private Date getDefaultTime(int type) {
        Date defaultDate = null;
        ParseException parseException;
        SimpleDateFormat oldFormat = new SimpleDateFormat("HH:mm");

        if (is24HourFormat()) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a");
        }

        // A fixed "HH:mm" pattern reads the constant, so the default does not depend on the
        // display format.
        if (0 == type) {
            try {
                return oldFormat.parse("23:00");
            } catch (ParseException ex) {
                parseException = ex;
            }
        } else if (1 != type) {
            return defaultDate;
        } else {
            try {
                return oldFormat.parse("07:00");
            } catch (ParseException ex1) {
                parseException = ex1;
            }
        }

        // This point is reached only when parsing a constant fails. The trace is printed and null
        // is returned.
        parseException.printStackTrace();

        return defaultDate;
    }

    /**
     * This undoes what onCreate and the firmware views set up. It releases the OTA controller,
     * unregisters the receiver, stops the spin and any download, and cancels a pending toast so it
     * does not outlive the screen.
     */
    @Override
    public void onDestroy() {

        if (otaController != null)
        {
            otaController.release();
        }

        // This must stay paired with the registerReceiver call in onCreate. If the unregister ran
        // twice or not at all, the platform would throw or report a leaked receiver.
        unregisterReceiver(receiver);
        if (animation != null) {
            locationRefreshIcon.clearAnimation();
        }
        Logger.debug("WatchSettingDebug", "WatchSettingsActivity onDestroy");
        FotaManager.getInstance(activity).stopDownload();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        super.onDestroy();
    }

    /**
     * Re-reads every stored setting into the views each time the screen returns, so changes made
     * in sub-screens show up. suppressListeners stays true while the switches are set.
     */
    @Override
    protected void onResume() {
        Log.i("WatchSettingDebug", "----onResume()----");
        super.onResume();
        firstResume = false;

        suppressListeners = true;

        // The lowest byte decides the switch. For example, a stored anti-loss value of 0x00001E01
        // gives byte 0 = 1, so the switch is checked. A value of 0x00001E02 leaves it unchecked,
        // because only exactly 1 counts as on.
        ByteBuffer orderedBuf = ByteBuffer.allocate(4);
        orderedBuf.order(ByteOrder.LITTLE_ENDIAN);
        int b = preferences.getAntiLossValue();      // 先获取对象的值，然后进行赋值操作
        orderedBuf.asIntBuffer().put(b);    // 低位在前，高位在后
        byte antilostTmp = orderedBuf.get(0);
        antilostSwitch.setChecked(antilostTmp == 1);

        // A fresh buffer is allocated so the inactivity value is decoded on its own, the same way
        // as the anti-loss value.
        b = preferences.getInactivityReminderValue();
        orderedBuf = ByteBuffer.allocate(4);
        orderedBuf.order(ByteOrder.LITTLE_ENDIAN);
        orderedBuf.asIntBuffer().put(b);
        byte inActiveTmp = orderedBuf.get(0);
        inactivitySwitch.setChecked(inActiveTmp == 1);

        boolean calendarStatus = preferences.isCalendarReminder();
        calendarReminderSwitch.setChecked(calendarStatus);
        boolean nfcStatus = preferences.isNfcControl();
        nfcSwitch.setChecked(nfcStatus);
        boolean isMuteOnWatch = preferences.isMuteOnWatch();
        flipToMuteSwitch.setChecked(isMuteOnWatch);
        // The stored language name is compared with fixed escaped names that need a bundled font.
        // On a match, the font is loaded from assets. Any other name resets the view to the
        // default sans-serif typeface, so a font from an earlier match does not stick.
        if (preferences.getLanguage().toString().equals("\u0ba4\u0bae\u0bbf\u0bb4\u0bcd")) {
            Typeface face = Typeface.createFromAsset(activity
                                        .getAssets(), "fonts/Lohit-Tamil.ttf");
            languageInfoText.setTypeface(face);
        }else if (preferences.getLanguage().toString().equals("\u1017\u1019\u102c")) {
            Typeface face = Typeface.createFromAsset(activity
                    .getAssets(), "fonts/Padauk.ttf");
            languageInfoText.setTypeface(face, Typeface.NORMAL);
        } else {
            Typeface initialTypeface = 
                                        Typeface.create("sans-serif", Typeface.NORMAL);
            languageInfoText.setTypeface(initialTypeface);
        }
        // One escaped name is not shown as stored. Its display text comes from
        // LanguageUtil.getKhmerDisplayName instead.
        if (preferences.getLanguage().toString().equals("\u1781\u17d2\u1798\u17c2\u179a (\u1780\u1798\u17d2\u1796\u17bb\u1787\u17b6)")) {
            languageInfoText.setText(LanguageUtil.getKhmerDisplayName());
        }else{
            languageInfoText.setText(preferences.getLanguage());
        }
        suppressListeners = false;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // When the device has no NFC adapter, the NFC row and its divider are hidden, so the user
        // cannot reach the NFC settings.
        if (nfcAdapter == null) {
            nfcArea.setVisibility(View.GONE);
            nfcDivideLine.setVisibility(View.GONE);
        }

        // web block time
        blockManager = BlockTimeStore.getInstance(this);
        boolean enabled = blockManager.isEnabled().booleanValue();
        // The guard is raised again around this call. Otherwise the block switch listener would
        // fire on restore and broadcast a sync.
        suppressListeners = true;
        blockTimeSwitch.setChecked(enabled);
        suppressListeners = false;
        if (blockManager.isEnabled().booleanValue()) {
            String startTime = blockManager.getStartTime();
            String endTime = blockManager.getEndTime();
            Date startDate = parseTime(startTime);
            Date endDate = parseTime(endTime);
            // The time range is shown only when both stored times parse. In that case parseTime
            // has already built timeFormat, which the text uses.
            if ((startDate != null) && (endDate != null)) {
                blockTimeInfo.setVisibility(View.VISIBLE);
                blockTimeInfo.setText(timeFormat.format(startDate) + " - " + timeFormat.format(endDate));
            } else {
                blockTimeInfo.setVisibility(View.GONE);
            }
        } else {
            blockTimeInfo.setVisibility(View.GONE);
        }

        // An empty stored city triggers the same location refresh as tapping the icon. This can
        // prompt the network or location dialog on entry.
        if ("".equals(WearableSettings.getInstance(activity).getLocationCity())) {
            Log.i("WatchSettingDebug", "----SEND MSG_START_UPDATE_LOCATION()----");
            handler.sendEmptyMessage(1);
        }

        // The scroll is posted with a 100 ms delay instead of being run here, so it runs after
        // onResume has returned.
        if ("VersionUtil".equals(parentTag)) {
            Logger.debug("WatchSettingDebug", "need scroll to bottom");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 100);
        }

    }

    /**
     * Asks the user to connect the watch before an action that needs it. The name of the action is
     * taken from the given string resource, lower-cased, and inserted into the message. "Now"
     * opens WatchActivity; "later" just closes the dialog.
     */
    private void showConnectWatchDialog(Context context, int item) {
        String title = context.getResources().getString(item).toString().toLowerCase();
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(
                        R.string.smartband_setting_wallpaper_connect_title))
                .setMessage(context.getResources().getString(
                        R.string.smartband_setting_wallpaper_connect_context, title))
                .setPositiveButton(R.string.smartband_setting_wallpaper_now,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Go to the Watch Activity
                                Intent intent = new Intent(GoWatchSettingsActivity.this, WatchActivity.class);
                                startActivity(intent);

                            }
                        })
                .setNegativeButton(R.string.smartband_setting_wallpaper_later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
        alertDialog.show();
    }

    /**
     * Turns the stored language codes into display names with LanguageUtil. The result is null
     * when nothing is stored. Otherwise the order follows the set's iteration order, which is not
     * sorted.
     */
    private String[] getLanguageList() {
        String languageNames[] = null;
        int i = 0;
        HashSet<String> languageCodes = (HashSet<String>) preferences.getLanguageList();
        if (null != languageCodes && languageCodes.size() > 0) {
            languageNames = new String[languageCodes.size()];
            for (String dialCode : languageCodes) {
                String languageFullCode = new String();
                languageFullCode = dialCode.toString().trim();
                // Each code is trimmed before lookup, so surrounding spaces in a stored code do
                // not change the name it maps to.
                languageNames[i++] = LanguageUtil.getNameByDialCode(languageFullCode);
            }
        }
        return languageNames;
    }

    /**
     * There are three possible outcomes. If the BLE state is not 12, the connect-watch prompt is
     * shown. If the state is 12 but the stored battery level is 0, only a low-battery notice is
     * shown. Otherwise a yes/no confirmation is shown, and the reset command is sent on "yes".
     */
    private void showFactoryResetDialog() {
        if (BleStateManager.getInstance().getBleState() == 12) {
            if (preferences.getBatteryLevel() == 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("").setMessage(R.string.str_low_battery_dialog_title);
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.create().show();
            } else {
                factoryResetDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.smartband_settings_factory_reset).setMessage(R.string.smartband_factory_reset_confirm)
                        .setPositiveButton(R.string.settings_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                                bleManager = BleCmdManager.getInstance();
                                // The reset command goes through CommandManager with a null
                                // payload. Both result callbacks are empty, so the screen does not
                                // change after the command is sent.
                                CommandManager.getInstance().sendCommand(CommandProtocol.Command.SYNC_SETTINGS_FACTORY_RESET, null, new CommandManager.ResultCallback() {
                                    @Override
                                    public void onResult(long result) {

                                    }

                                    @Override
                                    public void onResultCode(long result, int code) {

                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.settings_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            }
                        }).create();
                factoryResetDialog.show();
            }
        } else {
            showConnectWatchDialog(this, R.string.smartband_settings_factory_reset);
        }
    }

    private void showRemoveDeviceDialog() {
        Logger.debug("WatchSettingDebug", "startDeleteDevice AlertDialog show()");
        AlertDialog.Builder removeDialog = new AlertDialog.Builder(this);
        removeDialog.setTitle(R.string.str_remove_devices_title).setMessage(R.string.str_remove_device_content);
        removeDialog.setPositiveButton(R.string.settings_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                removeDevice();
            }
        });
        removeDialog.setNegativeButton(R.string.settings_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
            }
        });
        removeDialog.create().show();
    }

    /**
     * Broadcasts connect command 6 and closes the screen 500 ms later. The broadcast goes out
     * before finish is posted.
     */
    private void removeDevice() {
        Intent removeIntent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
        removeIntent.putExtra("extra.connect.command", 6);
        sendBroadcast(removeIntent);
        Logger.debug("WatchSettingDebug", "deleteDevice done");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    /**
     * This receiver handles three actions. If Bluetooth turns off, the screen closes. A location
     * result stops the spinner and updates the city. A connect-status change closes the screen
     * unless a watch is paired and the BLE state is 12.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("WatchSettingDebug", "BroadcastReceiver:" + intent);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The state is read from the adapter itself instead of from the intent extras.
                // Only STATE_OFF leads to any action.
                int state = BluetoothAdapter.getDefaultAdapter().getState();
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Logger.debug("WatchSettingDebug", "auto exit watch settings cause ble off");
                        handler.sendEmptyMessage(0);
                        break;
                }
            } else if (action.equals("com.obdarel.gowatch.ACTION_LOCATION_UPDATE")) {// receive location
                if (animation != null) {
                    locationRefreshIcon.clearAnimation();
                }
                // An empty city in the result keeps the stored city on screen instead of blanking
                // it.
                if ("".equals(intent.getStringExtra("location_city"))) {
                    locationCityText.setText(WearableSettings.getInstance(activity).getLocationCity());
                } else {
                    locationCityText.setText(intent.getStringExtra("location_city"));
                }

            } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                // Closing is done with Handler message 0, not a direct finish call.
                if (Tracker.hasAddress(getApplicationContext())) {
                    Logger.debug("WatchSettingDebug", "----Watch paired---- " + Tracker.getName(getApplicationContext()));
                    int state = BleStateManager.getInstance().getBleState();
                    if (state == 12) {
                        Logger.debug("WatchSettingDebug", "----Ble CONNECT_STATE_CONNECTED----");
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    Logger.debug("WatchSettingDebug", "----Watch unpaired----");
                    handler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * Downloads firmware on a background thread and shows the progress. The outcome is one of the
     * codes below, and handleResult maps it to text and button states. On success, the upload is
     * handed to otaController.
     */
    private void startFirmwareDownload() {
        new AsyncTask<Void, Integer, Integer>() {
            // These flags are written by the inner download thread and read by the polling loop on
            // the AsyncTask thread. downloadFinished is written after downloadSuccess, so once the
            // loop sees finished as true, it also sees the final success value.
            volatile boolean downloadSuccess;
            volatile boolean downloadFinished;
            // These are the result codes passed from downloadFirmware to handleResult. codeFailed
            // (-1) has no case there, so that result leaves the view as onPreExecute set it.
            private final int codeFailed = -1;
            private final int codeSuccess = 0;
            private final int codeNoStorage = 1;
            private final int codeNoNetwork = 2;
            private final int codeServerError = 3;
            private final int codeNotFinished = 4;
            private final int codeWatchDisconnected = 5;

            @Override
            protected Integer doInBackground(Void... aVoid) {
                return downloadFirmware(aVoid);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                updateProgress(progress);
            }

            // Runs on the UI thread before the download starts. It shows the version text and the
            // progress area, and hides the update button so the user cannot start a second
            // download.
            @Override
            protected void onPreExecute() {
                String text = String.format(activity.getString(R.string.dfu_upgrade_start_download_firmware),
                        firmwareVersion);
                firmwareOtaText.setWidth(dm.widthPixels - (int) (32 * dm.density));
                firmwareOtaText.setText(text);
                progressText.setText(R.string.ota_upgrade_make_sure);
                otaProgressLayout.setVisibility(View.VISIBLE);
                versionUpdateButton.setVisibility(View.INVISIBLE);
            }

            // Only positive values reach the bar, so a 0 percent reading leaves the bar where it
            // was.
            protected void updateProgress(Integer... progress) {
                if (progress != null && progress[0] > 0) {
                    ota_progressbar.setProgress(progress[0]);
                }
            }

            // The download call blocks, so it runs on its own thread while this loop polls once
            // per pass. Each pass checks four conditions in this order: the watch is connected,
            // the download has finished, the network is up, and there is free space. Because of
            // that order, a download that finishes while the watch is disconnected still reports
            // codeWatchDisconnected.
            protected Integer downloadFirmware(Void... aVoid) {
                int result = codeSuccess;
                if (NetworkUtil.isNetworkConnected(activity)) {
                    Logger.debug("WatchSettingDebug", "FOTA: startDownloadFotaFirmware");
                    Thread downloadThread = new Thread() {
                        @Override
                        public void run() {
                            downloadSuccess = FotaManager.getInstance(activity).downloadFotaVersion();
                            downloadFinished = true;
                        }
                    };
                    downloadThread.start();
                    // Each pass sleeps 1000 ms but adds only 200 to retryMillis. The 600000 cap is
                    // therefore reached after 3000 passes, which is about 3000 seconds of
                    // sleeping.
                    int sleepMillis = 1000;
                    int retryMillis = 0;
                    int maxMillis = 600000;
                    do {
                        if (retryMillis >= maxMillis) {
                            result = codeFailed;
                            break;
                        } else {
                            SystemClock.sleep(sleepMillis);
                            int percent  = FotaManager.getInstance(activity).getDownloadPercent();
                            // The FotaManager percent is divided by 10 before it reaches the bar.
                            // For example, a reading of 450 sets the bar to 45.
                            publishProgress(percent / 10);
                            if (BleStateManager.getInstance().getBleState() != 12) {
                                FotaManager.getInstance(activity).stopDownload();
                                result = codeWatchDisconnected;
                                break;
                            } else if (downloadFinished) {
                                if (downloadSuccess) {
                                    Logger.debug("WatchSettingDebug", "doInBackground DownloadSuccess");
                                    break;
                                } else {
                                    // A finished, failed download with mFotaStatus other than 999
                                    // is reported as a server error. With 999 it stays codeFailed.
                                    if (FotaManager.getInstance(activity).mFotaStatus != 999) {
                                        Logger.debug("WatchSettingDebug", "doInBackground server error = "
                                                + FotaManager.getInstance(activity).mFotaStatus);
                                        result = codeServerError;
                                        break;
                                    }
                                    result = codeFailed;
                                    break;
                                }
                            } else if (!NetworkUtil.isNetworkConnected(activity)) {
                                Logger.debug("WatchSettingDebug", "doInBackground Network is not connection");
                                FotaManager.getInstance(activity).stopDownload();
                                result = codeNoNetwork;
                                break;
                            } else if (!FotaManager.getInstance(activity).isFreeSpaceForDownload()) {
                                Logger.debug("WatchSettingDebug", "doInBackground have not free space for download");
                                FotaManager.getInstance(activity).stopDownload();
                                result = codeNoStorage;
                                break;
                            }
                            retryMillis = retryMillis + 200;
                        }
                    } while (true);

                    Logger.debug("WatchSettingDebug", "isDownloadFinished " + downloadFinished
                            + " isDownloadSuccess " + downloadSuccess
                            + " code " + result);
                    // Only a timeout leaves downloadFinished false with codeFailed. That case
                    // stops the download and becomes codeNotFinished, which handleResult reports
                    // like a server error.
                    if (!downloadFinished && result == codeFailed) {
                        FotaManager.getInstance(activity).stopDownload();
                        result = codeNotFinished;
                    }
                    Logger.debug("WatchSettingDebug","FOTA: isDownloadFinished " + downloadFinished
                            + " isDownloadSuccess " + downloadSuccess + " code " + result);
                } else {
                    Log.d("WatchSettingDebug", "FOTA: Downloading do not start for the network connection error");
                    result = codeNoNetwork;
                }
                return result;
            }

            // Runs on the UI thread. Every failure case shows the update button again with its
            // label. The cases differ only in the explanation line and the text width.
            protected void handleResult(Integer result) {
                String text = null;
                switch (result) {
                    case codeSuccess:
                        VersionUtil.setNeedDownload(false);
                        // After a successful download, the upload is started only if the OTA file
                        // is ready and both the uboot and bootloader versions compare at or above
                        // their base versions. If not, canUpdate is cleared and the screen stays
                        // as it is.
                        if (true == VersionUtil.isRealOtaFileReady(activity)
                                && VersionUtil.compareWithBaseVersion(
                                "uboot",
                                WearableSettings.getInstance(activity).getUbootVersion()) >= 0
                                && VersionUtil.compareWithBaseVersion(
                                "bootload",
                                WearableSettings.getInstance(activity).getBootloaderVersion()) >= 0) {

                            VersionUtil.setCanUpdate(true);
                            Logger.debug("WatchSettingDebug", " CODE_SUCCESS setRomCanUpdate true");

                            ota_progressbar.setProgress(0);
                            // The progress bar is reset to 0 before the upload begins. The bar
                            // then shows otaCallback progress instead of the download progress.
                            otaController.onButtonClick(null);
                        } else {
                            VersionUtil.setCanUpdate(false);
                            Logger.debug("WatchSettingDebug", "setRomCanUpdate false");
                        }
                        break;

                    // Not enough storage. The download is stopped here as well, and the message
                    // names the version, such as "v" followed by firmwareVersion.
                    case codeNoStorage:
                        text = "v" + firmwareVersion;
                        String string = String.format(activity.getString(R.string.string_could_not_download_update_firmware),
                                text);
                        FotaManager.getInstance(activity).stopDownload();
                        firmwareOtaText.setWidth(dm.widthPixels - (int) (134 * dm.density));
                        firmwareOtaText.setText(string);
                        progressText.setText(R.string.string_not_enough_storage_available);
                        versionUpdateButton.setVisibility(View.VISIBLE);
                        versionUpdateButton.setText(R.string.str_apk_update);
                        break;

                    // The waiting-for-internet line is shown, and firmwareOtaText keeps the text
                    // it had before.
                    case codeNoNetwork:
                        firmwareOtaText.setWidth(dm.widthPixels - (int) (134 * dm.density));
                        progressText.setText(R.string.dfu_waiting_for_internet);
                        versionUpdateButton.setVisibility(View.VISIBLE);
                        versionUpdateButton.setText(R.string.str_apk_update);
                        break;

                    case codeServerError:
                    case codeNotFinished:
                        String title = "v" + firmwareVersion;
                        text = String.format(activity.getString(R.string.string_could_not_download_update_firmware), title);
                        firmwareOtaText.setWidth(dm.widthPixels - (int) (134 * dm.density));
                        firmwareOtaText.setText(text);
                        progressText.setText(R.string.login_webview_error_info);
                        versionUpdateButton.setVisibility(View.VISIBLE);
                        versionUpdateButton.setText(R.string.str_apk_update);
                        break;

                    case codeWatchDisconnected:
                        String version = "v" + firmwareVersion;
                        text = String.format(activity.getString(R.string.string_could_not_download_update_firmware), version);
                        firmwareOtaText.setWidth(dm.widthPixels - (int) (134 * dm.density));
                        firmwareOtaText.setText(text);
                        progressText.setText(R.string.ota_upgrade_wait_connect);
                        versionUpdateButton.setVisibility(View.VISIBLE);
                        versionUpdateButton.setText(R.string.str_apk_update);
                        break;
                }
            }
        }.execute();
    }

    /**
     * Decides whether a firmware update should be downloaded, offered or hidden, then redraws the
     * firmware rows. It compares the server version, the version packaged in assets, the version
     * last downloaded and the watch's current version.
     */
    private void checkFirmwareVersion() {

        if (checkingFirmware) {
            return;
        }

        // onPreExecute runs synchronously inside execute on the UI thread. checkingFirmware is
        // therefore set before any other tap can reach the guard above.
        new AsyncTask<Void, Integer, Boolean>() {

            boolean needUpdate = false;
            String watchVersion;
            String downloadedVersion;
            String assetVersion;

            @Override
            protected Boolean doInBackground(Void... aVoid) {
                return checkVersion(aVoid);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                handleCheckResult(result);
            }

            @Override
            protected void onPreExecute() {
                // These three versions are read on the UI thread before the background step, and
                // they do not change for the rest of the task.
                watchVersion = VersionUtil.getVersionSeries(WearableSettings.getInstance(activity).getMainCodeVersion());
                assetVersion = VersionUtil.getDownloadVersion(activity);
                downloadedVersion = VersionUtil.getOtaDownLoadedVersion();
                String text = String.format(activity.getString(R.string.dfu_upgrade_firmware), watchVersion);
                firmwareText.setText(text);
                checkingFirmware = true;
            }

            // Only flags in VersionUtil are set here; the return value is always true. The first
            // branch needs both a watch version and a server version. Otherwise the asset-based
            // rule is used, which needs an already-downloaded package from the same series as the
            // watch.
            protected Boolean checkVersion(Void... aVoid) {
                if (NetworkUtil.isNetworkConnected(activity)) {
                    firmwareVersion = FotaManager.getInstance(activity).getFotaVersion();
                }

                Logger.debug("WatchSettingDebug", "FOTA: " + firmwareVersion + " ASSET: " + assetVersion
                        + " WATCH: " + watchVersion + " WATCH2: " + downloadedVersion);
                if (watchVersion != null && !watchVersion.isEmpty() &&
                        firmwareVersion != null && !firmwareVersion.isEmpty()) {
                    // The server version counts when it is newer than the asset version, equals it
                    // but has not been downloaded, belongs to a different series, or when
                    // isSameCUReference returns 0.
                    if (VersionUtil.compareVersion(firmwareVersion, assetVersion) > 0
                            || ((VersionUtil.compareVersion(firmwareVersion, assetVersion) == 0)
                            && (!FotaManager.getInstance(activity).isAlreadyDownload()))
                            || !VersionUtil.isSameSeries(firmwareVersion, assetVersion)
                            || VersionUtil.isSameCUReference(activity) == 0) {

                        int versionCompareResult = VersionUtil.compareVersion(
                                firmwareVersion, watchVersion);

                        int resultWithDownloadVersion = VersionUtil.compareVersion(firmwareVersion, downloadedVersion);
                        // && binds tighter than ||. An update is needed when the server version is
                        // above the watch's version and either is above the downloaded version, or
                        // equals it while getOtaState() is below 2. For example, with server equal
                        // to downloaded and OTA state 1, it is needed; with state 2, it is not.
                        needUpdate = (versionCompareResult > 0) &&
                                ((resultWithDownloadVersion > 0) ||
                                        (resultWithDownloadVersion == 0) && (VersionUtil.getOtaState() < 2));

                        Logger.debug("WatchSettingDebug", "fotaServerVersion != null result = " + needUpdate
                                + ", OTAstate= " + VersionUtil.getOtaState());

                        // If ota server has new version, update is available.
                        VersionUtil.setNeedDownload(needUpdate);
                        VersionUtil.setAllNeedUpdate(needUpdate);
                    } else {
                        // This is the asset-based rule. The package is already on the phone, so no
                        // download is needed. The update is flagged by comparing the asset version
                        // with the watch and downloaded versions. canUpdate depends on the uboot
                        // and bootloader base checks.
                        if (watchVersion != null && !watchVersion.isEmpty()
                                && assetVersion != null && !assetVersion.isEmpty()
                                && FotaManager.getInstance(activity).isAlreadyDownload()
                                && VersionUtil.isSameSeries(assetVersion, watchVersion)
                                && (VersionUtil.isSameCUReference(activity) == 1)) {
                            VersionUtil.setNeedDownload(false);

                            int versionCompareResult = VersionUtil.compareVersion(
                                    assetVersion, watchVersion);

                            int resultWithDownloadVersion = VersionUtil.compareVersion(assetVersion, downloadedVersion);
                            needUpdate = (versionCompareResult > 0) &&
                                    ((resultWithDownloadVersion > 0) ||
                                            (resultWithDownloadVersion == 0) && (VersionUtil.getOtaState() < 2));

                            Logger.debug("WatchSettingDebug", "downloadVersion != null result = " + needUpdate + ", OTAstate = " + VersionUtil.getOtaState());
                            VersionUtil.setAllNeedUpdate(needUpdate);
                            if (VersionUtil.compareWithBaseVersion(
                                    "uboot",
                                    WearableSettings.getInstance(activity).getUbootVersion()) >= 0
                                    && VersionUtil.compareWithBaseVersion(
                                    "bootload",
                                    WearableSettings.getInstance(activity).getBootloaderVersion()) >= 0) {
                                VersionUtil.setCanUpdate(true);
                                Logger.debug("WatchSettingDebug", "downloadVersion != null setRomCanUpdate true");
                            } else {
                                VersionUtil.setCanUpdate(false);
                                Logger.debug("WatchSettingDebug", "downloadVersion != null setRomCanUpdate false");
                            }

                        } else {
                            Logger.debug("WatchSettingDebug", "setNeedDownload  setRomNeedUpdate false");
                            VersionUtil.setNeedDownload(false);
                            VersionUtil.setAllNeedUpdate(false);
                        }
                    }
                } else {
                    // This is the same asset-based rule, used when either the watch version or the
                    // server version is unknown, for example when the phone has no network.
                    if (watchVersion != null && !watchVersion.isEmpty()
                            && assetVersion != null && !assetVersion.isEmpty()
                            && FotaManager.getInstance(activity).isAlreadyDownload()
                            && VersionUtil.isSameSeries(assetVersion, watchVersion)
                            && (VersionUtil.isSameCUReference(activity) == 1)) {

                        VersionUtil.setNeedDownload(false);

                        int versionCompareResult = VersionUtil.compareVersion(
                                assetVersion, watchVersion);

                        int resultWithDownloadVersion = VersionUtil.compareVersion(assetVersion, downloadedVersion);
                        needUpdate = (versionCompareResult > 0) &&
                                ((resultWithDownloadVersion > 0) ||
                                        (resultWithDownloadVersion == 0) && (VersionUtil.getOtaState() < 2));

                        Logger.debug("WatchSettingDebug", "downloadVersion != null result = " + needUpdate + ", OTAstate = " + VersionUtil.getOtaState());
                        VersionUtil.setAllNeedUpdate(needUpdate);
                        if (VersionUtil.compareWithBaseVersion(
                                "uboot",
                                WearableSettings.getInstance(activity).getUbootVersion()) >= 0
                                && VersionUtil.compareWithBaseVersion(
                                "bootload",
                                WearableSettings.getInstance(activity).getBootloaderVersion()) >= 0) {
                            VersionUtil.setCanUpdate(true);
                            Logger.debug("WatchSettingDebug", "downloadVersion != null setRomCanUpdate true");
                        } else {
                            VersionUtil.setCanUpdate(false);
                            Logger.debug("WatchSettingDebug", "downloadVersion != null setRomCanUpdate false");
                        }
                    } else {
                        Logger.debug("WatchSettingDebug", "setNeedDownload  setRomNeedUpdate false");
                        VersionUtil.setNeedDownload(false);
                        VersionUtil.setAllNeedUpdate(false);
                    }
                }
                return true;
            }

            // Runs on the UI thread. checkingFirmware is cleared first, so a later check can run
            // even when this method returns early.
            protected void handleCheckResult(Boolean result) {
                checkingFirmware = false;

                // While an OTA is running, the check result is ignored so the progress rows that
                // otaCallback drew stay in place. The view is also left alone if the activity is
                // already going away.
                if (otaInProgress) {
                    return;
                }

                Logger.debug("WatchSettingDebug", "onPostExecute  Show Button");
                if (isDestroyed() || isFinishing()) {
                    Logger.debug("WatchSettingDebug", "Activity Destroyed or isFinishing");
                    return;
                }

                if (VersionUtil.isNeedDownload()) {

                    Logger.debug("WatchSettingDebug", "WatchCrashTask ThePrevWatchMACAddress is: "
                            + Tracker.getPrevWatchMacAddress(activity));
                    Logger.debug("WatchSettingDebug", "WatchCrashTask TheCurrentWatchMACAddress is: "
                            + Tracker.getAddress(activity));
                    // The download starts without asking only when all of these hold: Wi-Fi is on,
                    // the asset version equals the server version, the package is not yet
                    // downloaded or the last download did not succeed, and the current watch
                    // address matches the previous one. The address match ignores colons and
                    // letter case, so "aa:bb" equals "AABB".
                    if (NetworkUtil.isWifiConnected(activity)
                            && assetVersion != null && !assetVersion.isEmpty()
                            && VersionUtil.compareVersion(firmwareVersion, assetVersion) == 0
                            && (!FotaManager.getInstance(activity).isAlreadyDownload()
                            || !FotaManager.getInstance(activity).downloadSuccess)
                            && (Tracker.getAddress(activity).replace(":", "").toUpperCase()
                            .compareTo(Tracker.getPrevWatchMacAddress(activity).replace(":", "").toUpperCase()) == 0)) {

                        Logger.debug("WatchSettingDebug", "onPostExecute  Automatically download");
                        String text = String.format(activity.getString(R.string.dfu_upgrade_start_download_firmware),
                                firmwareVersion);
                        firmwareOtaText.setWidth(dm.widthPixels - (int) (32 * dm.density));
                        firmwareOtaText.setText(text);
                        progressText.setText(R.string.ota_upgrade_make_sure);
                        versionUpdateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startFirmwareDownload();
                            }
                        });
                        otaFirmwareLayout.setVisibility(View.VISIBLE);
                        mFirmwareLayout.setVisibility(View.GONE);
                        otaProgressLayout.setVisibility(View.VISIBLE);
                        versionUpdateButton.setVisibility(View.INVISIBLE);
                        // The button's listener is set before the download starts, so once a
                        // failure shows the button again, tapping it retries the download.
                        startFirmwareDownload();
                    } else {
                        // Without the automatic download, the new version is offered as "(v" plus
                        // the version plus ")". The button opens the download dialog.
                        String version = "(v" + firmwareVersion + ")";
                        String text = String.format(activity.getString(R.string.dfu_upgrade_new_firmware), version);
                        firmwareOtaText.setWidth(dm.widthPixels - (int) (134 * dm.density));
                        firmwareOtaText.setText(text);

                        versionUpdateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showFirmwareDownloadDialog();
                            }
                        });
                        otaFirmwareLayout.setVisibility(View.VISIBLE);
                        mFirmwareLayout.setVisibility(View.GONE);
                        // After a manual check, the dialog opens at once instead of waiting for a
                        // second tap.
                        if (updateRequested == 1) {
                            showFirmwareDownloadDialog();
                        }

                    }

                } else if (VersionUtil.isUpdateAvailable()) {
                    // No download is needed but an update is available, so the asset version is
                    // offered instead. Tapping the button hands over to otaController.
                    String version = "(v" + assetVersion + ")";
                    String text = String.format(activity.getString(R.string.dfu_upgrade_new_firmware),
                            version);
                    firmwareOtaText.setWidth(dm.widthPixels - (int) (134 * dm.density));
                    firmwareOtaText.setText(text);

                    versionUpdateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The spinner replaces the button label, and the button is disabled on
                            // tap. This gives feedback and blocks repeated taps until the
                            // controller reports back.
                            if (updateRotateImage != null) {
                                updateRotateImage.setVisibility(View.VISIBLE);
                                if (updateAnimation == null) {
                                    updateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.roate_watch_time);
                                } else {
                                    updateAnimation.reset();
                                }
                                updateRotateImage.startAnimation(updateAnimation);
                                versionUpdateButton.setText("");
                                versionUpdateButton.setClickable(false);
                            }

                            if (handler != null) {
                                // If no OTA state arrives within 10 seconds, the spinner is
                                // stopped and the button is restored. States 1 and 3 in
                                // otaCallback do the same cleanup earlier.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (updateAnimation != null) {
                                            updateAnimation.cancel();
                                            updateAnimation = null;
                                        }

                                        if (updateRotateImage != null) {
                                            updateRotateImage.clearAnimation();
                                            updateRotateImage.setVisibility(View.INVISIBLE);
                                        }
                                        versionUpdateButton.setText(R.string.str_apk_update);
                                        versionUpdateButton.setClickable(true);
                                    }
                                }, 10 * 1000);
                            }

                            otaController.onButtonClick(view);
                        }
                    });
                    otaFirmwareLayout.setVisibility(View.VISIBLE);
                    mFirmwareLayout.setVisibility(View.GONE);
                } else {
                    // When nothing is available, the plain firmware row comes back and the OTA row
                    // is hidden.
                    otaFirmwareLayout.setVisibility(View.GONE);
                    mFirmwareLayout.setVisibility(View.VISIBLE);
                    // updateRequested is 1 only after a manual version check
                    if (updateRequested == 1) {
                        if (toast != null) {
                            toast.cancel();
                            toast = null;
                        }
                        toast = Toast.makeText(GoWatchSettingsActivity.this, R.string.string_no_new_version_ext, Toast.LENGTH_SHORT);
                            toast.show();
                    }
                }
            }

        }.execute();
    }

    /**
     * Shows the wait-for-connection text when an OTA is in progress, the bar is not full, and the
     * BLE state is not 12. Any NullPointerException inside is swallowed, so this method never
     * throws one.
     */
    private void updateOtaStatus() {
        try {
            if (otaInProgress && (ota_progressbar.getProgress() < ota_progressbar.getMax())) {
                if (BleStateManager.getInstance().getBleState() != 12) {
                    versionUpdateButton.setVisibility(View.INVISIBLE);
                    firmwareOtaText.setWidth(dm.widthPixels - (int) (32 * dm.density));
                    firmwareOtaText.setText(R.string.ota_upgrade_wait_connect);
                }
            }
        } catch (NullPointerException e) {
        }
    }
    /**
     * This is set from isTrackerEnabled when the firmware views are built, and then by each
     * otaCallback state. States 0 to 3 set it true, and state 4 sets it false.
     */
    private boolean otaInProgress = false;

    /**
     * The download is offered only when a network is up. On mobile data the message starts with an
     * extra warning paragraph. With no network at all, nothing is shown.
     */
    public void showFirmwareDownloadDialog() {

        String firmwareTitle = String.format(activity.getString(R.string.dfu_upgrade_firmware), firmwareVersion);
        String downloadMessage = String.format(activity.getString(R.string.string_firmware_download_popup_content), firmwareVersion);
        Logger.debug("WatchSettingDebug", "showDialogDownloadFotaFirmware");
        if (NetworkUtil.isWifiConnected(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(firmwareTitle)
                    .setMessage(downloadMessage)
                    .setPositiveButton(R.string.version_update_item,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startFirmwareDownload();
                                }
                            })
                    .setNegativeButton(R.string.smartband_setting_wallpaper_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
        } else if (NetworkUtil.isNetworkConnected(activity)) {
            // Same dialog as the Wi-Fi case, with the warning placed before the download text and
            // a blank line between them.
            new AlertDialog.Builder(activity)
                    .setTitle(firmwareTitle)
                    .setMessage(getResources().getString(R.string.string_firmware_download_without_wifi_content) + "\n\n"  + downloadMessage)
                    .setPositiveButton(R.string.version_update_item,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startFirmwareDownload();
                                }
                            })
                    .setNegativeButton(R.string.smartband_setting_wallpaper_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
        }
    }
    /**
     * This is created at the end of initFirmwareViews. Because the version check's result is
     * posted to the UI thread, it cannot run until after this field is set.
     */
    private OtaController otaController;

    /**
     * Finds the firmware views, sets up the manual-check tap, then starts an automatic check and
     * creates the OTA controller.
     */
    private void initFirmwareViews() {
        mFirmwareLayout = (RelativeLayout) findViewById(R.id.watch_firmware_layout);
        firmwareText = (TextView) findViewById(R.id.firmware_text);
        otaFirmwareLayout = (LinearLayout) findViewById(R.id.watch_ota_firmware_layout);

        // A manual check shows a waiting toast and sets updateRequested to 1 before checking. With
        // no network, it only shows a toast. Any earlier toast is cancelled first, so toasts do
        // not queue up.
        mFirmwareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                if (NetworkUtil.isNetworkConnected(GoWatchSettingsActivity.this.getApplicationContext())) {
                    toast = Toast.makeText(GoWatchSettingsActivity.this, R.string.str_snapshot_waitting, Toast.LENGTH_SHORT);
                    toast.show();

                    updateRequested = 1;
                    checkFirmwareVersion();
                } else {
                    toast = Toast.makeText(GoWatchSettingsActivity.this, R.string.download_network_not_available, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        firmwareOtaText = (TextView) findViewById(R.id.firmware_ota_text);
        // left-align the text for Arabic
        if (Locale.getDefault().getLanguage().toLowerCase().equals("ar")) {
            // Left gravity is applied only when the default locale language is "ar". Other
            // languages keep the layout's gravity.
            firmwareOtaText.setGravity(Gravity.LEFT);
        }
        versionUpdateButton = (Button) findViewById(R.id.version_update_key);
        updateRotateImage = (ImageView) findViewById(R.id.version_update_roate_image);
        otaProgressLayout = (RelativeLayout) findViewById(R.id.watch_ota_progressbar_layout);
        progressText = (TextView) findViewById(R.id.progress_text);
        ota_progressbar = (ProgressBar) findViewById(R.id.ota_progressbar);

        // The check is started before otaInProgress and otaController are set. Its result handler
        // runs later on this same UI thread, so both are set by the time it reads them.
        checkFirmwareVersion();
        otaInProgress = BleStateManager.getInstance().isTrackerEnabled();
        otaController = new OtaController(this, otaCallback);
    }

    /**
     * OtaController reports its states and progress here. Each state first updates otaInProgress,
     * then posts its view changes with runOnUiThread. Every state, including unknown ones, ends
     * with onDone, which runs updateOtaStatus after those view changes.
     */
    private OtaController.OtaCallback otaCallback = new OtaController.OtaCallback() {
        @Override
        public void onStateChanged(int state) {
            switch (state) {
                // upload complete
                case 0:
                    // State 0 fills the bar to its maximum and makes it not clickable. Because the
                    // bar is now full, updateOtaStatus will not replace the completion text with
                    // the wait-for-connection text.
                    otaInProgress = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ota_progressbar.setClickable(false);
                            ota_progressbar.setProgress(ota_progressbar.getMax());
                            String text = String.format(activity.getString(R.string.ota_upgrade_upload_complete1), VersionUtil.getOtaDownLoadedVersion());
                            firmwareOtaText.setWidth(dm.widthPixels - (int) (32 * dm.density));
                            firmwareOtaText.setText(text);
                            progressText.setText(R.string.ota_upgrade_upload_complete2);
                        }
                    });
                    break;

                // upgrade running
                case 1:
                // States 1 and 3 stop the update button's spinner and hide the button. They also
                // make the progress bar clickable: tapping it broadcasts OTA command 4.
                case 3:
                    otaInProgress = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            versionUpdateButton.setVisibility(View.INVISIBLE);
                            if (updateRotateImage != null) {
                                updateRotateImage.clearAnimation();
                                updateRotateImage.setVisibility(View.INVISIBLE);
                            }
                            if (updateAnimation != null) {
                                updateAnimation.cancel();
                                updateAnimation = null;
                            }
                            versionUpdateButton.setClickable(true);
                            String text = String.format(activity.getString(R.string.ota_upgrade_doing), VersionUtil.getOtaDownLoadedVersion());
                            firmwareOtaText.setWidth(dm.widthPixels - (int) (32 * dm.density));
                            firmwareOtaText.setText(text);
                            progressText.setText(R.string.ota_upgrade_make_sure);
                            ota_progressbar.setClickable(true);
                            ota_progressbar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(BleStateManager.ACTION_OTA_COMMAND);
                                    intent.putExtra("extra.ota.command", 4);
                                    activity.sendBroadcast(intent);
                                }
                            });
                            otaFirmwareLayout.setVisibility(View.VISIBLE);
                            mFirmwareLayout.setVisibility(View.GONE);
                            otaProgressLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    break;

                // upgrade failed
                case 2:
                    otaInProgress = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // What the user sees after a failure depends on whether the BLE state
                            // is 12: if it is, a failure text and a retry button; if not, the
                            // wait-for-connection text and no button.
                            if (BleStateManager.getInstance().getBleState() == 12) {
                                versionUpdateButton.setVisibility(View.VISIBLE);
                                versionUpdateButton.setText(R.string.str_apk_update);
                                firmwareOtaText.setWidth(dm.widthPixels - (int) (134 * dm.density));
                                firmwareOtaText.setText(R.string.dfu_upgrade_failed);
                            } else {
                                versionUpdateButton.setVisibility(View.INVISIBLE);
                                firmwareOtaText.setWidth(dm.widthPixels - (int) (32 * dm.density));
                                firmwareOtaText.setText(R.string.ota_upgrade_wait_connect);
                            }
                            progressText.setText(R.string.ota_upgrade_make_sure);
                            ota_progressbar.setClickable(false);
                        }
                    });
                    break;

                // upgrade interrupted, can be continued
                case 4:
                    // State 4 clears otaInProgress, so a following version check may redraw the
                    // rows. Tapping the bar broadcasts OTA command 3.
                    otaInProgress = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            versionUpdateButton.setVisibility(View.INVISIBLE);
                            progressText.setText(R.string.string_dfu_upgrade_continue);
                            ota_progressbar.setOnClickListener(new View.OnClickListener() {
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
            onDone();
        }
        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ota_progressbar.setProgress(progress);
                }
            });
        }     
        @Override
        public void onDone() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateOtaStatus();

                }
            });
        }
    };
    /**
     * Parses a stored "HH:mm" string into a Date, which is only useful for its hour and minute. It
     * returns null for a null string or one that does not parse. For any non-null string, it also
     * rebuilds timeFormat for display.
     */
    private Date parseTime(String time) {
        Date date = null;
        if (time != null) {
            // Parsing always uses 24-hour "HH:mm", because that is how the times are stored, for
            // example "23:00". Only the display format follows the system setting.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            if (is24HourFormat()) {
                timeFormat = new SimpleDateFormat("HH:mm");
            } else {
                timeFormat = new SimpleDateFormat("hh:mm a");
            }
            try {
                date = dateFormat.parse(time);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return date;
    }

    private boolean is24HourFormat() {
        return android.text.format.DateFormat.is24HourFormat(this);
    }

    private void showNetworkSettingsDialog() {

        // If a dialog is already showing, the call does nothing. The positive button opens the
        // wireless settings in a new task and clears the field.
        if (networkDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.string_dialog_open_network_title);
            dialog.setMessage(R.string.string_dialog_open_network_message)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            networkDialog = null;
                        }
                    })
                    .setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            networkDialog = null;
                        }
                    });
            networkDialog = dialog.create();
            // Touching outside the dialog does not dismiss it. The back key cancels it, and the
            // cancel listener clears the field.
            networkDialog.setCanceledOnTouchOutside(false);
            networkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    networkDialog = null;
                }
            });
            networkDialog.show();
        }
    }

    private void showLocationSettingsDialog() {
        if (gpsDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.string_dialog_open_gps_title);
            // The positive button opens the location source settings. Every way of closing the
            // dialog clears gpsDialog, so the next location refresh can show it again.
            dialog.setMessage(R.string.string_dialog_open_network_message)
                    .setPositiveButton(R.string.str_set_bluetooth_open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gpsDialog = null;
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gpsDialog = null;
                        }
                    });
            gpsDialog = dialog.create();
            gpsDialog.setCanceledOnTouchOutside(false);
            gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    gpsDialog = null;
                }
            });
            gpsDialog.show();

        }
    }

    /**
     * Returns true when either the mobile or the Wi-Fi network reports it is connected. A null
     * NetworkInfo for a type counts as not connected. The logging branches do not change the
     * result.
     */
    boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); //Mobile network
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   //Wifi network
        boolean isNetworkOn = true;
        if ((null != gprs && gprs.isConnected()) || (null != wifi && wifi.isConnected())) {
            if ((null != gprs) && (null != wifi)) {
                Logger.debug("WatchSettingDebug", "mobileInfo.isConnected() = " + gprs.isConnected()
                        + " wifiInfo.isConnected() = " + wifi.isConnected());
            } else {
                Logger.debug("WatchSettingDebug", "mobileInfo = " + gprs + " wifiInfo = " + wifi);
            }
        } else {
            isNetworkOn = false;
            Logger.w("WatchSettingDebug", "NetworkInfo is not active ");
            if ((null != gprs) && (null != wifi)) {
                Logger.debug("WatchSettingDebug", "mobileInfo.isConnected() = " + gprs.isConnected()
                        + " wifiInfo.isConnected() = " + wifi.isConnected());
            } else {
                Logger.debug("WatchSettingDebug", "mobileInfo = " + gprs + " wifiInfo = " + wifi);
            }
        }
        return isNetworkOn;
    }


    /**
     * Returns true when at least one of the GPS provider or the network provider is enabled. Both
     * states are logged.
     */
    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        boolean gpsStatus = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkStatus = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Logger.debug("WatchSettingDebug", "gps status = " + gpsStatus
                + " network status = " + networkStatus);
        return gpsStatus || networkStatus;
    }
}
