/*
 * Holds one sleep period with its start and end times, time zone and flags, and passes it between
 * components as a Parcelable. SleepDataOperations reads its start and end to select the sleep
 * details that fall in the period.
 */
package com.obdarel.wearable.smartband2.cloud.sleep;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract.SleepDurationTable;

public class CloudSleepDuration implements Parcelable, SleepDurationTable {
    
    public static final Parcelable.Creator<CloudSleepDuration> CREATOR = new Parcelable.Creator<CloudSleepDuration>() {

        @Override
        public CloudSleepDuration createFromParcel(Parcel source) {
            return new CloudSleepDuration(source);
        }

        @Override
        public CloudSleepDuration[] newArray(int size) {
            return new CloudSleepDuration[size];
        }
        
    };
    
    /**
     * Column names of the sleep duration table, listed in the same order as the fields below.
     */
    private static final String[] COLUMNS = new String[] { 
            SleepDurationTable._ID, 
            "usr_id",
            "start_time_s",
            "end_time_s",
            "timezone", 
            "daylight_saving_time", 
            "dirty" 
          };
    
    private long rowId;
    
    private int usrId;
    
    private long startTime;
    
    private long endTime;
    
    private float timezone;
    
    private boolean daylightSavingTime;
    
    /**
     * Defaults to true and travels through the Parcel as 1 or 0.
     */
    private boolean notDirty;
    
    public CloudSleepDuration() {
        rowId = -1;
        usrId = -1;
        startTime = 0;
        endTime = 0;
        timezone = 8.0f;
        daylightSavingTime = false;
        notDirty = true;
    }
    
    /**
     * Must read in the same order writeToParcel writes: row id, user, start, end, time zone, then
     * the two flags.
     */
    CloudSleepDuration(Parcel parcel) {
        rowId = parcel.readLong();
        usrId = parcel.readInt();
        startTime = parcel.readLong();
        endTime = parcel.readLong();
        timezone = parcel.readFloat();
        daylightSavingTime = (parcel.readInt() == 1);
        notDirty = (parcel.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeInt(usrId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeFloat(timezone);
        dest.writeInt(daylightSavingTime ? 1:0);
        dest.writeInt(notDirty ? 1:0);
    }

    public void setUsrId(int usrId) {
        this.usrId = usrId;
    }
    
    /**
     * selectSleepDetails keeps details with time_end >= start and timestamp < end; for a period of
     * 100 to 200, a detail from 90 to 110 is kept and one starting at 200 is not.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
