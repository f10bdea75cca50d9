/*
 * Stores summary records, each with a start time (checkTime), an end time, and maximum, minimum
 * and average values, and converts them between Java objects, ContentValues, Cursor rows and
 * Parcels. Static helpers reach the table's CONTENT_URI through a ContentResolver. Query and
 * update add a usr_id condition for CloudRequest.getUserId(), while updateById and deleteById
 * address a single row through its URI. Columns, the Cursor constructor, writeToParcel and the
 * Parcel constructor list fields in the same order, and any change must keep all four aligned. A
 * rowId of -1 means the object was never stored, and the by-id helpers then return false without
 * calling the resolver.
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
 * Implementing HeartRateSummaryTable supplies the CONTENT_URI that every static helper here uses
 * unqualified.
 */
public class CloudUserHealthSummaryInfo implements Parcelable, CloudProviderContract.HeartRateSummaryTable {

    /**
     * Stays -1 until insert sets it, unless it comes from a cursor or setRowId. The by-id helpers
     * use this value to build the row URI.
     */
    private long rowId;
    private int userId;
    private long checkTime;
    private long endTime;
    private String type;
    private int maxValue;
    private int minValue;
    private int average;
    private float timezone;
    private boolean daylightSavingTime;
    private boolean dirty;
    private String requestId;
    private int extraInfo1;
    private int extraInfo2;

    /**
     * Projection used by query. Indexes 0..13 here are the ones the Cursor constructor reads; for
     * example, average is at index 7 and timezone at 8.
     */
    private static final String[] columns = { "_id", "usr_id", "check_time", "end_time", "type", "maxvalue",
            "minvalue", "average", "timezone", "daylight_saving_time", "dirty", "request_id", "xinfo1", "xinfo2" };

