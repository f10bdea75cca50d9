/*
 * Defines the command table for messages between the phone app and a wearable. Each Command
 * constant pairs a group value with a code inside that group. Each constant exists once per
 * process, so its mutable fields, above all its DataListener list, are shared by every caller.
 * Listeners are added through registerCallback or registerCallbackList, and notifyCallbacks passes
 * a timestamp, flags and payload to each of them. isStartCommand and getTypeIndex sort commands by
 * identity and by group.
 */
package com.obdarel.wearable.common;

import com.obdarel.wearable.smartband2.util.Logger;
import java.util.ArrayList;
import java.util.List;

public class CommandProtocol {
	private static final String TAG = null;

	/**
	 * Most groups are character literals widened to int, so 'A' is stored as 65, while the
	 * speed-control pair uses the raw value 0x03. Codes repeat across groups (0x01 appears under
	 * 'A', '@', 'N', '!' and 'J'), so only the pair identifies a command.
	 */
	public enum Command {
		SPEED_CONTROL_REQ(0x03, 0x01, false),
		SPEED_CONTROL_RSP(0x03, 0x02, false),
        PROTO_CHECK ('A', 0x01, false),
		APK_MCU_CONNECTED ('@', 0x01, false),
		APK_MCU_VERSION ('@', 0x02, false),
		MEMORY_DUMP_START('A', 0x10, false),
		MEMORY_DUMP_DATA('A', 0x11, false),
		MEMORY_DUMP_END('A', 0x12, false),
		BAND_FS_START('A', 0x20, false),
		FS_REQUEST_DATA('A', 0x21, false),
		BAND_FS_FS_END('A', 0x22, false),
		WATCH_APP_ENTRY_TIMES('A', 0x02 , false),
		WATCH_CRASH_TIMES('A', 0x03 , false),
		DEBUG_TRANSMIT_DATA('N', 0x01 , false),
		SENSOR_DEBUG_SWITCH('N', 0x02 , false),
		SENSOR_DEBUG_MPU_FREQ('N', 0x03 , false),
		SENSOR_DEBUG_SEND_INT_DATA('N', 0x04 , false),
		
		// !related to OTA
		OTA_START('!', 0x01, false),
        OTA_CHECK_STATE ('!', 0x02, false),
        OTA_SEND_PACKET ('!', 0x03, false),
        OTA_END ('!', 0x04, false),
        OTA_COMPLETE ('!', 0x05, false),
        OTA_FORMAT_FLAG ('!', 0x06, false),

        // J
        OPEN_CAMERA ('J', 0x01),
        TAKE_PICTURE_CAMERA ('J', 0x02),
        EXIT_CAMERA ('J', 0x03),

        SEND_CAMERA_INFOR_OPENDONE ('J', 0x64),
        SEND_CAMERA_INFOR_STOPDONE ('J', 0x65),
        SEND_CAMERA_TAKE_SUCCESS ('J', 0x66),
        SEND_CAMERA_TAKE_FAIL ('J', 0x67),
        SEND_CAMERA_OPEN_FAIL ('J', 0x68),

        // Q
        SEND_POSTED_NOTIFICATIONS ('Q', 0x80),
        SEND_REMOVED_NOTIFICATIONS ('Q', 0x81),
        SEND_STATUS_NOTIFICATIONS ('Q', 0x83),

        SEND_NOTIFICATIONS_SNS_ICONS_START ('Q', 0x84),
        SEND_NOTIFICATIONS_SNS_ICONS ('Q', 0x85),
        SEND_NOTIFICATIONS_SNS_ICONS_END ('Q', 0x86),
        SEND_NOTIFICATIONS_SNS_ORDER ('Q', 0x87),

        SEND_NOTIFICATIONS_SNS_ICONS_SUCCESS ('Q', 0x01),
        SEND_NOTIFICATIONS_SNS_ICONS_FAILURE ('Q', 0x02),


		// P
		SEND_CALL_STATE_ACCEPTED ('P', 0x64),
		SEND_CALL_STATE_REJECTED ('P', 0x65),
		SEND_CALL_UNPROCESSED ('P', 0x66),
		
		CALL_TO_MUTE ('P', 0x01),
		CALL_TO_REJECT ('P', 0x02),
		
