/*
 * Holds one sleep-summary row with its sleep, restless, fall-asleep and awake minute totals, and
 * converts it between a provider cursor, ContentValues and a Parcel. The public COLUMNS array is
 * the projection whose order the Cursor constructor reads by index, so a cursor built with another
 * column order yields wrong values. toContentValues leaves out _ID while rowId is -1, so the
 * provider assigns it on insert. The Parcel constructor and writeToParcel must keep one field
 * order.
 */
package com.obdarel.wearable.smartband2.cloud.sleep;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract.SleepSummaryTable;

public class CloudSleepSummary implements Parcelable, SleepSummaryTable {
    
    public static final Parcelable.Creator<CloudSleepSummary> CREATOR = new Parcelable.Creator<CloudSleepSummary>() {

        @Override
        public CloudSleepSummary createFromParcel(Parcel source) {
            return new CloudSleepSummary(source);
        }

        @Override
        public CloudSleepSummary[] newArray(int size) {
            return new CloudSleepSummary[size];
        }
        
    };
    
    /**
     * The Cursor constructor reads these columns by index, so reordering them means changing that
     * constructor too.
     */
    public static final String[] COLUMNS = new String[] {
            SleepSummaryTable._ID, 
            "usr_id", 
            "timestamp", 
            "date",
            "timezone", 
            "daylight_saving_time", 
            "sleep_minutes", 
            "restless_minutes",
            "fall_asleep_minutes", 
            "awake_minutes", 
            "xinfo1", 
            "xinfo2", 
            "xinfo3", 
            "xinfo4" 
            };
    
    /**
     * Maps the 14 columns; the 15 only sets the initial capacity of the ContentValues.
     */
    public static ContentValues toContentValues(CloudSleepSummary target) {
        ContentValues value = new ContentValues(15);
        // A rowId of -1 marks a summary that was never read from the table, so _ID is left out and
        // the provider assigns it on insert.
        if (target.rowId != -1) {
            value.put(SleepSummaryTable._ID, target.rowId);
        }
        value.put("usr_id", target.usrId);
        value.put("timestamp", target.timestamp);
        value.put("date", target.date);
        value.put("timezone", target.timezone);              
        value.put("daylight_saving_time", target.daylightSavingTime);
        value.put("sleep_minutes", target.sleepMinutes);
        value.put("restless_minutes", target.restlessMinutes);
        value.put("fall_asleep_minutes", target.fallAsleepMinutes);
        value.put("awake_minutes", target.awakeMinutes);
        value.put("xinfo1", target.xinfo1);
        value.put("xinfo2", target.xinfo2);
        value.put("xinfo3", target.xinfo3);
        value.put("xinfo4", target.xinfo4);
        return value;
    }
    
    private long rowId;
    
    private int usrId;
    
    private long timestamp;
    
    private String date;
    
    private float timezone;
    
    private boolean daylightSavingTime;
    
    private float sleepMinutes;
    
    private float restlessMinutes;
    
    private float fallAsleepMinutes;
    
    private float awakeMinutes;
    
    private int xinfo1;
    
    private int xinfo2;
    
    private String xinfo3;
    
    private String xinfo4;
    
    /**
     * Defaults for a summary that is not yet stored: rowId -1 and usrId -1, with the same 8.0f
     * timezone default that CloudSleepDetail uses.
     */
    public CloudSleepSummary() {
        rowId = -1;
        usrId = -1;
        timestamp = 0;
        date = "";
        timezone = 8.0f;
        daylightSavingTime = false;
        sleepMinutes = 0;
        restlessMinutes = 0;
        fallAsleepMinutes = 0;
        awakeMinutes = 0;
        xinfo1 = 0;
        xinfo2 = 0;
        xinfo3 = "";
        xinfo4 = "";
    }
    
    /**
     * Indexes follow COLUMNS; the daylight-saving column is true only when its int value is 1.
     */
    public CloudSleepSummary(Cursor c) {
        rowId = c.getLong(0);
        usrId = c.getInt(1);
        timestamp = c.getLong(2);
        date = c.getString(3);
        timezone = c.getFloat(4);
        daylightSavingTime = (c.getInt(5) == 1);
        // The minute columns are read with getFloat, matching the float fields and the parcel.
        sleepMinutes = c.getFloat(6);
        restlessMinutes = c.getFloat(7);
        fallAsleepMinutes = c.getFloat(8);
        awakeMinutes = c.getFloat(9);
        xinfo1 = c.getInt(10);
        xinfo2 = c.getInt(11);
        xinfo3 = c.getString(12);
        xinfo4 = c.getString(13);
    }
    
    /**
     * Reads in the exact order writeToParcel writes; a change on one side only shifts every later
     * value.
     */
    CloudSleepSummary(Parcel parcel) {
        rowId = parcel.readLong();
        usrId = parcel.readInt();
        timestamp = parcel.readLong();
        date = parcel.readString();
        timezone = parcel.readFloat();
        daylightSavingTime = (parcel.readInt() == 1);
        sleepMinutes = parcel.readFloat();
        restlessMinutes = parcel.readFloat();
        fallAsleepMinutes = parcel.readFloat();
        awakeMinutes = parcel.readFloat();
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
     * The boolean is written as 1 or 0, and the parcel constructor decodes it with == 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeInt(usrId);
        dest.writeLong(timestamp);
        dest.writeString(date);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime ? 1:0);
        dest.writeFloat(sleepMinutes);
        dest.writeFloat(restlessMinutes);
        dest.writeFloat(fallAsleepMinutes);
        dest.writeFloat(awakeMinutes);
        dest.writeInt(xinfo1);
        dest.writeInt(xinfo2);
        dest.writeString(xinfo3);
        dest.writeString(xinfo4);
    }

    /**
     * The minute totals are floats, so they can hold fractional minutes, and each setter stores
     * its value unchecked.
     */
    public float getSleepMinutes() {
        return sleepMinutes;
    }

    public void setSleepMinutes(float sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }

    public float getRestlessMinutes() {
        return restlessMinutes;
    }

    public void setRestlessMinutes(float restlessMinutes) {
        this.restlessMinutes = restlessMinutes;
    }

    public float getFallAsleepMinutes() {
        return fallAsleepMinutes;
    }

    public void setFallAsleepMinutes(float fallAsleepMinutes) {
        this.fallAsleepMinutes = fallAsleepMinutes;
    }

    public float getAwakeMinutes() {
        return awakeMinutes;
    }

    public void setAwakeMinutes(float awakeMinutes) {
        this.awakeMinutes = awakeMinutes;
    }    
    
   
}
