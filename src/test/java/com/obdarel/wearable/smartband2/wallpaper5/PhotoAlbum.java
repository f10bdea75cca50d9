/*
 * Acts as the phone's media provider in tests: an in-memory SQLite images table that answers the
 * app's image queries and opens each image's file. install registers it under the "media"
 * authority. addPhoto writes a solid-colour JPEG into the cache directory and inserts its row, and
 * query and openFile read that row back. Rows come only from addPhoto, because inserts, updates
 * and deletes through the resolver change nothing.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's photo album for tests: MediaStore's images table ("media" authority) over SQLite,
 * as the system's media provider answers the app's queries (the selection is put in parentheses,
 * so the app's "0==0) Group by (bucket_id" groups by album), and an image's content Uri opens its
 * file.
 */
public class PhotoAlbum extends ContentProvider {

    /**
     * Created in onCreate, which setupContentProvider runs, so addPhoto and the queries need an
     * installed instance.
     */
    private SQLiteDatabase db;

    /** Registers the album with the test's content resolver. */
    public static PhotoAlbum install() {
        return Robolectric.setupContentProvider(PhotoAlbum.class, "media");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, which starts empty for each installed instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, bucket_display_name TEXT, bucket_id TEXT, datetaken INTEGER)");
        return true;
    }

    /** A photo of the given colour in an album, as the camera would leave it; returns its Uri. */
    public Uri addPhoto(String album, String name, int width, int height, int color) throws IOException {
        // Each album is a folder DCIM/<album> under the cache directory; mkdirs leaves an existing
        // folder as it is.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/" + album);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ContentValues values = new ContentValues();
        values.put("title", name);
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("mime_type", "image/jpeg");
        values.put("bucket_display_name", album);
        // bucket_id is the hash of the lower-cased folder path, so all photos in one album share a
        // bucket, and grouping by it gives one row per album.
        values.put("bucket_id", String.valueOf(dir.getPath().toLowerCase().hashCode()));
        values.put("datetaken", System.currentTimeMillis());
        long id = db.insert("images", null, values);
        // The returned Uri is the external images Uri with the row id appended, which is the form
        // query and openFile read the id from.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection selects every column.
        String columns = projection == null ? "*" : String.join(", ", projection);
        // The external images Uri has three path segments (external, images, media), so a fourth
        // means a single image: .../media/5 adds WHERE _id = 5, and any selection then joins with
        // AND inside parentheses. Long.parseLong keeps the id numeric and throws for anything
        // else.
        String sql = "SELECT " + columns + " FROM images"
                + (uri.getPathSegments().size() > 3 ? " WHERE _id = " + Long.parseLong(uri.getLastPathSegment()) : "")
                + (selection != null ? (uri.getPathSegments().size() > 3 ? " AND (" : " WHERE (") + selection + ")" : "")
                + (sortOrder != null ? " ORDER BY " + sortOrder : "");
        // selectionArgs bind the ? placeholders in the app's selection.
        return db.rawQuery(sql, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment is bound as the id, and an unknown id throws
        // FileNotFoundException.
        try (Cursor cursor = db.rawQuery("SELECT _data FROM images WHERE _id = ?", new String[] {uri.getLastPathSegment()})) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is opened read-only whatever mode was asked for.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri reports the JPEG type, which is the format addPhoto writes.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
