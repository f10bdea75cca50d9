/*
 * Stores the settings of one paired band in an Android SharedPreferences store whose name ends
 * with the serial id from Tracker, so each band serial gets its own set of keys. Nearly every
 * member is a getter/setter pair over one key: the setter puts the value and commits at once, and
 * the getter reads it back with a fixed default for when the key is absent. A few methods derive
 * data instead of mirroring a key: getRomVersionInfo joins seven version strings, getMenuBytes and
 * setMenuBytes convert the eight menu slots to and from a 9-byte array, and setLanguageList splits
 * raw bytes into 7-byte codes. Some keys are shared between pairs, so writing through one method
 * changes what another getter returns. Instances come only from getInstance, which builds a new
 * object on each call against the application context.
 */
package com.obdarel.wearable.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Every getter reads through preferences on each call, and no value is cached in a field of this
 * class.
 */
public final class WearableSettings {

    private final int version;

    /**
     * The store every getter reads from, opened in the constructor under the per-serial name.
     */
    private SharedPreferences preferences;

    /**
     * Single editor taken from the store at construction and shared by most setters; each of them
     * puts its key and commits right away, so nothing stays pending between calls.
     * setClimbingEnable and setGifGuideShown open a fresh editor through preferences.edit()
     * instead.
     */
    private SharedPreferences.Editor editor;

    private WearableSettings(Context context) {
        version = 9;
        // The store name joins a fixed prefix with the serial id reported by Tracker, so a serial
        // id of "A1" gives "settings_sync_A1", and bands with different serial ids keep separate
        // settings.
        preferences = new NamedPreferences(context, "settings_sync_" + Tracker.getDeviceSerialId());
        editor = preferences.edit();
    }

    // Always creates a new instance bound to the application context; the argument is ignored.
    public static synchronized WearableSettings getInstance(Context context) {
        return new WearableSettings(WearableApplication.getInstance().getApplicationContext());
    }

    public static void init() {
    }

    /**
     * Setters here follow one pattern: put a single value on the shared editor, then commit, which
     * writes synchronously before returning.
     */
    public void setBatteryProgress(int progress) {
        editor.putInt("key_setting_battery_progress", progress);
        editor.commit();
    }

    public int getBatteryProgress() {
        // Unset progress reads as 100 while unset level below reads as 0, so a fresh store reports
        // full progress but level zero.
        return preferences.getInt("key_setting_battery_progress", 100);
    }

    public void setBatteryLevel(int level) {
        editor.putInt("key_setting_battery_level", level);
        editor.commit();
    }

    public int getBatteryLevel() {
        return preferences.getInt("key_setting_battery_level", 0);
    }

    public void setBatteryCharging(boolean charging) {
        editor.putBoolean("key_setting_battery_charging_status", charging);
        editor.commit();
    }

    public boolean isBatteryCharging() {
        return preferences.getBoolean("key_setting_battery_charging_status", false);
    }

    public String getRomVersionInfo() {
        // Joins seven stored strings in a fixed order (main code, Uboot, bootloader, CSR, rs0,
        // rs1, rs2), separated by newlines with none after the last. Unset entries add empty
        // strings, so the result always holds exactly six newlines; the hardware version from
        // setHwVersion is not part of it.
        StringBuilder sb = new StringBuilder();
        sb.append(preferences.getString("key_setting_rom_main_code_version", "")).append("\n");
        sb.append(preferences.getString("key_setting_rom_Uboot_version", "")).append("\n");
        sb.append(preferences.getString("key_setting_rom_bootloader_version", "")).append("\n");
        sb.append(preferences.getString("key_setting_rom_csr_version", "")).append("\n");
        sb.append(preferences.getString("key_setting_rom_rs0_version", "")).append("\n");
        sb.append(preferences.getString("key_setting_rom_rs1_version", "")).append("\n");
        sb.append(preferences.getString("key_setting_rom_rs2_version", ""));
        return sb.toString();
    }

    public void setMainCodeVersion(String version) {
        editor.putString("key_setting_rom_main_code_version", version);
        editor.commit();
    }

    public String getMainCodeVersion() {
        return preferences.getString("key_setting_rom_main_code_version", "");
    }

    public void setUbootVersion(String version) {
        editor.putString("key_setting_rom_Uboot_version", version);
        editor.commit();
    }

    public String getUbootVersion() {
        return preferences.getString("key_setting_rom_Uboot_version", "");
    }