		SEND_CALL_STATE_RINGING ('P', 0x67),
        // K
		OPEM_MEDIA_PLAYER ('K', 0x01),
		PLAY_MEDIA_PLAYER ('K', 0x02),
		PAUSE_MEDIA_PLAYER ('K', 0x03),
		STOP_MEDIA_PLAYER ('K', 0x04),
		NEXT_MEDIA_PLAYER ('K', 0x05),
		PREVIOUS_MEDIA_PLAYER ('K', 0x06),
		VOLUME_UP_MEDIA_PLAYER ('K', 0x07),
		VOLUME_DOWN_MEDIA_PLAYER ('K', 0x08),
		
        SEND_MEDIA_PLAYER_INFOR ('K', 0x64),
        SEND_MEDIA_PLAYER_PLAYSTATE ('K', 0x65),
        SEND_MEDIA_VOLUME_INFOR ('K', 0x66),
        SEND_MEDIA_PLAYER_ERROR ('K', 0x67),

        // F
        SEND_BLOCKING_AUTO_INFORS ('F', 0x64),
		SET_ALARM ('F', 0x03),
		SYNC_ALARM ('F', 0x07),

		// M
		SET_SLEEP_HABITS ('M', 0xFF),
		SET_SYNC ('M', 0x03),
		REQUEST_SLEEP_DATA ('M', 0x04),
		REQUEST_SPORT_DATA ('M', 0x05),
		REQUEST_HEALTH_DATA ('M', 0x06),
		REQUEST_E_COMPASS_ALTIMETER_DATA ('M', 0x07),
		SYNC_SPORT_DATA ('M', 0x02),
		SYNC_DATA_TEST ('M', 0x01),
		SYNC_REAL_TIME_CLIMBING_DATA ('M', 0x9),
		SYNC_REALTIME_SLEEP_DATA ('M', 0x0A),
		SYNC_REALTIME_WORKOUT_SPORT_DATA ('M', 0x0B),
		SYNC_BEGIN_DATA ('M', 0x20),
		SYNC_SEND_DATA ('M', 0x21),
		SYNC_END_DATA ('M', 0x22),
		SYNC_DATA_ERROR_INFO ('M', 0x23),
		
		BIND ('V', 0x01, false),
		LOGIN ('V', 0x02, false),
        QUICK_BIND ('V', 0x03, false),
		UNBIND ('V', 0x04, false),

		// H
		GET_CALENDER_LIST ('H', 0x02),
		DELETE_CALENDER_EVENT ('H', 0x0B),
		SET_CALENDER ('H', 0x06),
		ADD_CALENDER ('H', 0x08),
		UPDATE_CALENDER ('H', 0x09),
		SYNC_END_CALENDER ('H', 0x0a),
		
        // S
		SEND_SOS_CALL_START ('S', 0x01),
		SEND_SOS_CALL_RESULT ('S', 0x02),

		// R
		SEND_FINE_ME_START ('R', 0x01),
		SEND_FINE_ME_RESULT ('R', 0x02),
		SEND_FINE_ME_CANCEL ('R', 0x03),
		
		SEND_FINE_MY_WATCH_START ('R', 0x06),
		SEND_FINE_MY_WATCH_RESULT ('R', 0x07),
		SEND_FINE_MY_WATCH_CANCEL ('R', 0x08),
		
		
		// B
		MINI_SW_ECHO ('B', 0x01, false),
		MINI_SW_ROM ('B', 0x02, false),
		MINI_SW_TEST_ON_BAND_MANUAL ('B', 0x03, false),
		MINI_SW_TEST_ON_BAND_AUTO ('B', 0x04, false),
		MINI_SW_TEST_ON_PHONE ('B', 0x05, false),
		MINI_SW_WRITE_FLAG ('B', 0x06, false),
		MINI_SW_SN ('B', 0x07, false),
		MINI_SW_READ_FLAG ('B', 0x08, false),
		MINI_SW_WRITE_FAILURE_CODE ('B', 0x09, false),
		MINI_SW_A_SENSOR_DATA ('B', 0x0a, false),
		MINI_SW_G_SENSOR_DATA ('B', 0x0b, false),
		MINI_SW_TP0_RAW_DATA ('B', 0x0c, false),

