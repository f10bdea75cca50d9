/*
 * Exposes the app's SQLite tables as a content provider. A static UriMatcher turns each path into
 * an integer code, and each CRUD method switches on that code to pick a table: collection paths
 * use the caller's selection, and item paths use the numeric last segment as _id. Writes go
 * through the helper built in onCreate and then notify observers of the affected URI, and query
 * registers its cursor on the requested URI so those notifications reach it. For four tables
 * insert first looks for an existing row: daily sport and sleep summaries are merged by adding
 * totals, and sleep-duration and heart-rate rows are overwritten when their time key already
 * exists. Query can also build hand-written UNION statements that merge sport, timeline,
 * achievement and heart-rate rows into one time-ordered feed, while writes are serialized by the
 * synchronized methods plus a static lock held around most inserts.
 */
package com.obdarel.wearable.smartband2.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.sleep.CloudSleepSummary;
import com.obdarel.wearable.smartband2.cloud.sport.CloudSportSummary;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;

public class WearableProvider extends ContentProvider {

    /**
     * Table codes come in pairs: the bare path selects the whole table, and the next number is for
     * "path/#", which names a single row. The values only have to be distinct for the matcher.
     */
    private static final int SPORT_DETAIL = 1;
    private static final int SPORT_DETAIL_ID = 2;
    private static final int SPORT_SUMMARY = 3;
    private static final int SPORT_SUMMARY_ID = 4;
    private static final int SLEEP_DETAIL = 5;
    private static final int SLEEP_DETAIL_ID = 6;
    private static final int SLEEP_SUMMARY = 7;
    private static final int SLEEP_SUMMARY_ID = 8;
    private static final int SLEEP_DURATION = 9;
    private static final int SLEEP_DURATION_ID = 10;
    private static final int HEALTH_HEART_RATE = 11;
    private static final int HEALTH_HEART_RATE_ID = 12;
    private static final int HEALTH_HEART_RATE_SUMMARY = 13;
    private static final int HEALTH_HEART_RATE_SUMMARY_ID = 14;
    /**
     * RECENT, TIMESTAMP, RECENTNEW and RECENT_EXT are handled only by query. Insert, update,
     * delete and getType throw IllegalArgumentException for them, and bulkInsert returns 0.
     */
    private static final int RECENT = 15;
    private static final int TIMESTAMP = 16;
    private static final int WALLPAPER_TABLE = 19;
    private static final int WALLPAPER_TABLE_ID = 20;
    private static final int WORK_OUT_TABLE = 21;
    private static final int WORK_OUT_TABLE_ID = 22;
    private static final int DASHBOARD_TABLE = 23;
    private static final int DASHBOARD_TABLE_ID = 24;
    private static final int TIMELINE_TABLE = 25;
    private static final int TIMELINE_TABLE_ID = 26;
    private static final int RECENTNEW = 27;
	private static final int RECENT_EXT = 28;
	/**
	 * achievement_data and emotion have only a collection code, so no single-row URI exists for
	 * them. Delete has no case for either and throws, and bulkInsert returns 0 for them.
	 */
	private static final int ACHIEVEMENT_TABLE = 29;
	private static final int EMOTION_TABLE = 30;


    /**
     * Static, so one lock is shared by every instance of this provider in the process, whereas the
     * synchronized methods only lock their own instance. Insert and bulkInsert hold it around
     * their writes, so the lookup-then-write steps in insert cannot interleave with another write
     * that takes this lock.
     */
    private static final Object writeLock = new Object();

    /**
     * NO_MATCH makes the root and every unregistered path return -1, which lands in the default
     * branch of each switch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Assigned in onCreate, which the platform runs before dispatching other calls. Each method
     * asks it for a readable or writable database on every call.
     */
    private WearableDatabaseHelper dbHelper;