    public void setBootloaderVersion(String version) {
        editor.putString("key_setting_rom_bootloader_version", version);
        editor.commit();
    }

    public String getBootloaderVersion() {
        return preferences.getString("key_setting_rom_bootloader_version", "");
    }

    public void setCsrVersion(String version) {
        editor.putString("key_setting_rom_csr_version", version);
        editor.commit();
    }

    public String getCsrVersion() {
        return preferences.getString("key_setting_rom_csr_version", "");
    }

    public void setRs2Version(String version) {
        editor.putString("key_setting_rom_rs2_version", version);
        editor.commit();
    }

    public String getRs2Version() {
        return preferences.getString("key_setting_rom_rs2_version", "");
    }

    public void setHwVersion(String version) {
        editor.putString("key_setting_rom_hw_version", version);
        editor.commit();
    }

    public String getHwVersion() {
        return preferences.getString("key_setting_rom_hw_version", "");
    }

    public void setRs1Version(String version) {
        editor.putString("key_setting_rom_rs1_version", version);
        editor.commit();
    }

    public String getRs1Version() {
        return preferences.getString("key_setting_rom_rs1_version", "");
    }

    public void setRs0Version(String version) {
        editor.putString("key_setting_rom_rs0_version", version);
        editor.commit();
    }

    public String getRs0Version() {
        return preferences.getString("key_setting_rom_rs0_version", "");
    }

    public void setAlarmEnabled(boolean enabled) {
        editor.putBoolean("key_setting_alarm", enabled);
        editor.commit();
    }

    public boolean isAlarmEnabled() {
        return preferences.getBoolean("key_setting_alarm", true);
    }

    public void setNfcControl(boolean enabled) {
        editor.putBoolean("key_setting_nfc_control", enabled).commit();
    }

    public boolean isNfcControl() {
        return preferences.getBoolean("key_setting_nfc_control", true);
    }

    public void setAntiLossReminder(boolean enabled) {
        editor.putBoolean("key_setting_anti_loss_reminder", enabled).commit();
    }

    /**
     * Reminder switches do not share one default: anti-loss reads false when unset, while
     * sedentary and calendar read true.
     */
    public boolean isAntiLossReminder() {
        return preferences.getBoolean("key_setting_anti_loss_reminder", false);
    }

    public void setSedentaryReminder(boolean enabled) {
        editor.putBoolean("key_setting_sedentary_reminder", enabled).commit();
    }

    public boolean isSedentaryReminder() {
        return preferences.getBoolean("key_setting_sedentary_reminder", true);
    }

    public boolean isSosReminder() {
        return preferences.getBoolean("key_setting_sos_reminder", false);
    }

    public void setCalendarReminder(boolean enabled) {
        editor.putBoolean("key_setting_calendar_reminder", enabled).commit();
    }

    public boolean isCalendarReminder() {
        return preferences.getBoolean("key_setting_calendar_reminder", true);
    }

    /**
     * Constant answers, not backed by the store, so no key written here changes them.
     */
    public boolean isHeartRateSupported() {
        return true;
    }

    public boolean isSportSupported() {
        return true;
    }

    public void setNotificationApps(Set<String> apps) {
        // The key is removed and committed in one write, then the new set is put and committed in
        // a second; between the two writes a reader finds no entry and getNotificationApps returns
        // null.
        editor.remove("key_notifications_applications_ids");
        editor.commit();
        editor.putStringSet("key_notifications_applications_ids", apps).commit();
    }

    public Set<String> getNotificationApps() {
        // Returns null, not an empty set, when nothing has been stored, so callers must check for
        // null before iterating.
        return preferences.getStringSet("key_notifications_applications_ids", null);
    }

    public boolean isNotificationReminder() {
        return preferences.getBoolean("key_setting_notification_reminder", false);
    }

    public void setHomeTimeSwitcher(boolean enabled) {
        editor.putBoolean("key_setting_home_time_switcher", enabled).commit();
    }

    public boolean isHomeTimeSwitcher() {
        return preferences.getBoolean("key_setting_home_time_switcher", true);
    }

    public void setCallingAlarmSwitcher(boolean enabled) {
        // The same key is written by setCallingAlarmWatchSwitcher, so the two switcher pairs
        // always report the same value.
        editor.putBoolean("key_setting_calling_alarm_switcher", enabled).commit();
    }