        // # settings
		SYNC_SETTINGS_ALARM_REMINDER ('W', 0x80),
		SYNC_SETTINGS_ANTI_LOSS_REMINDER ('W', 0x81),
        SYNC_SETTINGS_ACTIVATE_ON_WRIST_RAISE ('W', 0x8A),
		SYNC_SETTINGS_SEDENTARY_REMINDER ('W', 0x82),
		SYNC_SETTINGS_FIND_ME_REMINDER ('W', 0x83),
		SYNC_SETTINGS_SOS_REMINDER ('W', 0x84),
		SYNC_SETTINGS_CALENDAR_REMINDER ('W', 0x85),

		SYNC_SETTINGS_MUSIC_CONTROL ('W', 0x86),
		SYNC_SETTINGS_CAMERA_CONTROL ('W', 0x87),
		SYNC_SETTINGS_SLEEP_MODE ('W', 0x88),
		SYNC_SETTINGS_B2C_CONTROL ('W', 0x8A),
		SYNC_SETTINGS_HOME_TIME_ZONE ('W', 0xA4),
		
		SYNC_SETTINGS_TEMPERATURE_UNIT ('W', 0x11),
		
		SYNC_SETTINGS_SHAKE_TO_MUTE_INCOMING_CALL ('W', 0x8B),
		SYNC_SETTINGS_FLIP_TO_MUTE_SWITCHER ('W', 0x8E),
		SYNC_SETTINGS_DAILY_GOAL_REMINDER ('W', 0x8C),
		
		SYNC_SETTINGS_BLOCK_MODE ('W', 0x0E),
		SYNC_SETTINGS_DATE_FORMAT ('W', 0x0F),
        SYNC_SETTINGS_LANGUAGE('W', 0x01),
        SYNC_SETTINGS_THEME('W', 0x02),
        SYNC_SETTINGS_LIGHT('W', 0x03),
        SET_TIME('W', 0x04),
        SET_PROFILE('W', 0x05),
        SET_TARGET('W', 0x0a),
        SYNC_SETTINGS_SEQUENCE('W', 0x06),

        GET_BATTERY_LEVEL('W', 0x08, false),
        GET_UBOOT_VERSION('W', 0x70, false),
        GET_BOOTLOADER_VERSION('W', 0x71, false),
        GET_MAINCODE_VERSION('W', 0x72, false),
        GET_CSR_VERSION('W', 0x73, false),
        GET_RESOURCE0_VERSION('W', 0x74, false),
        GET_RESOURCE1_VERSION('W', 0x75, false),
        GET_RESOURCE2_VERSION('W', 0x76, false),
        GET_HW_VERSION('W', 0x7a, false),

        SET_PRESSURE('W', 0x09),

        SYNC_SETTINGS_FACTORY_RESET('W', 0x0b),
        GET_WATCH_DATA('W', 0x95),
        SET_WATCH_DATA('W', 0x96),
        
        SEND_WALLPAPER_START('W', 0x90),
        SEND_WALLPAPER_DATA('W', 0x91),
        SEND_WALLPAPER_END('W', 0x92),
        SEND_WALLPAPER_COLOR_DATA('W', 0x94),
        SEND_WALLPAPER_REMOVED('W', 0x93),
        
		SEND_WATCH_FACE_DATA('W', 0x98),
		SEND_ALL_WATCH_FACE_DATA('W', 0x99),
        
        //Weather
        //`
        GET_WEATHER_LOCATIONS('`', 0x01),
        GET_WEATHER_CURRENT_CONDITIONS('`', 0x02),
        GET_WEATHER_HOUR_FORECASTS('`', 0x03),
        GET_WEATHER_DAY_FORECASTS('`', 0x04),
        GET_WEATHER_INFO('`', 0x05),
        SEND_WEATHER_ERROR('`', 0x06),
        
        SYNC_SETTINGS_BLACK_LIGHT ('W', 0x0C),
		
        SYNC_SETTINGS_LANGUAGE_LIST ('W', 0x0D),

        SETTING_CLIMBING_STATUS_GET ('W', 0xA6),
        SETTING_CLIMBING_STATUS_REQ ('W', 0xA8),
        