    static {

        // All paths share this authority. "#" matches only a numeric segment, so an item URI's
        // last segment is always digits; that is what lets delete, query and update paste it
        // straight after "_id=".
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sport_detail", SPORT_DETAIL);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sport_detail/#", SPORT_DETAIL_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sport_summary", SPORT_SUMMARY);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sport_summary/#", SPORT_SUMMARY_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sleep_detail", SLEEP_DETAIL);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sleep_detail/#", SLEEP_DETAIL_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sleep_summary", SLEEP_SUMMARY);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sleep_summary/#", SLEEP_SUMMARY_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sleep_duration", SLEEP_DURATION);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "sleep_duration/#", SLEEP_DURATION_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "health_heart_rate", HEALTH_HEART_RATE);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "health_heart_rate/#", HEALTH_HEART_RATE_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "health_heart_rate_summary", HEALTH_HEART_RATE_SUMMARY);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "health_heart_rate_summary/#", HEALTH_HEART_RATE_SUMMARY_ID);
        // recent has no table behind it: query treats the code as a request to build its own UNION
        // statement. Neither recent nor timestamp has an item form.
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "recent", RECENT);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "timestamp", TIMESTAMP);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "wallpaper_infors", WALLPAPER_TABLE);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "wallpaper_infors/#", WALLPAPER_TABLE_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "work_out", WORK_OUT_TABLE);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "work_out/#", WORK_OUT_TABLE_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "dashboard_table", DASHBOARD_TABLE);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "dashboard_table/#", DASHBOARD_TABLE_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "timeline_table", TIMELINE_TABLE);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "timeline_table/#", TIMELINE_TABLE_ID);
        // recentnew and recentnewext, like recent, are answered by raw SQL in query rather than by
        // a table name.
        uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "recentnew", RECENTNEW);
    	uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "recentnewext", RECENT_EXT);
    	uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "achievement_data", ACHIEVEMENT_TABLE);
    	uriMatcher.addURI("com.obdarel.wearable.smartband2.cloud", "emotion", EMOTION_TABLE);
    }

    /**
     * Deletes from the matched table and returns the row count. Collection URIs pass the caller's
     * selection and arguments through unchanged, so a null selection removes every row. Item URIs
     * restrict to the path id and AND any caller selection onto it. The writable database is
     * opened before the URI is checked, so an unknown URI opens it and then throws.
     */
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int affectedRows = 0;

        switch (uriMatcher.match(uri)) {

            case SPORT_DETAIL: {

                affectedRows = db.delete("SportDetail", selection, selectionArgs);
                break;
            }
            case SPORT_DETAIL_ID: {

                String requestId = uri.getLastPathSegment();

                // The caller's selection is wrapped in parentheses so that an OR inside it stays
                // under the id test. "_id=7" with "a=1 OR b=2" becomes "_id=7 AND (a=1 OR b=2)"
                // rather than a clause matching every row with b=2. selectionArgs still bind only
                // to the "?" placeholders in the caller's part.
                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("SportDetail", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("SportDetail", "_id="
                            + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case SPORT_SUMMARY: {

                affectedRows = db.delete("SportSummary", selection, selectionArgs);
                break;
            }
            case SPORT_SUMMARY_ID: {

                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("SportSummary", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("SportSummary", "_id="
                            + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case SLEEP_DETAIL: {

                affectedRows = db.delete("SleepDetail", selection, selectionArgs);
                break;
            }
            case SLEEP_DETAIL_ID: {

                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("SleepDetail", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("SleepDetail", "_id="
                            + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case SLEEP_SUMMARY: {

                affectedRows = db.delete("SleepSummary", selection, selectionArgs);
                break;
            }
            case SLEEP_SUMMARY_ID: {

                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("SleepSummary", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("SleepSummary", "_id="
                            + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case SLEEP_DURATION: {

                affectedRows = db.delete("SleepDuration", selection, selectionArgs);
                break;
            }
            case SLEEP_DURATION_ID: {

                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("SleepDuration", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("SleepDuration", "_id="
                            + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case HEALTH_HEART_RATE: {

                affectedRows = db.delete("HealthHeartRate", selection, selectionArgs);
                break;
            }
            case HEALTH_HEART_RATE_ID: {

                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("HealthHeartRate", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("HealthHeartRate", "_id="
                            + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case HEALTH_HEART_RATE_SUMMARY: {

                affectedRows = db.delete("HealthHeartRateSummary", selection, selectionArgs);
                break;
            }
            case HEALTH_HEART_RATE_SUMMARY_ID: {

                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("HealthHeartRateSummary", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("HealthHeartRateSummary", "_id="
                            + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            // The wallpaper table's name is lowercase and identical to its path segment, unlike
            // the CamelCase names of the other tables.
            case WALLPAPER_TABLE: {
                affectedRows = db.delete("wallpaper_infors", selection, selectionArgs);
                break;
            }
            case WALLPAPER_TABLE_ID: {
                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("wallpaper_infors", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("wallpaper_infors", "_id=" + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case WORK_OUT_TABLE: {
                affectedRows = db.delete("WorkOutData", selection, selectionArgs);
                break;
            }
            case WORK_OUT_TABLE_ID: {
                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("WorkOutData", "_id=" + requestId,
                            selectionArgs);
                else
                    affectedRows = db.delete("WorkOutData", "_id=" + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case DASHBOARD_TABLE: {
                affectedRows = db.delete("DashboardTable", selection, selectionArgs);
                break;
            }
            case DASHBOARD_TABLE_ID: {
                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("DashboardTable", "_id=" + requestId, selectionArgs);
                else
                    affectedRows = db.delete("DashboardTable", "_id=" + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            case TIMELINE_TABLE: {
                affectedRows = db.delete("TimelineTable", selection, selectionArgs);
                break;
            }
            case TIMELINE_TABLE_ID: {
                String requestId = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection))
                    affectedRows = db.delete("TimelineTable", "_id=" + requestId, selectionArgs);
                else
                    affectedRows = db.delete("TimelineTable", "_id=" + requestId + " AND (" + selection + ")", selectionArgs);
                break;
            }
            // Achievement, emotion and the query-only codes all end up here.
            default:
                throw new IllegalArgumentException("Cannot delete from URL: " + uri);
        }

        // Sent for the URI exactly as received, even when affectedRows is 0. An exception from the
        // database skips it.
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }

    /**
     * Maps a matched URI to a MIME type: "vnd.android.cursor.dir/..." for a whole table and
     * "vnd.android.cursor.item/..." for one row. The subtype is the path segment for every table
     * except emotion, which is reported as emotion_data.
     */
    public String getType(Uri url) {
        // This empty default is never returned, because every matched case overwrites it and
        // anything else throws.
        String type = "";
        Log.d("WearableProvider", "url:" + url);
        switch (uriMatcher.match(url)) {
            case SPORT_DETAIL:
                type = "vnd.android.cursor.dir/sport_detail";
                break;

            case SPORT_DETAIL_ID:
                type = "vnd.android.cursor.item/sport_detail";
                break;

            case SPORT_SUMMARY:
                type = "vnd.android.cursor.dir/sport_summary";
                break;

            case SPORT_SUMMARY_ID:
                type = "vnd.android.cursor.item/sport_summary";
                break;

            case SLEEP_DETAIL:
                type = "vnd.android.cursor.dir/sleep_detail";
                break;

            case SLEEP_DETAIL_ID:
                type = "vnd.android.cursor.item/sleep_detail";
                break;

            case SLEEP_SUMMARY:
                type = "vnd.android.cursor.dir/sleep_summary";
                break;

            case SLEEP_SUMMARY_ID:
                type = "vnd.android.cursor.item/sleep_summary";
                break;

            case SLEEP_DURATION:
                type = "vnd.android.cursor.dir/sleep_duration";
                break;

            case SLEEP_DURATION_ID:
                type = "vnd.android.cursor.item/sleep_duration";
                break;

            case HEALTH_HEART_RATE:
                type = "vnd.android.cursor.dir/health_heart_rate";
                break;

            case HEALTH_HEART_RATE_ID:
                type = "vnd.android.cursor.item/health_heart_rate";
                break;

            case HEALTH_HEART_RATE_SUMMARY:
                type = "vnd.android.cursor.dir/health_heart_rate_summary";
                break;

            case HEALTH_HEART_RATE_SUMMARY_ID:
                type = "vnd.android.cursor.item/health_heart_rate_summary";
                break;

            case WALLPAPER_TABLE:
                type = "vnd.android.cursor.dir/wallpaper_infors";
                break;

            case WALLPAPER_TABLE_ID:
                type = "vnd.android.cursor.item/wallpaper_infors";
                break;

            case WORK_OUT_TABLE:
                type = "vnd.android.cursor.dir/work_out";
                break;

            case WORK_OUT_TABLE_ID:
                type = "vnd.android.cursor.item/work_out";
                break;

            case DASHBOARD_TABLE:
                type = "vnd.android.cursor.dir/dashboard_table";
                break;

            case DASHBOARD_TABLE_ID:
                type = "vnd.android.cursor.item/dashboard_table";
                break;

            case TIMELINE_TABLE:
                type = "vnd.android.cursor.dir/timeline_table";
                break;

            case TIMELINE_TABLE_ID:
                type = "vnd.android.cursor.item/timeline_table";
                break;

    		case ACHIEVEMENT_TABLE:
    			type = "vnd.android.cursor.dir/achievement_data";
    			break;

    		case EMOTION_TABLE:
    			type = "vnd.android.cursor.dir/emotion_data";
    			break;
    		
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        return type;
    }

    /**
     * Inserts an array of rows inside one transaction and returns values.length when every row
     * went in, or 0 otherwise. URIs other than the three below return 0 without touching the
     * database. An empty array commits an empty transaction, still notifies and returns 0.
     */
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        String table;
        switch (uriMatcher.match(uri)) {
            // Only SportDetail, SleepDetail and DashboardTable accept batches. Summary, duration
            // and heart-rate rows, which insert merges or replaces, are not taken here, so they go
            // through insert one at a time.
            case SPORT_DETAIL:
                table = "SportDetail";
                break;

            case SLEEP_DETAIL:
                table = "SleepDetail";
                break;

            case DASHBOARD_TABLE:
                table = "DashboardTable";
                break;

            default:
                return 0;
        }
        // Taken inside the instance monitor, so a batch also excludes inserts arriving through
        // other instances of this provider.
        synchronized (writeLock) {
            long startTime = System.currentTimeMillis();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A single transaction commits the whole array at once instead of once per row, and
            // lets one failure undo the rows already written.
            db.beginTransaction();
            try {
                for (ContentValues value : values) {
                    // SQLiteDatabase.insert returns -1 on error. Returning here leaves
                    // setTransactionSuccessful uncalled, so endTransaction in the finally block
                    // rolls back every row from this call and no notification is sent.
                    if (db.insert(table, null, value) < 0) {
                        return 0;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Logger.debug("WearableProvider", "bulkInsert " + uri.toString() + " " + values.length + " " + (System.currentTimeMillis() - startTime));
            // One notification covers the whole batch.
            getContext().getContentResolver().notifyChange(uri, null);
            return values.length;
        }
    }

    /**
     * Inserts one row and returns a URI made from the table's contract CONTENT_URI plus the new
     * id. The summary, sleep-duration and heart-rate branches first look for an existing row; if
     * one exists, they change it through update() and return the caller's URI with that _id
     * appended, and update() sends the notification. Calling update() here cannot deadlock: Java
     * monitors are reentrant, and this thread already holds both the instance monitor and
     * writeLock.
     */
    public synchronized Uri insert(Uri uri, ContentValues values) {

        Uri resultUri;
        long id;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case SPORT_DETAIL: {
                synchronized (writeLock) {
                    id = db.insert("SportDetail", null, values);
                    resultUri = CloudProviderContract.SportDetailTable.CONTENT_URI;
                }
                break;
            }
            case SPORT_SUMMARY: {
                synchronized (writeLock) {
                    // usr_id, timestamp and sport_type must be present. getAsInteger and getAsLong
                    // return null for a missing key, and unboxing that null into int or long
                    // throws NullPointerException.
                    int usrID = values.getAsInteger("usr_id");
                    // The timestamp is normalised with DateTimeUtil.startOfDay and written back
                    // into values together with its ISO date string. The stored row and the lookup
                    // key therefore use the same value, and records whose timestamps give the same
                    // startOfDay result share one row per user and sport type.
                    long timestamp = DateTimeUtil.startOfDay(values.getAsLong("timestamp"));
                    Cursor cursor;
                    values.put("timestamp", timestamp);
                    values.put("date", DateTimeUtil.formatIsoDate(timestamp));

                    String type = values.getAsString("sport_type");
                    // ?1, ?2 and ?3 are numbered parameters, filled in order from the
                    // three-element array passed to the query below.
                    String selection = "(timestamp=?1 AND usr_id=?2 AND sport_type=?3)";
                    String arg0 = String.valueOf(timestamp);
                    String arg1 = String.valueOf(usrID);
                    String arg2 = type;

                    Log.d("WearableProvider", "insert SPORT_SUMMARY selection = " + selection + ", arg0 = " + arg0 + " arg1 = " + arg1 + " arg2 = " + arg2);
                    cursor = db.query("SportSummary", CloudSportSummary.projection, selection, new String[]{arg0, arg1, arg2}, null, null, null);
                    // A match means this record adds to an existing daily total. Only the first
                    // row the cursor returns is used.
                    if (cursor != null && cursor.moveToNext()) {
                        Log.d("WearableProvider", "insert SPORT_SUMMARY update");
                        // Column 0 of the summary projection is read as the row id.
                        long _id = cursor.getLong(0);
                        CloudSportSummary summary = new CloudSportSummary(cursor);
                        // Incoming totals are added to the stored ones: stored totalSteps 3000
                        // plus incoming 500 gives 3500. totalSteps, totalCalories, totalDistance
                        // and totalDurations must all be present, or unboxing throws.
                        summary.setTotalSteps(summary.getTotalSteps() + values.getAsLong("totalSteps"));
                        summary.setTotalCalories(summary.getTotalCalories() + values.getAsFloat("totalCalories"));
                        summary.setTotalDistance(summary.getTotalDistance() + values.getAsFloat("totalDistance"));
                        summary.setTotalDurations(summary.getTotalDurations() + values.getAsLong("totalDurations"));
                        // Closed here because the early return below skips the common close.
                        cursor.close();
                        resultUri = ContentUris.withAppendedId(uri, _id);
                        // For an item URI, update() takes the id from the appended segment, so the
                        // "_id=" selection passed here is not consulted. The returned URI is built
                        // from the caller's URI, not the contract constant.
                        update(resultUri, CloudSportSummary.toContentValues(summary), "_id=" + _id, null);
                        return resultUri;
                    } else {
                        Log.d("WearableProvider", "insert SPORT_SUMMARY insert");
                        // No existing row: the normalised values, including the rewritten
                        // timestamp and date, become a new row.
                        id = db.insert("SportSummary", null, values);
                        resultUri = CloudProviderContract.SportSummaryTable.CONTENT_URI;
                    }
                    if (cursor != null) cursor.close();
                }
                break;
            }
            case SLEEP_DETAIL: {
                synchronized (writeLock) {
                    id = db.insert("SleepDetail", null, values);
                    resultUri = CloudProviderContract.SleepDetailTable.CONTENT_URI;
                }
                break;
            }
            case SLEEP_SUMMARY: {
                synchronized (writeLock) {
                    int usrID = values.getAsInteger("usr_id");
                    // Shifted by 12 hours, so sleep after noon counts towards the next day
                    long timestamp = DateTimeUtil.startOfDay(values.getAsLong("timestamp") + 43200 * 1000L);
                    Cursor cursor;
                    // The shifted day start replaces the raw timestamp. With the twelve-hour shift
                    // of 43,200,000 ms, a record at 23:00 becomes 11:00 the next day before
                    // startOfDay, and one at 11:00 becomes 23:00 the same day. That result is both
                    // stored and used as the key.
                    values.put("timestamp", timestamp);
                    values.put("date", DateTimeUtil.formatIsoDate(timestamp));

                    // Sleep summaries are keyed by day and user only, with no type column, so
                    // every sleep record for a user on one shifted day merges into one row.
                    String selection = "(timestamp=?1 AND usr_id=?2)";
                    String arg0 = String.valueOf(timestamp);
                    String arg1 = String.valueOf(usrID);

                    Log.d("WearableProvider", "insert SLEEP_SUMMARY selection = " + selection + ", arg0 = " + arg0 + " arg1 = " + arg1);
                    cursor = db.query("SleepSummary", CloudSleepSummary.COLUMNS, selection, new String[]{arg0, arg1}, null, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                        Log.d("WearableProvider", "insert SLEEP_SUMMARY update");
                        long _id = cursor.getLong(0);
                        CloudSleepSummary summary = new CloudSleepSummary(cursor);
                        // Minutes add up the same way: stored sleep_minutes 300 plus incoming 120
                        // gives 420. All four minute fields must be present, or unboxing throws.
                        summary.setSleepMinutes(summary.getSleepMinutes() + values.getAsFloat("sleep_minutes"));
                        summary.setRestlessMinutes(summary.getRestlessMinutes() + values.getAsFloat("restless_minutes"));
                        summary.setFallAsleepMinutes(summary.getFallAsleepMinutes() + values.getAsFloat("fall_asleep_minutes"));
                        summary.setAwakeMinutes(summary.getAwakeMinutes() + values.getAsFloat("awake_minutes"));
                        cursor.close();
                        resultUri = ContentUris.withAppendedId(uri, _id);
                        update(resultUri, CloudSleepSummary.toContentValues(summary), "_id=" + _id, null);
                        return resultUri;
                    } else {
                        Log.d("WearableProvider", "insert SLEEP_SUMMARY insert");
                        id = db.insert("SleepSummary", null, values);
                        resultUri = CloudProviderContract.SleepSummaryTable.CONTENT_URI;
                    }
                    if (cursor != null) cursor.close();
                }
                break;
            }
            case SLEEP_DURATION: {
                synchronized (writeLock) {
                    // Sleep durations are keyed only by start_time_s, and start_time_s must be
                    // present. A match has its columns overwritten with the incoming values rather
                    // than added to, and only the first match is touched.
                    long start_time_s = values.getAsLong("start_time_s");
                    Cursor cursor = db.query("SleepDuration", new String[]{"_id"},
                            "start_time_s = ?", new String[]{start_time_s + ""}, null, null, null);
                    // The flag lets the cursor be closed on both paths before the early return
                    // taken after an update.
                    boolean updated;
                    if (cursor != null && cursor.moveToNext()) {
                        id = cursor.getLong(0);
                        resultUri = ContentUris.withAppendedId(uri, id);
                        // update() with the item URI rewrites just that row and sends its own
                        // notification, which is why this path returns before the common
                        // notifyChange.
                        update(resultUri, values, "_id" + "=" + id, null);
                        updated = true;
                    } else {
                        id = db.insert("SleepDuration", null, values);
                        resultUri = CloudProviderContract.SleepDurationTable.CONTENT_URI;
                        updated = false;
                    }
                    if (cursor != null) cursor.close();
                    if (updated) return resultUri;
                }
                break;
            }
            case HEALTH_HEART_RATE: {
                synchronized (writeLock) {
                    // Heart-rate readings are keyed by check_time in the same way: a reading
                    // already stored for that instant is overwritten with the new values;
                    // otherwise a row is inserted.
                    long check_time = values.getAsLong("check_time");
                    Cursor cursor = db.query("HealthHeartRate", new String[]{"_id"},
                            "check_time = ?", new String[]{check_time + ""}, null, null, null);
                    if (cursor != null && cursor.moveToNext()) {
                        id = cursor.getLong(0);
                        // Closed before the early return, which skips the common close below.
                        cursor.close();
                        resultUri = ContentUris.withAppendedId(uri, id);
                        update(resultUri, values, "_id" + "=" + id, null);
                        return resultUri;
                    } else {
                        id = db.insert("HealthHeartRate", null, values);
                        resultUri = CloudProviderContract.HeartRateTable.CONTENT_URI;
                    }
                    if (cursor != null) cursor.close();
                }
                break;
            }
            // From here on the row is inserted as given, with no lookup for an existing row.
            case HEALTH_HEART_RATE_SUMMARY: {
                synchronized (writeLock) {
                    id = db.insert("HealthHeartRateSummary", null, values);
                    resultUri = CloudProviderContract.HeartRateSummaryTable.CONTENT_URI;
                }
                break;
            }
            case WALLPAPER_TABLE: {
                id = db.insert("wallpaper_infors", null, values);
                resultUri = CloudProviderContract.WallpaperTable.CONTENT_URI;
                break;
            }
            case WORK_OUT_TABLE: {
                synchronized (writeLock) {
                    id = db.insert("WorkOutData", null, values);
                    resultUri = CloudProviderContract.WorkOutTable.CONTENT_URI;
                }
                break;
            }
            case DASHBOARD_TABLE: {
                synchronized (writeLock) {
                    id = db.insert("DashboardTable", null, values);
                    resultUri = CloudProviderContract.DashboardTable.CONTENT_URI;
                }
                break;
            }
            case TIMELINE_TABLE: {
            	
                synchronized (writeLock) {
                long start_time = values.getAsLong("start_time");
                Cursor cursor = db.query("TimelineTable", new String[]{"_id"},
                        "start_time = ?", new String[]{start_time + ""}, null, null, null);

                    id = db.insert("TimelineTable", null, values);
                    resultUri = CloudProviderContract.TimelineTable.CONTENT_URI;
                if (cursor != null) cursor.close();
            }
                break;
            }
			case ACHIEVEMENT_TABLE: {
                synchronized (writeLock) {
                    id = db.insert("achievement_data", null, values);
                    resultUri = CloudProviderContract.AchievementTable.CONTENT_URI;
                }
                break;
            }
			case EMOTION_TABLE: {
                synchronized (writeLock) {
                    id = db.insert("emotion", null, values);
                    resultUri = CloudProviderContract.EmotionTable.CONTENT_URI;
                }
                break;
            }
            // Query-only codes, item URIs and unregistered paths all land here, because insert
            // accepts only collection URIs.
            default:
                throw new IllegalArgumentException("Cannot insert from URL: " + uri);
        }

        // db.insert returns -1 on failure, so a failed insert still produces a URI ending in "/-1"
        // and still sends a notification for it.
        resultUri = ContentUris.withAppendedId(resultUri, id);

        getContext().getContentResolver().notifyChange(resultUri, null);

        return resultUri;
    }

    /**
     * Only builds the helper; returning true reports that the provider started.
     */
    public synchronized boolean onCreate() {
        dbHelper = new WearableDatabaseHelper(getContext());
        return true;
    }

    /**
     * Takes one of two paths. Most codes set a table on a SQLiteQueryBuilder, adding "_id=" for
     * item URIs, and run it with the caller's projection, selection, arguments and sort order.
     * RECENT, RECENTNEW and RECENT_EXT build a raw statement that ignores the projection. Either
     * way the cursor is registered for change notifications on the requested URI.
     */
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        Cursor cursor;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String rawSQL = null;
        String[] rawArgs = null;

        switch (uriMatcher.match(uri)) {
            case SPORT_DETAIL:
                queryBuilder.setTables("SportDetail");
                break;

            case SPORT_DETAIL_ID:
                queryBuilder.setTables("SportDetail");
                // The builder joins appended where text to the caller's selection with AND.
                // "sport_detail/7" with selection "usr_id=?" returns row 7 only if it also matches
                // the selection.
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;

            case SPORT_SUMMARY:
                queryBuilder.setTables("SportSummary");
                break;

            case SPORT_SUMMARY_ID:
                queryBuilder.setTables("SportSummary");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;

            case SLEEP_DETAIL:
                queryBuilder.setTables("SleepDetail");
                break;

            case SLEEP_DETAIL_ID:
                queryBuilder.setTables("SleepDetail");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;

            case SLEEP_SUMMARY:
                queryBuilder.setTables("SleepSummary");
                break;

            case SLEEP_SUMMARY_ID:
                queryBuilder.setTables("SleepSummary");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;

            case SLEEP_DURATION:
                queryBuilder.setTables("SleepDuration");
                break;

            case SLEEP_DURATION_ID:
                queryBuilder.setTables("SleepDuration");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;

            case HEALTH_HEART_RATE:
                queryBuilder.setTables("HealthHeartRate");
                break;

            case HEALTH_HEART_RATE_ID:
                queryBuilder.setTables("HealthHeartRate");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;

            case HEALTH_HEART_RATE_SUMMARY:
                queryBuilder.setTables("HealthHeartRateSummary");
                break;

            case HEALTH_HEART_RATE_SUMMARY_ID:
                queryBuilder.setTables("HealthHeartRateSummary");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;

            case RECENT:
                // Reloads the login state so getUserId reflects the current user. The id is pasted
                // into the SQL as a literal, while the time bounds stay bind parameters.
                CloudRequest.loadLoginState(null, false);
                String hrSelection = "(usr_id = " + CloudRequest.getUserId() + "  and check_time >= ?1 and check_time <= ?2 )";
                String selection2 = "(usr_id = " + CloudRequest.getUserId() + "  and timestamp >= ?1 and timestamp <= ?2 )";
                String sportSelection = "(usr_id = " + CloudRequest.getUserId()
                        + "  and timestamp >= ?1 and timestamp <= ?2  and (action = 'WALK' OR action = 'RUN' OR action = 'CLIMBING') )";
                // The caller's selection and sortOrder are ignored here. Only the first two
                // selectionArgs are used, bound to ?1 and ?2 as inclusive bounds: {"1000","2000"}
                // keeps rows with 1000 <= time <= 2000. Extra arguments are dropped because the
                // statement has only two parameters. With null selectionArgs the user and time
                // filters are dropped and the statement runs over the whole tables.
                if (selection2 != null && selectionArgs != null) {
                    rawArgs = Arrays.copyOf(selectionArgs, Math.min(selectionArgs.length, 2));
                } else {
                    hrSelection = null;
                    sportSelection = null;
                }

                // Branch one lists SportDetail intervals with the highest and lowest heart-rate
                // value recorded between timestamp and time_end, or 0 when none exists. Branch two
                // lists heart-rate readings as standalone rows, excluding any inside a selected
                // sport interval, so such a reading appears only in that interval's max and min.
                // UNION ALL pairs columns by position and takes names from branch one. Both
                // branches must keep fourteen columns, and each value lands under branch one's
                // name for its position.
                rawSQL = "select * from (select  distinct( timestamp ) , time_end , sport_type as action , steps , distance , durations , Calories , WATCH_TYPE , usr_id ,  0 as state ,  0 as value ,workout_flag as workout_flag  , "
                        + " coalesce( (select  max (value) from HealthHeartRate as r where (r.check_time >= q.timestamp and r.check_time<= q.time_end)) ,0) as max , "
                        + " coalesce( (select  min (value) from HealthHeartRate as r where (r.check_time >= q.timestamp and r.check_time <= q.time_end)) ,0) as min from SportDetail as q "
                        + (sportSelection != null ? " where " + sportSelection : " ")

                        + " UNION all  SELECT "
                        + "distinct( check_time ) as timestamp  ,  0 as time_end ,  'heart_rate' as action ,  0 as steps ,  0 as distance ,  0 as durations ,  0 as Calories  , WATCH_TYPE  , usr_id ,  0 as state , value ,  0 as max ,  0 as min ,  0 as workout_flag "
                        + " FROM HealthHeartRate   where  "
                        + (hrSelection != null ? " (" + hrSelection + ") and " : " ")
                        + " _id not in (  SELECT distinct(h._id)  FROM (SELECT * from HealthHeartRate "
                        + (hrSelection != null ? " where " + hrSelection : " ")
                        + " ) as h  ,  (SELECT * from SportDetail"
                        + (sportSelection != null ? " where " + sportSelection : " ")
                        + ") as s where ( h.check_time >= s.timestamp and h.check_time <= s.time_end)  ) ) order by timestamp asc";
                Log.v("WearableProvider", rawSQL);
                break;
            case RECENTNEW:
                CloudRequest.loadLoginState(null, false);
                // Readings of type heart_continuity are left out of this feed only while the time
                // filter is active, because the type test sits in the same selection that is
                // dropped.
                String timeLineRecentHRSelection = "(usr_id = " + CloudRequest.getUserId() + "  and type != 'heart_continuity'  and check_time >= ?1 and check_time <= ?2 )";
                String timeLineTimeSelection = "(usr_id = " + CloudRequest.getUserId() + "  and start_time >= ?1 and start_time <= ?2 )";
                String timeLineSelection = "(usr_id = " + CloudRequest.getUserId() + "  and start_time >= ?1 and start_time <= ?2  )";
                String badgeSelection = "(user_id = " + CloudRequest.getUserId() + " and status = 1  and update_time >= ?1 and update_time <= ?2 )";
                // Same argument handling as recent: the first two selectionArgs bound every branch
                // through ?1 and ?2, the caller's selection is ignored, and null selectionArgs
                // removes the user, status and time filters from all three branches.
                if (timeLineTimeSelection != null && selectionArgs != null) {
                    rawArgs = Arrays.copyOf(selectionArgs, Math.min(selectionArgs.length, 2));
                } else {
                    timeLineRecentHRSelection = null;
                    timeLineSelection = null;
                    badgeSelection = null;
                }

                // Three branches are combined. Timeline intervals come with the max and min heart
                // rate inside each one, achievements with status 1 are placed at their
                // update_time, and heart-rate readings outside every selected timeline interval
                // appear on their own. Each branch yields fifteen columns named after the first,
                // so an achievement row carries its status under "steps", its badge_id under
                // "value" and the literal 'achievement' as its action.
                rawSQL = "select * from (select  distinct( start_time ) , time_end , state as action , steps , distance , durations , Calories ,  0 as value ,sleep_awake ,sleep_light ,sleep_deep ,xinfo3 ,xinfo1  , "
                        + " coalesce( (select  max (value) from HealthHeartRate as r where (r.check_time >= q.start_time and r.check_time<= q.time_end)) ,0) as value_max , "
                        + " coalesce( (select  min (value) from HealthHeartRate as r where (r.check_time >= q.start_time and r.check_time <= q.time_end)) ,0) as value_min from TimelineTable as q "
                        + (timeLineSelection != null ? " where " + timeLineSelection : " ")

                        + " UNION all  select "
                        + "distinct( update_time ) as start_time  ,  0 as time_end ,  'achievement' as action , status as steps ,  0 as distance ,  0 as durations ,  0 as Calories , badge_id as value ,  0 as value_max ,  0 as value_min ,  0 as sleep_awake , 0 as sleep_light , 0 as sleep_deep , 0 as xinfo3 , 0 as xinfo1 "
                        + " from achievement_data as q "
                        + (badgeSelection != null ? " where " + badgeSelection : " ")
                        + " UNION all  SELECT "
                        + "distinct( check_time ) as start_time  ,  0 as time_end ,  'heart_rate' as action ,  0 as steps ,  0 as distance ,  0 as durations ,  0 as Calories , value ,  0 as value_max ,  0 as value_min ,  0 as sleep_awake , 0 as sleep_light , 0 as sleep_deep , 0 as xinfo3 , 0 as xinfo1 "
                        + " FROM HealthHeartRate   where  "
                        + (timeLineRecentHRSelection != null ? " (" + timeLineRecentHRSelection + ") and " : " ")
                        + " _id not in (  SELECT distinct(h._id)  FROM (SELECT * from HealthHeartRate "
                        + (timeLineRecentHRSelection != null ? " where " + timeLineRecentHRSelection : " ")
                        + " ) as h  ,  (SELECT * from TimelineTable"
                        + (timeLineSelection != null ? " where " + timeLineSelection : " ")
                        + ") as s where ( h.check_time >= s.start_time and h.check_time <= s.time_end)  ) ) order by start_time asc";
                Log.v("WearableProvider", rawSQL);
                break;

            // The caller's selection, selectionArgs and sortOrder go straight into a select over
            // TimelineTable, and the projection is ignored. An empty selection means no where
            // clause. sortOrder follows " order by " verbatim, so it may carry its own limit, as
            // in "start_time desc limit 5".
            case RECENT_EXT:

            	if (selection != null) {

            		rawArgs = selectionArgs;

                } else {

                    selection = null;

                }
            	
            	rawSQL = "select * from TimelineTable" + (!TextUtils.isEmpty(selection) ? " where " + selection : "") + (sortOrder != null ? " order by " + sortOrder : "");
            	
            	break;
            	
            // Reads timestamp_view through the builder in the same way as a table.
            case TIMESTAMP:
                queryBuilder.setTables("timestamp_view");
                break;
            case WALLPAPER_TABLE:
                queryBuilder.setTables("wallpaper_infors");
                break;
            case WALLPAPER_TABLE_ID:
                queryBuilder.setTables("wallpaper_infors");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;
            case WORK_OUT_TABLE:
                queryBuilder.setTables("WorkOutData");
                break;
            case WORK_OUT_TABLE_ID:
                queryBuilder.setTables("WorkOutData");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;
            case DASHBOARD_TABLE:
                queryBuilder.setTables("DashboardTable");
                break;
            case DASHBOARD_TABLE_ID:
                queryBuilder.setTables("DashboardTable");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;
            case TIMELINE_TABLE:
                queryBuilder.setTables("TimelineTable");
                break;
            case TIMELINE_TABLE_ID:
                queryBuilder.setTables("TimelineTable");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(uri.getLastPathSegment());
                break;
            case ACHIEVEMENT_TABLE:
                queryBuilder.setTables("achievement_data");
                break;
            case EMOTION_TABLE:
                queryBuilder.setTables("emotion");
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Opened only after the switch, so an unknown URI throws before a database is opened here.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (rawSQL != null) {

            // rawArgs stays null when no arguments were supplied, and the statement then runs with
            // nothing bound.
            cursor = db.rawQuery(rawSQL, rawArgs);

        } else {

            // SQLiteQueryBuilder takes the limit as a separate argument, so a sortOrder containing
            // "LIMIT" is split at its first occurrence: "timestamp DESC LIMIT 10" gives order
            // "timestamp DESC " and limit " 10". The match is case-sensitive, so a lowercase
            // "limit 10" stays inside the sort-order string.
            if (sortOrder !=null && sortOrder.contains("LIMIT")) {
				Log.e("WearableProvider", "Wearable.query: sortOrder = " + sortOrder.substring(0, sortOrder.indexOf("LIMIT"))
						+ " LIMIT = " + sortOrder.substring(sortOrder.indexOf("LIMIT") + "LIMIT".length(), sortOrder.length()) );
				cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder.substring(0, sortOrder.indexOf("LIMIT")), sortOrder.substring(sortOrder.indexOf("LIMIT") + "LIMIT".length(), sortOrder.length()));
			} else {
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			}

        }

        // A null cursor is only logged and handed back as null.
        if (cursor == null) {

            Logger.error("WearableProvider", "Wearable.query: failed");

        } else {

            // Registers the cursor on the requested URI, so the notifyChange calls that the write
            // methods make for that URI reach it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

        }

        return cursor;
    }

    /**
     * Updates rows in the matched table and returns the count. Collection URIs use the caller's
     * selection and arguments. Item URIs use only "_id=" plus the path id and discard the caller's
     * selection and arguments, unlike delete, which ANDs them. wallpaper_infors is accepted only
     * in item form; its collection URI throws.
     */
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affectedRows = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case SPORT_DETAIL: {
                // A null selection updates every row in the table.
                affectedRows = db.update("SportDetail", values, selection, selectionArgs);
                break;
            }
            case SPORT_DETAIL_ID: {
                // Because item URIs ignore the selection, insert's merge paths reach exactly the
                // row named in the path whatever selection they pass.
                affectedRows = db.update("SportDetail", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case SPORT_SUMMARY: {
                affectedRows = db.update("SportSummary", values, selection, selectionArgs);
                break;
            }
            case SPORT_SUMMARY_ID: {
                affectedRows = db.update("SportSummary", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case SLEEP_DETAIL: {
                affectedRows = db.update("SleepDetail", values, selection, selectionArgs);
                break;
            }
            case SLEEP_DETAIL_ID: {
                affectedRows = db.update("SleepDetail", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case SLEEP_SUMMARY: {
                affectedRows = db.update("SleepSummary", values, selection, selectionArgs);
                break;
            }
            case SLEEP_SUMMARY_ID: {
                affectedRows = db.update("SleepSummary", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case SLEEP_DURATION: {
                affectedRows = db.update("SleepDuration", values, selection, selectionArgs);
                break;
            }
            case SLEEP_DURATION_ID: {
                affectedRows = db.update("SleepDuration", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case HEALTH_HEART_RATE: {
                affectedRows = db.update("HealthHeartRate", values, selection, selectionArgs);
                break;
            }
            case HEALTH_HEART_RATE_ID: {
                affectedRows = db.update("HealthHeartRate", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case HEALTH_HEART_RATE_SUMMARY: {
                affectedRows = db.update("HealthHeartRateSummary", values, selection, selectionArgs);
                break;
            }
            case HEALTH_HEART_RATE_SUMMARY_ID: {
                affectedRows = db.update("HealthHeartRateSummary", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }

            case WALLPAPER_TABLE_ID: {
                affectedRows = db.update("wallpaper_infors", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case WORK_OUT_TABLE: {
                affectedRows = db.update("WorkOutData", values, selection, selectionArgs);
                break;
            }
            case WORK_OUT_TABLE_ID: {
                affectedRows = db.update("WorkOutData", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case DASHBOARD_TABLE: {
                affectedRows = db.update("DashboardTable", values, selection, selectionArgs);
                break;
            }
            case DASHBOARD_TABLE_ID: {
                affectedRows = db.update("DashboardTable", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            case TIMELINE_TABLE: {
                affectedRows = db.update("TimelineTable", values, selection, selectionArgs);
                break;
            }
            case TIMELINE_TABLE_ID: {
                affectedRows = db.update("TimelineTable", values, "_id=" + uri.getLastPathSegment(), null);
                break;
            }
            // Achievement and emotion rows can be changed only by selection, since neither has an
            // item URI.
            case ACHIEVEMENT_TABLE: {
            	affectedRows = db.update("achievement_data", values, selection, selectionArgs);
                break;
            }
            case EMOTION_TABLE: {
                affectedRows = db.update("emotion", values, selection, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot update from URL: " + uri);
        }

        // Sent for the URI as received, even when no row changed. The merge and replace paths in
        // insert rely on it to notify the item URI they pass in.
        getContext().getContentResolver().notifyChange(uri, null);

        return affectedRows;
    }
}