    public boolean isCallingAlarmSwitcher() {
        return preferences.getBoolean("key_setting_calling_alarm_switcher", true);
    }

    public void setActivateSwitchSensitivity(int level) {
        editor.putInt("key_setting_activate_switch_with_sensitivity_level", level).commit();
    }

    public int getActivateSwitchSensitivity() {
        return preferences.getInt("key_setting_activate_switch_with_sensitivity_level", 769);
    }

    public void setBacklightTimeOut(int timeout) {
        editor.putInt("key_setting_screen_time_out", timeout).commit();
    }

    /**
     * Backlight time-out has its own key defaulting to 15; the separate screen_timeout key read by
     * getScreenTimeout defaults to 10, and writing one leaves the other unchanged.
     */
    public int getBacklightTimeOut() {
        return preferences.getInt("key_setting_screen_time_out", 15);
    }

    public void setInactivityReminderValue(int value) {
        editor.putInt("key_setting_value_inactivity_reminder", value).commit();
    }

    public int getInactivityReminderValue() {
        return preferences.getInt("key_setting_value_inactivity_reminder", 15361);
    }

    public void setInactivityReminderTime(int time) {
        editor.putInt("key_setting_value_inactivity_reminder_time", time).commit();
    }

    public int getInactivityReminderTime() {
        return preferences.getInt("key_setting_value_inactivity_reminder_time", 1187335);
    }

    public void setAntiLossValue(int value) {
        editor.putInt("key_setting_value_anti_loss", value).commit();
    }

    public int getAntiLossValue() {
        return preferences.getInt("key_setting_value_anti_loss", 2304);
    }

    public void setCallingContactIds(Set<String> ids) {
        // Same two-write replacement as setNotificationApps; getCallingContactIds returns null
        // when no set is stored.
        editor.remove("key_setting_calling_contact_ids");
        editor.commit();
        editor.putStringSet("key_setting_calling_contact_ids", ids).commit();
    }

    public Set<String> getCallingContactIds() {
        return preferences.getStringSet("key_setting_calling_contact_ids", null);
    }

    public void setCallRemindAll(boolean enabled) {
        // call_remind_all is shared with setCallRemindNone, which stores the inverse; the default
        // true means "all" until either setter runs.
        editor.putBoolean("call_remind_all", enabled);
        editor.commit();
    }

    public boolean isCallRemindAll() {
        return preferences.getBoolean("call_remind_all", true);
    }

    public void setNotifyOnWatch(boolean enabled) {
        editor.putBoolean("key_setting_notify_on_watch_switcher", enabled).commit();
    }

    public boolean isNotifyOnWatch() {
        return preferences.getBoolean("key_setting_notify_on_watch_switcher", true);
    }

    public void setMuteOnWatch(boolean enabled) {
        editor.putBoolean("key_setting_mute_on_watch_switcher", enabled).commit();
    }

    public boolean isMuteOnWatch() {
        return preferences.getBoolean("key_setting_mute_on_watch_switcher", true);
    }

    public void setCalendarMuteOnWatch(boolean enabled) {
        editor.putBoolean("key_setting_calendar_mute_on_watch_switch", enabled).commit();
    }

    public boolean isCalendarMuteOnWatch() {
        return preferences.getBoolean("key_setting_calendar_mute_on_watch_switch", true);
    }

    public void setIncomingMuteCheckBox(boolean enabled) {
        editor.putBoolean("key_setting_incoming_mute_check_box_state", enabled).commit();
    }

    public boolean isIncomingMuteCheckBox() {
        return preferences.getBoolean("key_setting_incoming_mute_check_box_state", true);
    }

    public void setIncomingMuteOnWatch(boolean enabled) {
        editor.putBoolean("key_setting_incoming_mute_on_watch_switch", enabled).commit();
    }

    public boolean isIncomingMuteOnWatch() {
        return preferences.getBoolean("key_setting_incoming_mute_on_watch_switch", true);
    }

    public void setCalendarEventsMuteCheckBox(boolean enabled) {
        editor.putBoolean("key_setting_calendar_events_mute_check_box_state", enabled).commit();
    }

    public boolean isCalendarEventsMuteCheckBox() {
        return preferences.getBoolean("key_setting_calendar_events_mute_check_box_state", true);
    }

    public void setNotifyState(boolean enabled) {
        editor.putBoolean("key_setting_notify_state", enabled).commit();
    }

    public boolean isNotifyState() {
        return preferences.getBoolean("key_setting_notify_state", true);
    }

