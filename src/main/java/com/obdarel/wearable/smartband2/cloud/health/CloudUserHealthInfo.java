/*
 * Maps one row of the table behind CONTENT_URI between a Java object, ContentValues for writes,
 * and Cursor rows or Parcels for reads and transfer. Static helpers run query, update, insert and
 * delete through a ContentResolver. Query and update first add a usr_id condition for the user
 * returned by CloudRequest.getUserId(). The field order is shared by columns, the Cursor
 * constructor, writeToParcel and the Parcel constructor, so a field added in one place must be
 * added in all four at the same position. A rowId of -1 marks an object not yet stored, and insert
 * replaces it with the id from the returned row URI.
 */
package com.obdarel.wearable.smartband2.cloud.health;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;

import java.util.LinkedList;
import java.util.List;

/**
 * Implementing HeartRateTable gives the unqualified CONTENT_URI that every static helper here
 * uses.
 */
public class CloudUserHealthInfo implements Parcelable, CloudProviderContract.HeartRateTable {

    /**
     * Stays -1 until the object is stored; it is then set from the insert URI, or from column 0
     * when the object is built from a cursor.
     */
    private long rowId;
    private int userId;
    private long checkTime;
    private String type;
    private int value;
    private float timezone;
    private boolean daylightSavingTime;
    private boolean dirty;
    private String requestId;
    private int dataType;
    private int extraInfo1;
    private int extraInfo2;

    /**
     * Projection passed to query. Its order fixes the indexes 0..11 that the Cursor constructor
     * reads, so reordering it without changing that constructor puts values in the wrong fields.
     */
    private static final String[] columns = { "_id", "usr_id", "check_time", "type", "value", "timezone",
            "daylight_saving_time", "dirty", "request_id", "data_type", "xinfo1", "xinfo2" };

    /**
     * An unsaved object (rowId -1) leaves _id out, so inserting it sends no id. Every other field
     * is always written, even when type or requestId is null.
     */
    public static ContentValues toContentValues(CloudUserHealthInfo health) {
        ContentValues values = new ContentValues(13);
        if (health.rowId != -1) {
            values.put("_id", health.rowId);
        }
        values.put("usr_id", health.userId);
        values.put("check_time", health.checkTime);
        values.put("type", health.type);
        values.put("value", health.value);
        values.put("timezone", health.timezone);
        values.put("daylight_saving_time", health.daylightSavingTime);
        values.put("dirty", health.dirty);
        values.put("request_id", health.requestId);
        values.put("data_type", health.dataType);
        values.put("xinfo1", health.extraInfo1);
        values.put("xinfo2", health.extraInfo2);

        return values;
    }

