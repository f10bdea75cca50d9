/*
 * Opens a time picker dialog from the datetimepicker library, preset to the alarm's hour and
 * minute or to 0:00 when no alarm is passed. The chosen time goes to the given listener, and the
 * dialog is shown without a fragment tag.
 */
package com.obdarel.wearable.smartband2.clock;

import android.app.FragmentManager;

import com.android.datetimepicker.time.TimePickerDialog;
import com.obdarel.wearable.smartband2.clock.provider.Alarm;

public class TimePickerHelper {
	/**
	 * 展示一个时间选择器
	 */
	public static void showTimePicker(FragmentManager fm, Alarm alarm, TimePickerDialog.OnTimeSetListener listener, boolean is24HourMode) {
		final int hour;
		final int minutes;
		if (alarm == null) {
			hour = minutes = 0;
		} else {
			hour = alarm.hour;
			minutes = alarm.minutes;
		}
		final TimePickerDialog picker = TimePickerDialog.newInstance(listener, hour, minutes, is24HourMode);
		picker.show(fm, null);
	}
}