    public void setCallingAlarmWatchSwitcher(boolean enabled) {
        // Shares its key with setCallingAlarmSwitcher, so either setter changes what both getters
        // return.
        editor.putBoolean("key_setting_calling_alarm_switcher", enabled).commit();
    }

    public boolean isCallingAlarmWatchSwitcher() {
        return preferences.getBoolean("key_setting_calling_alarm_switcher", true);
    }

    public void setSnsReminder(boolean enabled) {
        Log.i("messagelog", "setMessageOnWatch = " + enabled);
        editor.putBoolean("key_setting_sns_reminder", enabled).commit();
    }

    public boolean isSnsReminder() {
        return preferences.getBoolean("key_setting_sns_reminder", true);
    }

    public void setIncomingCall(boolean enabled) {
        editor.putBoolean("key_setting_incoming_call", enabled).commit();
    }

    public boolean isIncomingCall() {
        return preferences.getBoolean("key_setting_incoming_call", true);
    }

    public void setMessage(boolean enabled) {
        Log.i("messagelog", "setMessageOnWatchView = " + enabled);
        editor.putBoolean("key_setting_message", enabled).commit();
    }

    public boolean isMessage() {
        return preferences.getBoolean("key_setting_message", true);
    }

    public void setCallRemindNone(boolean enabled) {
        // Stores the negation in call_remind_all: setCallRemindNone(true) writes false, after
        // which isCallRemindAll() returns false and isCallRemindNone() returns true.
        editor.putBoolean("call_remind_all", !enabled);
        editor.commit();
    }

    public boolean isCallRemindNone() {
        // Negates the shared key with the same default, so an empty store gives false here and
        // true from isCallRemindAll.
        return !preferences.getBoolean("call_remind_all", true);
    }

    public void setShakeToMute(boolean enabled) {
        editor.putBoolean("key_setting_shake_to_mute_switcher", enabled).commit();
    }

    public boolean isShakeToMute() {
        return preferences.getBoolean("key_setting_shake_to_mute_switcher", false);
    }

    public Set<String> getCommVipContactIds() {
        // Returns null when no VIP set has been stored.
        return preferences.getStringSet("key_setting_comm_vip_contact_ids", null);
    }

    public void setCommVipContactIds(Set<String> ids) {
        // Removal and the new set are committed in two separate writes, the same replacement order
        // as the other contact-id setters.
        editor.remove("key_setting_comm_vip_contact_ids");
        editor.commit();
        editor.putStringSet("key_setting_comm_vip_contact_ids", ids);
        editor.commit();
    }

    /**
     * Eight menu slots, each under its own int key; unset slot N reads as N, so the defaults run 1
     * through 8.
     */
    public void setMenu1(int menu) {
        editor.putInt("key_menu1", menu).commit();
    }

    public int getMenu1() {
        return preferences.getInt("key_menu1", 1);
    }

    public void setMenu2(int menu) {
        editor.putInt("key_menu2", menu).commit();
    }

    public int getMenu2() {
        return preferences.getInt("key_menu2", 2);
    }

    public void setMenu3(int menu) {
        editor.putInt("key_menu3", menu).commit();
    }

    public int getMenu3() {
        return preferences.getInt("key_menu3", 3);
    }

    public void setMenu4(int menu) {
        editor.putInt("key_menu4", menu).commit();
    }

    public int getMenu4() {
        return preferences.getInt("key_menu4", 4);
    }

    public void setMenu5(int menu) {
        editor.putInt("key_menu5", menu).commit();
    }

    public int getMenu5() {
        return preferences.getInt("key_menu5", 5);
    }

    public void setMenu6(int menu) {
        editor.putInt("key_menu6", menu).commit();
    }

    public int getMenu6() {
        return preferences.getInt("key_menu6", 6);
    }

    public void setMenu7(int menu) {
        editor.putInt("key_menu7", menu).commit();
    }

    public int getMenu7() {
        return preferences.getInt("key_menu7", 7);
    }

    public void setMenu8(int menu) {
        editor.putInt("key_menu8", menu).commit();
    }

    public int getMenu8() {
        return preferences.getInt("key_menu8", 8);
    }