    public static Uri uriForId(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static long getIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    /**
     * The caller's selection is narrowed to the current user. "where" must not be null, or
     * endsWith throws. For user 42, "(type=?)" becomes "((type=?)) AND usr_id=42", and "type=?"
     * becomes "(type=?) AND usr_id=42".
     */
    public static List<CloudUserHealthInfo> query(ContentResolver resolver, String where, String[] whereArgs,
            String sortOrder) {
        // Restrict the selection to the current user's rows
        StringBuffer buffr = new StringBuffer();
        if (where.endsWith(")")) {
            buffr.append("(").append(where);
            buffr.append(") AND usr_id=" + CloudRequest.getUserId());
        } else {
            buffr.append("(");
            buffr.append(where);
            buffr.append(") AND usr_id=" + CloudRequest.getUserId());
        }

        where = buffr.toString();
        buffr.setLength(0);

        // The result is an empty list, never null, when the resolver returns no cursor or the
        // cursor has no rows. The finally block closes the cursor even if converting a row throws.
        Cursor cursor = resolver.query(CONTENT_URI, columns, where, whereArgs, sortOrder);
        List<CloudUserHealthInfo> healths = new LinkedList<CloudUserHealthInfo>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        CloudUserHealthInfo info = new CloudUserHealthInfo(cursor);
                        healths.add(info);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return healths;
    }

    /**
     * Applies the same user narrowing as query, so other users' rows are not changed even when the
     * caller's clause matches them. With where "dirty=1" and user 42, the selection sent is
     * "(dirty=1) AND usr_id=42". Returns the provider's count of updated rows; where must not be
     * null.
     */
    public static long update(ContentResolver resolver, ContentValues values, String where, String whereArgs[]) {
        // Restrict the selection to the current user's rows
        StringBuffer buffr = new StringBuffer();
        if (where.endsWith(")")) {
            buffr.append("(").append(where);
            buffr.append(") AND usr_id=" + CloudRequest.getUserId());
        } else {
            buffr.append("(");
            buffr.append(where);
            buffr.append(") AND usr_id=" + CloudRequest.getUserId());
        }

        where = buffr.toString();
        buffr.setLength(0);

        return resolver.update(CONTENT_URI, values, where, whereArgs);
    }

    /**
     * Writes the object's values, then stores the id parsed from the last segment of the returned
     * URI back into the same object. That object is returned, so the caller can use the new rowId.
     */
    public static CloudUserHealthInfo insert(ContentResolver resolver, CloudUserHealthInfo health) {
        ContentValues values = toContentValues(health);
        Uri uri = resolver.insert(CONTENT_URI, values);
        health.rowId = getIdFromUri(uri);
        return health;
    }

    /**
     * Unlike query and update, this passes the caller's clause and args to the resolver unchanged
     * and adds no usr_id condition.
     */
    public static long delete(ContentResolver resolver, String whereClause, String[] whereArgs) {
        return resolver.delete(CONTENT_URI, whereClause, whereArgs);
    }

    /**
     * Skips the resolver for -1, the id of an object that was never stored. Returns true only when
     * exactly one row was removed through the row URI; zero rows give false.
     */
    public static boolean deleteById(ContentResolver resolver, long id) {
        boolean result = false;
        if (id != -1) {
            Uri delteUri = uriForId(id);
            result = resolver.delete(delteUri, "", null) == 1;
        }
        return result;
    }

    /**
     * Rebuilds an object through the package-private Parcel constructor, which reads fields in the
     * order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<CloudUserHealthInfo> CREATOR = new Parcelable.Creator<CloudUserHealthInfo>() {

        @Override
        public CloudUserHealthInfo createFromParcel(Parcel source) {
            return new CloudUserHealthInfo(source);
        }

        @Override
        public CloudUserHealthInfo[] newArray(int size) {
            return new CloudUserHealthInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as the ints 1 or 0 because the reader compares them with 1. The write
     * order here must match the Parcel constructor field by field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeInt(userId);
        dest.writeLong(checkTime);
        dest.writeString(type);
        dest.writeInt(value);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime ? 1 : 0);
        dest.writeInt(dirty ? 1 : 0);
        dest.writeString(requestId);
        dest.writeInt(dataType);
        dest.writeInt(extraInfo1);
        dest.writeInt(extraInfo2);
    }

    /**
     * A new record is unsaved (rowId -1) and has userId -1 until setUserId is called. It is
     * stamped with the current time in milliseconds and starts with type "heartbeat", timezone 8
     * and dirty true.
     */
    public CloudUserHealthInfo() {
        rowId = -1;
        userId = -1;
        checkTime = System.currentTimeMillis();
        type = "heartbeat";
        value = 0;
        timezone = 8;
        daylightSavingTime = false;
        dirty = true;
        requestId = null;
        dataType = 0;
        extraInfo1 = 0;
        extraInfo2 = 0;
    }

    /**
     * Reads exactly the sequence writeToParcel produced. For either flag, any int other than 1
     * becomes false.
     */
    CloudUserHealthInfo(Parcel in) {
        rowId = in.readLong();
        userId = in.readInt();
        checkTime = in.readLong();
        type = in.readString();
        value = in.readInt();
        timezone = in.readFloat();
        daylightSavingTime = in.readInt() == 1;
        dirty = in.readInt() == 1;
        requestId = in.readString();
        dataType = in.readInt();
        extraInfo1 = in.readInt();
        extraInfo2 = in.readInt();
    }

    /**
     * Reads by position, so the cursor must use the columns projection in its order, as query
     * supplies. A 1 in column 6 makes daylightSavingTime true; any other value makes it false.
     */
    public CloudUserHealthInfo(Cursor cursor) {
        rowId = cursor.getLong(0);
        userId = cursor.getInt(1);
        checkTime = cursor.getLong(2);
        type = cursor.getString(3);
        value = cursor.getInt(4);
        timezone = cursor.getFloat(5);
        daylightSavingTime = cursor.getInt(6) == 1;
        dirty = cursor.getInt(7) == 1;
        requestId = cursor.getString(8);
        dataType = cursor.getInt(9);
        extraInfo1 = cursor.getInt(10);
        extraInfo2 = cursor.getInt(11);
    }

    public long getRowId() {
        return rowId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getExtraInfo1() {
        return extraInfo1;
    }

    public void setExtraInfo1(int extraInfo1) {
        this.extraInfo1 = extraInfo1;
    }

    public int getExtraInfo2() {
        return extraInfo2;
    }

    public void setExtraInfo2(int extraInfo2) {
        this.extraInfo2 = extraInfo2;
    }
}
