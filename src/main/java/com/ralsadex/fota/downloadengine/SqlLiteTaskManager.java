/*
 * Stores each DownloadTask as one row of a single SQLite table, with the task id as the primary
 * key. Every method that reads or writes the database holds this manager's lock while it does so.
 * Observers are told through the engine in different ways: a save always notifies, an update
 * notifies only when the stored state differs from the task's state, and a delete never notifies.
 * The engine and context from the first getInstance call are kept for the life of the process.
 */
package com.ralsadex.fota.downloadengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralsadex.fota.utils.FotaLog;

/**
 * Keeps download task records in an SQLite table, so a download can resume after the process
 * ends. When an update changes a task's state, the engine's observers are told.
 */
public class SqlLiteTaskManager implements ITaskManager {
    private static final String TAG = SqlLiteTaskManager.class.getSimpleName();

    private static final String DB_NAME = "fota_download.db";
    /**
     * onUpgrade drops the table, so raising this number discards every stored task.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "download_task";

    private static final String COL_ID = "id";
    private static final String COL_STATE = "state";
    private static final String COL_TOTAL_BYTES = "total_bytes";
    private static final String COL_CURRENT_BYTES = "current_bytes";
    private static final String COL_PAUSED_REASON = "paused_reason";
    private static final String COL_UPDATE_INFO = "update_info";
    private static final String COL_DOWNLOAD_INFO = "download_info";

    private static SqlLiteTaskManager sInstance;

    private final DownloadEngine mEngine;
    private final DatabaseHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COL_ID + " TEXT PRIMARY KEY, "
                    + COL_STATE + " TEXT, "
                    + COL_TOTAL_BYTES + " INTEGER, "
                    + COL_CURRENT_BYTES + " INTEGER, "
                    + COL_PAUSED_REASON + " INTEGER, "
                    + COL_UPDATE_INFO + " TEXT, "
                    + COL_DOWNLOAD_INFO + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A schema change keeps no rows; any download in progress loses its record and cannot
            // resume from it.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    private SqlLiteTaskManager(DownloadEngine engine, Context context) {
        mEngine = engine;
        // The application context is preferred so that the long-lived singleton does not hold on
        // to a shorter-lived context passed in.
        mHelper = new DatabaseHelper(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /**
     * Later calls return the first instance and ignore their engine and context arguments.
     */
    public static synchronized SqlLiteTaskManager getInstance(DownloadEngine engine, Context context) {
        if (sInstance == null) {
            sInstance = new SqlLiteTaskManager(engine, context);
        }
        return sInstance;
    }

    /**
     * The id is included so that the same values can serve both the insert and the update; null
     * JSON strings are stored as NULL.
     */
    private static ContentValues toValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put(COL_ID, task.getId());
        values.put(COL_STATE, task.getState());
        values.put(COL_TOTAL_BYTES, task.getTotalBytes());
        values.put(COL_CURRENT_BYTES, task.getCurrentBytes());
        values.put(COL_PAUSED_REASON, task.getPausedReason());
        values.put(COL_UPDATE_INFO, task.getUpdateInfoJson());
        values.put(COL_DOWNLOAD_INFO, task.getDownloadInfoJson());
        return values;
    }

    @Override
    public synchronized DownloadTask findDownloadTaskById(String id) {
        // A null or empty id returns null without opening the database.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, COL_ID + " = ?", new String[]{id}, null, null, null);
        try {
            // A missing row gives null; the finally block closes the cursor on every path,
            // including when a column lookup throws.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            DownloadTask task = new DownloadTask();
            task.setId(cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)));
            task.setState(cursor.getString(cursor.getColumnIndexOrThrow(COL_STATE)));
            task.setTotalBytes(cursor.getLong(cursor.getColumnIndexOrThrow(COL_TOTAL_BYTES)));
            task.setCurrentBytes(cursor.getLong(cursor.getColumnIndexOrThrow(COL_CURRENT_BYTES)));
            task.setPausedReason(cursor.getInt(cursor.getColumnIndexOrThrow(COL_PAUSED_REASON)));
            task.setUpdateInfoJson(cursor.getString(cursor.getColumnIndexOrThrow(COL_UPDATE_INFO)));
            task.setDownlaodInfoJson(cursor.getString(cursor.getColumnIndexOrThrow(COL_DOWNLOAD_INFO)));
            return task;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public synchronized void saveDownloadTask(DownloadTask task) {
        FotaLog.v(TAG, "saveDownloadTask " + task);
        // CONFLICT_REPLACE overwrites an existing row with the same id, and observers are notified
        // even when the state is unchanged.
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(task),
                SQLiteDatabase.CONFLICT_REPLACE);
        mEngine.notifyDownloadTaskStatusChanged(task);
    }

    @Override
    public void updateDownloadTask(DownloadTask task) {
        String oldState;
        synchronized (this) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            // oldState stays null when no row exists yet, so the first update of a new task with a
            // non-null state counts as a change.
            oldState = null;
            Cursor cursor = db.query(TABLE, new String[]{COL_STATE}, COL_ID + " = ?",
                    new String[]{task.getId()}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    oldState = cursor.getString(0);
                }
                cursor.close();
            }
            // update affects zero rows when the id is not stored, and the task is then inserted,
            // which makes this an upsert.
            if (db.update(TABLE, toValues(task), COL_ID + " = ?", new String[]{task.getId()}) == 0) {
                db.insert(TABLE, null, toValues(task));
            }
        }
        // The notification runs after the lock is released. Example: stored DOWNLOADING and new
        // DOWNLOADING with only currentBytes changed gives no notification, while IDLE to
        // DOWNLOADING does notify.
        if (!TextUtils.equals(oldState, task.getState())) {
            FotaLog.v(TAG, "task " + task.getId() + " " + oldState + " -> " + task.getState());
            mEngine.notifyDownloadTaskStatusChanged(task);
        }
    }

    @Override
    public synchronized void deleteDownloadTask(DownloadTask task) {
        FotaLog.v(TAG, "deleteDownloadTask " + task);
        // Removing an id that is not stored changes nothing, and observers are not told.
        mHelper.getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[]{task.getId()});
    }
}
