/*
 * Exposes two SQLite tables, watch_table and move_table, through content URIs under one authority,
 * each reachable as a whole table or as a single row by numeric _id. Every operation first maps
 * the URI with uriMatcher to one of four codes and picks the table from it; an unmatched URI
 * throws IllegalArgumentException. insert acts as an upsert keyed on a pair of columns per table
 * and, when a matching row already exists, hands off to update. update, delete and a fresh insert
 * call notifyChange, so cursors returned by query, which are registered on their query URI, learn
 * of changes.
 */
package com.obdarel.wearable.smartband2.user.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class UserSurveyProvider extends ContentProvider {
    /**
     * Codes returned by uriMatcher: odd codes name a whole table, even codes a single row whose
     * _id is the last path segment.
     */
    private static final int WATCH_INFORMATION = 1;
    private static final int WATCH_INFORMATION_ID = 2;
    private static final int MOVE_INFORMATION = 3;
    private static final int MOVE_INFORMATION_ID = 4;

    /**
     * Static monitor shared by every instance of the provider in the process, so the
     * look-up-then-insert in insert cannot interleave with another insert for either table.
     */
    private static final Object lock = new Object();
    private static final UriMatcher uriMatcher = new UriMatcher(
        UriMatcher.NO_MATCH);

    static {
        // The "#" pattern on the row forms only matches a numeric segment, which is why the _id
        // handlers can append the last path segment straight into SQL.
        uriMatcher.addURI("com.obdarel.wearable.smartband2.user", "watch_table",
                WATCH_INFORMATION);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.user", "watch_table/#",
                WATCH_INFORMATION_ID);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.user", "move_table",
                MOVE_INFORMATION);
        uriMatcher.addURI("com.obdarel.wearable.smartband2.user", "move_table/#",
                MOVE_INFORMATION_ID);
    }

    private UserSurveyDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database is opened on demand by each call to
        // getReadableDatabase or getWritableDatabase.
        dbHelper = new UserSurveyDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
        case WATCH_INFORMATION:
            queryBuilder.setTables("watch_table");
            break;
        case WATCH_INFORMATION_ID:
            queryBuilder.setTables("watch_table");
            // For a row URI the WHERE starts as "_id=<segment>" and SQLiteQueryBuilder ANDs any
            // caller selection onto it, e.g. watch_table/7 with selection "bt_mac=?" returns only
            // row 7, and only if bt_mac also matches.
            queryBuilder.appendWhere("_id=");
            queryBuilder.appendWhere(uri.getLastPathSegment());
            break;
        case MOVE_INFORMATION:
            queryBuilder.setTables("move_table");
            break;
        case MOVE_INFORMATION_ID:
            queryBuilder.setTables("move_table");
            queryBuilder.appendWhere("_id=");
            queryBuilder.appendWhere(uri.getLastPathSegment());
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // A cursor from a table URI is also told of changes to that table's row URIs, since
        // setNotificationUri observes descendants of the URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Log.d("UserSurveyProvider", "url:" + uri);
        switch (uriMatcher.match(uri)) {
        case WATCH_INFORMATION:
            // Table URIs report a "dir" MIME type and row URIs an "item" type, following the
            // Android cursor MIME convention.
            return "vnd.android.cursor.dir/watch_table";
        case WATCH_INFORMATION_ID:
            return "vnd.android.cursor.item/watch_table";
        case MOVE_INFORMATION:
            return "vnd.android.cursor.dir/move_table";
        case MOVE_INFORMATION_ID:
            return "vnd.android.cursor.item/move_table";
        default:
            throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        Uri contentUri;
        // Only the two table URIs are accepted; a row URI such as watch_table/3 falls to the
        // default branch and throws.
        switch (uriMatcher.match(uri)) {
        case WATCH_INFORMATION:
            // Holding the lock across both the query and the insert makes the existence check and
            // the write one step relative to other inserts through this provider, so two calls
            // with the same key do not both add a row.
            synchronized (lock) {
                String bt_mac = values
                        .getAsString("bt_mac");
                String watch_version = values
                        .getAsString("watch_version");
                // The pair bt_mac and watch_version acts as the row's identity: a row with both
                // values equal is updated instead of a second row being added.
                Cursor cursor = db.query(
                        "watch_table",
                        new String[] { BaseColumns._ID },
                        "bt_mac = ?1 AND watch_version = ?2",
                        new String[] { bt_mac, watch_version }, null, null,
                        null);
                if (cursor != null && cursor.moveToNext()) {
                    long durableId = cursor.getLong(0);
                    cursor.close();
                    // The result is the caller's URI plus the found _id, e.g. .../watch_table with
                    // existing row 12 gives .../watch_table/12, and update's notification goes to
                    // that row URI.
                    contentUri = ContentUris.withAppendedId(uri, durableId);
                    // Because update gets a row URI, its WHERE becomes "_id=12 AND (_id=12)"; the
                    // selection repeats the id condition and changes nothing.
                    update(contentUri, values,
                            BaseColumns._ID + "=" + durableId, null);
                    return contentUri;
                } else {
                    // SQLiteDatabase.insert returns the new row id or -1 on failure; the id is
                    // checked after the switch.
                    id = db.insert("watch_table", null,
                            values);
                    // A newly inserted row's URI is based on the contract's table URI, not on the
                    // caller's URI.
                    contentUri = UserSurveyContract.WatchTable.CONTENT_URI;
                }

                if (cursor != null)
                    cursor.close();
                // Leaves the switch with id and contentUri set for the shared tail below.
                break;
            }
        case MOVE_INFORMATION:
            synchronized (lock) {
                String imei = values
                        .getAsString("imei");
                String apk_version = values
                        .getAsString("apk_version");
                Cursor cursor = db.query(
                        "move_table",
                        new String[] { BaseColumns._ID },
                        "imei = ?1 AND apk_version = ?2",
                        new String[] { imei, apk_version }, null, null,
                        null);
                // Same upsert as the watch table, keyed on imei and apk_version.
                if (cursor != null && cursor.moveToNext()) {
                    long durableId = cursor.getLong(0);
                    cursor.close();
                    contentUri = ContentUris.withAppendedId(uri, durableId);
                    update(contentUri, values,
                            BaseColumns._ID + "=" + durableId, null);
                    return contentUri;
                } else {
                    id = db.insert("move_table", null,
                            values);
                    contentUri = UserSurveyContract.MoveTable.CONTENT_URI;
                }

                if (cursor != null)
                    cursor.close();
                break;
            }
        default:
            throw new IllegalArgumentException("Cannot insert from URL: " + uri);
        }

        // A failed insert returns null and sends no notification.
        if (id < 0)
            return null;
        contentUri = ContentUris.withAppendedId(contentUri, id);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return contentUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String id;
        int count;
        switch (uriMatcher.match(uri)) {
        case WATCH_INFORMATION:
            // With a null or empty selection SQLiteDatabase.delete removes every row of the table.
            count = db.delete("watch_table", selection,
                    selectionArgs);
            break;
        case WATCH_INFORMATION_ID:
            id = uri.getLastPathSegment();
            // A row URI combines the id with any caller selection, wrapping the selection in
            // parentheses so an OR inside it cannot escape the id condition, e.g. watch_table/4
            // with "bt_mac=?" deletes where "_id=4 AND (bt_mac=?)".
            count = db.delete(
                    "watch_table",
                    TextUtils.isEmpty(selection) ? BaseColumns._ID + "=" + id
                            : BaseColumns._ID + "=" + id + " AND (" + selection
                                    + ")", selectionArgs);
            break;
        case MOVE_INFORMATION:
            count = db.delete("move_table", selection,
                    selectionArgs);
            break;
        case MOVE_INFORMATION_ID:
            id = uri.getLastPathSegment();
            count = db.delete(
                    "move_table",
                    TextUtils.isEmpty(selection) ? BaseColumns._ID + "=" + id
                            : BaseColumns._ID + "=" + id + " AND (" + selection
                                    + ")", selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Cannot delete from URL: " + uri);
        }

        // Observers are notified for the URI as given, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String id;

        switch (uriMatcher.match(uri)) {
        case WATCH_INFORMATION:
            count = db.update("watch_table", values,
                    selection, selectionArgs);
            break;
        case WATCH_INFORMATION_ID:
            id = uri.getLastPathSegment();
            // Same id-plus-selection combining as delete.
            count = db.update("watch_table", values,
                    TextUtils.isEmpty(selection) ? BaseColumns._ID + "=" + id
                            : BaseColumns._ID + "=" + id + " AND (" + selection
                                    + ")", selectionArgs);
            break;
        case MOVE_INFORMATION:
            count = db.update("move_table", values,
                    selection, selectionArgs);
            break;
        case MOVE_INFORMATION_ID:
            id = uri.getLastPathSegment();
            count = db.update("move_table", values,
                    TextUtils.isEmpty(selection) ? BaseColumns._ID + "=" + id
                            : BaseColumns._ID + "=" + id + " AND (" + selection
                                    + ")", selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Cannot update from URL: " + uri);
        }

        // As in delete, observers are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
