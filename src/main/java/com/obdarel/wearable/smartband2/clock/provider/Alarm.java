/*
 * Maps one row of the alarms table to public fields and back. The private cursor constructor reads
 * columns by position, so its order must match QUERY_COLUMNS, and toValues writes every column but
 * _id. The static helpers wrap ContentResolver calls on CONTENT_URI. getAlarms queries and builds
 * objects, addAlarm inserts and copies the new id back, and updateAlarm and deleteAlarm address
 * one row by id and refuse id -1.
 */
package com.obdarel.wearable.smartband2.clock.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One alarm of the app's alarm store (ClockProvider). AlarmSyncService sends them to the band,
 * AlarmSync adds the cloud's ones and AlarmClockFragment edits them.
 */
public final class Alarm {
	public static final Uri CONTENT_URI = Uri.parse("content://" + ClockProvider.AUTHORITY + "/alarms");

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_HOUR = "hour";
	public static final String COLUMN_MINUTES = "minutes";
	public static final String COLUMN_DAYS_OF_WEEK = "daysofweek";
	public static final String COLUMN_ENABLED = "enabled";
	public static final String COLUMN_VIBRATE = "vibrate";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_RINGTONE = "ringtone";
	public static final String COLUMN_DELETE_AFTER_USE = "delete_after_use";
	public static final String COLUMN_SMART_ALARM = "smart_alarm";
	public static final String COLUMN_CLOUD_ID = "cloud_id";

	/**
	 * Order matters: the cursor constructor reads index 0 as _id through index 10 as cloud_id.
	 */
	private static final String[] QUERY_COLUMNS = { COLUMN_ID, COLUMN_HOUR, COLUMN_MINUTES,
			COLUMN_DAYS_OF_WEEK, COLUMN_ENABLED, COLUMN_VIBRATE, COLUMN_LABEL, COLUMN_RINGTONE,
			COLUMN_DELETE_AFTER_USE, COLUMN_SMART_ALARM, COLUMN_CLOUD_ID };

	/**
	 * Sorts by time of day, with ties broken by id: 07:00 comes before 07:30, and two 07:00 alarms
	 * keep the order in which they were inserted.
	 */
	private static final String DEFAULT_SORT_ORDER = COLUMN_HOUR + ", " + COLUMN_MINUTES + ", " + COLUMN_ID;

	/** -1 until the alarm is stored. */
	public long id = -1;
	/** 0 for an alarm made on the phone. */
	public long cloudId;
	public boolean enabled = true;
	public int hour;
	public int minutes;
	/**
	 * Starts with no days set.
	 */
	public RepeatDays repeatDays = new RepeatDays(0);
	public boolean smartAlarmEnabled;
	public boolean vibrate = true;
	public String label = "";
	public boolean deleteAfterUse;
	public Uri alert;

	/**
	 * A new alarm is enabled, one-shot, at the current time.
	 */
	public Alarm() {
		Calendar now = Calendar.getInstance();
		hour = now.get(Calendar.HOUR_OF_DAY);
		minutes = now.get(Calendar.MINUTE);
	}

	/**
	 * Booleans are stored as integers, and any nonzero value reads as true.
	 */
	private Alarm(Cursor c) {
		id = c.getLong(0);
		hour = c.getInt(1);
		minutes = c.getInt(2);
		repeatDays = new RepeatDays(c.getInt(3));
		enabled = c.getInt(4) != 0;
		vibrate = c.getInt(5) != 0;
		label = c.getString(6);
		String ringtone = c.getString(7);
		// A null ringtone column stays a null alert rather than being parsed.
		alert = ringtone == null ? null : Uri.parse(ringtone);
		deleteAfterUse = c.getInt(8) != 0;
		smartAlarmEnabled = c.getInt(9) != 0;
		cloudId = c.getLong(10);
	}

	/**
	 * _id is left out, so an insert lets the database assign it and an update never changes it.
	 */
	ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_HOUR, hour);
		values.put(COLUMN_MINUTES, minutes);
		values.put(COLUMN_DAYS_OF_WEEK, repeatDays.getBits());
		values.put(COLUMN_ENABLED, enabled ? 1 : 0);
		values.put(COLUMN_VIBRATE, vibrate ? 1 : 0);
		values.put(COLUMN_LABEL, label);
		values.put(COLUMN_RINGTONE, alert == null ? null : alert.toString());
		values.put(COLUMN_DELETE_AFTER_USE, deleteAfterUse ? 1 : 0);
		values.put(COLUMN_SMART_ALARM, smartAlarmEnabled ? 1 : 0);
		values.put(COLUMN_CLOUD_ID, cloudId);
		return values;
	}

	/**
	 * The alarms matching selection (null for all), earliest time of day first.
	 */
	public static List<Alarm> getAlarms(ContentResolver cr, String selection, String... selectionArgs) {
		List<Alarm> alarms = new ArrayList<Alarm>();
		Cursor c = cr.query(CONTENT_URI, QUERY_COLUMNS, selection,
				selectionArgs == null || selectionArgs.length == 0 ? null : selectionArgs, DEFAULT_SORT_ORDER);
		// A null cursor yields an empty list.
		if (c != null) {
			try {
				while (c.moveToNext()) {
					alarms.add(new Alarm(c));
				}
			} finally {
				c.close();
			}
		}
		return alarms;
	}

	/**
	 * Stores a new alarm and gives it its id.
	 */
	public static Alarm addAlarm(ContentResolver cr, Alarm alarm) {
		Uri uri = cr.insert(CONTENT_URI, alarm.toValues());
		// On a failed insert the provider returns null and the id stays -1, so updateAlarm and
		// deleteAlarm later refuse this alarm.
		if (uri != null) {
			alarm.id = ContentUris.parseId(uri);
		}
		return alarm;
	}

	public static boolean updateAlarm(ContentResolver cr, Alarm alarm) {
		if (alarm.id == -1) {
			return false;
		}
		// True only when exactly one row changed.
		return cr.update(ContentUris.withAppendedId(CONTENT_URI, alarm.id), alarm.toValues(), null, null) == 1;
	}

	public static boolean deleteAlarm(ContentResolver cr, long alarmId) {
		// -1 marks an alarm never stored, so no request is made.
		if (alarmId == -1) {
			return false;
		}
		return cr.delete(ContentUris.withAppendedId(CONTENT_URI, alarmId), null, null) == 1;
	}

	@Override
	public String toString() {
		return "Alarm{id=" + id + ", cloudId=" + cloudId + ", enabled=" + enabled + ", " + hour + ":" + minutes
				+ ", " + repeatDays + ", smart=" + smartAlarmEnabled + ", vibrate=" + vibrate + ", label=" + label
				+ ", deleteAfterUse=" + deleteAfterUse + ", alert=" + alert + "}";
	}
}