    public byte[] getMenuBytes() {
        // Builds a 9-byte array whose first byte is always 0x00, followed by slots 1 to 8; with
        // nothing stored the result is {0, 1, 2, 3, 4, 5, 6, 7, 8}. Each int is cast to byte,
        // keeping only its low 8 bits, so a stored 300 comes out as 44.
        byte[] menuBytes = new byte[]{
                0x00,
                (byte)getMenu1(),
                (byte)getMenu2(),
                (byte)getMenu3(),
                (byte)getMenu4(),
                (byte)getMenu5(),
                (byte)getMenu6(),
                (byte)getMenu7(),
                (byte)getMenu8() };
        return menuBytes;
    }

    public void setMenuBytes(byte[] menuBytes) {
        // Accepts only a 9-byte array laid out like the output of getMenuBytes; any other length
        // is ignored without error, and a null array throws NullPointerException on the length
        // check. Byte 0 is never stored.
        if (menuBytes.length == 9) {
            // Bytes widen to int with sign extension, so 0xFF is stored as -1; getMenuBytes casts
            // it back to 0xFF, so a round trip keeps the byte. Each slot commits on its own, eight
            // writes in all.
            setMenu1(menuBytes[1]);
            setMenu2(menuBytes[2]);
            setMenu3(menuBytes[3]);
            setMenu4(menuBytes[4]);
            setMenu5(menuBytes[5]);
            setMenu6(menuBytes[6]);
            setMenu7(menuBytes[7]);
            setMenu8(menuBytes[8]);
        }
    }

    public int getTheme() {
        return preferences.getInt("key_theme", 0);
    }

    public int getLight() {
        return preferences.getInt("key_light", 3);
    }

    public boolean isBlockingMode() {
        return preferences.getBoolean("blocking_mode", false);
    }

    public void setLanguage(String language) {
        editor.putString("language_settings", language).commit();
    }

    public String getLanguage() {
        // Falls back to a fixed display name when no language has been stored, which includes the
        // case where setLanguageList got fewer than 7 bytes.
        return preferences.getString("language_settings", "English (U.K)");
    }

    // Splits the data into 7-byte language codes; the first one becomes the current language.
    public void setLanguageList(byte[] data) {
        // A HashSet drops duplicate codes and keeps no order, so the stored list does not record
        // which code came first; only the current language written through setLanguage does.
        Set<String> languagelist = new HashSet<String>();
        // Integer division discards a trailing partial chunk: 16 bytes give two codes from bytes 0
        // to 13, and bytes 14 and 15 are ignored. Fewer than 7 bytes, or an empty array, stores an
        // empty set and leaves the current language unchanged.
        for (int i = 0; i < (data.length / 7); i++) {
            byte[] str = new byte[7];
            for (int j = 0; j < 7; j++) {
                str[j] = data[i * 7 + j];
            }
            // Decoded with the platform default charset; all 7 bytes are taken as they are, so any
            // padding bytes stay in the string.
            String languagestring = new String(str);
            if (i == 0) {
                // setLanguage commits on its own, so the current language is written before the
                // list is.
                setLanguage(LanguageUtil.getNameByDialCode(languagestring));
            }
            Log.d("SyncSettingsPre", "languagestring: " + languagestring.toString());
            languagelist.add(languagestring.toString());
        }
        Log.d("SyncSettingsPre", "languagelist.size: " + languagelist.size());
        // Replaces any earlier list in full, since putStringSet stores the whole set under the
        // key.
        editor.putStringSet("language_list", languagelist).commit();
    }

    public Set<String> getLanguageList() {
        return preferences.getStringSet("language_list", null);
    }

    public void setScreenTimeout(int timeout) {
        editor.putInt("screen_timeout", timeout).commit();
    }

    public int getScreenTimeout() {
        return preferences.getInt("screen_timeout", 10);
    }

    public void setWatchFaceKey(int watchFace) {
        editor.putInt("watch_face_key", watchFace).commit();
    }

    public int getWatchFaceKey() {
        return preferences.getInt("watch_face_key", 1);
    }

    public void setWatchFaceTypeKey(int watchFace) {
        editor.putInt("watch_face_type_key", watchFace).commit();
    }

    public int getWatchFaceTypeKey() {
        return preferences.getInt("watch_face_type_key", 0);
    }

    public void setGoCurrentWatchfaceType(int watchfaceType) {
        editor.putInt("go_current_watchface_type_key", watchfaceType).commit();
    }

    public int getGoCurrentWatchfaceType() {
        return preferences.getInt("go_current_watchface_type_key", 0);
    }

