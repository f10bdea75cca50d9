/*
 * Opens a time picker dialog set to the alarm's hour and minute, or to 0:00 when no alarm is
 * given, and reports the chosen time to the given listener.
 */
package com.obdarel.wearable.smartband2.clock;

import android.app.FragmentManager;

import com.android.datetimepicker.time.TimePickerDialog;
import com.obdarel.wearable.smartband2.clock.provider.Alarm;

public class TimePickerHelper {
	/**
	 * 展示一个时间选择器
	 */
	public static void showTimePicker(FragmentManager fm, Alarm alarm, TimePickerDialog.OnTimeSetListener set, boolean cmdTime) {
		final int hour;
		final int minutes;
		if (alarm == null) {
			hour = minutes = 0;
		} else {
			hour = alarm.hour;
			minutes = alarm.minutes;
		}
		final TimePickerDialog picker = TimePickerDialog.newInstance(set, hour, minutes, cmdTime);
		picker.show(fm, null);
	}
}
