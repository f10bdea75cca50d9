/*
 * Builds and maintains the SQLite schema that stores the band's activity, sleep, heart-rate,
 * workout, wallpaper, achievement and emotion records. On a fresh database or a downgrade, every
 * table is dropped and recreated from its create method, which wipes its rows. On an upgrade, each
 * table is instead rebuilt as a "_temp" copy from the same create method and handed to
 * migrateTable. That method keeps the live table if its stored schema text already matches.
 * Otherwise it copies the rows across, fills columns the old table lacks with per-column defaults,
 * and swaps the copy in. The timestamp view and the dashboard index are rebuilt after the tables
 * they depend on.
 */
package com.obdarel.wearable.smartband2.cloud.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.Logger;

/**
 * SQLiteOpenHelper subclass: Android calls onCreate, onUpgrade or onDowngrade when the database is
 * opened and has no schema yet, or its stored version differs from the one passed to super, here
 * 14.
 */
public class WearableDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Package-private static array of three drawable resource ids, every entry the same orange
     * color wallpaper.
     */
    static final int[] defaultWallpapers = new int[]{R.drawable.default_color_wallpaper_orange, R.drawable.default_color_wallpaper_orange, R.drawable.default_color_wallpaper_orange};

    /**
     * The name is pasted into the SQL unquoted, so it must be a plain identifier. IF EXISTS makes
     * this a no-op for a missing table. Each create call follows a drop, so CREATE TABLE IF NOT
     * EXISTS then builds the current schema instead of keeping an older one.
     */
    public static void dropTable(SQLiteDatabase db, String tableName) {
        String stmt = "DROP TABLE IF EXISTS " + tableName + ";";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tableName + " TABLE DROP");
    }

    /**
     * The table name is a parameter so the same DDL builds both the live table and its "_temp"
     * copy, and migrateTable relies on the two giving identical text apart from the name. CHECK
     * clauses make an insert fail when time_end is before start_time or any of steps, Calories,
     * distance or durations is negative.
     */
    private static void createTimelineTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "state TEXT NOT NULL, " + "start_time INTEGER NOT NULL, " + "time_end INTEGER NOT NULL CHECK(time_end >= start_time), " + "steps INTEGER NOT NULL CHECK(steps >= 0), " + "Calories INTEGER NOT NULL CHECK(Calories >= 0), " + "distance INTEGER NOT NULL CHECK(distance >= 0), " + "durations INTEGER NOT NULL CHECK(durations >= 0), " + "value_min INTEGER NOT NULL, " + "value_max INTEGER NOT NULL, " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "dirty INTEGER NOT NULL, " + "request_id TEXT, " + "sleep_awake INTEGER NOT NULL, " + "sleep_light INTEGER NOT NULL, " + "sleep_deep INTEGER NOT NULL, " + "watch_type INTEGER , " + "xinfo1 INTEGER, " + "xinfo2 INTEGER, " + "xinfo3 TEXT, " + "xinfo4 TEXT);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * Sport detail rows each cover a span from timestamp to time_end. CHECK clauses reject a
     * time_end earlier than timestamp and negative Calories, steps, distance or durations.
     * timestamp_view also reads this table's timestamp column.
     */
    private static void createSportDetailTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "sport_type TEXT NOT NULL, " + "Calories REAL NOT NULL CHECK(Calories >= 0), " + "speed_average REAL NOT NULL, " + "strength TEXT NOT NULL, " + "timestamp INTEGER NOT NULL , " + "time_end INTEGER NOT NULL CHECK(time_end >= timestamp), " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "steps INTEGER NOT NULL CHECK(steps >= 0), " + "distance REAL NOT NULL CHECK(distance >= 0), " + "durations INTEGER NOT NULL CHECK(durations >= 0), " + "workout_flag INTEGER NOT NULL, " + "dirty INTEGER NOT NULL, " + "request_id TEXT, " + "data_type INTEGER NOT NULL, " + "watch_type INTEGER , " + "xinfo1 INTEGER, " + "xinfo2 INTEGER, " + "xinfo3 TEXT, " + "xinfo4 TEXT);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * Unlike most tables here, xinfo1 and xinfo2 are NOT NULL, so every insert must supply them.
     * upgradeSportSummaryTable fills them with '' when the old table lacks them.
     */
    private static void createSportSummaryTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "sport_type TEXT NOT NULL, " + "timestamp INTEGER NOT NULL, " + "date TEXT NOT NULL, " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "totalSteps INTEGER NOT NULL, " + "totalCalories REAL NOT NULL, " + "totalDistance REAL NOT NULL, " + "totalDurations INTEGER NOT NULL, " + "tatalIntensity TEXT NOT NULL, " + "xinfo1 INTEGER NOT NULL, " + "xinfo2 INTEGER NOT NULL, " + "xinfo3 TEXT, " + "xinfo4 TEXT);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * SleepDetail also feeds timestamp_view, so its usr_id and timestamp columns must stay for the
     * view to build. time_end may equal timestamp but may not be smaller.
     */
    private static void createSleepDetailTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "timestamp INTEGER NOT NULL , " + "time_end INTEGER NOT NULL CHECK(time_end >= timestamp), " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "date TEXT NOT NULL, " + "state INTEGER NOT NULL, " + "efficiency REAL NOT NULL, " + "dirty INTEGER NOT NULL, " + "request_id TEXT, " + "data_type INTEGER NOT NULL, " + "watch_type INTEGER, " + "xinfo1 INTEGER, " + "xinfo2 INTEGER, " + "xinfo3 TEXT, " + "xinfo4 TEXT);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * Summary rows have no CHECK clauses, so negative minute values are stored as given.
     */
    private static void createSleepSummaryTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "timestamp INTEGER NOT NULL, " + "date TEXT NOT NULL, " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "sleep_minutes REAL NOT NULL, " + "restless_minutes REAL NOT NULL, " + "fall_asleep_minutes REAL NOT NULL, " + "awake_minutes REAL NOT NULL, " + "xinfo1 INTEGER, " + "xinfo2 INTEGER, " + "xinfo3 TEXT, " + "xinfo4 TEXT);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * start_time_s is UNIQUE, so a second row with the same start fails instead of adding a
     * duplicate. end_time_s must be strictly greater, so a zero-length span such as 100 to 100 is
     * rejected.
     */
    private static void createSleepDurationTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "start_time_s INTEGER NOT NULL UNIQUE, " + "end_time_s INTEGER NOT NULL CHECK(end_time_s > start_time_s), " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "dirty INTEGER NOT NULL);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * check_time is UNIQUE across all users in this table, so two readings at the same instant
     * cannot both be stored. WATCH_TYPE is upper case here; SQLite column names are
     * case-insensitive, so SQL that names watch_type still resolves to it.
     */
    private static void createHealthHeartRateTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "check_time INTEGER NOT NULL UNIQUE, " + "type TEXT NOT NULL, " + "value INTEGER NOT NULL CHECK(value >= 0), " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "dirty INTEGER NOT NULL, " + "request_id TEXT, " + "data_type INTEGER NOT NULL, " + "WATCH_TYPE INTEGER , " + "xinfo1 INTEGER, " + "xinfo2 INTEGER);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * Same UNIQUE check_time rule as the per-reading table. end_time and average may be NULL,
     * while maxvalue and minvalue are required.
     */
    private static void createHealthHeartRateSummaryTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "check_time INTEGER NOT NULL UNIQUE, " + "end_time INTEGER , " + "type TEXT NOT NULL, " + "maxvalue INTEGER NOT NULL, " + "minvalue INTEGER NOT NULL, " + "average INTEGER, " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "dirty INTEGER NOT NULL, " + "request_id TEXT, " + "xinfo1 INTEGER, " + "xinfo2 INTEGER);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * Public, unlike most create methods. timezone is INTEGER here, where the other tables store
     * REAL. time_end must be strictly after start_time, so a span that starts and ends at the same
     * instant is rejected. The start_time index is built separately by createIndex.
     */
    public static void createDashboardTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "action_type TEXT , " + "start_time INTEGER NOT NULL, " + "time_end INTEGER NOT NULL CHECK(time_end > start_time), " + "steps INTEGER NOT NULL CHECK(steps >= 0), " + "Calories INTEGER NOT NULL CHECK(Calories >= 0), " + "distance REAL NOT NULL CHECK(distance >= 0), " + "durations INTEGER NOT NULL CHECK(durations >= 0), " + "timezone INTEGER NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "dirty INTEGER NOT NULL, " + "request_id TEXT, " + "watch_type INTEGER, " + "xinfo1 INTEGER, " + "xinfo2 INTEGER, " + "xinfo3 TEXT, " + "xinfo4 TEXT);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * Workout samples, where heart_rate must be zero or more. No log line is written after this
     * table is created.
     */
    private static void createWorkOutDataTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "save_time INTEGER NOT NULL, " + "heart_rate INTEGER NOT NULL CHECK(heart_rate >= 0), " + "lap_num INTEGER NOT NULL, " + "status_enum INTEGER NOT NULL, " + "timezone REAL NOT NULL, " + "daylight_saving_time INTEGER NOT NULL, " + "dirty INTEGER NOT NULL, " + "request_id TEXT, " + "data_type INTEGER NOT NULL, " + "watch_type INTEGER , " + "elapsedTime INTEGER , " + "xinfo1 INTEGER, " + "xinfo2 INTEGER, " + "xinfo3 INTEGER, " + "xinfo4 TEXT, " + "xinfo5 TEXT);";
        db.execSQL(stmt);
    }

    /**
     * Only usr_id is NOT NULL, so most emotion fields may be left NULL on insert.
     */
    private static void createEmotionTable(SQLiteDatabase db, String tabel_name) {
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY," + "usr_id INTEGER NOT NULL, " + "watch_type INTEGER, " + "share_from_userId INTEGER," + "share_to_userId INTEGER," + "timestamp INTEGER," + "dirty INTEGER," + "dirty2 INTEGER," + "emotionNo TEXT," + "emotion_data TEXT," + "xinfo1 INTEGER, " + "xinfo2 INTEGER, " + "xinfo3 TEXT, " + "xinfo4 TEXT);";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * The view is dropped first because CREATE VIEW IF NOT EXISTS would keep an older definition.
     * UNION ALL keeps duplicates, so a timestamp present in both tables appears twice. SleepDetail
     * and SportDetail must exist when this runs, which is why callers invoke it after creating or
     * migrating them.
     */
    public static void createTimestampView(SQLiteDatabase db) {
        String stmt = "DROP VIEW IF EXISTS timestamp_view;";
        db.execSQL(stmt);
        stmt = "CREATE VIEW IF NOT EXISTS timestamp_view AS  select usr_id , timestamp from SleepDetail UNION all select usr_id , timestamp from SportDetail  ;";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", "timestamp_view View created");
    }

    /**
     * There is no IF NOT EXISTS here, so this throws if the table already exists; every caller
     * drops the name first. The table has no usr_id column.
     */
    private static void createWallpaperInfosTable(SQLiteDatabase db, String tabel_name) {
        Logger.info("WearableDatabaseHelper", "Wallpaper Infors Table created--->");
        String stmtCreate = "CREATE TABLE " + tabel_name + " (" + "_id INTEGER PRIMARY KEY, " + "wallpaper_data INTEGER NOT NULL, " + "wallpaper_type INTEGER NOT NULL, " + "selected INTEGER NOT NULL" + "); ";
        db.execSQL(stmtCreate);
        Logger.info("WearableDatabaseHelper", tabel_name + " Table created");
    }

    /**
     * Rows are keyed by user_id rather than usr_id as in most other tables, and
     * upgradeAchievementDataTable's column map uses that same name.
     */
    public static void createAchievementDataTable(SQLiteDatabase db, String tabel_name) {
        Logger.info("WearableDatabaseHelper", "Achievement Data Table created--->");
        String stmt = "CREATE TABLE IF NOT EXISTS " + tabel_name + " (_id INTEGER PRIMARY KEY, " + "user_id INTEGER NOT NULL, " + "badge_id INTEGER NOT NULL, " + "create_time INTEGER NOT NULL, " + "update_time INTEGER NOT NULL, " + "value INTEGER NOT NULL, " + "status INTEGER NOT NULL, " + "request_id TEXT, " + "dirty INTEGER NOT NULL, " + "watch_dirty INTEGER NOT NULL, " + "xinfo1 INTEGER, " + "xinfo2 INTEGER, " + "xinfo3 TEXT, " + "xinfo4 TEXT" + ");";
        db.execSQL(stmt);
    }

    /**
     * The file name and version are fixed. Raising the version is what makes SQLiteOpenHelper run
     * onUpgrade on a database that already holds an older one.
     */
    public WearableDatabaseHelper(Context context) {
        super(context, "WearableDataBase.db", null, 14);
    }

    /**
     * Every table is dropped before it is recreated, so calling this erases all stored rows. The
     * dashboard index is built right after its table. The view comes last, since it selects from
     * SleepDetail and SportDetail.
     */
    private void createAllTables(SQLiteDatabase db) {
        Logger.info("WearableDatabaseHelper", "Create table ...");
        dropTable(db, "SportDetail");
        createSportDetailTable(db, "SportDetail");
        dropTable(db, "SportSummary");
        createSportSummaryTable(db, "SportSummary");
        dropTable(db, "SleepDetail");
        createSleepDetailTable(db, "SleepDetail");
        dropTable(db, "SleepSummary");
        createSleepSummaryTable(db, "SleepSummary");
        dropTable(db, "SleepDuration");
        createSleepDurationTable(db, "SleepDuration");
        dropTable(db, "HealthHeartRate");
        createHealthHeartRateTable(db, "HealthHeartRate");
        dropTable(db, "HealthHeartRateSummary");
        createHealthHeartRateSummaryTable(db, "HealthHeartRateSummary");
        dropTable(db, "WorkOutData");
        createWorkOutDataTable(db, "WorkOutData");
        dropTable(db, "wallpaper_infors");
        createWallpaperInfosTable(db, "wallpaper_infors");
        dropTable(db, "DashboardTable");
        createDashboardTable(db, "DashboardTable");
        createIndex(db, "DashboardTable", "start_time");
        dropTable(db, "TimelineTable");
        createTimelineTable(db, "TimelineTable");
        dropTable(db, "achievement_data");
        createAchievementDataTable(db, "achievement_data");
        dropTable(db, "emotion");
        createEmotionTable(db, "emotion");
        createTimestampView(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database has no schema yet; the drops inside createAllTables then find
        // nothing.
        Logger.info("WearableDatabaseHelper", "WearableDatabaseHelper :: onCreate 14");
        createAllTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("WearableDatabaseHelper", "WearableDatabaseHelper :: onDowngrade oldVersion=" + oldVersion + ",currentVersion=" + newVersion);
        createAllTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("WearableDatabaseHelper", "WearableDatabaseHelper :: onUpgrade oldVersion=" + oldVersion + ",currentVersion=" + newVersion);
        try {
            upgradeAchievementDataTable(db);
            upgradeDashboardTable(db);
            upgradeHealthHeartRateSummaryTable(db);
            upgradeHealthHeartRateTable(db);
            upgradeSleepDetailTable(db);
            upgradeSleepSummaryTable(db);
            upgradeSleepDurationTable(db);
            upgradeSportSummaryTable(db);
            upgradeSportDetailTable(db);
            upgradeWorkOutDataTable(db);
            upgradeWallpaperInfosTable(db);
            upgradeTimelineTable(db);
            upgradeEmotionTable(db);
            createTimestampView(db);
        } catch (Exception e) {
            Logger.error("WearableDatabaseHelper", "onUpgrade Exception " + e.toString(), e);
        }
    }

    // Copies rows into the freshly created temp table when its schema differs from the current one,
    // filling missing columns with the given defaults, then replaces the current table with it.
    private static void migrateTable(SQLiteDatabase db, String from_table_name, String temp_table_name, String[][] column_map) {
        // sb_source holds the SELECT-side expressions; it is only set once the old table is found
        // to have at least one row.
        StringBuffer sb_source = null;
        boolean same_table = false;
        String currentSql = null;
        String tempSql = null;
        Logger.info("WearableDatabaseHelper", "updateTable " + from_table_name);
        // Reads the stored CREATE statements of both tables from SQLITE_MASTER. SQLite's LIKE is
        // case-insensitive for ASCII and treats "_" as a one-character wildcard, so it can return
        // more than the two names. The equals checks below keep only exact matches.
        Cursor cursor = db.query("SQLITE_MASTER", null, "type='table' and ( tbl_name like ?1   or tbl_name like  ?2   )", new String[]{from_table_name, temp_table_name}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String tblName = cursor.getString(cursor.getColumnIndex("tbl_name"));
                    // Double quotes are stripped because SQLite writes a renamed table's new name
                    // in quotes into its stored CREATE text. The live table got its name that way
                    // from an earlier swap, so without this the two texts would differ by quoting
                    // alone.
                    String sql = cursor.getString(cursor.getColumnIndex("sql")).replaceAll("\"", "");
                    Logger.debug("WearableDatabaseHelper", tblName + ":" + sql);
                    if (tblName.equals(from_table_name)) {
                        // Removing the name leaves only the schema. For example, the texts for
                        // SleepDuration_temp and SleepDuration both lose their names and become
                        // equal when their column definitions match. replaceAll treats the name as
                        // a regular expression; the names passed here contain letters and
                        // underscores only.
                        currentSql = sql.replaceAll(tblName, "");
                    } else if (tblName.equals(temp_table_name)) {
                        tempSql = sql.replaceAll(tblName, "");
                    }
                }
                // The tables count as the same only when the live table exists and its text equals
                // the temp's. A missing live table leaves currentSql null and counts as different.
                if (!(currentSql == null || !currentSql.equals(tempSql))) {
                    same_table = true;
                }
            } finally {
                cursor.close();
            }
        }
        // When the schemas match, the live table and its rows are left untouched and the unused
        // temp table is dropped.
        if (same_table) {
            Logger.info("WearableDatabaseHelper", "updateTable: 'insert into' is not run because there are same table");
            db.execSQL("DROP TABLE IF EXISTS " + temp_table_name + ";");
        } else {
            // A null currentSql means there is no live table, so nothing is copied and the empty
            // temp table simply takes the live name below.
            if (currentSql != null) {
                try {
                    // Selecting all columns lets getColumnIndex tell which of the mapped columns
                    // the old table has.
                    cursor = db.query(from_table_name, null, null, null, null, null, null);
                    StringBuffer sb_target = null;
                    if (cursor != null) {
                        try {
                            // An empty table returns no first row, so sb_target stays null and no
                            // INSERT runs. There are no rows to lose.
                            if (cursor.moveToFirst()) {
                                sb_target = new StringBuffer();
                                sb_source = new StringBuffer();
                                // Builds parallel lists: destination names go to sb_target, source
                                // expressions go to sb_source. If the old table lacks watch_type, the
                                // result looks like "Insert into X_temp ( ..., watch_type ) select
                                // ..., 0 from X".
                                for (int i = 0; i < column_map.length; i++) {
                                    sb_target.append(column_map[i][0]);
                                    // getColumnIndex returns -1 for a column the old table lacks.
                                    // The map's second entry is then pasted into the SELECT as SQL
                                    // text, so "''" becomes an empty string, "-1" a number and
                                    // "NULL" a null.
                                    if (cursor.getColumnIndex(column_map[i][0]) == -1) {
                                        sb_source.append(column_map[i][1]);
                                    } else {
                                        sb_source.append(column_map[i][0]);
                                    }
                                    // Commas go only between entries, so the two lists stay the
                                    // same length and line up position by position.
                                    if (i != column_map.length - 1) {
                                        sb_target.append(",");
                                        sb_source.append(",");
                                    }
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    if (sb_target != null) {
                        // One INSERT ... SELECT copies every row. The values must pass the new
                        // table's NOT NULL, CHECK and UNIQUE rules, or the statement throws into
                        // the catch below.
                        String sql2 = "Insert into " + temp_table_name + " ( " + sb_target.toString() + " ) select " + sb_source.toString() + " from " + from_table_name;
                        Logger.info("WearableDatabaseHelper", sql2);
                        db.execSQL(sql2);
                    }
                } catch (Exception e) {
                    // On failure, SQLite undoes the failed statement's inserts, and the old table
                    // is kept aside as its name plus "_backup", replacing any earlier backup. The
                    // drop below then finds nothing, and the still-empty temp table becomes the
                    // live one.
                    Logger.warn("WearableDatabaseHelper", "updateTable Exception", e);
                    db.execSQL("DROP TABLE IF EXISTS " + from_table_name + "_backup;");
                    db.execSQL("ALTER TABLE '" + from_table_name + "'  RENAME TO  '" + from_table_name + "_backup'");
                }
            } else {
                Logger.info("WearableDatabaseHelper", "'insert into' is not run because not exists table");
            }
            Logger.info("WearableDatabaseHelper", "DROP AND ALTER TABLE...");
            // Dropping the old table also drops its indexes, which is why upgradeDashboardTable
            // rebuilds its index afterwards. The rename gives the temp table the live name, and
            // its stored CREATE text gains that name in quotes.
            db.execSQL("DROP TABLE IF EXISTS " + from_table_name + ";");
            db.execSQL("ALTER TABLE   '" + temp_table_name + "'  RENAME TO  '" + from_table_name + "'");
        }
        Logger.info("WearableDatabaseHelper", "updateTable end");
    }

    private void upgradeSportDetailTable(SQLiteDatabase db) {
        // Any _temp table left by an earlier run is dropped first, so the copy is built from the
        // current DDL and starts empty. Each map entry is a column name followed by the SQL value
        // used when the old table lacks that column; usr_id falls back to -1.
        dropTable(db, "SportDetail_temp");
        createSportDetailTable(db, "SportDetail_temp");
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"timestamp", "0"}, new String[]{"steps", "0"}, new String[]{"distance", "0"}, new String[]{"durations", "0"}, new String[]{"workout_flag", "0"}, new String[]{"sport_type", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"time_end", "0"}, new String[]{"Calories", "0"}, new String[]{"speed_average", "0"}, new String[]{"strength", "0"}, new String[]{"dirty", "0"}, new String[]{"request_id", "0"}, new String[]{"data_type", "0"}, new String[]{"watch_type", "0"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}};
        migrateTable(db, "SportDetail", "SportDetail_temp", column_table);
    }

    private void upgradeSportSummaryTable(SQLiteDatabase db) {
        // Same temp-and-migrate pattern as the sport detail upgrade. xinfo1 and xinfo2 get '' when
        // missing, which satisfies their NOT NULL rule.
        dropTable(db, "SportSummary_temp");
        createSportSummaryTable(db, "SportSummary_temp");
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"timestamp", "0"}, new String[]{"sport_type", "0"}, new String[]{"date", "0"}, new String[]{"totalSteps", "0"}, new String[]{"sport_type", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"totalCalories", "0"}, new String[]{"totalDistance", "0"}, new String[]{"totalDurations", "0"}, new String[]{"tatalIntensity", "0"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}};
        migrateTable(db, "SportSummary", "SportSummary_temp", column_table);
    }

    private void upgradeSleepDetailTable(SQLiteDatabase db) {
        // SleepDetail is rebuilt before onUpgrade recreates timestamp_view, which selects from it.
        dropTable(db, "SleepDetail_temp");
        createSleepDetailTable(db, "SleepDetail_temp");
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"timestamp", "0"}, new String[]{"date", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"time_end", "0"}, new String[]{"state", "0"}, new String[]{"efficiency", "0"}, new String[]{"dirty", "0"}, new String[]{"request_id", "0"}, new String[]{"data_type", "0"}, new String[]{"watch_type", "0"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}};
        migrateTable(db, "SleepDetail", "SleepDetail_temp", column_table);
    }

    private void upgradeSleepSummaryTable(SQLiteDatabase db) {
        dropTable(db, "SleepSummary_temp");
        createSleepSummaryTable(db, "SleepSummary_temp");
        // Any of the four minute columns missing from the old table is copied as 0.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"timestamp", "0"}, new String[]{"date", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"sleep_minutes", "0"}, new String[]{"restless_minutes", "0"}, new String[]{"fall_asleep_minutes", "0"}, new String[]{"awake_minutes", "0"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}};
        migrateTable(db, "SleepSummary", "SleepSummary_temp", column_table);
    }

    private void upgradeSleepDurationTable(SQLiteDatabase db) {
        dropTable(db, "SleepDuration_temp");
        createSleepDurationTable(db, "SleepDuration_temp");
        // start_time_s and end_time_s are copied unchanged when present. The new table's UNIQUE
        // and end-after-start rules apply to every copied row.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"start_time_s", "0"}, new String[]{"end_time_s", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"dirty", "0"}};
        migrateTable(db, "SleepDuration", "SleepDuration_temp", column_table);
    }

    private void upgradeHealthHeartRateTable(SQLiteDatabase db) {
        dropTable(db, "HealthHeartRate_temp");
        createHealthHeartRateTable(db, "HealthHeartRate_temp");
        // Heart-rate readings are copied with 0 for any missing numeric or text column and '' for
        // missing xinfo fields.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"check_time", "0"}, new String[]{"type", "0"}, new String[]{"value", "0"}, new String[]{"data_type", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"dirty", "0"}, new String[]{"request_id", "0"}, new String[]{"data_type", "0"}, new String[]{"WATCH_TYPE", "0"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}};
        migrateTable(db, "HealthHeartRate", "HealthHeartRate_temp", column_table);
    }

    private void upgradeWorkOutDataTable(SQLiteDatabase db) {
        dropTable(db, "WorkOutData_temp");
        createWorkOutDataTable(db, "WorkOutData_temp");
        // elapsedTime falls back to 0 and xinfo5 to '' for an old table that lacks them.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"save_time", "0"}, new String[]{"heart_rate", "0"}, new String[]{"lap_num", "0"}, new String[]{"status_enum", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"dirty", "0"}, new String[]{"request_id", "0"}, new String[]{"data_type", "0"}, new String[]{"watch_type", "0"}, new String[]{"elapsedTime", "0"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}, new String[]{"xinfo5", "''"}};
        migrateTable(db, "WorkOutData", "WorkOutData_temp", column_table);
    }

    private void upgradeHealthHeartRateSummaryTable(SQLiteDatabase db) {
        dropTable(db, "HealthHeartRateSummary_temp");
        createHealthHeartRateSummaryTable(db, "HealthHeartRateSummary_temp");
        // request_id falls back to '' here, while most other maps use 0.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"check_time", "0"}, new String[]{"end_time", "0"}, new String[]{"type", "0"}, new String[]{"maxvalue", "0"}, new String[]{"minvalue", "0"}, new String[]{"average", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"dirty", "0"}, new String[]{"request_id", "''"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}};
        migrateTable(db, "HealthHeartRateSummary", "HealthHeartRateSummary_temp", column_table);
    }

    private void upgradeWallpaperInfosTable(SQLiteDatabase db) {
        dropTable(db, "wallpaper_infors_temp");
        createWallpaperInfosTable(db, "wallpaper_infors_temp");
        // The wallpaper table has no usr_id, so the map lists only its four columns.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"selected", "0"}, new String[]{"wallpaper_data", "0"}, new String[]{"wallpaper_type", "0"}};
        migrateTable(db, "wallpaper_infors", "wallpaper_infors_temp", column_table);
    }

    private void upgradeTimelineTable(SQLiteDatabase db) {
        dropTable(db, "TimelineTable_temp");
        createTimelineTable(db, "TimelineTable_temp");
        // The sleep_awake, sleep_light and sleep_deep totals are copied, each falling back to 0.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"state", "0"}, new String[]{"start_time", "0"}, new String[]{"time_end", "0"}, new String[]{"steps", "0"}, new String[]{"Calories", "0"}, new String[]{"request_id", "0"}, new String[]{"dirty", "0"}, new String[]{"distance", "0"}, new String[]{"durations", "0"}, new String[]{"value_min", "0"}, new String[]{"value_max", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"request_id", "''"}, new String[]{"sleep_awake", "0"}, new String[]{"sleep_light", "0"}, new String[]{"sleep_deep", "0"}, new String[]{"watch_type", "0"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}};
        migrateTable(db, "TimelineTable", "TimelineTable_temp", column_table);
    }

    private void upgradeAchievementDataTable(SQLiteDatabase db) {
        dropTable(db, "achievement_data_temp");
        createAchievementDataTable(db, "achievement_data_temp");
        // user_id falls back to -1 when the old table lacks it, like the usr_id default in the
        // other maps.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"user_id", "-1"}, new String[]{"badge_id", "0"}, new String[]{"create_time", "0"}, new String[]{"update_time", "0"}, new String[]{"value", "0"}, new String[]{"status", "0"}, new String[]{"request_id", "0"}, new String[]{"dirty", "0"}, new String[]{"watch_dirty", "0"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}};
        migrateTable(db, "achievement_data", "achievement_data_temp", column_table);
    }

    private void upgradeDashboardTable(SQLiteDatabase db) {
        dropTable(db, "DashboardTable_temp");
        createDashboardTable(db, "DashboardTable_temp");
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"action_type", "''"}, new String[]{"start_time", "0"}, new String[]{"time_end", "0"}, new String[]{"steps", "0"}, new String[]{"Calories", "0"}, new String[]{"distance", "0"}, new String[]{"durations", "0"}, new String[]{"timezone", "0"}, new String[]{"daylight_saving_time", "0"}, new String[]{"dirty", "''"}, new String[]{"request_id", "''"}, new String[]{"watch_type", "''"}, new String[]{"xinfo1", "''"}, new String[]{"xinfo2", "''"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}};
        migrateTable(db, "DashboardTable", "DashboardTable_temp", column_table);
        // The start_time index is rebuilt after migration because the swap in migrateTable drops
        // the old table with its index, and the renamed temp table has none. When the schemas
        // matched, the existing index is just dropped and recreated.
        createIndex(db, "DashboardTable", "start_time");
    }

    /**
     * The index name is the table and column joined with no separator: DashboardTable and
     * start_time give DashboardTablestart_time. It is dropped first because CREATE INDEX without
     * IF NOT EXISTS fails when the name already exists.
     */
    private void createIndex(SQLiteDatabase db, String table_name, String column) {
        String stmt = "DROP INDEX IF EXISTS " + table_name + column;
        db.execSQL(stmt);
        stmt = "CREATE INDEX " + table_name + column + " ON " + table_name + " ( " + column + " ASC );";
        db.execSQL(stmt);
        Logger.info("WearableDatabaseHelper", table_name + column + " INDEX created");
    }

    private void upgradeEmotionTable(SQLiteDatabase db) {
        dropTable(db, "emotion_temp");
        createEmotionTable(db, "emotion_temp");
        // emotion_data falls back to SQL NULL and emotionNo to '' when missing; the numeric fields
        // fall back to 0.
        String[][] column_table = new String[][]{new String[]{"_id", "0"}, new String[]{"usr_id", "-1"}, new String[]{"share_from_userId", "0"}, new String[]{"share_to_userId", "0"}, new String[]{"timestamp", "0"}, new String[]{"emotionNo", "''"}, new String[]{"emotion_data", "NULL"}, new String[]{"watch_type", "''"}, new String[]{"dirty", "0"}, new String[]{"dirty2", "0"}, new String[]{"xinfo1", "0"}, new String[]{"xinfo2", "0"}, new String[]{"xinfo3", "''"}, new String[]{"xinfo4", "''"}};
        migrateTable(db, "emotion", "emotion_temp", column_table);
    }
}
