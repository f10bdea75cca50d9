/*
 * Keeps NFC settings in a private SharedPreferences file whose name includes the device serial id:
 * an unlock-phone flag, a launch flag and the band's Bluetooth address. One lazily created
 * instance is shared by all callers. Each setter commits synchronously, and the getters fall back
 * to false or "".
 */
package com.obdarel.wearable.smartband2.nfc;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdarel.wearable.smartband2.tracker.Tracker;

public class NfcSettings {
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	private static NfcSettings instance;
	private static String deviceSerialId;
	private final static String KEY_SETTINGS_NFC_UNLOCK_PHONE = "key_settings_nfc_unlock_phone";
	private final static String KEY_SETTINGS_NFC_LAUNCH_APK = "key_settings_nfc_launch_apk";
	private final static String KEY_NFC_BT_ADDRESS = "key_nfc_tag_bt_address";
	
	private NfcSettings(Context context){
		// The serial id is captured when the instance is first built; later getInstance calls
		// reuse that instance, so the file stays bound to the first serial id.
		preferences = context.getSharedPreferences("nfc_settings_" + deviceSerialId, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	/**
	 * The context and serial id matter only on the first call, when the instance is created.
	 */
	public static NfcSettings getInstance(Context context){
		if (instance == null) {
			synchronized (NfcSettings.class) {
				deviceSerialId = Tracker.getDeviceSerialId();
				instance = new NfcSettings(context);
			}
		}
		return instance;
	}

	public void setNfcUnlockPhone(boolean enabled){
		editor.putBoolean(KEY_SETTINGS_NFC_UNLOCK_PHONE, enabled).commit();
	}
	
	public boolean isNfcUnlockPhone(){
		return preferences.getBoolean(KEY_SETTINGS_NFC_UNLOCK_PHONE, false); //default value is false
	}
	
	public void setNfcLaunchApk(boolean enabled){
		editor.putBoolean(KEY_SETTINGS_NFC_LAUNCH_APK, enabled).commit();
	}
	
	public boolean isNfcLaunchApk(){
		return preferences.getBoolean(KEY_SETTINGS_NFC_LAUNCH_APK, false); //default value is false
	}
	
	public void setBtAddress(String address){
		editor.putString(KEY_NFC_BT_ADDRESS, address).commit();
	}
	
	/**
	 * Returns "" when nothing was stored; the pairing activity passes this value on as the device
	 * address.
	 */
	public String getBtAddress(){
		return preferences.getString(KEY_NFC_BT_ADDRESS, "");
	}
}
