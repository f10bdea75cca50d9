package com.obdarel.wearable.smartband2.cloud.sleep;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.List;

/**
 * Static entry points for sleep data. The synchronized methods lock on the class, so they run one
 * at a time.
 */
public class SleepDataOperations{
    
    /**
     * insert sleep detail into database
     * 
     * @param sleepDetails
     *            List<CloudSleepDetail> list of sleep details to insert
     * @return long number of rows inserted
     */
    public static synchronized long bulkInsertSleepDetails(ContentResolver resolver, List<CloudSleepDetail> sleepDetails) {
        Logger.log("SleepDataOprationInterface","sleep bulkInsertSleepDetail");
        // A null resolver, a null list or an empty list returns 0 without calling the provider.
        if(resolver == null || sleepDetails == null || sleepDetails.size() == 0) {
            return 0;
        }
        return CloudSleepDetail.bulkInsertDetails(resolver,sleepDetails);
    }
    
    /**
     * update sleep detail with visitor id to the current user id
     * 
     * @return long number of rows updated
     */
    public static long updateSleepDetailVisitorId(ContentResolver resolver) {
        Logger.log("SleepDataOprationInterface","sleep updateSleepDetailVistorId");
        if(resolver == null) {
            return 0;
        }
        // -1 is CloudSleepDetail's default usrId. updateDetails appends the current-user condition
        // to "usr_id=?".
        String whereArgs[] = {String.valueOf(-1)};
        ContentValues value = new ContentValues();
        value.put("usr_id", CloudRequest.getUserId());
        return CloudSleepDetail.updateDetails(resolver,value, "usr_id=?", whereArgs);
    }
    
    /**
     * Returns null for a null resolver or a null duration. Otherwise it returns a list, which may
     * be empty.
     */
    public static synchronized List<CloudSleepDetail> selectSleepDetails(ContentResolver resolver, CloudSleepDuration duration) {
        if(resolver == null || duration == null) {
            return null;
        }
        long startTime = duration.getStartTime();
        long endTime = duration.getEndTime();
        Logger.log("SleepDataOprationInterface","sleep selectSleepDetail startTime:" + startTime + ", endTime:" + endTime);
        // Selects details that overlap the window: a row matches when it ends at or after the
        // start and begins before the end. For a window of 1000 to 2000, a row from 900 to 1100
        // matches and one from 2000 to 2100 does not. ?1 and ?2 bind to the first and second
        // argument.
        return CloudSleepDetail.queryDetails(resolver,"(time_end>=?1"
                + " AND timestamp<?2)", new String [] { 
                String.valueOf(startTime), String.valueOf(endTime)},
                "timestamp ASC");
    }
    
    /**
     * delete all sleep details of the current user in database
     * 
     */
    public static synchronized long clearSleepDetails(ContentResolver resolver) {
        Logger.log("SleepDataOprationInterface","sleep clearSleepDetail");
        if(resolver == null) {
            return 0;
        }
        // A null clause removes only the current user's rows.
        return CloudSleepDetail.deleteDetails(resolver,null, null);
    }
    
    /**
     * select last sleep detail from database
     * 
     * @return CloudSleepDetail select result
     */
    public static synchronized CloudSleepDetail selectLastSleepDetail(ContentResolver resolver) {
        Logger.log("SleepDataOprationInterface","sleep selectLastSleepDetail");
        CloudSleepDetail last = null;
        if(resolver == null) {
            return null;
        }
        // Loads all of the user's rows and keeps the first in descending timestamp order. Returns
        // null when there are none.
        List<CloudSleepDetail> sleepDetails = CloudSleepDetail.queryDetails(resolver,null, null,
                "timestamp DESC ");
        if(sleepDetails != null && sleepDetails.size() > 0){
        	last = sleepDetails.get(0);
        }
        return  last;

    }
    
    /**
     * set the dirty flag of the sleep details and insert them again
     * 
     * @param sleepDetails
     *            List<CloudSleepDetail> sleep details to mark
     * @param dirty
     *            value of the dirty flag
     */
    public static void markSleepDetailsDirty(ContentResolver resolver, List<CloudSleepDetail> sleepDetails, boolean dirty) {
        // Sets the flag on the caller's objects, then inserts them again. Rows read from the table
        // keep their rowId, so their _ID is part of the insert values.
        if(sleepDetails == null || sleepDetails.size() <= 0) {
            return;
        }
        for(CloudSleepDetail d : sleepDetails) {
            d.setDirty(dirty);
        }
        bulkInsertSleepDetails(resolver,sleepDetails);
    }

}
