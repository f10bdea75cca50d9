/*
 * Keeps a wearable band's settings in step with the phone over a BLE command protocol and collects
 * what the band reports back. run() sends every command in the commands array with a payload from
 * buildValue. onCreate registers a data listener on each of those commands that broadcasts
 * success, plus specific listeners that store replies in WearableSettings or work out firmware
 * update flags. A broadcast receiver and a date-format content observer push single settings when
 * the system, the profile or the connection changes. Calls are expected in the order onCreate,
 * then connect/run/disconnect, then onDestroy. The throttle timestamp and the FOTA version cached
 * by the main-code reply are shared by the receiver, timeSyncTask and the version callbacks.
 */
package com.obdarel.wearable.smartband2.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.fota.jni.FotaManager;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.VisitorProfilePreferences;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.profile.Gender;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.util.VersionUtil;
import com.obdarel.wearable.smartband2.wallpaper5.WallpaperResources;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SettingTask extends Task {

    private static final String TAG = "SettingTask";
    private final int defaultFlag = 0x09;
    private final BleCmdManager bleManager = BleCmdManager.getInstance();
    private String fotaVersion = null;
    private DateFormatObserver dateFormatObserver;

    /**
     * Sets both the order in which run() sends commands and the set of codes a sync event can
     * match in the receiver. Each entry also gets the generic success listener in onCreate.
     * Commands with no case in buildValue, such as the version queries and
     * SYNC_SETTINGS_CAMERA_CONTROL's neighbours without payloads, go out with a null payload.
     * GET_MAINCODE_VERSION comes before the resource version queries, so in a full run the FOTA
     * version is requested before the resource replies can read it.
     */
    private final CommandProtocol.Command[] commands = new CommandProtocol.Command[] {
        CommandProtocol.Command.GET_UBOOT_VERSION,
        CommandProtocol.Command.GET_BOOTLOADER_VERSION,
        CommandProtocol.Command.GET_MAINCODE_VERSION,
        CommandProtocol.Command.GET_CSR_VERSION,
        CommandProtocol.Command.GET_RESOURCE0_VERSION,
        CommandProtocol.Command.GET_RESOURCE1_VERSION, CommandProtocol.Command.GET_RESOURCE2_VERSION,
        CommandProtocol.Command.GET_HW_VERSION,
        CommandProtocol.Command.SETTING_CLIMBING_STATUS_REQ,
        CommandProtocol.Command.SYNC_SETTINGS_ALARM_REMINDER,
        CommandProtocol.Command.SYNC_SETTINGS_ANTI_LOSS_REMINDER,
        CommandProtocol.Command.SYNC_SETTINGS_SEDENTARY_REMINDER,
        CommandProtocol.Command.SYNC_SETTINGS_ACTIVATE_ON_WRIST_RAISE,
        CommandProtocol.Command.SYNC_SETTINGS_SOS_REMINDER,
        CommandProtocol.Command.SYNC_SETTINGS_CALENDAR_REMINDER,
        CommandProtocol.Command.SYNC_SETTINGS_MUSIC_CONTROL,
        CommandProtocol.Command.SYNC_SETTINGS_CAMERA_CONTROL,
        CommandProtocol.Command.SYNC_SETTINGS_SLEEP_MODE,
        CommandProtocol.Command.SYNC_SETTINGS_SEQUENCE, CommandProtocol.Command.GET_BATTERY_LEVEL,
        CommandProtocol.Command.SET_PROFILE, CommandProtocol.Command.SET_TARGET,
        CommandProtocol.Command.SYNC_SETTINGS_BLACK_LIGHT, CommandProtocol.Command.GET_WATCH_DATA,
        CommandProtocol.Command.SYNC_SETTINGS_HOME_TIME_ZONE,
        CommandProtocol.Command.SYNC_SETTINGS_TEMPERATURE_UNIT,
        CommandProtocol.Command.SYNC_SETTINGS_SHAKE_TO_MUTE_INCOMING_CALL,
        CommandProtocol.Command.SYNC_SETTINGS_DAILY_GOAL_REMINDER,
        CommandProtocol.Command.SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER
    };
    /**
     * Uptime in milliseconds of the last SET_TIME send, or of the last time change that fell
     * inside the throttle window. uptimeMillis is used because it does not move when the wall
     * clock or time zone is changed.
     */
    private long lastSyncTime;
    private BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final int eventId;
            Log.v(TAG, "====> intent: " + intent);
            final String action = intent.getAction();
            // Configuration changes are received but need no action.
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                return;
            } else if (BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE.equals(action)) {
                // The personal config goes to the cloud only when the user is logged in, a profile
                // exists and the profile settings are already marked as synced.
                if (CloudRequest.isLoggedIn()
                        && ProfilePrefs.getInstance(context).isProfileSet()
                        && true == CloudLoginPrefs.getInstance(context)
                                .isProfileSettingsSynced()) {
                    Log.i("logtest","settng task sync to cloud");
                    CloudPersonalConfigSync.sendPersonalConfigToCloud(context);
                }
                // When the extra is absent, eventId is 0 and only matches a command whose code is
                // 0.
                eventId = intent.getIntExtra("extra.sync.event.id", 0);
                Log.i("logtest", "key = " + eventId);
                // Only the first command whose code matches is sent. Its payload is built with
                // profileChangeSync true, which is the only path that fills the
                // SYNC_SETTINGS_SEQUENCE payload.
                for (final CommandProtocol.Command command : commands) {
                    if (eventId == command.code) {
                        CommandManager.getInstance().sendCommand(command,
                                buildValue(command, true),
                                new CommandManager.ResultCallback() {
                                    @Override
                                    public void onResultCode(long timestamp, int code) {

                                        // A result code reply is reported through the failure
                                        // action. Success is reported by the per-command data
                                        // callbacks registered in onCreate.
                                        broadcastSyncResult(eventId, false);
                                    }

                                    @Override
                                    public void onResult(long timestamp) {

                                    }
                                });
                        break;
                    }
                }
                // SET_TIME is not in the commands array, so a time sync event is handled here.
                // Inside a 1000 ms window the request is dropped without a later retry, unlike the
                // 3000 ms path below.
                if (eventId == CommandProtocol.Command.SET_TIME.code) {
                    long current = SystemClock.uptimeMillis();
                    if (Math.abs(current - lastSyncTime) > 1000) {
                        long now = System.currentTimeMillis();
                        // No time is sent while the wall clock is not past DateTimeUtil's base
                        // epoch.
                        if (now > DateTimeUtil.baseEpochMillis()) {
                            CommandManager.getInstance().sendCommand(CommandProtocol.Command.SET_TIME,
                                    DateTimeUtil.buildClockSetting());
                            lastSyncTime = SystemClock.uptimeMillis();
                        }
                    }
                }
                return;
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                long uptime = SystemClock.uptimeMillis();
                // Outside the 3000 ms window the time is sent at once. For example, a change 5000
                // ms after the last sync is sent immediately, but one 1000 ms after it takes the
                // else branch.
                if (Math.abs(uptime - lastSyncTime) > 3000) {
                    long now = System.currentTimeMillis();
                    if (now > DateTimeUtil.baseEpochMillis()) {
                        CommandManager.getInstance().sendCommand(CommandProtocol.Command.SET_TIME,
                                DateTimeUtil.buildClockSetting());
                        lastSyncTime = SystemClock.uptimeMillis();
                    }
                } else {
                    // Each change inside the window moves lastSyncTime forward and reposts the
                    // task. A burst of changes 1 s apart therefore sends a single SET_TIME, 3 s
                    // after the last change.
                    lastSyncTime = SystemClock.uptimeMillis();
                    // Changes arriving close together are coalesced into one delayed time sync.
                    removeCallback(timeSyncTask);
                    postCallback(timeSyncTask, 3000);
                }
            } else if (BroadcastActions.PROFILE_CHANGE_ACTION.equals(action)) {
                // A profile change pushes only the 16-byte profile. It does not touch the cloud or
                // broadcast a result.
                byte[] profile = buildProfile();
                CommandManager.getInstance().sendCommand(CommandProtocol.Command.SET_PROFILE,
                        profile);
            } else if (action.equals(BleStateManager.ACTION_BLE_CONNECT_STATUS)) {
                int bleStatus = intent.getIntExtra("extra.connect.status", -1);
                Log.d(TAG, "ble_status: " + bleStatus);
                // Acts only when the status extra equals 12 and the reason extra is 13 or 15. A
                // missing reason defaults to 16 and falls to the default case.
                if(12 == bleStatus){
                    final int reason = intent.getIntExtra("extra.connect.reason", 16);
                    Log.d(TAG, "reason: " + reason);
                    switch (reason) {
                        case 13:
                        case 15:
                        	// A one-shot Timer requests the language list 1000 ms later. run()
                        	// cancels the timer first so its thread ends after this single task.
                        	final Timer timer = new Timer();
                        	TimerTask task = new TimerTask(){  
                                @Override 
                                public void run() {  
                                    timer.cancel();
                                    CommandProtocol.Command command = CommandProtocol.Command.SYNC_SETTINGS_LANGUAGE_LIST;
                                    try {
                                        // buildValue has no case for SYNC_SETTINGS_LANGUAGE_LIST,
                                        // so the request goes out with a null payload. The list
                                        // comes back through SyncLanguageListCallback.
                                        CommandManager.getInstance().sendCommand(command,buildValue(command, false));
                                    } catch (Exception e) {  
                                        e.printStackTrace();
                                        Log.w(TAG, command + ": " + e.toString());
                                    }  
                                }         
                            };
                            timer.schedule(task,1000);  
                            break;
                        default:
                            break;
                    }
                }
            } else if(action.equals(BleStateManager.ACTION_WATCH_ROM_CHANGE)){
            	CommandProtocol.Command command = CommandProtocol.Command.SYNC_SETTINGS_LANGUAGE_LIST;
                try {
                    CommandManager.getInstance().sendCommand(command,buildValue(command, false));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, command + ": " + e.toString());
                } 
            }
        }
    };

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        for (final CommandProtocol.Command command : commands) {
            // The code is copied into a final local so each anonymous listener reports its own
            // command's code.
            final int code = command.code;
            command.registerCallback(new CommandProtocol.DataListener() {
                @Override
                public boolean onData (long timestamp, int length, byte[] buf) {
                    broadcastSyncResult(code, true);
                    return false;
                }
            });
        }
        // The listeners below handle particular replies. SYNC_SETTINGS_LIGHT, SYNC_SETTINGS_THEME,
        // SYNC_SETTINGS_LANGUAGE_LIST and SYNC_SETTINGS_DATE_FORMAT are not in the commands array,
        // so they get only these listeners.
        CommandProtocol.Command.SET_PROFILE.registerCallback(new ProfileCallback());
        CommandProtocol.Command.SYNC_SETTINGS_LIGHT.registerCallback(new LightCallback());
        CommandProtocol.Command.SYNC_SETTINGS_THEME.registerCallback(new ThemeCallback());
        CommandProtocol.Command.SYNC_SETTINGS_SEQUENCE.registerCallback(new SequenceCallback());
        CommandProtocol.Command.GET_MAINCODE_VERSION.registerCallback(new MainCodeVersionCallback());
        CommandProtocol.Command.GET_CSR_VERSION.registerCallback(new CsrVersionCallback());
        CommandProtocol.Command.GET_RESOURCE0_VERSION.registerCallback(new Resource0VersionCallback());
        CommandProtocol.Command.GET_RESOURCE1_VERSION.registerCallback(new Resource1VersionCallback());
        CommandProtocol.Command.GET_RESOURCE2_VERSION.registerCallback(new Resource2VersionCallback());
        CommandProtocol.Command.GET_HW_VERSION.registerCallback(new HwVersionCallback());
        CommandProtocol.Command.GET_BOOTLOADER_VERSION.registerCallback(new BootloaderVersionCallback());
        CommandProtocol.Command.GET_UBOOT_VERSION.registerCallback(new UbootVersionCallback());
        CommandProtocol.Command.GET_BATTERY_LEVEL.registerCallback(new BatteryCallback());
        CommandProtocol.Command.SYNC_SETTINGS_LANGUAGE_LIST.registerCallback(new SyncLanguageListCallback());
        CommandProtocol.Command.GET_WATCH_DATA.registerCallback(new GetWatchDataCallback());
        CommandProtocol.Command.SET_WATCH_DATA.registerCallback(new SetWatchDataCallback());
        CommandProtocol.Command.SEND_WATCH_FACE_DATA.registerCallback(new SendWatchFaceDataCallback());
        CommandProtocol.Command.SEND_ALL_WATCH_FACE_DATA.registerCallback(new SendAllWatchFaceDataCallback());
        CommandProtocol.Command.SYNC_SETTINGS_DATE_FORMAT.registerCallback(new DateFormatCallback());
        CommandProtocol.Command.SETTING_CLIMBING_STATUS_REQ.registerCallback(new ClimbingStatusReqCallback());
        CommandProtocol.Command.SETTING_CLIMBING_STATUS_GET.registerCallback(new ClimbingStatusGetCallback());
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(BroadcastActions.PROFILE_CHANGE_ACTION);
        filter.addAction(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        filter.addAction(BleStateManager.ACTION_WATCH_ROM_CHANGE);
        // The receiver is registered on the application context that Task supplies, and onDestroy
        // unregisters it from the same context.
        context.registerReceiver(settingReceiver, filter);

        // The observer's Handler binds to the looper of the thread that calls onCreate.
        dateFormatObserver = new DateFormatObserver(new Handler());
        dateFormatObserver.register();
    }

    @Override
    public void onDestroy() {
        context.unregisterReceiver(settingReceiver);
        if (dateFormatObserver != null) {
            context.getContentResolver().unregisterContentObserver(dateFormatObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onConnect() {
        super.onConnect();
        VersionUtil.setRomCheckOk(false);
        sendDateFormat();
    }

    @Override
    public void onDisconnect() {
        VersionUtil.setRomCheckOk(false);
        VersionUtil.setCanUpdate(false);
        WearableSettings preference = WearableSettings.getInstance(context);
        preference.setBatteryCharging(false);
        preference.setBatteryLevel(0);
        FotaManager.getInstance( context ).clearBuffer();
        preference.setGoWatchfaceEmotionStatus(-1);
        super.onDisconnect();
    }

    /**
     * Reports the outcome of one settings command as a success or failure broadcast, keyed by
     * "extra.sync.event.id". Nothing is sent while context is null.
     */
    private void broadcastSyncResult(int eventId, boolean success) {
        if (context != null) {
            Intent intent;
            if (success) {
                intent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS);
            } else {
                intent = new Intent(
                        BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_FAILURE);
            }
            intent.putExtra("extra.sync.event.id", eventId);
            context.sendBroadcast(intent);
            Log.d(TAG, "broadcastSuccess " + eventId + " ,"+intent.toString());
        }
    }

    /**
     * Maps a command to the payload bytes the band expects, reading current values from
     * WearableSettings, GoalPrefs and the profile. Returns null for commands with no payload or
     * for a watch type a case doesn't support. profileChangeSync is true only on the sync-event
     * path, and only SYNC_SETTINGS_SEQUENCE looks at it.
     */
    public byte[] buildValue(CommandProtocol.Command command, boolean profileChangeSync) {
        byte[] retVal = null;
        // The login state is loaded before any case runs, because buildProfile picks logged-in or
        // visitor data from it.
        CloudRequest.loadLoginState(context, false);
        WearableSettings preference = WearableSettings.getInstance(context);
        GoalPrefs goalPrefs = GoalPrefs.getInstance(context);

        Log.d(TAG, "=====> getValue: " + command.name());
        switch (command) {
        case SET_PROFILE:
            retVal = buildProfile();
            break;
        case SET_TARGET:
            retVal = goalPrefs.toBytes();
            break;
        case SET_TIME:
            retVal = DateTimeUtil.buildClockSetting();
            break;

        case SYNC_SETTINGS_DAILY_GOAL_REMINDER:
            retVal = new byte[1];
            // Boolean settings in this switch are sent as one byte: 0x01 for on, 0x00 for off.
            retVal[0] = (byte)(preference.isDailyGoalReminder() ? 0x01 : 0x00);
            Log.i("dailyremindertest","value[0] = " + retVal[0]);
            break;
        case SYNC_SETTINGS_LIGHT:
            // Only the low byte is kept, so a light value of 258 is sent as 0x02.
            retVal = new byte[]{(byte) (preference.getLight() & 0xff)};
            break;

        case SYNC_SETTINGS_THEME:
            retVal = new byte[]{(byte) (preference.getTheme() & 0xff)};
            break;

        case SYNC_SETTINGS_ALARM_REMINDER:
            retVal = new byte[1];
            retVal[0] = (byte)(preference.isAlarmEnabled() ? 0x01 : 0x00);
            break;

        // The payload depends on the watch type. Type 1 sends one enable byte, type 2 sends the
        // low 2 bytes of the value little-endian (e.g. 300 gives {0x2C, 0x01}), and any other
        // type sends null.
        case SYNC_SETTINGS_ANTI_LOSS_REMINDER:
            if (1 == BleStateManager.getInstance().getCurrentWatchType()) {
                retVal = new byte[1];
                retVal[0] = (byte)(preference.isAntiLossReminder() ? 0x01 : 0x00);
            } else if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
                retVal = new byte[2];
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putInt(preference.getAntiLossValue());
                retVal[0] = bb.get(0);
                retVal[1] = bb.get(1);
            }
            break;
        case SYNC_SETTINGS_SOS_REMINDER:
            retVal = new byte[1];
            retVal[0] = (byte)(preference.isSosReminder() ? 0x01 : 0x00);
            break;
        case SYNC_SETTINGS_CALENDAR_REMINDER:
            retVal = new byte[1];
            retVal[0] = (byte)(preference.isCalendarReminder() ? 0x01 : 0x00);
            break;

        // For type 2 the payload is 6 bytes: the low 2 bytes of the reminder value, then all 4
        // bytes of the reminder time, both little-endian.
        case SYNC_SETTINGS_SEDENTARY_REMINDER:
            if (1 == BleStateManager.getInstance().getCurrentWatchType()) {
                retVal = new byte[1];
                retVal[0] = (byte)(preference.isSedentaryReminder() ? 0x01 : 0x00);
            } else if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
                // Example: value 60 and time 3600 give {0x3C, 0x00, 0x10, 0x0E, 0x00, 0x00}.
                retVal = new byte[6];
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putInt(preference.getInactivityReminderValue());

                retVal[0] = bb.get(0);
                retVal[1] = bb.get(1);

                ByteBuffer bb2 = ByteBuffer.allocate(4);
                bb2.order(ByteOrder.LITTLE_ENDIAN);
                bb2.putInt(preference.getInactivityReminderTime());

                retVal[2] = bb2.get(0);
                retVal[3] = bb2.get(1);
                retVal[4] = bb2.get(2);
                retVal[5] = bb2.get(3);
            }

            break;

        // This is sent only for type 2, as the low 2 bytes of the sensitivity. Other types send
        // null.
        case SYNC_SETTINGS_ACTIVATE_ON_WRIST_RAISE:
            if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
                retVal = new byte[2];
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.putInt(preference.getActivateSwitchSensitivity());
                retVal[0] = bb.get(0);
                retVal[1] = bb.get(1);
            }

            break;

        case SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER:
            // Sent only for watch type 2. Byte 0 is 1 when muting is on, but bytes 1 and 2 are
            // inverted: 0x00 when incoming or calendar mute is on and 0x01 when it is off. Byte 3
            // is always 0.
            if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
                retVal = new byte[4];
                retVal[0] = preference.isMuteOnWatch() ? (byte) 0x01 : (byte) 0x00;
                retVal[1] = preference.isIncomingMuteOnWatch() ? (byte) 0x00 :(byte) 0x01;
                retVal[2] = preference.isCalendarMuteOnWatch() ? (byte) 0x00 :(byte) 0x01;
                retVal[3] = (byte) 0x00;
                Log.i(TAG, "flip to mute:value[0] = " + retVal[0] + " ,value[1] = "
                        + retVal[1] + ",value[2] = " + retVal[2]);
            }
            break;

        case SYNC_SETTINGS_MUSIC_CONTROL:
            retVal = new byte[1];
            retVal[0] = (byte)(preference.isSportSupported() ? 0x01 : 0x00);
            break;

        case SYNC_SETTINGS_CAMERA_CONTROL:
            retVal = new byte[1];
            retVal[0] = (byte) (preference.isHeartRateSupported() ? 0x01 : 0x00);
            break;

        case SYNC_SETTINGS_SLEEP_MODE:
            retVal = new byte[1];
            // The sleep mode byte is a fixed 0x01 and does not depend on any preference.
            retVal[0] = (byte) 0x01;
            break;

        case SYNC_SETTINGS_SEQUENCE:
            // The menu bytes are sent only on the sync-event path. run() sends this command with a
            // null payload and the band's reply is stored by SequenceCallback.
            if(profileChangeSync) {
               retVal = preference.getMenuBytes();
            } else {
               retVal = null;
            }
            break;

        // Type 1 sends the screen timeout, type 2 the backlight timeout. Each is cut to its low
        // byte, and other types send null.
        case SYNC_SETTINGS_BLACK_LIGHT:
            if (1 == BleStateManager.getInstance().getCurrentWatchType()) {
                retVal = new byte[]{(byte) (preference.getScreenTimeout() & 0xff)};
            } else if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
                retVal = new byte[]{(byte) (preference.getBacklightTimeOut() & 0xff)};
            }
            break;
        case SYNC_SETTINGS_HOME_TIME_ZONE:
            retVal = buildHomeTimeZone();
            break;
        case SYNC_SETTINGS_TEMPERATURE_UNIT:
            retVal = new byte[1];
            // The stored temperature value is cast straight to a byte, so only its low 8 bits are
            // sent.
            retVal[0] = (byte) preference.getTemperature();
            Log.i("enumtest", "value[0] = " + retVal[0]);
            break;
        case SYNC_SETTINGS_SHAKE_TO_MUTE_INCOMING_CALL:
            retVal = new byte[1];
            retVal[0] = (byte)(preference.isShakeToMute() ? 0x01 : 0x00);
            Log.i("shaketest", "value[0] = " + retVal[0]);
            break;
        default:
            retVal = null;
            break;
        }

        Logger.logDebugBytes(TAG + " " + command.name(), retVal);

        return retVal;

    }

    @Override
    public void run() {
        update();
        BleCmdManager.getInstance();
        for (final CommandProtocol.Command command : commands) {
            try {
                CommandManager.getInstance().sendCommand(command, buildValue(command, false));
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, command + ": " + e.toString());
            }
        }
    }

    private void readFotaVersion(){
        // Without a network connection fotaVersion keeps its previous value. That value is null
        // after onBindSuccess, which makes the version callbacks skip the FOTA branch.
        if (NetworkUtil.isNetworkConnected(context)) {
            FotaManager FotaJni = FotaManager.getInstance(context);
            fotaVersion = FotaJni.getFotaVersion();
        }
    }

    /**
     * Builds the 16-byte SET_PROFILE payload. Bytes 0-3 hold the user id, 4-7 the height in cm and
     * 8-11 the weight in kg, each little-endian. Byte 12 is 1 for male, byte 13 is the age cut to
     * one byte, byte 14 is 0 and byte 15 is 1 for the british unit system. For example, height 175
     * is written as {0xAF, 0x00, 0x00, 0x00}.
     */
    public byte[] buildProfile() {
        byte[] profile = new byte[16];
        profile[0] = (byte) CloudRequest.getUserId();
        profile[1] = (byte) (CloudRequest.getUserId() >> 8);
        profile[2] = (byte) (CloudRequest.getUserId() >> 16);
        profile[3] = (byte) (CloudRequest.getUserId() >> 24);
        ProfilePrefs profilePrefs = ProfilePrefs.getInstance(context);
        VisitorProfilePreferences visitorPrefs = VisitorProfilePreferences.getInstance(context);
        Gender gender;
        UnitSystem unitSystem;
        int height;
        int age;
        int weight;
        // A logged-in user's profile comes from ProfilePrefs. Otherwise the visitor preferences
        // are used.
        if (CloudRequest.isLoggedIn()) {
            gender = profilePrefs.getGender();
            unitSystem = profilePrefs.getUnit();
            height = profilePrefs.getHeightCm();
            weight = profilePrefs.getWeightKgRounded();
            age = profilePrefs.getAge(profilePrefs.getBirthYear());
        } else {
            gender = visitorPrefs.getGender();
            unitSystem = visitorPrefs.getUnitType();
            height = visitorPrefs.getHeight();
            weight = visitorPrefs.getRoundedWeight();
            age = visitorPrefs.getAge(profilePrefs.getBirthYear());
        }
        // A height of 0 or less is replaced before it is sent: 170 for male, and 160 for any other
        // gender, including null.
        if (height <= 0) {
            Logger.logWarn(TAG, "height error " + height + ", send default");
            if (gender == Gender.male) {
                height = 170;
            } else {
                height = 160;
            }
        }
        profile[4] = (byte) height;
        profile[5] = (byte) (height >> 8);
        profile[6] = (byte) (height >> 16);
        profile[7] = (byte) (height >> 24);
        // A weight of 0 or less falls back the same way: 70 for male and 50 otherwise.
        if (weight <= 0) {
            Logger.logWarn(TAG, "weight error " + weight + ", send default");
            if (gender == Gender.male) {
                weight = 70;
            } else {
                weight = 50;
            }
        }
        profile[8] = (byte) weight;
        profile[9] = (byte) (weight >> 8);
        profile[10] = (byte) (weight >> 16);
        profile[11] = (byte) (weight >> 24);
        profile[12] = (byte) (gender == Gender.male ? 1 : 0);
        profile[13] = (byte) age;
        profile[14] = 0;
        profile[15] = (byte) (unitSystem == UnitSystem.british ? 1 : 0);
        Logger.logDebug(TAG, "Send userID = " + CloudRequest.getUserId());
        Logger.logDebug(TAG, "send robin : " + profile.toString());
        return profile;
    }

    private class ProfileCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            Intent intent = new Intent(BroadcastActions.ALLOW_SYNC_DATA_ACTION);
            context.sendBroadcast(intent);
            return true;
        }
    }

    class LightCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            // Light and theme are not in the commands array, so these listeners are what send
            // their success broadcasts.
            broadcastSyncResult(CommandProtocol.Command.SYNC_SETTINGS_LIGHT.code, true);
            return true;
        }
    }

    class ThemeCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            broadcastSyncResult(CommandProtocol.Command.SYNC_SETTINGS_THEME.code, true);
            return true;
        }
    }

    class SequenceCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            WearableSettings preference = WearableSettings.getInstance(context);
            Log.i(TAG,"---CallbackSequence---");
            Log.i(TAG,"buf length"+buf.length);
            // The menu is stored only when the reply is exactly 9 bytes. Any other length leaves
            // the stored menu unchanged, but success is still broadcast.
            if(buf.length == 9){
                preference.setMenuBytes(buf);
            }
            broadcastSyncResult(CommandProtocol.Command.SYNC_SETTINGS_SEQUENCE.code, true);
            return true;
        }
    }

    class SetWatchDataCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            // Replies shorter than 2 bytes are ignored without a broadcast. Otherwise byte 0 is
            // stored as the watch face key and byte 1 as its type key.
            if (buf == null || buf.length < 2) {
                return true;
            }
            WearableSettings preference = WearableSettings.getInstance(context);
            preference.setWatchFaceKey(buf[0]);
            preference.setWatchFaceTypeKey(buf[1]);
            Log.i(TAG,"SetWatchDataCallback buf[0]:"+buf[0]+"buf[1]:"+buf[1]);

            Intent intent = new Intent("action.wearable.smartband2.watch.changed");
            context.sendBroadcast(intent);
            return true;
        }
    }

    class GetWatchDataCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            // Same handling as SetWatchDataCallback: replies shorter than 2 bytes are ignored, and
            // valid ones store both keys and broadcast the watch change.
            if (buf == null || buf.length < 2) {
                return true;
            }
            WearableSettings preference = WearableSettings.getInstance(context);
            preference.setWatchFaceKey(buf[0]);
            preference.setWatchFaceTypeKey(buf[1]);
            Log.i(TAG,"GetWatchDataCallback buf[0]:"+buf[0]+"buf[1]:"+buf[1]);

            Intent intent = new Intent("action.wearable.smartband2.watch.changed");
            context.sendBroadcast(intent);
            return true;
        }
    }

    class SendWatchFaceDataCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            if (buf == null || buf.length < 1) {
                return true;
            }
            WearableSettings preference = WearableSettings.getInstance(context);
            // The emotion status becomes 1 only when it isn't already 1, byte 0 is 0 and byte 6
            // equals 0x91, which needs at least 7 bytes. In every other case byte 0 is stored as
            // the current watch face type instead.
            if ((preference.getGoWatchfaceEmotionStatus() != 1) && (buf[0] == 0)
                && buf.length > 6 && (buf[6] == (byte) 0x91)) {
                preference.setGoWatchfaceEmotionStatus(1);
            }
            else {
                preference.setGoCurrentWatchfaceType(buf[0]);
            }
            for (int i = 0; i < buf.length; i++) {
                Log.i(TAG, "SendWatchFaceDataCallback buf.length:" + buf.length + "buf[" + i + "]:" + buf[i]);
            }

            // The whole reply is encoded and stored under the key buf[0].
            String watchFaceData = WallpaperResources.encodeWatchfaceState(buf);
            preference.setGoWatchfaceData(buf[0], watchFaceData);

            Intent intent = new Intent("action.wearable.smartband2.watchface.changed");
            context.sendBroadcast(intent);

            return true;
        }
    }

    class SendAllWatchFaceDataCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            if (buf == null || buf.length < 1) {
                return true;
            }
            WearableSettings preference = WearableSettings.getInstance(context);
            // Byte 0 is always stored as the current type here. The emotion check looks at the
            // first record, with buf[1] equal to 0 and buf[7] equal to 0x91.
            preference.setGoCurrentWatchfaceType(buf[0]);
            if (preference.getGoWatchfaceEmotionStatus() != 1 && buf.length > 7
                    && buf[1] == 0 && buf[7] == (byte) 0x91) {
                preference.setGoWatchfaceEmotionStatus(1);
            }
            for (int i = 0; i < buf.length; i++) {
                Log.i(TAG, "SendAllWatchFaceDataCallback buf.length:" + buf.length + "buf[" + i + "]:" + buf[i]);
            }
            // Each 12-byte record starts with 6 bytes of watch face state
            for (int number = 1; number < buf.length; number = number + 12) {
                if (buf.length > number + 5) {
                    ByteBuffer bb = ByteBuffer.allocate(6);
                    int recordStart = number;
                    bb.put(buf[recordStart]);
                    bb.put(buf[recordStart + 1]);
                    bb.put(buf[recordStart + 2]);
                    bb.put(buf[recordStart + 3]);
                    bb.put(buf[recordStart + 4]);
                    bb.put(buf[recordStart + 5]);

                    String watchFaceData = WallpaperResources.encodeWatchfaceState(bb.array());
                    Log.i(TAG, "buf[" + number + "]:" + buf[number] + "generateWatchFaceData::" + watchFaceData);
                    // The record's first byte is also the key it is stored under.
                    preference.setGoWatchfaceData(buf[number], watchFaceData);
                } else {
                    Logger.logInfo(TAG, "out of range");
                    break;
                }
            }

            Intent intent = new Intent("action.wearable.smartband2.watchface.changed");
            context.sendBroadcast(intent);

            return true;
        }
    }

    class SyncLanguageListCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            WearableSettings preference = WearableSettings.getInstance(context);
            Log.i(TAG,"---CallbackLangugaglist---");
            Log.i(TAG,"buf length"+buf.length);
            // A reply is stored as the language list only when it has at least one byte.
            if(buf != null && buf.length > 0){
            	preference.setLanguageList(buf);
            }
            broadcastSyncResult(CommandProtocol.Command.SYNC_SETTINGS_SEQUENCE.code, true);
            return true;
        }
    }

    class BatteryCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            // Replies of 1 or 3 bytes update the stored battery state. Any other non-empty length
            // updates nothing but still broadcasts success, and an empty or null reply broadcasts
            // nothing.
            if (buf != null && buf.length >= 1) {
                int progress;
                Log.i("SettingTaskBattery","buf.length = "+buf.length);
                String batteryInfo = "";
                for (byte b : buf) {
                    batteryInfo += String.format("%02x ", b);
                }
                Logger.logInfo(TAG, "batteryInfo = " + batteryInfo);
                Logger.dumpBytes(TAG, buf);
                WearableSettings preference = WearableSettings.getInstance(context);
                if (1 == buf.length) {
                    // buf[0]: battery level in quarters
                    progress = buf[0] * 100 / 4;
                    preference.setBatteryLevel(buf[0]);
                    preference.setBatteryProgress(progress <= 100 ? progress : 100);
                } else if (3 == buf.length) {
                    // buf[0]: battery level in quarters, buf[1] == 1: charging
                    progress = buf[0] * 100 / 4;
                    // Only the 3-byte form carries the charging flag, so a 1-byte reply leaves the
                    // charging state as it was.
                    preference.setBatteryCharging(buf[1] == 1);
                    preference.setBatteryLevel(buf[0]);
                    preference.setBatteryProgress(progress <= 100 ? progress : 100);
                }
                broadcastSyncResult(
                CommandProtocol.Command.GET_BATTERY_LEVEL.code, true);
            }

            return true;
        }
    }

    class UbootVersionCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {

            WearableSettings preference = WearableSettings.getInstance(context);
            // A null reply is stored as an empty version.
            preference.setUbootVersion(buf != null ? new String(buf).trim() : "");
            // The uboot and bootloader callbacks each re-check both stored versions, so whichever
            // reply arrives later decides canUpdate using both values. The first reply is compared
            // against whatever the other version was stored as before. Updating needs a ready OTA
            // file and both versions at or above their base versions.
            if (true == VersionUtil.isRealOtaFileReady(context) &&
                    VersionUtil.compareWithBaseVersion("uboot",preference.getUbootVersion()) >= 0 &&
                    VersionUtil.compareWithBaseVersion("bootload",preference.getBootloaderVersion()) >= 0) {
                VersionUtil.setCanUpdate(true);
                Logger.logDebug(TAG,"setRomCanUpdate true");
            }else{
                Logger.logDebug(TAG,"can`t ota because uboot and bootload not match : "+
                        preference.getUbootVersion()+","+preference.getBootloaderVersion());
                VersionUtil.setCanUpdate(false);
            }
            return true;
        }
    }

    class BootloaderVersionCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {

            WearableSettings preference = WearableSettings.getInstance(context);
            // Mirrors UbootVersionCallback, storing the bootloader version instead, so either
            // reply can grant or revoke update permission.
            preference.setBootloaderVersion(buf != null ? new String(buf).trim() : "");
            if (true == VersionUtil.isRealOtaFileReady(context) &&
                    VersionUtil.compareWithBaseVersion("uboot",preference.getUbootVersion()) >= 0 &&
                    VersionUtil.compareWithBaseVersion("bootload",preference.getBootloaderVersion()) >= 0) {
                VersionUtil.setCanUpdate(true);
                Logger.logDebug(TAG,"setRomCanUpdate true");
            }else{
                Logger.logDebug(TAG,"can`t ota because uboot and bootload not match : "+
                        preference.getUbootVersion()+","+preference.getBootloaderVersion());
                VersionUtil.setCanUpdate(false);
            }
            return true;
        }
    }

    class HwVersionCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            WearableSettings preference = WearableSettings.getInstance(context);
            preference.setHwVersion(buf != null ? new String(buf).trim() : "");
            return true;
        }
    }

    /**
     * The index passed to getDownloadedVersion matches the update bit used for that part: 0 for
     * main code, 1 for resource 1 and 2 for resource 2.
     */
    private String getMainCodeAssetVersion() {
        return VersionUtil.getDownloadedVersion(context, 0);
    }

    private String getResource1AssetVersion() {
        return VersionUtil.getDownloadedVersion(context, 1);
    }

    private String getResource2AssetVersion() {
        return VersionUtil.getDownloadedVersion(context, 2);
    }

    class MainCodeVersionCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            WearableSettings preference = WearableSettings.getInstance(context);
            String newVersion = buf != null ? new String(buf).trim() : "";
            String oldVersion = preference.getMainCodeVersion();
            // A ROM change is broadcast only when a non-empty version was already stored and
            // differs from the new one. The first report after the stored value is empty does not
            // broadcast.
            if (oldVersion != null && !oldVersion.equals("")) {
                if (!preference.getMainCodeVersion().equals(newVersion)) {
                    Intent intent = new Intent(BleStateManager.ACTION_WATCH_ROM_CHANGE);
                    context.sendBroadcast(intent);
                    Logger.logDebug(TAG, "ACTION_ROM_VERSION_CHANGE "
                            + preference.getMainCodeVersion() + " => " + newVersion);
                }
            }
            preference.setMainCodeVersion(newVersion);
            String watchVersionSeries = VersionUtil.getVersionSeries(preference.getMainCodeVersion());
            String otaConditionReference = VersionUtil.getOtaDownLoadedVersion();
            // Without a ready OTA file the asset series is empty. That empty value keeps the
            // downloaded-asset branch below from being taken.
            String assetVersionSeries = VersionUtil.isRealOtaFileReady(context) ?
                    VersionUtil.getVersionSeries(getMainCodeAssetVersion()) : "";
            // The FOTA server version is refreshed only here. The resource callbacks reuse the
            // value left in fotaVersion.
            readFotaVersion();
            Logger.logDebug(TAG, "MainCodeVersion check callback FOTA:" + fotaVersion + " ASSET:" + assetVersionSeries + " WATCH:" + watchVersionSeries + " WATCHCON:" + otaConditionReference);
            boolean result = false;
            // The FOTA branch is taken when the watch series and FOTA version are both known and
            // one of these holds: FOTA is newer than the asset, equal to it but not yet
            // downloaded, of a different series, or the CU reference check returns 0.
            if (watchVersionSeries != null && !watchVersionSeries.isEmpty()
                    && fotaVersion != null && !fotaVersion.isEmpty()
                    && ((VersionUtil.compareVersion(fotaVersion, assetVersionSeries) > 0)
                    || ((VersionUtil.compareVersion(fotaVersion, assetVersionSeries) == 0) && !FotaManager.getInstance(context).isAlreadyDownload())
                    || !VersionUtil.isSameSeries(fotaVersion, assetVersionSeries)
                    || VersionUtil.isSameCUReference(context) == 0)) {
                int compare = VersionUtil.compareVersion(fotaVersion, watchVersionSeries);
                int compareConditionReference = VersionUtil.compareVersion(fotaVersion, otaConditionReference);
                // An update is needed when the FOTA version is newer than the watch and either
                // newer than the OTA download reference, or equal to it while the OTA state is
                // below 2.
                if (compare > 0 && (compareConditionReference > 0
                        || (compareConditionReference == 0 && VersionUtil.getOtaState() < 2))){
                    result = true;
                }
                Logger.logDebug(TAG, "FOTA result:" + result + ", OTA state = "
                        + VersionUtil.getOtaState());
                VersionUtil.setNeedDownload(result);
                VersionUtil.setNeedUpdateBit(result, 0);
            } else if (watchVersionSeries != null && !watchVersionSeries.isEmpty()
                    && assetVersionSeries != null && !assetVersionSeries.isEmpty()
                    && FotaManager.getInstance(context).isAlreadyDownload() &&
                    VersionUtil.isSameSeries(assetVersionSeries, watchVersionSeries) &&
                    VersionUtil.isSameCUReference(context) == 1) {
                VersionUtil.setNeedDownload(false);
                int compare = VersionUtil.compareVersion(assetVersionSeries, watchVersionSeries);
                int compareConditionReference = VersionUtil.compareVersion(assetVersionSeries, otaConditionReference);
                if (compare > 0 && (compareConditionReference > 0
                        || (compareConditionReference == 0 && VersionUtil.getOtaState() < 2))){
                    result = true;
                }
                Logger.logDebug(TAG, "FOTA result:" + result + ", OTA state = "
                        + VersionUtil.getOtaState());
                VersionUtil.setNeedUpdateBit(result, 0);
            } else {
                VersionUtil.setNeedDownload(false);
                // Unlike the resource callbacks, which clear only their own bit, this branch
                // clears the update flag for every part.
                VersionUtil.setAllNeedUpdate(false);
            }
            // This can only set canUpdate to true. A false result leaves the value from the uboot
            // or bootloader callback in place.
            if (true == VersionUtil.isRealOtaFileReady(context) &&
                    VersionUtil.compareWithBaseVersion("uboot",preference.getUbootVersion()) >= 0 &&
                    VersionUtil.compareWithBaseVersion("bootload",preference.getBootloaderVersion()) >= 0) {
                VersionUtil.setCanUpdate(true);
            }
            // Marks the ROM check as done even when no update was found. onConnect and
            // onDisconnect reset it to false.
            VersionUtil.setRomCheckOk(true);
            return true;
        }
    }

    class CsrVersionCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            WearableSettings preference = WearableSettings.getInstance(context);
            preference.setCsrVersion(buf != null ? new String(buf).trim() : "");
            return true;
        }
    }

    class Resource0VersionCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            WearableSettings preference = WearableSettings.getInstance(context);
            preference.setRs0Version(buf != null ? new String(buf).trim() : "");
            return true;
        }
    }

    class Resource1VersionCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            WearableSettings preference = WearableSettings.getInstance(context);
            preference.setRs1Version(buf != null ? new String(buf).trim() : "");
            // Same decision as the main code version, but it works on bit 1, uses the cached
            // fotaVersion without re-reading it, and its fallback clears only bit 1.
            String watchVersionSeries = VersionUtil.getVersionSeries(preference.getRs1Version());
            String otaConditionReference = VersionUtil.getOtaDownLoadedVersion();
            String assetVersionSeries = VersionUtil.isRealOtaFileReady(context) ?
                    VersionUtil.getVersionSeries(getResource1AssetVersion()) : "";
            Log.d(TAG, "FOTA:" + fotaVersion + " ASSET:" + assetVersionSeries + " WATCH:" + watchVersionSeries);
            boolean result = false;
            if (watchVersionSeries != null && !watchVersionSeries.isEmpty()
                    && fotaVersion != null && !fotaVersion.isEmpty()
                    && ((VersionUtil.compareVersion(fotaVersion, assetVersionSeries) > 0)
                    || ((VersionUtil.compareVersion(fotaVersion, assetVersionSeries) == 0) && !FotaManager.getInstance(context).isAlreadyDownload())
                    || !VersionUtil.isSameSeries(fotaVersion, assetVersionSeries)
                    || VersionUtil.isSameCUReference(context) == 0)) {
                int compare = VersionUtil.compareVersion(fotaVersion, watchVersionSeries);
                int compareConditionReference = VersionUtil.compareVersion(fotaVersion, otaConditionReference);
                if (compare > 0 && (compareConditionReference > 0
                        || (compareConditionReference == 0 && VersionUtil.getOtaState() < 2))){
                    result = true;
                }
                Logger.logDebug(TAG, "FOTA result:" + result + ", OTA state = "
                        + VersionUtil.getOtaState());
                VersionUtil.setNeedDownload(result);
                VersionUtil.setNeedUpdateBit(result, 1);
            } else if (watchVersionSeries != null && !watchVersionSeries.isEmpty()
                    && assetVersionSeries != null && !assetVersionSeries.isEmpty()
                    && FotaManager.getInstance(context).isAlreadyDownload() &&
                    VersionUtil.isSameSeries(assetVersionSeries, watchVersionSeries) &&
                    VersionUtil.isSameCUReference(context) == 1) {
                VersionUtil.setNeedDownload(false);
                int compare = VersionUtil.compareVersion(assetVersionSeries, watchVersionSeries);
                int compareConditionReference = VersionUtil.compareVersion(assetVersionSeries, otaConditionReference);
                if (compare > 0 && (compareConditionReference > 0
                        || (compareConditionReference == 0 && VersionUtil.getOtaState() < 2))){
                    result = true;
                }
                Logger.logDebug(TAG, "FOTA result:" + result + ", OTA state = "
                        + VersionUtil.getOtaState());
                VersionUtil.setNeedUpdateBit(result, 1);
            } else {
                VersionUtil.setNeedDownload(false);
                VersionUtil.setNeedUpdateBit(false, 1);
            }
            return true;
        }
    }

    class Resource2VersionCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            WearableSettings preference = WearableSettings.getInstance(context);
            preference.setRs2Version(buf != null ? new String(buf).trim() : "");
            // Same as Resource1VersionCallback for resource 2, working on update bit 2.
            String watchVersionSeries = VersionUtil.getVersionSeries(preference.getRs2Version());
            String otaConditionReference = VersionUtil.getOtaDownLoadedVersion();
            String assetVersionSeries = VersionUtil.isRealOtaFileReady(context) ?
                    VersionUtil.getVersionSeries(getResource2AssetVersion()) : "";
            Log.d(TAG, "FOTA:" + fotaVersion + " ASSET:" + assetVersionSeries + " WATCH:" + watchVersionSeries);
            boolean result = false;
            if (watchVersionSeries != null && !watchVersionSeries.isEmpty()
                    && fotaVersion != null && !fotaVersion.isEmpty()
                    && ((VersionUtil.compareVersion(fotaVersion, assetVersionSeries) > 0)
                    || ((VersionUtil.compareVersion(fotaVersion, assetVersionSeries) == 0) && !FotaManager.getInstance(context).isAlreadyDownload())
                    || !VersionUtil.isSameSeries(fotaVersion, assetVersionSeries)
                    || VersionUtil.isSameCUReference(context) == 0)) {
                int compare = VersionUtil.compareVersion(fotaVersion, watchVersionSeries);
                int compareConditionReference = VersionUtil.compareVersion(fotaVersion, otaConditionReference);
                if (compare > 0 && (compareConditionReference > 0
                        || (compareConditionReference == 0 && VersionUtil.getOtaState() < 2))){
                    result = true;
                }
                Logger.logDebug(TAG, "FOTA result:" + result + ", OTA state = "
                        + VersionUtil.getOtaState());
                VersionUtil.setNeedDownload(result);
                VersionUtil.setNeedUpdateBit(result, 2);
            } else if (watchVersionSeries != null && !watchVersionSeries.isEmpty()
                    && assetVersionSeries != null && !assetVersionSeries.isEmpty()
                    && FotaManager.getInstance(context).isAlreadyDownload() &&
                    VersionUtil.isSameSeries( assetVersionSeries, watchVersionSeries) &&
                    VersionUtil.isSameCUReference(context) == 1) {
                VersionUtil.setNeedDownload(false);
                int compare = VersionUtil.compareVersion(assetVersionSeries, watchVersionSeries);
                int compareConditionReference = VersionUtil.compareVersion(assetVersionSeries, otaConditionReference);
                if (compare > 0 && (compareConditionReference > 0
                        || (compareConditionReference == 0 && VersionUtil.getOtaState() < 2))){
                    result = true;
                }
                Logger.logDebug(TAG, "FOTA result:" + result + ", OTA state = "
                        + VersionUtil.getOtaState());
                VersionUtil.setNeedUpdateBit(result, 2);
            } else {
                VersionUtil.setNeedDownload(false);
                VersionUtil.setNeedUpdateBit(false, 2);
            }
            return true;
        }
    }

    private class ClimbingStatusReqCallback implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            return true;
        }

    }

    private class ClimbingStatusGetCallback implements CommandProtocol.DataListener{
        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            // The first byte is the climbing switch: 0x01 means enabled and any other value
            // disabled. The new value is pushed to the cloud only for a logged-in user with a
            // profile, with no synced-flag check, unlike the receiver's sync path.
            if (buf == null || buf.length < 1) {
                return true;
            }
            // save it
            WearableSettings.getInstance(context).setClimbingEnable(buf[0] == 0x01);
            if (CloudRequest.isLoggedIn()
                    && ProfilePrefs.getInstance(context).isProfileSet()) // send new setting
                // to server
                CloudPersonalConfigSync.sendPersonalConfigToCloud(context);
            return true;
        }
    }

    class DateFormatCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int length, byte[] buf) {
            if (buf == null || buf.length < 1) {
                return true;
            }
            // A reply byte other than 1 resends the date format straight away. The resend repeats
            // on every failed reply until the band answers with 1.
            if (1 == buf[0]) {
                Logger.logDebug(TAG, "kvr CHECK_FLAG is success");
            }
            else {
                Logger.logDebug(TAG, "kvr CHECK_FLAG is failed, try again");
                sendDateFormat();
            }
            return true;
        }
    }

    private void sendDateFormat() {
        String date_string =
                Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        // An unset or unmatched format maps to 0, and nothing is sent. A match sends {1, code};
        // for example "yyyy-MM-dd" sends {1, 3}.
        byte date_value = (byte)dateFormatToCode(date_string);
        if (0 == date_value) {
            Logger.logDebug(TAG, "kvr The date format is not record");
        }
        else {
            byte[] buff = {1, date_value};
            Logger.logDebug(TAG, "kvr The date format is record");
            Logger.logBytes(TAG, buff, buff.length);
            CommandManager.getInstance().sendCommand(CommandProtocol.Command.SYNC_SETTINGS_DATE_FORMAT, buff);
        }
    }

    /**
     * Turns the system date-format string into the band's code 1-9, in the order the strings are
     * checked. A null input matches none of them and returns 0, because equals is called on the
     * constant.
     */
    private int dateFormatToCode(String dateFormat) {
        int date_value = 0;
        if ("MM-dd-yyyy".equals(dateFormat)) {
            date_value = 1;
        }
        else if ("dd-MM-yyyy".equals(dateFormat)) {
            date_value = 2;
        }
        else if ("yyyy-MM-dd".equals(dateFormat)) {
            date_value = 3;
        }
        else if ("EE-MM-dd-yyyy".equals(dateFormat)) {
            date_value = 4;
        }
        else if ("EE-dd-MM-yyyy".equals(dateFormat)) {
            date_value = 5;
        }
        else if ("yyyy-MM-dd-EE".equals(dateFormat)) {
            date_value = 6;
        }
        else if ("EE-MMM-d-yyyy".equals(dateFormat)) {
            date_value = 7;
        }
        else if ("EE-d-MMM-yyyy".equals(dateFormat)) {
            date_value = 8;
        }
        else if ("yyyy-MMM-d-EE".equals(dateFormat)) {
            date_value = 9;
        }
        else if ("".equals(dateFormat)){
            date_value = 10;
        }
        return date_value;
    }

    /**
     * Builds the 4-byte home time zone payload: a sign byte (1 for an offset of 0 or more), whole
     * hours, then 0 or 30 minutes, and a last byte that stays 0. UTC-5 gives {0, 5, 0, 0} and
     * UTC+5:30 gives {1, 5, 30, 0}. Any minute part of 10 or more, such as 45, is sent as 30.
     */
    private byte[] buildHomeTimeZone() {
        byte[] zone = new byte[4];
        String timeZoneID = WearableSettings.getInstance(context).getHomeTimeZoneId();
        long time = Calendar.getInstance().getTimeInMillis();
        // The stored id marks an invalid home zone with the literal "home_time_zone_id_invalid".
        // In that case the device's default zone is used.
        if (timeZoneID.equals("home_time_zone_id_invalid")) {
            timeZoneID = TimeZone.getDefault().getID();
        }
        TimeZone tz = TimeZone.getTimeZone(timeZoneID);
        // The offset is taken at the current instant, so daylight saving in effect now is
        // included.
        int offset = tz.getOffset(time);

        int absOffset = Math.abs(offset);
        if (offset < 0) {
            zone[0] = 0;
        }
        else {
            zone[0] = 1;
        }
        zone[1] = (byte)(absOffset/3600000);
        if (absOffset / 60000 % 60 < 10) {
            zone[2] = 0;
        }
        else {
            zone[2] = 30;
        }

        String value = "";
        for (byte b : zone) {
            value += String.format("%02x ", b);
        }
        Log.i(TAG, "getHomeTimeZoneValue = " + value);
        return zone;
    }

    private class DateFormatObserver extends ContentObserver {
        public DateFormatObserver(Handler handler) {
            super(handler);
        }

        private void register() {
            // Observes only the DATE_FORMAT setting's own URI, because notifyForDescendants is
            // false. onChange runs on the looper of the Handler given in onCreate.
            context.getContentResolver()
            .registerContentObserver(
                Settings.System.getUriFor(Settings.System.DATE_FORMAT), false, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.logDebug(TAG, "kvr DateFormatObserver onChange");
            sendDateFormat();
        }
    }

    /**
     * The delayed half of the time-change throttle. It uses the same base-epoch guard and records
     * the send time so the next change is measured from this send.
     */
    private Runnable timeSyncTask = new Runnable() {

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (now > DateTimeUtil.baseEpochMillis()) {
                CommandManager.getInstance().sendCommand(CommandProtocol.Command.SET_TIME,
                        DateTimeUtil.buildClockSetting());
                lastSyncTime = SystemClock.uptimeMillis();
            }
        }
    };

    @Override
    public void onBindSuccess() {
        super.onBindSuccess();
        WearableSettings.getInstance(context).setFotaVersion("");
        VersionUtil.setOtaState(0);
        VersionUtil.setOtaDownLoadedVersion("");
        fotaVersion = null;
    }
}
