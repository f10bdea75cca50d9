package com.obdarel.wearable.smartband2.clock.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The next date an alarm goes off on. ClockProvider keeps one instance per alarm, rewritten
 * whenever the alarm is stored. month is 0-based as in Calendar.MONTH.
 */
public final class AlarmInstance {
	public static final Uri CONTENT_URI = Uri.parse("content://" + ClockProvider.AUTHORITY + "/instances");

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_YEAR = "year";
	public static final String COLUMN_MONTH = "month";
	public static final String COLUMN_DAY = "day";
	public static final String COLUMN_HOUR = "hour";
	public static final String COLUMN_MINUTES = "minutes";
	public static final String COLUMN_ALARM_ID = "alarm_id";

	private static final String[] QUERY_COLUMNS = { COLUMN_ID, COLUMN_YEAR, COLUMN_MONTH, COLUMN_DAY,
			COLUMN_HOUR, COLUMN_MINUTES, COLUMN_ALARM_ID };

	public long id = -1;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minutes;
	public long alarmId;

	AlarmInstance() {
	}

	private AlarmInstance(Cursor c) {
		id = c.getLong(0);
		year = c.getInt(1);
		month = c.getInt(2);
		day = c.getInt(3);
		hour = c.getInt(4);
		minutes = c.getInt(5);
		alarmId = c.getLong(6);
	}

	/**
	 * The first time at or after now (to the minute, seconds dropped) at hour:minutes falling on
	 * one of the repeat days, or on any day for a one-shot alarm.
	 */
	static AlarmInstance nextInstance(long alarmId, int hour, int minutes, RepeatDays days, Calendar now) {
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minutes);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (next.before(now)) {
			next.add(Calendar.DAY_OF_YEAR, 1);
		}
		if (days.isRepeating()) {
			// Calendar.MONDAY is 2 and SUNDAY 1; the bits run Monday 0 .. Sunday 6.
			while (!days.isSet((next.get(Calendar.DAY_OF_WEEK) + 5) % 7)) {
				next.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		AlarmInstance instance = new AlarmInstance();
		instance.alarmId = alarmId;
		instance.year = next.get(Calendar.YEAR);
		instance.month = next.get(Calendar.MONTH);
		instance.day = next.get(Calendar.DAY_OF_MONTH);
		instance.hour = hour;
		instance.minutes = minutes;
		return instance;
	}

	ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_YEAR, year);
		values.put(COLUMN_MONTH, month);
		values.put(COLUMN_DAY, day);
		values.put(COLUMN_HOUR, hour);
		values.put(COLUMN_MINUTES, minutes);
		values.put(COLUMN_ALARM_ID, alarmId);
		return values;
	}

	/**
	 * The instances of one alarm, earliest first.
	 */
	public static List<AlarmInstance> getInstances(ContentResolver cr, long alarmId) {
		List<AlarmInstance> instances = new ArrayList<AlarmInstance>();
		Cursor c = cr.query(CONTENT_URI, QUERY_COLUMNS, COLUMN_ALARM_ID + " = ?",
				new String[] { Long.toString(alarmId) },
				COLUMN_YEAR + ", " + COLUMN_MONTH + ", " + COLUMN_DAY + ", " + COLUMN_HOUR + ", " + COLUMN_MINUTES);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					instances.add(new AlarmInstance(c));
				}
			} finally {
				c.close();
			}
		}
		return instances;
	}

	@Override
	public String toString() {
		return "AlarmInstance{id=" + id + ", alarmId=" + alarmId + ", " + year + "/" + (month + 1) + "/" + day
				+ " " + hour + ":" + minutes + "}";
	}
}
