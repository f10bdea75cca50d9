/*
 * Creates the two tables of clock.db on first open. alarms is keyed by an autoincrement _id.
 * alarm_instances has an alarm_id column that references alarms._id with cascading update and
 * delete. Column names come from Alarm and AlarmInstance, so the provider and the model classes
 * share one set of names.
 */
package com.obdarel.wearable.smartband2.clock.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdarel.wearable.smartband2.util.Logger;

/**
 * Opens clock.db at schema version 1 with the alarms table and the alarm_instances table, which
 * holds the next date each alarm goes off on.
 */
public class ClockDatabaseHelper extends SQLiteOpenHelper {
	static final String ALARMS_TABLE = "alarms";
	static final String INSTANCES_TABLE = "alarm_instances";

	public ClockDatabaseHelper(Context context) {
		// Version 1; onUpgrade has no steps, so raising this number leaves existing tables as they
		// are.
		super(context, "clock.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The defaults match Alarm's field defaults: enabled and vibrate are 1, and the other
		// flags and cloud_id are 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + ALARMS_TABLE + " ("
				+ Alarm.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Alarm.COLUMN_HOUR + " INTEGER NOT NULL, "
				+ Alarm.COLUMN_MINUTES + " INTEGER NOT NULL, "
				+ Alarm.COLUMN_DAYS_OF_WEEK + " INTEGER NOT NULL DEFAULT 0, "
				+ Alarm.COLUMN_ENABLED + " INTEGER NOT NULL DEFAULT 1, "
				+ Alarm.COLUMN_VIBRATE + " INTEGER NOT NULL DEFAULT 1, "
				+ Alarm.COLUMN_LABEL + " TEXT, "
				+ Alarm.COLUMN_RINGTONE + " TEXT, "
				+ Alarm.COLUMN_DELETE_AFTER_USE + " INTEGER NOT NULL DEFAULT 0, "
				+ Alarm.COLUMN_SMART_ALARM + " INTEGER NOT NULL DEFAULT 0, "
				+ Alarm.COLUMN_CLOUD_ID + " INTEGER NOT NULL DEFAULT 0);");
		// The provider deletes an alarm's instances itself before deleting the alarm, so removal
		// does not rest on this cascade alone.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + INSTANCES_TABLE + " ("
				+ AlarmInstance.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ AlarmInstance.COLUMN_YEAR + " INTEGER NOT NULL, "
				+ AlarmInstance.COLUMN_MONTH + " INTEGER NOT NULL, "
				+ AlarmInstance.COLUMN_DAY + " INTEGER NOT NULL, "
				+ AlarmInstance.COLUMN_HOUR + " INTEGER NOT NULL, "
				+ AlarmInstance.COLUMN_MINUTES + " INTEGER NOT NULL, "
				+ AlarmInstance.COLUMN_ALARM_ID + " INTEGER REFERENCES " + ALARMS_TABLE + "("
				+ Alarm.COLUMN_ID + ") ON UPDATE CASCADE ON DELETE CASCADE);");
		Logger.log("ClockDatabaseHelper", "alarm tables created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
