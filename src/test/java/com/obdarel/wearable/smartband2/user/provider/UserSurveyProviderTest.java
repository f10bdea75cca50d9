/*
 * Exercises the user-survey content provider through the application's content resolver, using
 * only the contract's table Uris and column names. One test inserts watch rows built by a small
 * helper and move rows built inline. It reads them back by id, by table and by selection. It
 * checks that a repeat insert with the same identifying values returns the existing row's Uri and
 * overwrites that row's stored values.
 */
package com.obdarel.wearable.smartband2.user.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user-survey provider as the manifest registers it, used through its contract. */
@RunWith(RobolectricTestRunner.class)
public class UserSurveyProviderTest {

    /**
     * Builds one watch-table row in which only the MAC, the version and the crash count vary. Two
     * calls with the same MAC and version therefore differ only in the crash count.
     */
    private static ContentValues watch(String mac, String version, int crashes) {
        ContentValues values = new ContentValues();
        values.put("bt_mac", mac);
        values.put("cu_refence", "CU-1");
        values.put("watch_version", version);
        values.put("watch_app_entry_times", "3,1");
        values.put("watch_crash_times", crashes);
        return values;
    }

    /** A second insert of the same band and version updates its row; the row reads back by id. */
    @Test
    public void insertKeepsOneRowPerBandAndVersion() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = resolver.insert(UserSurveyContract.WatchTable.CONTENT_URI, watch("AA:01", "1.0", 1));
        Uri again = resolver.insert(UserSurveyContract.WatchTable.CONTENT_URI, watch("AA:01", "1.0", 4));
        Uri other = resolver.insert(UserSurveyContract.WatchTable.CONTENT_URI, watch("AA:01", "1.1", 0));
        // The second insert returned the first row's Uri instead of adding a row, so the table
        // holds two rows: AA:01 at version 1.0 and AA:01 at 1.1.
        assertEquals(first, again);
        assertTrue(ContentUris.parseId(other) != ContentUris.parseId(first));

        try (Cursor all = resolver.query(UserSurveyContract.WatchTable.CONTENT_URI, null, null, null, "_id")) {
            assertEquals(2, all.getCount());
        }
        try (Cursor row = resolver.query(first, new String[] {"watch_version", "watch_crash_times"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getCount());
            assertEquals("1.0", row.getString(0));
            // The crash count reads 4, the value from the second insert, so the repeat insert
            // replaced the stored 1.
            assertEquals(4, row.getInt(1));
        }

        ContentValues move = new ContentValues();
        move.put("imei", "3550");
        move.put("phone_device_name", "phone");
        move.put("phone_os", "15");
        move.put("apk_version", "2.0");
        move.put("apk_crash_times", 2);
        Uri moveRow = resolver.insert(UserSurveyContract.MoveTable.CONTENT_URI, move);
        // Only the crash count changes between the two move inserts, so the provider finds the
        // existing row, which then reads back 3.
        move.put("apk_crash_times", 3);
        assertEquals(moveRow, resolver.insert(UserSurveyContract.MoveTable.CONTENT_URI, move));
        try (Cursor row = resolver.query(UserSurveyContract.MoveTable.CONTENT_URI, new String[] {"apk_crash_times"},
                "imei = ?", new String[] {"3550"}, null)) {
            assertEquals(1, row.getCount());
            assertTrue(row.moveToFirst());
            assertEquals(3, row.getInt(0));
        }
    }
}
