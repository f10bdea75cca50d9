/*
 * Serves alarms and alarm instances from clock.db through four URIs: a collection and a single row
 * by id for each table. tableOf and whereOf turn a matched URI into a table and a selection.
 * Writes run in a transaction that also keeps alarm_instances in step: inserting or updating
 * alarms recomputes each affected alarm's next instance, and deleting alarms first removes their
 * instances. After a write that changed rows, notifyChanged tells observers of the URI and
 * broadcasts ALARM_CHANGED_ACTION.
 */
package com.obdarel.wearable.smartband2.clock.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's alarm store: alarms and their next instances in clock.db. Every change of the alarms
 * rewrites their instances and sends ALARM_CHANGED_ACTION, which AlarmSyncService waits for to
 * send the alarms to the band.
 */
public class ClockProvider extends ContentProvider {
	private static final String TAG = "ClockProvider";

	public static final String AUTHORITY = "com.obdarel.wearable.smartband2.clock";
	public static final String ALARM_CHANGED_ACTION = "com.jrcom.wearable.smartband2.clock.alarm_changed";

	/**
	 * Match codes. The even codes are single-row URIs whose last path segment is a row id.
	 */
	private static final int ALARMS = 1;
	private static final int ALARMS_ID = 2;
	private static final int INSTANCES = 3;
	private static final int INSTANCES_ID = 4;

	/**
	 * A # in a pattern matches a numeric segment, so alarms/5 matches ALARMS_ID.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, "alarms", ALARMS);
		uriMatcher.addURI(AUTHORITY, "alarms/#", ALARMS_ID);
		uriMatcher.addURI(AUTHORITY, "instances", INSTANCES);
		uriMatcher.addURI(AUTHORITY, "instances/#", INSTANCES_ID);
	}

	private ClockDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new ClockDatabaseHelper(getContext());
		return true;
	}

	private static String tableOf(int match, Uri uri) {
		switch (match) {
		case ALARMS:
		case ALARMS_ID:
			return ClockDatabaseHelper.ALARMS_TABLE;
		case INSTANCES:
		case INSTANCES_ID:
			return ClockDatabaseHelper.INSTANCES_TABLE;
		default:
			// Unmatched URIs arrive as NO_MATCH and fail here, so query, update and delete reject
			// them before touching the database.
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	/**
	 * For an item URI, narrows the caller's selection to that row.
	 */
	private static String whereOf(int match, Uri uri, String selection) {
		if (match == ALARMS_ID || match == INSTANCES_ID) {
			// For alarms/5 with selection "enabled=1" this gives "_id=5 AND (enabled=1)"; the
			// parentheses keep an OR in the selection from escaping the id test.
			String idWhere = "_id=" + ContentUris.parseId(uri);
			return selection == null ? idWhere : idWhere + " AND (" + selection + ")";
		}
		return selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = uriMatcher.match(uri);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableOf(match, uri));
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, whereOf(match, uri, selection), selectionArgs, null, null,
				sortOrder);
		// Lets observers of the cursor hear a later notifyChange for this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case ALARMS:
			return "vnd.android.cursor.dir/alarms";
		case ALARMS_ID:
			return "vnd.android.cursor.item/alarms";
		case INSTANCES:
			return "vnd.android.cursor.dir/instances";
		case INSTANCES_ID:
			return "vnd.android.cursor.item/instances";
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = uriMatcher.match(uri);
		// Only collection URIs take inserts; alarms/5 is rejected.
		if (match != ALARMS && match != INSTANCES) {
			throw new IllegalArgumentException("Cannot insert into URL " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id;
		db.beginTransaction();
		try {
			id = db.insert(tableOf(match, uri), null, values);
			// Only a new alarm gets an instance computed; an insert into instances writes just
			// that row.
			if (id != -1 && match == ALARMS) {
				List<Long> ids = new ArrayList<Long>();
				ids.add(id);
				// An exception in writeInstances skips setTransactionSuccessful, so endTransaction
				// rolls back the alarm insert as well.
				writeInstances(db, ids);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// db.insert returns -1 on failure; then no notification is sent and null is returned,
		// which Alarm.addAlarm treats as no id.
		if (id == -1) {
			Logger.warn(TAG, "insert failed " + uri);
			return null;
		}
		notifyChanged(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = uriMatcher.match(uri);
		String table = tableOf(match, uri);
		String where = whereOf(match, uri, selection);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			// Ids are read before the update because the update may change the columns the
			// selection tests: with selection "enabled=1" and values enabled=0, a read afterwards
			// would find no rows.
			List<Long> ids = (match == ALARMS || match == ALARMS_ID) ? queryIds(db, table, where, selectionArgs) : null;
			count = db.update(table, values, where, selectionArgs);
			if (ids != null) {
				// Runs after the update, so the next instance uses the new hour, minutes and days.
				writeInstances(db, ids);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Nothing matched means no notification and no broadcast.
		if (count > 0) {
			notifyChanged(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = uriMatcher.match(uri);
		String table = tableOf(match, uri);
		String where = whereOf(match, uri, selection);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			if (match == ALARMS || match == ALARMS_ID) {
				// Each alarm's instances are deleted before the alarms themselves, inside the same
				// transaction.
				for (Long id : queryIds(db, table, where, selectionArgs)) {
					db.delete(ClockDatabaseHelper.INSTANCES_TABLE, AlarmInstance.COLUMN_ALARM_ID + " = ?",
							new String[] { id.toString() });
				}
			}
			count = db.delete(table, where, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChanged(uri);
		}
		return count;
	}

	private static List<Long> queryIds(SQLiteDatabase db, String table, String where, String[] whereArgs) {
		List<Long> ids = new ArrayList<Long>();
		// The cursor is closed in finally even if reading fails.
		Cursor c = db.query(table, new String[] { "_id" }, where, whereArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/**
	 * Replaces the instances of each alarm with its next one from now.
	 */
	private static void writeInstances(SQLiteDatabase db, List<Long> alarmIds) {
		// One now for all alarms, so every instance is computed against the same moment.
		Calendar now = Calendar.getInstance();
		for (Long alarmId : alarmIds) {
			String[] args = new String[] { alarmId.toString() };
			// Deleting first keeps at most one instance per alarm; an alarm row that no longer
			// exists is left with none.
			db.delete(ClockDatabaseHelper.INSTANCES_TABLE, AlarmInstance.COLUMN_ALARM_ID + " = ?", args);
			Cursor c = db.query(ClockDatabaseHelper.ALARMS_TABLE, new String[] { Alarm.COLUMN_HOUR,
					Alarm.COLUMN_MINUTES, Alarm.COLUMN_DAYS_OF_WEEK }, Alarm.COLUMN_ID + " = ?", args, null, null, null);
			try {
				// moveToFirst is false when the alarm row is gone, and then nothing is inserted.
				if (c.moveToFirst()) {
					AlarmInstance instance = AlarmInstance.nextInstance(alarmId, c.getInt(0), c.getInt(1),
							new RepeatDays(c.getInt(2)), now);
					db.insert(ClockDatabaseHelper.INSTANCES_TABLE, null, instance.toValues());
				}
			} finally {
				c.close();
			}
		}
	}

	private void notifyChanged(Uri uri) {
		// notifyChange reaches content observers of the URI; the broadcast reaches receivers of
		// ALARM_CHANGED_ACTION.
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().sendBroadcast(new Intent(ALARM_CHANGED_ACTION));
	}
}
