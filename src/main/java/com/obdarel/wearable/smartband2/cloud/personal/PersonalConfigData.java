/*
 * Holds the personal settings as public fields with getters and setters; PersonalConfigBuilder
 * fills it and toString prints it for logging. Most fields are 0 or 1 flags. antiLossOptionValue
 * is an index from 0 to 2, watchScreenWakeUp holds a signed byte value, and the two block mode
 * times are strings.
 */
package com.obdarel.wearable.smartband2.cloud.personal;

/**
 * Setters store whatever they receive, and the fields are public, so callers can also write them
 * directly. Unset ints read as 0 and unset strings as null.
 */
public class PersonalConfigData {
    /**
     * 来电提醒
     */
    public int incomingCall;

    /**
     *  闹钟提醒
     */
    public int alarm;
    /** 防丢器提醒 */
    public int antiLoss;
    /** 防丢器提醒选项 */
    public int antiLossOptionValue;
    /** 勿扰模式 */
    public int blockMode;
    /** 勿扰模式开始时间 */
    public String blockModeStartTime;
    /** 勿扰模式结束时间 */
    public String blockModeEndTime;
    /** 久坐提醒 */
    public int sedentary;
    /** 久坐提醒开始时间 */
    public int sedentaryStartTime;
    /** 久坐提醒结束时间 */
    public int sedentaryEndTime;

    /**
     * nfc control
     */
    public int nfc;
    /**
     * 日程提醒
     */
    public int calendar;

    /**
     * 通知提醒
     */
    public int notification;

    /**
     * 数据同步（手机选项）
     */
    public int syncData;

    /**
     * 仅WiFi数据同步（手机选项）
     */
    public int syncDataWifiOnly;

    /**
     * 手腕点亮
     */
    public int watchScreenWakeUp;

    /**
     * 温度单位
     */
    public int temperatureUnit;

    /**
     * 翻转静音
     */
    public int flipToMute;

    /**
     * 来电翻转静音
     */
    public int flipToMuteCalls;

    /**
     * 日程翻转静音
     */
    public int flipToMuteCalendar;

    /**
     * 每日目标提醒
     */
    public int dailyGoalReminder;

    /**
     * 此信息开关（状态提醒）
     */
    public int comunicationNotifyOnWatch;

    /**
     * 来电开关（状态提醒）
     */
    public int comunicationIncomingCalls;

    /**
     * 信息开关（状态提醒）
     */
    public int comunicationMessages;

    /**
     * VIP提醒开关（状态提醒）
     */
    public int comunicationNotifyFromVIPs;

    /**
     * 白天爬坡模式开关
     */
    public int comunicationReserved;

    /**
     * 获取来电
     */
    public int getIncomingCall() {
        // Reads 1 when the builder saw the incoming call alarm switch on, and 0 otherwise.
        return incomingCall;
    }

