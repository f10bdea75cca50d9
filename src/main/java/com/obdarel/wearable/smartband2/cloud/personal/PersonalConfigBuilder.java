/*
 * Turns the current wearable settings, phone sync options and do-not-disturb window into a
 * PersonalConfigData. Boolean switches become 1 or 0 flags. Packed integer settings are written
 * little-endian into a four-byte buffer and read back byte by byte. The anti-loss and sedentary
 * enable flags depend on the connected watch type: type 1 reads the boolean setting, type 2 reads
 * byte 0 of the packed value, and any other type leaves them unset.
 */
package com.obdarel.wearable.smartband2.cloud.personal;

import android.content.Context;
import android.util.Log;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.blocking.BlockTimeStore;
import com.obdarel.wearable.smartband2.cloud.PhonePersonalState;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PersonalConfigBuilder {
	/**
	 * 创建个人设置项实体类
	 */
	public static PersonalConfigData buildPersonalConfig(Context context){
		Log.i("PersonalConfigUtil", "needUploadPersonalConfig");
        WearableSettings mWearableSettings = WearableSettings.getInstance(context);
        PhonePersonalState phonePersonalState = new PhonePersonalState(context);
        BlockTimeStore blockTimeStore = BlockTimeStore.getInstance(context);

        PersonalConfigData datas = new PersonalConfigData();

        // 来电提醒和闹钟提醒
        datas.setIncomingCall(mWearableSettings.isCallingAlarmSwitcher() == true ? 1
                : 0);
        datas.setAlarm(mWearableSettings.isAlarmEnabled() == true ? 1 : 0);
        // 防丢器
        int antiLossValue = mWearableSettings.getAntiLossValue();
        // Little-endian order puts the lowest byte at index 0. For example, 0x0901 gives byte 0 =
        // 1 (the enable flag) and byte 1 = 9 (the option).
        ByteBuffer antiLossBuffer = ByteBuffer.allocate(4);
        antiLossBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The int view takes the buffer's little-endian order because the order was set before the
        // view was created.
        antiLossBuffer.asIntBuffer().put(antiLossValue);
        byte[] antiLossWearable = { antiLossBuffer.get(0),
                antiLossBuffer.get(1) };
        // The watch type is read again for each branch instead of being cached.
        if (1 == BleStateManager.getInstance().getCurrentWatchType()) {
            datas.setAntiLoss(mWearableSettings.isAntiLossReminder() == true ? 1
                    : 0); // 防丢器提醒开启还是关闭
        } else if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
            // On type 2 watches only a low byte of exactly 1 counts as enabled. Any other byte
            // value reads as off.
            boolean antiLossReminderEnable = antiLossWearable[0] == 1 ? true
                    : false;
            datas.setAntiLoss(antiLossReminderEnable == true ? 1 : 0);
        }
        // Bytes are signed, so option bytes of 128 or more become negative here and fall to the
        // default case.
        int antiLossOptionValue = antiLossWearable[1];
        // Maps the stored option byte to a level: 0→0, 9→1, 18→2. Using the example above, 9 maps
        // to 1.
        switch (antiLossOptionValue) {
            case 0:
                antiLossOptionValue = 0;
                break;
            case 9:
                antiLossOptionValue = 1;
                break;
            case 18:
                antiLossOptionValue = 2;
                break;
            default:
                antiLossOptionValue = 1;// 默认为中
                break;
        }
        datas.setAntiLossOptionValue(antiLossOptionValue); // 防丢器提醒选项
        // 勿扰模式
        datas.setBlockMode((blockTimeStore.isEnabled() == true) ? 1 : 0);
        datas.setBlockModeStartTime(blockTimeStore.getStartTime());
        datas.setBlockModeEndTime(blockTimeStore.getEndTime());
        
        // 久坐提醒
        int sedentaryValue = mWearableSettings.getInactivityReminderValue();
        ByteBuffer sedentaryBuffer = ByteBuffer.allocate(4);
        sedentaryBuffer.order(ByteOrder.LITTLE_ENDIAN);
        sedentaryBuffer.asIntBuffer().put(sedentaryValue);
        // Only byte 0 is read. On type 2 watches it becomes the sedentary enable flag, and higher
        // bytes are ignored.
        byte[] sedentaryWearable = { sedentaryBuffer.get(0) };
        
        // 久坐提醒
        if (1 == BleStateManager.getInstance().getCurrentWatchType()) {
            datas.setSedentary(mWearableSettings.isSedentaryReminder() == true ? 1
                    : 0); // 久坐提醒开启还是关闭
        } else if ( 2 == BleStateManager.getInstance().getCurrentWatchType()) {
            boolean sedentaryReminderEnable = sedentaryWearable[0] == 1 ? true
                    : false;
            datas.setSedentary(sedentaryReminderEnable == true ? 1 : 0);
        }
        // The start and end fields both take their value from the same reminder-time getter.
        datas.setSedentaryStartTime(mWearableSettings.getInactivityReminderTime()); // 久坐提醒开始时间
        datas.setSedentaryEndTime(mWearableSettings.getInactivityReminderTime()); // 久坐提醒结束时间
        // nfc
        datas.setNfc(mWearableSettings.isNfcControl() == true ? 1 : 0);

        // 日历
        datas.setCalendar(mWearableSettings.isCalendarReminder() == true ? 1
                : 0);

        // 通知
        datas.setNotification(mWearableSettings.isNotifyState() == true ? 1 : 0);

        // 数据同步（手机选项）
        datas.setSyncData(phonePersonalState.isPhoneOptionOne() == true ? 1 : 0);

        datas.setSyncDataWifiOnly(phonePersonalState.isPhoneOptionTwo() == true ? 1 : 0);

        // 手腕点亮
        byte[] watchScreenWakeUpValueAll = new byte[2];
        // The sensitivity is split like the other packed values. Byte 0 is stored in the config,
        // and byte 1 is only logged.
        int activateSwitchSensitivity = mWearableSettings.getActivateSwitchSensitivity();
        ByteBuffer wakeUpBuffer = ByteBuffer.allocate(4);
        wakeUpBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // putInt advances the buffer's position, but the reads below use absolute indexes, so they
        // still start from index 0.
        wakeUpBuffer.putInt(activateSwitchSensitivity);
        watchScreenWakeUpValueAll[0] = wakeUpBuffer.get(0);
        datas.setWatchScreenWakeUp(watchScreenWakeUpValueAll[0]);
        Logger.debug("Personal", "insertCloudPersonalConfigsInfo value[0] " + watchScreenWakeUpValueAll[0]);
        // This byte is logged but not stored in the config.
        watchScreenWakeUpValueAll[1] = wakeUpBuffer.get(1);
        Logger.debug("Personal", "insertCloudPersonalConfigsInfo value[1] " + watchScreenWakeUpValueAll[1]);

        // 温度
        datas.setTemperatureUnit(mWearableSettings.getTemperature());

        // 翻转静音
        datas.setFlipToMute(mWearableSettings.isMuteOnWatch() == true ? 1 : 0);

        // 来电翻转静音
        datas.setFlipToMuteCalls(mWearableSettings.isMuteOnWatch() == true ? 1 : 0);

        // 日程翻转静音
        datas.setFlipToMuteCalendar(mWearableSettings.isCalendarMuteOnWatch() == true ? 1 : 0);

        // 每日目标提醒
        datas.setDailyGoalReminder(mWearableSettings.isDailyGoalReminder() == true ? 1 : 0);

        // 此信息开关（状态提醒）
        datas.setComunicationNotifyOnWatch(mWearableSettings.isNotifyOnWatch() == true ? 1 : 0);

        // 来电开关（状态提醒）
        datas.setComunicationIncomingCalls(mWearableSettings.isCallingAlarmWatchSwitcher() == true ? 1 : 0);

        // 信息开关（状态提醒）
        datas.setComunicationMessages(mWearableSettings.isSnsReminder() == true ? 1 : 0);

        // VIP提醒开关（状态提醒）
        datas.setComunicationNotifyFromVIPs(mWearableSettings.isCallRemindNone() == true ? 1 : 0);

        // 白天爬坡模式开关
        datas.setComunicationReserved(mWearableSettings.isClimbingEnable() == true ? 1 : 0);

		// Fields for watch types other than 1 or 2 keep whatever default PersonalConfigData gives
		// them.
		return datas;
	}

}