        //f
        START_GOPRO_SERVICE ('f', 0x01),
        TRIGGER_SHUTTER ('f', 0x02),
        PAUSE_SHUTTER ('f', 0x03),
        STOP_SHUTTER ('f', 0x04),
        SET_MODE ('f', 0x05),
        SYNC_MODE ('f', 0x64),
        START_GOPRO_SERVICE_RESULT ('f', 0x65),
        SEND_PHOTO_RESULT ('f', 0x66),
        SEND_VIDEO_RESULT ('f', 0x67),
        SEND_BURST_RESULT ('f', 0x68),
        SEND_TIMELAPSE_RESULT ('f', 0x69),
        SEND_SET_MODE_RESULT ('f', 0x6a),
        
        // EMOTION
        EMOTION_TO_PHONE ('h', 0x01),
        RESPOND_EMOTION_TO_PHONE ('h', 0x02),
        EMOTION_TO_SHARE ('h', 0x10),
        RESPOND_EMOTION_TO_SHARE ('h', 0x11),
        EMOTION_FROM_FRIEND ('h', 0x80),
        RESPOND_EMOTION_FROM_FRIEND ('h', 0x81),
        EMOTION_POLL_PHONE_CONFIGURATION ('h', 0x50),
        RESPOND_EMOTION_POLL_PHONE_CONFIGURATION ('h', 0x51),

        SEND_ACHIEVEMENT_TYPE ('g' , 0x01),
        
        /**
         * Built by the no-argument constructor, so group, code and all three texts are 0 or null;
         * getTypeIndex gives 0 for it and isStartCommand gives false.
         */
        DEFAULT();

		public final int group;
		public final int code;
		/**
		 * Public and mutable on a per-process singleton, so a stored value is visible to every
		 * user of this command until overwritten.
		 */
		public byte[] data;
		
		
		
		/**
		 * name() is already set when field initializers run, so each constant gets its own tag,
		 * for example "JRDApp/CMDEnum/OTA_START".
		 */
		private final String logTag = "JRDApp/CMDEnum/" + name();
		/**
		 * The initializer runs before the constructor body, so only DEFAULT keeps this true
		 * without assigning it; the other constructors overwrite it with their argument.
		 */
		private boolean enabled = true;

		/**
		 * Created lazily by the register methods and reset to null by unregisterAll; each method
		 * here that changes it holds the constant's monitor.
		 */
		public List<DataListener> callbacks = null;

		public int flagOne = 0;
		public int flagTwo = 0;
		public int flagThree = 0;


		/**
		 * Only the six-argument constructor sets these, and every constant reaches it through the
		 * shorter forms with null, so all three are null throughout.
		 */
		public final String primaryText;
		public final String secondaryText;
		public final String extraText;

		Command() {
			this.primaryText = null;
			this.secondaryText = null;
			this.extraText = null;
			this.code = 0;
			this.group = 0;
			callbacks = null;
		}
		
		Command(String primaryText, String secondaryText,
				String extraText, int group, int code, boolean enabled) {
			this.primaryText = primaryText;
			this.secondaryText = secondaryText;
			this.extraText = extraText;
			this.code = code;
			this.group = group;
			this.enabled = enabled;
		}

		Command(int group, int code, boolean enabled) {
			this(null, null, null, group, code, enabled);
		}
		
		Command(int group, int code) {
			this(null, null, null, group, code, true);
		}
		
		/**
		 * Returns true for exactly six constants: OTA_START, OTA_CHECK_STATE, MEMORY_DUMP_START,
		 * BAND_FS_START, SEND_WALLPAPER_START and SEND_NOTIFICATIONS_SNS_ICONS_START. Every other
		 * constant gives false.
		 */
		public boolean isStartCommand() {
			boolean isStart = false;
			switch (this) {
			case OTA_START:
			case OTA_CHECK_STATE:
			case MEMORY_DUMP_START:
			case BAND_FS_START:
			case SEND_WALLPAPER_START:
			case SEND_NOTIFICATIONS_SNS_ICONS_START:
				isStart = true;
				break;
			default:
				break;
			}
			return isStart;
		}
		