    /**
     * 设置来电
     */
    public void setIncomingCall(int calling_alarm) {
        this.incomingCall = calling_alarm;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getAntiLoss() {
        return antiLoss;
    }

    public void setAntiLoss(int antiLoss) {
        this.antiLoss = antiLoss;
    }

    public void setAntiLossOptionValue(int value){
        // The builder passes 0, 1 or 2, mapped from the stored codes 0, 9 and 18; any other code
        // becomes 1.
        this.antiLossOptionValue = value;
    }

    public int getBlockMode() {
        // Holds 1 when BlockTimeStore reported the mode enabled.
        return blockMode;
    }

    public void setBlockMode(int blockMode) {
        this.blockMode = blockMode;
    }

    public String getBlockModeStartTime() {
        // Copied as-is from BlockTimeStore.getStartTime, and null until set.
        return blockModeStartTime;
    }

    public void setBlockModeStartTime(String blockModeStartTime) {
        this.blockModeStartTime = blockModeStartTime;
    }

    public String getBlockModeEndTime() {
        return blockModeEndTime;
    }

    public void setBlockModeEndTime(String blockModeEndTime) {
        this.blockModeEndTime = blockModeEndTime;
    }

    public int getSedentary() {
        return sedentary;
    }

    public void setSedentary(int sedentary) {
        // The builder sets this only for BLE states 1 and 2; otherwise it keeps 0.
        this.sedentary = sedentary;
    }

    public int getSedentaryStartTime() {
        return sedentaryStartTime;
    }

    public void setSedentaryStartTime(int sedentaryStartTime) {
        // Filled from getInactivityReminderTime, the same source the builder uses for
        // sedentaryEndTime.
        this.sedentaryStartTime = sedentaryStartTime;
    }

    public int getSedentaryEndTime() {
        return sedentaryEndTime;
    }

    public void setSedentaryEndTime(int sedentaryEndTime) {
        this.sedentaryEndTime = sedentaryEndTime;
    }

    public int getNfc() {
        return nfc;
    }

    public void setNfc(int nfc) {
        this.nfc = nfc;
    }

    public int getCalendar() {
        return calendar;
    }

    public void setCalendar(int calendar) {
        this.calendar = calendar;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public int getSyncData() {
        return syncData;
    }

    public void setSyncData(int syncData) {
        // Taken from PhonePersonalState option one; syncDataWifiOnly comes from option two.
        this.syncData = syncData;
    }

    public int getSyncDataWifiOnly() {
        return syncDataWifiOnly;
    }

    public void setSyncDataWifiOnly(int syncDataWifiOnly) {
        this.syncDataWifiOnly = syncDataWifiOnly;
    }

    public int getWatchScreenWakeUp() {
        return watchScreenWakeUp;
    }

    public void setWatchScreenWakeUp(int watchScreenWakeUp) {
        // Receives a byte widened with its sign, so values the builder sets run from -128 to 127.
        this.watchScreenWakeUp = watchScreenWakeUp;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(int temperatureUnit) {
        // The builder copies the temperature setting value directly rather than mapping a boolean
        // to 1 or 0.
        this.temperatureUnit = temperatureUnit;
    }

    public int getFlipToMute() {
        return flipToMute;
    }

    public void setFlipToMute(int flipToMute) {
        // The builder fills flipToMute and flipToMuteCalls from the same mute setting, so after a
        // build both hold the same value.
        this.flipToMute = flipToMute;
    }

    public int getFlipToMuteCalls() {
        return flipToMuteCalls;
    }

    public void setFlipToMuteCalls(int flipToMuteCalls) {
        this.flipToMuteCalls = flipToMuteCalls;
    }

    public int getFlipToMuteCalendar() {
        return flipToMuteCalendar;
    }

    public void setFlipToMuteCalendar(int flipToMuteCalendar) {
        this.flipToMuteCalendar = flipToMuteCalendar;
    }

    public int getDailyGoalReminder() {
        return dailyGoalReminder;
    }

    public void setDailyGoalReminder(int dailyGoalReminder) {
        this.dailyGoalReminder = dailyGoalReminder;
    }

    public int getComunicationNotifyOnWatch() {
        return comunicationNotifyOnWatch;
    }

    public void setComunicationNotifyOnWatch(int comunicationNotifyOnWatch) {
        this.comunicationNotifyOnWatch = comunicationNotifyOnWatch;
    }

    public int getComunicationIncomingCalls() {
        return comunicationIncomingCalls;
    }

    public void setComunicationIncomingCalls(int comunicationIncomingCalls) {
        this.comunicationIncomingCalls = comunicationIncomingCalls;
    }

    public void setComunicationMessages(int comunicationMsessages) {
        this.comunicationMessages = comunicationMsessages;
    }

    public void setComunicationNotifyFromVIPs(int comunicationNotifyFromVIPS) {
        this.comunicationNotifyFromVIPs = comunicationNotifyFromVIPS;
    }

    public int getComunicationReserved() {
        // The builder fills this from the climbing enable setting as 1 or 0.
        return comunicationReserved;
    }

    public void setComunicationReserved(int comunicationReserved) {
        this.comunicationReserved = comunicationReserved;
    }

    @Override
    public String toString() {
        // Joins the fields in declaration order under the labels written here.
        // comunicationReserved is not part of the output, and unset block mode times print as
        // null.
        return "incomingCall = " + incomingCall
                +", alarm = "+alarm
                +", antiLoss = "+antiLoss
                +", antiLossOptionValue = "+antiLossOptionValue
                +", blockMode = "+blockMode
                +", blockModeStartTime = "+blockModeStartTime
                +", blockModeEndTime = "+blockModeEndTime
                +", sedentary = "+sedentary
                +", sedentaryStartTime = "+sedentaryStartTime
                +", sedentaryEndTIme = "+sedentaryEndTime
                +", nfc = "+nfc
                +", calender = "+calendar
                +", notification = "+notification
                +", syncData = "+syncData
                +", syncDataWifiOnly = "+syncDataWifiOnly
                +", watchScreenWakeUp = "+watchScreenWakeUp
                +", temperatureUnit = "+temperatureUnit
                +", flipToMute = "+flipToMute
                +", flipToMuteCalls = "+flipToMuteCalls
                +", flipToMuteCalender = "+flipToMuteCalendar
                +", dailyGoalReminder = "+dailyGoalReminder
                +", comunicationNotifyOnWatch = "+comunicationNotifyOnWatch
                +", comunicationIncomingCalls = "+comunicationIncomingCalls
                +", comunicationMsessages = "+comunicationMessages
                +", comunicationNotifyFromVIPS = "+comunicationNotifyFromVIPs;
    }
}
