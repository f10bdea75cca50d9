/*
 * Maps one row of the dashboard table to a Parcelable object and back, and wraps ContentResolver
 * calls on that table. The static query, update and delete helpers AND the caller's selection with
 * the current user id from CloudRequest, so they only see that user's rows. They turn cursor rows
 * into objects through the Cursor constructor. Writes go through toContentValues, and the Parcel
 * constructor and writeToParcel carry the same fields in the same order. Setters for measured
 * values raise the dirty flag on any change, and a static pool of up to 50 instances lets callers
 * reuse objects through obtain and recycle.
 */
package com.obdarel.wearable.smartband2.cloud.dashboard;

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

public class CloudDashboardData implements Parcelable, CloudProviderContract.DashboardTable {
    /**
     * Row id. -1 marks an object not yet stored: toContentValues leaves it out and update refuses
     * to run.
     */
    private long id ;

    private int userId ;
    private String actionType ;

    private long startTime ;
    private long endTime ;

    private int steps ;

    private int calories ;
    private float distance ;

    private int durations ;

    private float timezone;
    private boolean daylightSavingTime ;
    /**
     * Raised by the value setters whenever a value really changes. Only setDirty can lower it
     * again. It is stored as 1 or 0.
     */
    private boolean dirty ;

    private String requestId;
    private int watchType;

    private long xinfo1;
    private long xinfo2;
    private String xinfo3;
    private String xinfo4;

    /**
     * This order fixes the indexes the Cursor constructor reads, from 0 for _id to 17 for xinfo4.
     * Adding or moving a column means changing both places together.
     */
    private static final String[] queryColumns = {
			"_id",

			"usr_id",
			"action_type",

			"start_time",
			"time_end",

			"steps",
			"Calories",
			"distance",
			"durations",

			"timezone",
			"daylight_saving_time",

			"dirty",
            "request_id",
			"watch_type",

			"xinfo1",
			"xinfo2",
			"xinfo3",
			"xinfo4"
    };

    /**
     * Kept in the same order as queryColumns so the Cursor constructor can read grouped rows too.
     * The four measured columns come back as per-group sums in steps, calories, distance and
     * durations. The remaining columns are not aggregated and come from one row of the group.
     */
    private static final String[] groupQueryColumns = {
            "_id",
            "usr_id",
            "action_type",

            "start_time",
            "time_end",

            "SUM(steps)",
            "SUM(Calories)",
            "SUM(distance)",
            "SUM(durations)",

            "timezone",
            "daylight_saving_time",

            "dirty",
            "request_id",
            "watch_type",

            "xinfo1",
            "xinfo2",
            "xinfo3",
            "xinfo4"
    };

    /**
     * Copies every field, and adds _id only when it is not -1, so inserting a new object lets the
     * provider pick the id. Booleans are put as booleans, which SQLite stores as 1 or 0, matching
     * the == 1 checks when reading back.
     */
    public static ContentValues toContentValues(CloudDashboardData one) {
        final ContentValues cv = new ContentValues(19);

        if (one.id != -1L) {
            cv.put("_id", one.id);
        }
        cv.put("usr_id", one.userId);
        cv.put("action_type", one.actionType);

        cv.put("start_time", one.startTime);
        cv.put("time_end", one.endTime);

        cv.put("steps", one.steps);
        cv.put("Calories", one.calories);
        cv.put("distance", one.distance);
        cv.put("durations", one.durations);

        cv.put("timezone", one.timezone);
        cv.put("daylight_saving_time", one.daylightSavingTime);

        cv.put("dirty", one.dirty);

        cv.put("request_id", one.requestId);
        cv.put("watch_type", one.watchType);

        cv.put("xinfo1", one.xinfo1);
        cv.put("xinfo2", one.xinfo2);
        cv.put("xinfo3", one.xinfo3);
        cv.put("xinfo4", one.xinfo4);

        return cv;
    }

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static long parseId(Uri contentUri) {
        return ContentUris.parseId(contentUri);
    }

