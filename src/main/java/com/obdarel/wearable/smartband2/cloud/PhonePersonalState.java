/*
 * Packs the band's feature switches and two phone-side switches into one integer bitmask for the
 * cloud profile, and exposes each switch as a getter. The constructor stores both preference
 * objects in static fields, so every instance and the static isOptionEight share whatever the
 * latest construction loaded; getPhoneStateValue returns 0 until an instance has been built.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.util.Log;

import com.obdarel.wearable.smartband2.preference.CloudSyncPreferences;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

public class PhonePersonalState {

    private static WearableSettings generalPreferences;
    private static CloudSyncPreferences phonePreferences;

    public PhonePersonalState(Context context){
        generalPreferences = WearableSettings.getInstance(context);
        phonePreferences = CloudSyncPreferences.getInstance(context);
    }



    /*
     * 格式参考CloudProfile 1：运动功能开启状态  2：心率功能开启状态      3：来电提醒状态    
     * 4：闹钟提醒开关状态  5：防丢提醒状态   6：勿扰模式状态
     * 7：久坐提醒状态     8：SOS呼救功能状态 9：NFC控制开关状态
     * 10：日历提醒开关     11：始终开启
     * 
     * phonePreferences:
     * 12：吸屏开关     13：WIFI开关
     */
    public int getPhoneStateValue()
    {
        // Bits by option: one to ten take 0x0001 to 0x0200 in order, eleven 0x0400, the phone
        // master and wifi switches 0x0800 and 0x1000. For example, with only sport and wifi on the
        // result is 0x0001 | 0x0400 | 0x1000 = 0x1401, which is 5121.
        int ret = 0;
        Log.d("PhonePersonalSettingState", "getCurPhoneStateValue");
        
        // Both preference objects must be present; if either is null no getter runs and the mask
        // is 0, without even the always-on bit.
        if(generalPreferences == null ||phonePreferences == null)
            return ret;

        if (isOptionOne())
            ret |= 0x0001;
        if (isOptionTwo())
            ret |= 0x0002;
        if (isOptionThree())
            ret |= 0x0004;
        if (isOptionFour())
            ret |= 0x0008;
        if (isOptionFive())
            ret |= 0x0010;
        if (isOptionSix())
            ret |= 0x0020;
        if (isOptionSeven())
            ret |= 0x0040;
        if (isOptionEight())
            ret |= 0x0080;
        if (isOptionNine())
            ret |= 0x0100;
        if (isOptionTen())
            ret |= 0x0200;
        // isOptionEleven always returns true, so 0x0400 is always set.
        if (isOptionEleven())
            ret |= 0x0400;
        if (isPhoneOptionOne())
            ret |= 0x0800;
        if (isPhoneOptionTwo())
            ret |= 0x1000;

        Log.d("PhonePersonalSettingState", "getCurPhoneStateValue ret = " + ret);
        return ret;

    }

    public boolean isOptionOne() {// sport
        return generalPreferences.isSportSupported();
    }

    public boolean isOptionTwo() {//heart rate
        return generalPreferences.isHeartRateSupported();
    }

    public boolean isOptionThree() {//call
        return generalPreferences.isCallingAlarmSwitcher();
    }

    public boolean isOptionFour() {//alarm
        return generalPreferences.isAlarmEnabled();
    }

    public boolean isOptionFive() {//loss
        return generalPreferences.isAntiLossReminder();
    }

    public boolean isOptionSix() {//blocking
        return generalPreferences.isBlockingMode();
    }

    public boolean isOptionSeven() {//sedentary
        return generalPreferences.isSedentaryReminder();
    }

    /**
     * Static while the other getters are instance methods; it reads the static field, so it can be
     * called without an instance but only after one has been constructed.
     */
    public static boolean isOptionEight() {//sos
        return generalPreferences.isSosReminder();
    }

    public boolean isOptionNine() {//nfc
        return generalPreferences.isNfcControl();
    }

    public boolean isOptionTen() {//Calendar
        return generalPreferences.isCalendarReminder();
    }

    public boolean isOptionEleven() {//mis, always reported as on
        generalPreferences.isNotificationReminder();
        return true;
    }

    //from phone preferences
    public boolean isPhoneOptionOne() {//master
        return phonePreferences.isMasterControl();
    }
    
    /**
     * Writes straight to CloudSyncPreferences through the shared static field, so like the getters
     * it needs a constructed instance.
     */
    public void setPhoneOptionOne(boolean flag){
    	phonePreferences.setMasterControl(flag);
    }
    
    public boolean isPhoneOptionTwo() {//wifi
        return phonePreferences.isWifiControl();
    }

    public void setPhoneOptionTwo(boolean flag){
    	phonePreferences.setWifiControl(flag);
    }
}