    /**
     * Leaves _id out for an unsaved object (rowId -1). For a stored object _id is written too, and
     * updateById sends it along with every other column. This mapping has no data_type column:
     * xinfo1 and xinfo2 follow request_id directly.
     */
    public static ContentValues toContentValues(CloudUserHealthSummaryInfo health) {
        ContentValues values = new ContentValues(15);
        if (health.rowId != -1) {
            values.put("_id", health.rowId);
        }
        values.put("usr_id", health.userId);
        values.put("check_time", health.checkTime);
        values.put("end_time", health.endTime);
        values.put("type", health.type);
        values.put("maxvalue", health.maxValue);
        values.put("minvalue", health.minValue);
        values.put("average", health.average);
        values.put("timezone", health.timezone);
        values.put("daylight_saving_time", health.daylightSavingTime);
        values.put("dirty", health.dirty);
        values.put("request_id", health.requestId);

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
     * The caller's selection is narrowed to the current user. "where" must not be null. For user
     * 42, the whole selection is parenthesized, so "type=?" becomes "(type=?) AND usr_id=42".
     */
    public static List<CloudUserHealthSummaryInfo> query(ContentResolver resolver, String where, String[] whereArgs,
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

        // Returns an empty list, never null, when there is no cursor or no matching row. The
        // finally block closes the cursor even if building an object from a row throws.
        Cursor cursor = resolver.query(CONTENT_URI, columns, where, whereArgs, sortOrder);
        List<CloudUserHealthSummaryInfo> healths = new LinkedList<CloudUserHealthSummaryInfo>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        CloudUserHealthSummaryInfo info = new CloudUserHealthSummaryInfo(cursor);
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
     * After the insert, the id parsed from the returned row URI is written into the same object,
     * so later updateById or deleteById calls can target that row.
     */
    public static CloudUserHealthSummaryInfo insert(ContentResolver resolver, CloudUserHealthSummaryInfo health) {
        ContentValues values = toContentValues(health);
        Uri uri = resolver.insert(CONTENT_URI, values);
        health.rowId = getIdFromUri(uri);
        return health;
    }

    /**
     * Narrows the caller's selection to the current user in the same way as query. For example,
     * "end_time<?" for user 42 is sent as "(end_time<?) AND usr_id=42". Returns the number of rows
     * the provider reports as updated.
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
     * Writes every column of the object to its row URI with no selection, so no usr_id condition
     * is added here. Returns true only when exactly one row changed. A rowId of -1 returns false
     * without calling the resolver.
     */
    public static boolean updateById(ContentResolver resolver, CloudUserHealthSummaryInfo health) {
        boolean result = false;
        if (health.rowId != -1) {
            ContentValues values = toContentValues(health);
            Uri updateUri = uriForId(health.rowId);
            result = resolver.update(updateUri, values, null, null) == 1;
        }

        return result;
    }

    /**
     * Deletes through the row URI with an empty selection. Returns true only for exactly one
     * removed row, and returns false at once for -1.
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
     * Recreates objects through the Parcel constructor, which mirrors writeToParcel's order.
     */
    public static final Parcelable.Creator<CloudUserHealthSummaryInfo> CREATOR = new Parcelable.Creator<CloudUserHealthSummaryInfo>() {

        @Override
        public CloudUserHealthSummaryInfo createFromParcel(Parcel source) {
            return new CloudUserHealthSummaryInfo(source);
        }

        @Override
        public CloudUserHealthSummaryInfo[] newArray(int size) {
            return new CloudUserHealthSummaryInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The two flags go out as 1 or 0, and this sequence of fourteen values must stay in step with
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeInt(userId);
        dest.writeLong(checkTime);
        dest.writeLong(endTime);
        dest.writeString(type);
        dest.writeInt(maxValue);
        dest.writeInt(minValue);
        dest.writeInt(average);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime ? 1 : 0);
        dest.writeInt(dirty ? 1 : 0);
        dest.writeString(requestId);
        dest.writeInt(extraInfo1);
        dest.writeInt(extraInfo2);
    }

    /**
     * Fields not assigned here keep Java defaults: endTime 0, average 0, dirty false and requestId
     * null. A fresh summary is therefore written as not dirty unless setDirty(true) is called.
     * Type starts as "health_index" and timezone as 8.
     */
    public CloudUserHealthSummaryInfo() {
        rowId = -1;
        userId = -1;
        checkTime = System.currentTimeMillis();
        type = "health_index";
        maxValue = 0;
        minValue = 0;
        timezone = 8;
        daylightSavingTime = false;
        extraInfo1 = 0;
        extraInfo2 = 0;
    }

    /**
     * Reads the values in the order writeToParcel wrote them. A flag is true only when its int is
     * exactly 1.
     */
    CloudUserHealthSummaryInfo(Parcel in) {
        rowId = in.readLong();
        userId = in.readInt();
        checkTime = in.readLong();
        endTime = in.readLong();
        type = in.readString();
        maxValue = in.readInt();
        minValue = in.readInt();
        average = in.readInt();
        timezone = in.readFloat();
        daylightSavingTime = in.readInt() == 1;
        dirty = in.readInt() == 1;
        requestId = in.readString();
        extraInfo1 = in.readInt();
        extraInfo2 = in.readInt();
    }

    /**
     * Positional reads require a cursor built with the columns projection, such as the one query
     * supplies. Columns 9 and 10 become true only when they hold 1.
     */
    public CloudUserHealthSummaryInfo(Cursor cursor) {
        rowId = cursor.getLong(0);
        userId = cursor.getInt(1);
        checkTime = cursor.getLong(2);
        endTime = cursor.getLong(3);
        type = cursor.getString(4);
        maxValue = cursor.getInt(5);
        minValue = cursor.getInt(6);
        average = cursor.getInt(7);
        timezone = cursor.getFloat(8);
        daylightSavingTime = cursor.getInt(9) == 1;
        dirty = cursor.getInt(10) == 1;
        requestId = cursor.getString(11);
        extraInfo1 = cursor.getInt(12);
        extraInfo2 = cursor.getInt(13);
    }

    public long getRowId() {
        return rowId;
    }

    /**
     * Lets a caller point the object at an existing row so updateById or deleteById can address
     * it. Setting it to -1 makes those helpers return false without calling the resolver.
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getAverage() {
        return average;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public boolean isDaylightSavingTime() {
        return daylightSavingTime;
    }

    public void setDaylightSavingTime(boolean daylightSavingTime) {
        this.daylightSavingTime = daylightSavingTime;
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