    public void setGoWatchfaceData(int watchfaceType, String data) {
        // The key carries the face type as a suffix, so type 3 uses "go_watchface_data_key_type3";
        // each type keeps its own string, and getGoWatchfaceData returns null for a type never
        // written.
        editor.putString("go_watchface_data_key_type"+String.valueOf(watchfaceType), data).commit();
    }
    
    public String getGoWatchfaceData(int watchfaceType ) {
        return preferences.getString("go_watchface_data_key_type"+String.valueOf(watchfaceType), null);
    }

    public void setGoWatchfaceEmotionStatus(int status) {
        editor.putInt("go_watchface_emotion_status_data_key_type", status).commit();
    }
    
    public int getGoWatchfaceEmotionStatus() {
        // Returns -1 when no status has been stored.
        return preferences.getInt("go_watchface_emotion_status_data_key_type", -1);
    }

    public void setWatchType(int watchType, int setOrDelete) {
        // One key per watch type, so type 2 uses "WatchType_2"; getWatchType reads a type never
        // written as -1.
        editor.putInt("WatchType_" + String.valueOf(watchType), setOrDelete).commit();
    }

    public int getWatchType(int watchType) {
        return preferences.getInt("WatchType_"+String.valueOf(watchType), -1);
    }

    public long getLastSportSyncTime() {
        // Returns 0 when no sync time has been stored.
        return preferences.getLong("Last_Sport_Sync_Time_Key", 0L);
    }

    public void setLastSportSyncTime(long lastSyncStamp) {
        editor.putLong("Last_Sport_Sync_Time_Key", lastSyncStamp).commit();
    }

    /**
     * Two distinct keys: key_setting_rom_CUREF_DATA here and key_setting_OTA_CUREF_DATA for
     * getOtaCurefData, so writing one leaves the other unchanged.
     */
    public String getCurefData() {
        return preferences.getString("key_setting_rom_CUREF_DATA", "");
    }

    public void setCurefData(String version) {
        editor.putString("key_setting_rom_CUREF_DATA", version).commit();
    }

    public String getFotaVersion() {
        return preferences.getString("key_setting_rom_fota_version", "");
    }

    public void setFotaVersion(String version) {
        editor.putString("key_setting_rom_fota_version", version).commit();
    }

    public String getFotaChecksum() {
        return preferences.getString("key_setting_rom_fota_checksum", "");
    }

    public void setFotaChecksum(String checksum) {
        editor.putString("key_setting_rom_fota_checksum", checksum).commit();
    }

    public void setDeviceFirstBind(boolean isFirstBind) {
        Logger.log("SyncSettingsPre", "Device bind has set :" + isFirstBind);
        editor.putBoolean("device_first_bind", isFirstBind).commit();
    }

    public boolean isDeviceFirstBind() {
        return preferences.getBoolean("device_first_bind", false);
    }

    public void setGif(boolean hasGif) {
        editor.putBoolean("gif", hasGif).commit();
    }

    public boolean isGif() {
        return preferences.getBoolean("gif", true);
    }

    public String getOtaCurefData() {
        return preferences.getString("key_setting_OTA_CUREF_DATA", "");
    }

    public void setOtaCurefData(String OtacurefData) {
        editor.putString("key_setting_OTA_CUREF_DATA", OtacurefData).commit();
    }

    public String getNotificationAppInfo() {
        return preferences.getString("key_setting_notificaiton_app_info", "");
    }

    public void setNotificationAppInfo(String notificationAppInfo) {
        editor.putString("key_setting_notificaiton_app_info", notificationAppInfo).commit();
    }

    public boolean isNotiBlePair() {
        return preferences.getBoolean("noti_ble_pair", false);
    }

    public boolean setNotiBlePair(boolean isNotiBlePair) {
        // Unlike most setters here, returns the result of commit, which is true when the write
        // reached storage.
        return editor.putBoolean("noti_ble_pair", isNotiBlePair).commit();
    }

    public Set<String> getNotiSendedSns() {
        return preferences.getStringSet("noti_sended_sns", null);
    }

    public boolean setNotiSendedSns(Set<String> notiSendedSns) {
        // Returns the result of commit as setNotiBlePair does; getNotiSendedSns gives null until a
        // set is stored.
        return editor.putStringSet("noti_sended_sns", notiSendedSns).commit();
    }

    public void setHomeTimeZoneId(String zoneId) {
        editor.putString("home_time_zone_id_key", zoneId).commit();
    }

