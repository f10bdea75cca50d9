/*
 * Creates and maintains the SQLite file behind the survey provider, holding watch_table and
 * move_table. onCreate builds both tables on a fresh file, and onUpgrade drops and rebuilds them,
 * so an upgrade discards stored rows. The create statements use IF NOT EXISTS and the drops use IF
 * EXISTS, so they do not fail on a table that is already there or already gone.
 */
package com.obdarel.wearable.smartband2.user.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdarel.wearable.smartband2.util.Logger;

public class UserSurveyDatabaseHelper extends SQLiteOpenHelper {
	private static void createWatchTable(SQLiteDatabase db) {
		// The NOT NULL columns must be present in every inserted ContentValues or the insert
		// fails; the four reserved columns may be left out.
		db.execSQL("CREATE TABLE IF NOT EXISTS watch_table ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "bt_mac TEXT NOT NULL, "
				+ "cu_refence TEXT NOT NULL, "
				+ "watch_version TEXT NOT NULL, "
				+ "watch_app_entry_times VARCHAR(512) NOT NULL, "
				+ "watch_crash_times INTEGER NOT NULL, "
				+ "reserved_x1 INTEGER, "
				+ "reserved_x2 INTEGER, "
				+ "reserved_x3 TEXT, "
				+ "reserved_x4 TEXT);"
		);
		Logger.log("UserSurveyDatabaseHelper", "watch_table Table created");
	}
	
	private static void createMoveTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS move_table ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "imei TEXT NOT NULL, "
				+ "phone_device_name TEXT NOT NULL, "
				+ "phone_os TEXT NOT NULL, "
				+ "apk_version TEXT NOT NULL, "
				+ "apk_crash_times INTEGER NOT NULL, "
				+ "reserved_x1 INTEGER, "
				+ "reserved_x2 INTEGER, "
				+ "reserved_x3 TEXT, "
				+ "reserved_x4 TEXT);"
		);
		Logger.log("UserSurveyDatabaseHelper", "watch_table Table created");
	}

	private static void dropWatchTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS watch_table;");
		Logger.log("UserSurveyDatabaseHelper", "watch_table TABLE DROP");
	}
	
	private static void dropMoveTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS move_table;");
		Logger.log("UserSurveyDatabaseHelper", "move_table TABLE DROP");
	}

	/**
	 * Each table is dropped before it is created again, since CREATE TABLE IF NOT EXISTS would
	 * otherwise keep the old layout.
	 */
	private void recreateTables(SQLiteDatabase db) {
		dropWatchTable(db);
        createWatchTable(db);
		dropMoveTable(db);
        createMoveTable(db);
	}

	public UserSurveyDatabaseHelper(Context context) {
		super(context, "usersurvey.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createWatchTable(db);
		createMoveTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds only when either version is not 1; for example old 1 and new 2 recreates both
		// tables, while 1 and 1 leaves them as they are.
		if ((oldVersion != 1) || (newVersion != 1)) {
			Logger.log("UserSurveyDatabaseHelper",
					"WearableDatabaseHelper :: recreate Table");
			recreateTables(db);
		}
	}
}
