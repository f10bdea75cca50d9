/*
 * Holds one sleep-detail row and converts it between a provider cursor, ContentValues and a
 * Parcel. The static helpers read and change rows at SleepDetailTable.CONTENT_URI through a
 * ContentResolver. Query, update and delete each wrap the caller's where clause so it also matches
 * usr_id against CloudRequest.getUserId(). The cursor constructor reads columns by position, so it
 * depends on the order of COLUMNS, which queryDetails passes as its projection. The parcel
 * constructor must read fields in the same order that writeToParcel writes them. The isAsleep,
 * isAwake, isSleepStart and isSleepEnd checks compare the stored state code with SleepStage codes.
 */
package com.obdarel.wearable.smartband2.cloud.sleep;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract.SleepDetailTable;
import com.obdarel.wearable.smartband2.sync.SleepStage;

import java.util.LinkedList;
import java.util.List;

public class CloudSleepDetail implements Parcelable, SleepDetailTable {
    
    /**
     * Rebuilds instances through the package-private Parcel constructor, which reads fields in the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<CloudSleepDetail> CREATOR = new Parcelable.Creator<CloudSleepDetail>() {

        @Override
        public CloudSleepDetail createFromParcel(Parcel source) {
            return new CloudSleepDetail(source);
        }

        @Override
        public CloudSleepDetail[] newArray(int size) {
            return new CloudSleepDetail[size];
        }
        
    };
    
    /**
     * This projection's order fixes the indexes used by the Cursor constructor; for example,
     * watch_type must stay at index 12 and xinfo1 at 13.
     */
    private static final String[] COLUMNS = new String[] {
            SleepDetailTable._ID, 
            "usr_id", 
            "timestamp", 
            "time_end",
            "timezone", 
            "daylight_saving_time", 
            "date", 
            "state",
            "efficiency", 
            "dirty", 
            "request_id", 
            "data_type", 
            "watch_type", 
            "xinfo1",
            "xinfo2", 
            "xinfo3",
            "xinfo4"
            };
    
    /**
     * Maps every stored field to its column; the 18 only sets the initial capacity of the
     * ContentValues.
     */
    public static ContentValues toContentValues(CloudSleepDetail target) {
        ContentValues value = new ContentValues(18);
        // A rowId of -1 marks a record that was never read from the table, so _ID is left out and
        // the provider picks the id on insert.
        if (target.rowId != -1) {
            value.put(SleepDetailTable._ID, target.rowId);
        }
        value.put("usr_id", target.usrId);
        value.put("timestamp", target.timestamp);
        value.put("time_end", target.timeEnd);
        value.put("timezone", target.timezone);              
        value.put("daylight_saving_time", target.daylightSavingTime);
        value.put("date", target.date);
        value.put("state", target.state);
        value.put("efficiency", target.efficiency);
        value.put("dirty", target.dirty);
        value.put("request_id", target.requestId);
        value.put("data_type", target.dataType);
        value.put("watch_type", target.watchType);
        value.put("xinfo1", target.xinfo1);
        value.put("xinfo2", target.xinfo2);
        value.put("xinfo3", target.xinfo3);
        value.put("xinfo4", target.xinfo4);
        return value;
    }
    