    public String getHomeTimeZoneId() {
        // Unset reads as the fixed string "home_time_zone_id_invalid" rather than null or empty,
        // so callers can compare against it to detect that no home zone was saved.
        return preferences.getString("home_time_zone_id_key", "home_time_zone_id_invalid");
    }

    public void setTemperature(int temperature) {
        editor.putInt("temperature_key", temperature).commit();
    }

    public int getTemperature() {
        return preferences.getInt("temperature_key", 0);
    }

    public void setDailyGoalReminder(boolean enable) {
        editor.putBoolean("daily_goal_reminder_key", enable).commit();
    }

    public boolean isDailyGoalReminder() {
        return preferences.getBoolean("daily_goal_reminder_key", true);
    }

    public void setDailyGoalLastShowDialogTime(long value) {
        editor.putLong("daily_goal_last_show_dialog_time_key", value).commit();
    }

    public long getDailyGoalLastShowDialogTime() {
        return preferences.getLong("daily_goal_last_show_dialog_time_key", 0);
    }

    public Set<String> getEmotionUserList() {
        return preferences.getStringSet("emotion_user_list", null);
    }

    public void setEmotionUserList(Set<String> emotionUserList) {
        // Written directly, without the remove-then-put sequence used by the contact-id setters;
        // getEmotionUserList returns null until a set is stored.
        editor.putStringSet("emotion_user_list", emotionUserList).commit();
    }

    public void setLocationCity(String locationCity) {
        Log.i("citydebug", "saveLoacationCity city = " + locationCity);
        editor.putString("location_city_key", locationCity).commit();
    }

    public String getLocationCity() {
        // Reads the key once for the log line and again for the return value; both reads go to the
        // same store.
        Log.i("citydebug", "getLoacationCity city = " + preferences.getString("location_city_key", ""));
        return preferences.getString("location_city_key", "");
    }

    public boolean isClimbingEnable() {
        return preferences.getBoolean("climbing_enable", false);
    }
    
    public void setClimbingEnable(boolean enable) {
        // Uses a new editor from preferences.edit() instead of the shared field, so its commit
        // carries only this one change.
        preferences.edit().putBoolean("climbing_enable", enable).commit();
    }

    public void setGifGuideShown(int index, boolean shown) {
        // Only indexes 1 and 2 map to keys; any other index writes nothing.
        switch (index) {
            case 1:
                preferences.edit().putBoolean("gif_guide_st", shown).commit();
                break;
            case 2:
                preferences.edit().putBoolean("gif_guide_go", shown).commit();
                break;
            default:
                break;
        }
    }

    /**
     * Unset flags for indexes 1 and 2 read as true; any other index returns false, even after
     * setGifGuideShown was called with it, since that call stored nothing.
     */
    public boolean isGifGuideShown(int index) {
        boolean result = false;
        switch (index) {
            case 1:
                result = preferences.getBoolean("gif_guide_st", true);
                break;
            case 2:
                result = preferences.getBoolean("gif_guide_go", true);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
    // Device information strings of the bound band; Tracker clears them when the band is unbound.
    public void setSerialNumber(String serial) {
        editor.putString("key_setting_device_serial_number", serial).commit();
    }

    public String getSerialNumber() {
        // This stored string is separate from Tracker.getDeviceSerialId, which names the store
        // itself; changing it does not move the settings to another store.
        return preferences.getString("key_setting_device_serial_number", "");
    }

    public void setModelNumber(String model) {
        editor.putString("key_setting_device_model_number", model).commit();
    }

    public String getModelNumber() {
        return preferences.getString("key_setting_device_model_number", "");
    }

    public void setSoftwareVersion(String version) {
        editor.putString("key_setting_device_software_version", version).commit();
    }

    public String getSoftwareVersion() {
        return preferences.getString("key_setting_device_software_version", "");
    }

    public void setManufacturerName(String name) {
        editor.putString("key_setting_device_manufacturer_name", name).commit();
    }

    public String getManufacturerName() {
        return preferences.getString("key_setting_device_manufacturer_name", "");
    }

    /**
     * When set, the pairing guide is shown after every bind, not only on a band type's first use.
     * Unset reads as false.
     */
    public void setGuideForced(boolean forced) {
        editor.putBoolean("key_setting_guide_forced", forced).commit();
    }

    public boolean isGuideForced() {
        return preferences.getBoolean("key_setting_guide_forced", false);
    }
}
