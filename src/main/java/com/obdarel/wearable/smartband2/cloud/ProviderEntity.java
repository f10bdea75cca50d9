/*
 * Base for entities kept in a content provider. A subclass supplies the URI, projection, cursor
 * mapping and clone, while this class holds the column values and the row id. queryList reads rows
 * limited to the current user, and insert writes the values and records the id the provider
 * assigns.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

public abstract class ProviderEntity<T> {

    protected ContentValues values = null;

    /**
     * -1 until insert gets a row URI back. It is left unchanged when insert returns null.
     */
    protected long id = -1;

    public final void setId(long id) {
        this.id = id;
    }

    public final long getId() {
        return id;
    }

    protected abstract Uri getContentUri();

    protected abstract String[] getProjection();

    protected ProviderEntity(int initialCapacity) {
        values = new ContentValues(initialCapacity);
    }

    /**
     * Copies only the column values, so the copy's id starts at -1.
     */
    public ProviderEntity(ProviderEntity src) {
        values = new ContentValues(src.values);
    }

    public abstract Object clone();

    public long parseIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    protected abstract ProviderEntity fromCursor(Cursor cr);

    /**
     * The selection must not be null, because endsWith would throw. It gets a current-user filter:
     * "(a=?)" becomes "(((a=?)) AND usr_id=7)", and "a=?" becomes "((a=?) AND usr_id=7)".
     */
    public List<T> queryList(final ContentResolver resolver,
            final String selection,
            final String[] selectionArgs, final String sortOrder) {

        // restrict the selection to the current user
        StringBuffer wrapSelection = new StringBuffer();
        if (selection.endsWith(")")) {
            wrapSelection.append("((").append(selection).append(")");
            wrapSelection.append(" AND usr_id="
                    + CloudRequest.getUserId() + ")");
        } else {
            wrapSelection.append("((");
            wrapSelection.append(selection).append(")");
            wrapSelection.append(" AND usr_id="
                    + CloudRequest.getUserId() + ")");
        }
        String where = wrapSelection.toString();
        wrapSelection.setLength(0);

        // A null cursor gives an empty list.
        Cursor cr = resolver.query(getContentUri(),
                getProjection(), where, selectionArgs, sortOrder);
        List<T> entities = new LinkedList<T>();
        if (cr != null) {
            try {
                if (cr.moveToFirst()) {
                    do {
                        // Each row is cloned, so list entries are separate from the object
                        // fromCursor returns. The finally block closes the cursor even if the
                        // mapping throws.
                        T item = (T) fromCursor(cr).clone();
                        entities.add(item);
                    } while (cr.moveToNext());
                }
            } finally {
                cr.close();
            }
        }
        return entities;
    }

    public String toString() {
        return this.values != null ? this.values.toString() : super.toString();
    }

    /**
     * Returns this for chaining, whether or not the provider returned a URI.
     */
    public ProviderEntity insert(ContentResolver resolver) {
        Uri result = resolver.insert(getContentUri(), this.values);
        if (result != null) {
            this.setId(parseIdFromUri(result));
        }
        return this;
    }

}