    public static List<CloudDashboardData> queryList(ContentResolver resolver,
                                                     String selection,
                                                     String[] selectionArgs,
                                                     String sortOrder) {
        // Joins the current user filter to the caller's whole selection. With user 7,
        // "(start_time>=?1 AND start_time<=?2)" becomes "(((start_time>=?1 AND start_time<=?2))
        // AND usr_id=7)", and "dirty=?" becomes "((dirty=?) AND usr_id=7)". The selection must
        // not be null.
        StringBuffer sb = new StringBuffer();
        if (selection.endsWith(")")) {
            sb.append("((").append(selection).append(")");
            sb.append(" AND usr_id="
                    + CloudRequest.getUserId() + ")");
        } else {
            sb.append("((").append(selection).append(") AND usr_id="
                    + CloudRequest.getUserId() + ")");
        }
        final String userIdSelection = sb.toString();
        sb.setLength(0);

        // The cursor is closed in finally even if building an object throws. A null cursor gives
        // an empty list, never null.
        Cursor cursor = resolver.query(
                CONTENT_URI, queryColumns, userIdSelection, selectionArgs, sortOrder);
        List<CloudDashboardData> retList = new LinkedList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        retList.add(new CloudDashboardData(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return retList;
    }

    /**
     * Works like queryList but adds grouping by placing text after the user filter. " ) group by (
     * action_type  " closes one parenthesis and opens another, so it only parses when the provider
     * puts the selection inside a pair of parentheses. With user 7 and the DAO's selection, the
     * text becomes "(((start_time>=?1 AND start_time<?2) ) AND usr_id=7) ) group by ( action_type
     * ". The result is one row per action type.
     */
    public static List<CloudDashboardData> queryGroupedByActionType(ContentResolver resolver,
                                                     String selection,
                                                     String[] selectionArgs,
                                                     String sortOrder) {
        StringBuffer sb = new StringBuffer();
        // Both branches build the same text, "((" + selection + ") AND usr_id=N)", so a trailing
        // ")" changes nothing.
        if (selection.endsWith(")")) {
            sb.append("((").append(selection).append(")");
            sb.append(" AND usr_id="
                    + CloudRequest.getUserId() + ")");
        } else {
            sb.append("((").append(selection).append(") AND usr_id="
                    + CloudRequest.getUserId() + ")");
        }
        sb.append(" ) group by ( action_type  ");
        final String userIdSelection = sb.toString();
        sb.setLength(0);

        Cursor cursor = resolver.query(
                CONTENT_URI, groupQueryColumns, userIdSelection, selectionArgs, sortOrder);
        List<CloudDashboardData> retList = new LinkedList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        retList.add(new CloudDashboardData(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return retList;
    }

    /**
     * Ignores selection and filters only by user, so the caller's sortOrder decides which rows
     * count as latest. With "start_time DESC" the first row has the newest start time. The loop
     * keeps the following rows with exactly that start time and stops at the first that differs:
     * start times 500, 500, 300 give two rows. An empty cursor gives an empty list.
     */
    public static List<CloudDashboardData> queryLatestSession(ContentResolver resolver,
                                                              String selection,
                                                              String[] selectionArgs,
                                                              String sortOrder) {
        StringBuffer sb = new StringBuffer();
        sb.append("(").append(" usr_id="
                + CloudRequest.getUserId() + ")");
        String userIdSelection = sb.toString();
        sb.setLength(0);

        Cursor cursor = resolver.query(
                CONTENT_URI, queryColumns, userIdSelection, selectionArgs, sortOrder);
        List<CloudDashboardData> retList = new LinkedList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    CloudDashboardData latest = new CloudDashboardData(cursor);
                    CloudDashboardData data;
                    retList.add(latest);
                    while (cursor.moveToNext()) {
                        data = new CloudDashboardData(cursor);
                        if (latest.startTime == data.startTime) {
                            retList.add(data);
                        } else {
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return retList;
    }

    /**
     * Returns the resolver's row count as a long. Because of the user wrapping, rows of other
     * users are left out even when their ids are listed in the selection.
     */
    public static long updateWhere(ContentResolver resolver, ContentValues cv, String selection,
                                 String[] selectionArgs) {
        StringBuffer sb = new StringBuffer();
        if (selection.endsWith(")")) {
            sb.append("((").append(selection).append(")");
            sb.append(" AND usr_id="
                    + CloudRequest.getUserId() + ")");
        } else {
            sb.append("((").append(selection).append(") AND usr_id="
                    + CloudRequest.getUserId() + ")");
        }
        String userIdSelection = sb.toString();
        sb.setLength(0);

        return resolver.update(CONTENT_URI, cv, userIdSelection, selectionArgs);
    }

    /**
     * Uses the same user wrapping as updateWhere and returns the resolver's count of deleted rows.
     */
    public static long deleteWhere(ContentResolver resolver, String selection, String[]
            selectionArgs) {
        StringBuffer sb = new StringBuffer();
        if (selection.endsWith(")")) {
            sb.append("((").append(selection).append(")");
            sb.append(" AND usr_id="
                    + CloudRequest.getUserId() + ")");
        } else {
            sb.append("((").append(selection).append(") AND usr_id="
                    + CloudRequest.getUserId() + ")");
        }
        String userIdSelection = sb.toString();
        sb.setLength(0);

        return resolver.delete(CONTENT_URI, userIdSelection, selectionArgs);
    }

    /**
     * Converts each element, including _id where it is set, and sends the whole array in one
     * resolver bulkInsert. Returns the count the provider reports.
     */
    public static long bulkInsert(ContentResolver resolver, List<CloudDashboardData> datas) {
        ContentValues[] cvArray = new ContentValues[datas.size()];
        int index = 0;
        for (CloudDashboardData one: datas) {
            cvArray[index++] = toContentValues(one);
        }
        return resolver.bulkInsert(CONTENT_URI, cvArray);
    }

    /**
     * Stores a new row and writes the id parsed from the returned URI back into the same object,
     * which is then returned.
     */
    public static CloudDashboardData insert(ContentResolver resolver, CloudDashboardData one) {
        ContentValues cv = toContentValues(one);
        one.id = parseId(resolver.insert(CONTENT_URI, cv));
        return one;
    }

    /**
     * Updates through the row URI with no selection, so no user filter is added here. Returns the
     * id only when exactly one row changed. Returns -1 for an unsaved object (id -1) or for any
     * other count.
     */
    public static long update(ContentResolver resolver, CloudDashboardData one) {
        if (one.id == -1L) {
            return -1;
        }
        ContentValues cv = toContentValues(one);
        if (resolver.update(buildUri(one.id), cv, null, null) == 1) {
            return one.id;
        }
        return -1;
    }

    /**
     * use for obtain function.
     */
    CloudDashboardData() {
        // Same defaults as resetFields. watchType keeps Java's default 0, which is also what
        // resetFields sets. timezone starts at 8.
        id = -1L;

        userId = -1;
        actionType = "activity";

        startTime = 0;
        endTime = 0;

        steps = 0;

        calories = 0;
        distance = 0.0f;

        durations = 0;

        timezone = 8;
        daylightSavingTime = false;
        dirty = false;

        requestId = null;
        xinfo1 = 0;
        xinfo2 = 0;
        xinfo3 = "";
        xinfo4 = "";
    }

    /**
     * Reads by position, so the cursor must follow the queryColumns or groupQueryColumns order.
     * Booleans are true only when the stored integer is 1.
     */
    public CloudDashboardData(Cursor cursor) {
        id = cursor.getLong(0);

        userId = cursor.getInt(1);
        actionType = cursor.getString(2);

        startTime = cursor.getLong(3);
        steps = cursor.getInt(5);
        calories = cursor.getInt(6);
        distance = cursor.getFloat(7);
        durations = cursor.getInt(8);

        endTime = cursor.getLong(4);

        timezone = cursor.getFloat(9);
        daylightSavingTime = (cursor.getInt(10) == 1);

        dirty = (cursor.getInt(11) == 1);

        requestId = cursor.getString(12);
        watchType = cursor.getInt(13);

        xinfo1 = cursor.getLong(14);
        xinfo2 = cursor.getLong(15);
        xinfo3 = cursor.getString(16);
        xinfo4 = cursor.getString(17);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every field that follows.
     */
    CloudDashboardData(Parcel in) {
        id = in.readLong();

        userId = in.readInt();
        actionType = in.readString();

        startTime = in.readLong();
        endTime = in.readLong();

        steps = in.readInt();

        calories = in.readInt();
        distance = in.readFloat();

        durations = in.readInt();

        timezone = in.readFloat();
        daylightSavingTime = (in.readInt() == 1);
        dirty = (in.readInt() == 1);

        requestId = in.readString();
        watchType = in.readInt();

        xinfo1 = in.readLong();
        xinfo2 = in.readLong();
        xinfo3 = in.readString();
        xinfo4 = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);

        dest.writeInt(userId);
        dest.writeString(actionType);

        dest.writeLong(startTime);
        dest.writeLong(endTime);

        dest.writeInt(steps);

        dest.writeInt(calories);
        dest.writeFloat(distance);

        dest.writeInt(durations);

        dest.writeFloat(timezone);
        // Booleans travel as the ints 1 or 0 and are read back with == 1.
        dest.writeInt(daylightSavingTime ? 1 : 0);
        dest.writeInt(dirty ? 1 : 0);

        dest.writeString(requestId);
        dest.writeInt(watchType);

        dest.writeLong(xinfo1);
        dest.writeLong(xinfo2);
        dest.writeString(xinfo3);
        dest.writeString(xinfo4);
    }

    /**
     * createFromParcel and newArray delegate to read and newArrayOf, which callers may also use
     * directly.
     */
    public static final Creator<CloudDashboardData> CREATOR =
            new Creator<CloudDashboardData>() {
                public CloudDashboardData read(Parcel in) {
                    return new CloudDashboardData(in);
                }
                public CloudDashboardData[] newArrayOf(int size) {
                    return new CloudDashboardData[size];
                }
                @Override
                public CloudDashboardData createFromParcel(Parcel source) {
                    return read(source);
                }
                @Override
                public CloudDashboardData[] newArray(int size) {
                    return newArrayOf(size);
                }
            };

    public long getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Each measured-value setter marks the object dirty only when the new value differs. For
     * example, setStartTime(100) on a start time of 100 leaves dirty as it was, while 101 sets it.
     * No value setter ever clears dirty.
     */
    public void setStartTime(long startTime) {
        if (startTime != this.startTime) {
            dirty = true;
        }
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        if (endTime != this.endTime) {
            dirty = true;
        }
        this.endTime = endTime;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        if (steps != this.steps) {
            dirty = true;
        }
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        if (calories != this.calories) {
            dirty = true;
        }
        this.calories = calories;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        if (distance != this.distance) {
            dirty = true;
        }
        this.distance = distance;
    }

    public int getDurations() {
        return durations;
    }

    public void setDurations(int durations) {
        if (durations != this.durations) {
            dirty = true;
        }
        this.durations = durations;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        if (timezone != this.timezone) {
            dirty = true;
        }
        this.timezone = timezone;
    }

    public boolean isDaylightSavingTime() {
        return daylightSavingTime;
    }

    public void setDaylightSavingTime(boolean daylightSavingTime) {
        if (daylightSavingTime != this.daylightSavingTime) {
            dirty = true;
        }
        this.daylightSavingTime = daylightSavingTime;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * The only way to lower the flag. The DAO calls it before inserts to force the flag either
     * way.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Unlike the measured-value setters, this does not touch dirty. The same holds for watchType
     * and the xinfo setters.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getWatchType() {
        return watchType;
    }

    public void setWatchType(int watchType) {
        this.watchType = watchType;
    }

    public long getXinfo1() {
        return xinfo1;
    }

    public void setXinfo1(long xinfo1) {
        this.xinfo1 = xinfo1;
    }

    public long getXinfo2() {
        return xinfo2;
    }

    public void setXinfo2(long xinfo2) {
        this.xinfo2 = xinfo2;
    }

    public String getXinfo3() {
        return xinfo3;
    }

    public void setXinfo3(String xinfo3) {
        this.xinfo3 = xinfo3;
    }

    public String getXinfo4() {
        return xinfo4;
    }

    public void setXinfo4(String xinfo4) {
        this.xinfo4 = xinfo4;
    }

    @Override
    public String toString() {
        // Joins the fields with commas and puts the four measures in brackets. timezone and the
        // daylight flag are left out.
        String toStr = "";
        toStr += id + ",";
        toStr += userId + ",";
        toStr += actionType + ",";
        toStr += startTime + ",";
        toStr += endTime + ",";
        toStr += "[" + steps + ",";
        toStr += calories + ",";
        toStr += distance + ",";
        toStr += durations + "]" + ",";
        toStr += dirty + ",";
        toStr += requestId + ",";
        toStr += watchType + ",";
        toStr += xinfo1 + ",";
        toStr += xinfo2 + ",";
        toStr += xinfo3 + ",";
        toStr += xinfo4 + ".";
        return toStr;
    }

    /**
     * The flag is set while an instance sits in the pool. obtain clears it, and newly built
     * objects start with flags 0.
     */
    boolean isInUse() {
        return (flags & FLAG_IN_USE) == FLAG_IN_USE;
    }

    /**
     * Marks the instance before resetting, so recycling the same instance a second time hits the
     * in-use check. When the pool already holds 50 instances, this one is not linked in and stays
     * marked.
     */
    void pushToPool() {
        flags = FLAG_IN_USE;
        resetFields();

        synchronized (poolLock) {
            if (poolSize < OBTAIN_POOL_MAX_SIZE) {
                nextInPool = sPool;
                sPool = this;
                ++poolSize;
            }
        }
    }

    private void resetFields() {
        id = -1L;

        userId = -1;
        actionType = "activity";

        startTime = 0;
        endTime = 0;

        steps = 0;

        calories = 0;
        distance = 0.0f;

        durations = 0;

        timezone = 8;
        daylightSavingTime = false;
        dirty = false;

        requestId = null;
        watchType = 0;
        xinfo1 = 0;
        xinfo2 = 0;
        xinfo3 = "";
        xinfo4 = "";
    }

    /**
     * Throws IllegalStateException for an instance that is already marked, because
     * recycleCheckEnabled is true. Otherwise it resets the fields and pools the instance, after
     * which the caller must stop using it.
     */
    public void recycle() {
        if (isInUse()) {
            if (recycleCheckEnabled) {
                throw new IllegalStateException("This message cannot be recycled because it "
                        + "is still in use.");
            }
            return;
        }
        pushToPool();
    }

    int flags;
    /**
     * Link to the next pooled instance. sPool is the head of a singly linked stack, so the most
     * recently recycled instance is the first one obtained.
     */
    CloudDashboardData nextInPool;

    // can retrieve a CloudDashboardData from pool, recycle a CloudDashboardData into pool.
    private static Object poolLock = new Object();
    static CloudDashboardData sPool;
    static int poolSize;

    private static final int FLAG_IN_USE = 1 << 0;
    private static final int OBTAIN_POOL_MAX_SIZE = 50;
    private static boolean recycleCheckEnabled = true;

    /**
     * Pops the pool head under poolLock, or builds a new default instance when the pool is empty.
     * Either way the result has flags 0 and default field values.
     */
    public static CloudDashboardData obtain() {
        synchronized (poolLock) {
            if (sPool != null) {
                CloudDashboardData m = sPool;
                sPool = m.nextInPool;
                m.nextInPool = null;
                m.flags = 0; // clear in-use flag
                poolSize--;
                return m;
            }
        }
        return new CloudDashboardData();
    }
}