		/**
		 * Looks only at the group and ignores the code. 'W', '`', 'F' and 'H' share 3. 'A' gives
		 * 1, 'M' 2, 'S', 'R' and 'Q' 9, 'J', 'K' and 'P' 10, the raw group 0x03 gives 11, and '@'
		 * and 'V' 12. Unlisted groups such as 'N', '!', 'B', 'f', 'h', 'g' and DEFAULT's 0 stay 0.
		 * Example: SET_ALARM has group 'F' (70), so it returns 3, the same as SET_TIME.
		 */
		public int getTypeIndex() {
			int idx = 0;
			switch (group)
			{
			case 'A':
				idx = 1;
				break;
			case 'W':
			case '`':
				idx = 3;
				break;
			case 'M':
				idx = 2;
				break;
			case '@':
			case 'V':
				idx = 12;
				break;
			case 0x03:
				idx = 11;
				break;
			case 'J':
			case 'K':
			case 'P':
				idx = 10;
				break;
			case 'S':
			case 'R':
			case 'Q':
				idx = 9;
				break;
			case 'F':
			case 'H':
				idx = 3;
				break;
			}
			return idx;
		}
		
		public boolean getEnabled() {
			return enabled;
		}
		
		/**
		 * Dropping the list makes the next registration start a fresh one; the log line is written
		 * even when nothing was registered.
		 */
		public synchronized void unregisterAll() {
			if (callbacks != null) {
				callbacks.clear();
				callbacks = null;
			}
			Logger.log(logTag, "unregisterCallback all");
		}

		/**
		 * contains compares with equals, so a listener that overrides equals can match another
		 * instance.
		 */
		public synchronized boolean isRegistered(DataListener callback) {
			return callbacks != null && callbacks.contains(callback);
		}

		/**
		 * remove drops only the first equal entry, so a listener added twice through
		 * registerCallbackList stays registered once after one call.
		 */
		public synchronized void unregisterCallback(DataListener callback) {
			if (callbacks != null && callbacks.contains(callback)) {
				callbacks.remove(callback);
			}
			Logger.log(logTag, "unregisterCallback:" + callback);
		}

		/**
		 * Replaces only an earlier listener of the same class, so a task that registers again
		 * keeps one listener, while the listeners of other classes (SettingTask's, SensorDataTask's,
		 * SportDataSync's) stay side by side.
		 */
		public synchronized void registerCallback(DataListener callback) {
			if (callbacks == null) {
				callbacks = new ArrayList<DataListener>();
			}
			// Walks backwards so that removing index i cannot skip an unvisited entry. Exact
			// runtime classes are compared, so a subclass instance does not replace a parent-class
			// listener. Example: with [a1 of class A, b1 of class B], registering a2 of class A
			// leaves [b1, a2].
			for (int i = callbacks.size() - 1; i >= 0; i--) {
				DataListener old = callbacks.get(i);
				if (old == callback || (old != null && callback != null && old.getClass() == callback.getClass())) {
					callbacks.remove(i);
				}
			}
			callbacks.add(callback);

			Logger.log(logTag, "registerCallback:" + callback + ","
					+ callbacks.size());
		}
		
		/**
		 * Appends with no identity or class check, so duplicates are kept and each copy receives
		 * every notification.
		 */
		public synchronized void registerCallbackList(DataListener callback) {
			if (callbacks == null) {
				callbacks = new ArrayList<DataListener>();
			}
			callbacks.add(callback);
			
			Logger.log(logTag, "registerCallbackList:" + callback + ","
			+ callbacks.size());
		}

		/**
		 * Copies the list under the lock but calls listeners outside it, so a listener may
		 * register or unregister during onData without a ConcurrentModificationException. Such a
		 * change applies from the next notification.
		 */
		public void notifyCallbacks(long timestamp, int flags, byte[] bytes) {
			Logger.logBytes(logTag, bytes);
			
			List<DataListener> snapshot;
			synchronized (this) {
				snapshot = callbacks != null ? new ArrayList<DataListener>(callbacks) : null;
			}
			// With a null or empty list the payload is only logged, so data for a command with no
			// listener goes nowhere.
			if (snapshot != null && snapshot.size() > 0) {
				Logger.log(logTag, "mCallbackList:" + snapshot.size());
				for (DataListener listener : snapshot) {
					listener.onData(timestamp, flags, bytes);
				}
			} else {
				Logger.log(logTag, "mCallbackList:" + snapshot);
			}
		}
	}
	
	/**
	 * Each listener receives the same byte array in turn, so a change one listener makes to it is
	 * seen by the later ones.
	 */
	public interface DataListener {
        boolean onData(long timestamp, int flags, byte[] data);
    }
}