    /**
     * Every query is limited to the current user. With user 42, a null clause becomes "(
     * usr_id=42)" and "state=1" becomes "((state=1) AND usr_id=42)". Any other clause is wrapped
     * in brackets the same way: "(a AND b)" becomes "(((a AND b)) AND usr_id=42)".
     */
    public static List<CloudSleepDetail> queryDetails(ContentResolver resolver, String whereClause,
            String[] whereArgs, String orderBy) {
        StringBuffer stringBuffer = new StringBuffer();
        if (whereClause == null) {
            stringBuffer.append("( usr_id=" + CloudRequest.getUserId() + ")");
        } else {
            if(whereClause.endsWith(")")) {
                stringBuffer.append("((" + whereClause + ")");
                stringBuffer.append(" AND usr_id=" + CloudRequest.getUserId() + ")");
            } else {
                stringBuffer.append("((" + whereClause + ")");
                stringBuffer.append(" AND usr_id=" + CloudRequest.getUserId() + ")");
            }
        }
        whereClause = stringBuffer.toString();
        stringBuffer.setLength(0);
        // COLUMNS is passed as the projection so the Cursor constructor's fixed indexes line up
        // with the returned columns.
        Cursor c = resolver.query(SleepDetailTable.CONTENT_URI, COLUMNS, whereClause, whereArgs, orderBy);
        List<CloudSleepDetail> details = new LinkedList<CloudSleepDetail>();
        // A null cursor yields an empty list rather than null.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        details.add(new CloudSleepDetail(c));
                    } while (c.moveToNext());
                }
            } finally {
               // Closing in finally releases the cursor even if building a record from a row
               // throws.
               c.close();
            }
        }
        return details;
    }
    
    /**
     * whereClause must not be null: there is no null branch here, so endsWith throws a
     * NullPointerException. With user 42, "dirty=1" becomes "((dirty=1) AND usr_id=42)". Returns
     * the provider's count of updated rows.
     */
    public static long updateDetails(ContentResolver resolver, ContentValues values,
                    String whereClause, String... whereArgs) {
      StringBuffer stringBuffer = new StringBuffer();
                if(whereClause.endsWith(")")) {
                    stringBuffer.append("((" + whereClause + ")");
                    stringBuffer.append(" AND usr_id=" + CloudRequest.getUserId() + ")");
                } else {
                    stringBuffer.append("((" + whereClause + ")");
                    stringBuffer.append(" AND usr_id=" + CloudRequest.getUserId() + ")");
                }
       
        whereClause = stringBuffer.toString();
        stringBuffer.setLength(0);
        return resolver.update(SleepDetailTable.CONTENT_URI,values,whereClause,whereArgs);
    }
    

    /**
     * A null clause deletes every row of the current user, for example "(  usr_id=42)" for user
     * 42; other clauses are wrapped as in queryDetails. Returns the provider's count of deleted
     * rows.
     */
    public static long deleteDetails(ContentResolver resolver, String whereClause, String[] whereArgs) {
        StringBuffer stringBuffer = new StringBuffer();
        if (whereClause == null) {
            stringBuffer.append("(  usr_id=" + CloudRequest.getUserId() + ")");
        } else {
            if(whereClause.endsWith(")")) {
                stringBuffer.append("((" + whereClause + ")");
                stringBuffer.append(" AND usr_id=" + CloudRequest.getUserId() + ")");
            } else {
                stringBuffer.append("((" + whereClause + ")");
                stringBuffer.append(" AND usr_id=" + CloudRequest.getUserId() + ")");
            }
        }
        whereClause = stringBuffer.toString();
        stringBuffer.setLength(0);
        return resolver.delete(SleepDetailTable.CONTENT_URI, whereClause, whereArgs);
    }
    
    /**
     * Converts each record with toContentValues, keeping list order, and returns the provider's
     * bulkInsert count; an empty list sends a zero-length array.
     */
    public static long bulkInsertDetails(ContentResolver resolver, List<CloudSleepDetail> sleepDetails) {
        ContentValues[] bulk = new ContentValues[sleepDetails.size()];
        int index = 0;
        for (CloudSleepDetail d : sleepDetails) {
            bulk[index] = toContentValues(d);
            ++index;
        }
        return resolver.bulkInsert(SleepDetailTable.CONTENT_URI, bulk);
    }
    
    /**
     * -1 means the record has no table row yet; see toContentValues.
     */
    private long rowId;
    
    private int usrId;
    
    private long timestamp;
    
    private long timeEnd;
    
    private float timezone;
    
    /**
     * Stored through ContentValues as a boolean, read back as true only when the column's int
     * value is 1.
     */
    private boolean daylightSavingTime;
    
    private String date;
    
    private int state;
    
    private float efficiency;
    
    /**
     * Read back as true only when the column's int value is 1; new records start dirty.
     */
    private boolean dirty;
    
    private String requestId;
    
    private int dataType;
    
    private int xinfo1;
    
    private int xinfo2;
    
    private String xinfo3;
    
    private String xinfo4;
    
	/**
	 * The no-argument constructor does not set this field, so it keeps Java's default of 0.
	 */
	private int watchType;
    
    /**
     * Defaults for a record that is not yet stored: rowId -1, so toContentValues omits _ID, and
     * usrId -1 until setUsrId is called.
     */
    public CloudSleepDetail() {
        rowId = -1;
        usrId = -1;
        timestamp = 0;
        timeEnd = 0;
        timezone = 8.0f;
        daylightSavingTime = false;
        date = "";
        state = 0;
        efficiency = 0;
        dirty = true;
        requestId = null;
        dataType = 0;
        xinfo1 = 0;
        xinfo2 = 0;
        xinfo3 = "";
        xinfo4 = "";
    }
    
    /**
     * Reads by position, so the cursor must use the COLUMNS projection; any int other than 1 in
     * the two boolean columns gives false.
     */
    public CloudSleepDetail(Cursor c) {
        rowId = c.getLong(0);
        usrId = c.getInt(1);
        timestamp = c.getLong(2);
        timeEnd = c.getLong(3);
        timezone = c.getFloat(4);
        daylightSavingTime = (c.getInt(5) == 1);
        date = c.getString(6);
        state = c.getInt(7);
        efficiency = c.getFloat(8);
        dirty = (c.getInt(9) == 1);
        requestId = c.getString(10);
        dataType = c.getInt(11);
        watchType = c.getInt(12);
        xinfo1 = c.getInt(13);
        xinfo2 = c.getInt(14);
        xinfo3 = c.getString(15);
        xinfo4 = c.getString(16);
    }
    
    /**
     * Reads in the exact order writeToParcel writes; swapping or adding a field on only one side
     * shifts every value that follows.
     */
    CloudSleepDetail(Parcel parcel) {
        rowId = parcel.readLong();
        usrId = parcel.readInt();
        timestamp = parcel.readLong();
        timeEnd = parcel.readLong();
        timezone = parcel.readFloat();
        daylightSavingTime = (parcel.readInt() == 1);
        date = parcel.readString();
        state = parcel.readInt();
        efficiency = parcel.readFloat();
        dirty = (parcel.readInt() == 1);
        requestId = parcel.readString();
        dataType = parcel.readInt();
        watchType = parcel.readInt();
        xinfo1 = parcel.readInt();
        xinfo2 = parcel.readInt();
        xinfo3 = parcel.readString();
        xinfo4 = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as 1 or 0, and the parcel constructor decodes them with == 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeInt(usrId);
        dest.writeLong(timestamp);
        dest.writeLong(timeEnd);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime ? 1:0);
        dest.writeString(date);
        dest.writeInt(state);
        dest.writeFloat(efficiency);
        dest.writeInt(dirty ? 1:0);
        dest.writeString(requestId);
        dest.writeInt(dataType);
        dest.writeInt(watchType);
        dest.writeInt(xinfo1);
        dest.writeInt(xinfo2);
        dest.writeString(xinfo3);
        dest.writeString(xinfo4);
    }

    public void setUsrId(int usrId) {
        this.usrId = usrId;
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getWatchType() {
        return watchType;
    }

    public void setWatchType(int watchType) {
        this.watchType = watchType;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    /**
     * True for either DEEP or LIGHT; any other code, including AWAKE and the start and end
     * markers, gives false.
     */
    public boolean isAsleep() {
        return getState() == SleepStage.DEEP.getCode() || getState() == SleepStage.LIGHT.getCode();
    }
    
    public boolean isAwake() {
        return getState() == SleepStage.AWAKE.getCode();
    }
    
    public boolean isSleepStart() {
        return getState() == SleepStage.START_SLEEP.getCode();
    }
    
    public boolean isSleepEnd() {
        return getState() == SleepStage.END_SLEEP.getCode();
    }
    
}
