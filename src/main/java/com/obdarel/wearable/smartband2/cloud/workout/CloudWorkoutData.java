/*
 * Maps one workout record between three forms: a provider row read through a Cursor, ContentValues
 * for writing, and a Parcel for passing between components. Static helpers query, update and
 * insert against the workout table's CONTENT_URI. query and update wrap the caller's selection so
 * it also requires usr_id to equal CloudRequest.getUserId(). The Cursor constructor reads columns
 * by position in COLUMNS order, and the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. insert writes the object out and then stores the row id parsed from
 * the returned Uri back into the same object.
 */
package com.obdarel.wearable.smartband2.cloud.workout;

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

public class CloudWorkoutData implements Parcelable,CloudProviderContract.WorkOutTable {
	/**
	 * Projection used by query; the Cursor constructor reads indexes 0 to 17 in this order, so
	 * adding or reordering a column means changing both places.
	 */
	private static final String[] COLUMNS = { "_id", "usr_id", "save_time", "elapsedTime","heart_rate", 
		"lap_num","status_enum", "timezone","daylight_saving_time",  "dirty","request_id","data_type", "watch_type",
		"xinfo1", "xinfo2", "xinfo3", "xinfo4", "xinfo5"};
	
	public static ContentValues toContentValues(CloudWorkoutData healthData) {
		ContentValues cv = new ContentValues(19);
		// A rowId of -1, set by the no-arg constructor, marks an object not yet stored, so _id is
		// left out and the provider assigns one.
		if(healthData.rowId != -1){
			cv.put("_id", healthData.rowId);
		}
		cv.put("usr_id", healthData.userId);
		cv.put("save_time", healthData.saveTime);		
		cv.put("elapsedTime", healthData.elapsedTime);
		cv.put("heart_rate", healthData.heartRate);
		cv.put("lap_num", healthData.lapNum);
		cv.put("status_enum", healthData.statusEnum);		
		cv.put("timezone", healthData.timezone);
		cv.put("daylight_saving_time", healthData.daylightSavingTime);
		// dirty and daylight_saving_time go in as Booleans, while the Cursor constructor treats
		// them as true only when they read back as the int 1.
		cv.put("dirty", healthData.dirty);
		cv.put("request_id", healthData.requestId);
		cv.put("data_type", healthData.dataType);
		cv.put("watch_type", healthData.watchType);
		cv.put("xinfo1", healthData.xinfo1);
		cv.put("xinfo2", healthData.xinfo2);
		cv.put("xinfo3", healthData.xinfo3);
		cv.put("xinfo4", healthData.xinfo4);
		cv.put("xinfo5", healthData.xinfo5);

		return cv;
	}

	public static long parseIdFromUri(Uri uri) {
		// ContentUris.parseId takes the Uri's last path segment as a long and throws
		// NumberFormatException if that segment is not numeric.
		return ContentUris.parseId(uri);
	}
	
	/**
	 * where must be non-null because endsWith is called on it; selectionArgs bind to its
	 * placeholders in order.
	 */
	public static List<CloudWorkoutData> query(ContentResolver resolver, String where, String[]selectionArgs, String sortOrder){
		StringBuffer sBuff = new StringBuffer();
		// restrict the selection to the current user's rows
		if (where.endsWith(")")) {
			// Both branches give the same result, the caller's clause in one more pair of
			// parentheses: with user 7, "(x=?)" becomes "((x=?)) AND usr_id=7".
			sBuff.append("(").append(where);
			sBuff.append(") AND usr_id=" + CloudRequest.getUserId());
		} else {
			sBuff.append("(");
			sBuff.append(where);
			sBuff.append(") AND usr_id=" + CloudRequest.getUserId());
		}	
		where = sBuff.toString();
		sBuff.setLength(0);
		
		// The provider applies sortOrder; a null cursor leaves the returned list empty rather than
		// null.
		Cursor cursor = resolver.query(CONTENT_URI, COLUMNS, where, selectionArgs, sortOrder);
		List<CloudWorkoutData> ret = new LinkedList<CloudWorkoutData>();
		if(null != cursor){
			try {
				// moveToFirst is false on an empty cursor, so the loop is skipped; the do-while
				// reads the first row before advancing.
				if(cursor.moveToFirst()){
					do{
						ret.add(new CloudWorkoutData(cursor));
					}while(cursor.moveToNext());
				}
			}finally{
				// Closing in finally releases the cursor even if building a row object throws.
				cursor.close();
			}
		}
		
		return ret;
	}
	
	public static long update(ContentResolver resolver, ContentValues contValues, String where, String[]selectionArgs){
		StringBuffer sBuff = new StringBuffer();
		if (where.endsWith(")")) {
			sBuff.append("(").append(where);
			sBuff.append(") AND usr_id=" + CloudRequest.getUserId());
		} else {
			sBuff.append("(");
			sBuff.append(where);
			sBuff.append(") AND usr_id=" + CloudRequest.getUserId());
		}	
		where = sBuff.toString();
		sBuff.setLength(0);
		
		// Returns the number of rows the provider reports updated, widened to long.
		return resolver.update(CONTENT_URI, contValues, where, selectionArgs);
	}
	
	public static CloudWorkoutData insert(ContentResolver resolver, CloudWorkoutData data){
		ContentValues cv = CloudWorkoutData.toContentValues(data);
		Uri uri = resolver.insert(CONTENT_URI, cv);
		// The passed object is changed in place and returned, now carrying the provider's id.
		data.rowId = CloudWorkoutData.parseIdFromUri(uri);
		return data;
	}

	private long rowId;
	private int userId;
	private long saveTime;
	private long elapsedTime;
	private int heartRate;
	private int lapNum;
	private int statusEnum;	
	private float timezone;
	private boolean daylightSavingTime; 
	private boolean dirty;
	private String requestId;
	private int dataType;
	private int watchType;
	private int xinfo1;
	private int xinfo2;
	private int xinfo3;
	private String xinfo4;
	private String xinfo5;
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeInt(userId);
		dest.writeLong(saveTime);
		dest.writeLong(elapsedTime);
		dest.writeInt(heartRate);
		dest.writeInt(lapNum);
		dest.writeInt(statusEnum);	
		dest.writeFloat(timezone);
		dest.writeInt(daylightSavingTime ? 1 : 0);
		dest.writeInt(dirty ? 1 : 0);
		dest.writeString(requestId);
		dest.writeInt(dataType);
		dest.writeInt(watchType);
		dest.writeInt(xinfo1);
		dest.writeInt(xinfo2);
	    dest.writeInt(xinfo3);
	    dest.writeString(xinfo4);
	    dest.writeString(xinfo5);
		
	}

	/**
	 * Defaults for a new unsaved record: rowId -1 so toContentValues omits _id, dirty true, and
	 * saveTime set to the current wall-clock time in milliseconds.
	 */
	public CloudWorkoutData() {
		rowId = -1;
		userId = -1;
		saveTime = System.currentTimeMillis();
		heartRate = 0;
		lapNum = 0;
		statusEnum = 0;
		timezone = 8;
		daylightSavingTime = false;
		dirty = true;
		requestId = null;
		dataType = 0;
		xinfo1 = 0;
		xinfo2 = 0;
		xinfo3 = 0;
		xinfo4 = null;
		xinfo4 = null;
	}
	
	/**
	 * Reads by column position, so the cursor must come from a query using the COLUMNS projection.
	 */
	public CloudWorkoutData(Cursor cursor){
		rowId = cursor.getLong(0); 
		userId = cursor.getInt(1);
		saveTime = cursor.getLong(2);
		elapsedTime = cursor.getLong(3);
		heartRate = cursor.getInt(4);
		lapNum = cursor.getInt(5);
		statusEnum = cursor.getInt(6);	
		timezone = cursor.getFloat(7);
		daylightSavingTime = cursor.getInt(8) == 1; 
		dirty = cursor.getInt(9) == 1;
		requestId = cursor.getString(10);
		dataType = cursor.getInt(11);
		watchType = cursor.getInt(12);
		xinfo1 = cursor.getInt(13);
		xinfo2 = cursor.getInt(14);
		xinfo3 = cursor.getInt(15);
		xinfo4 = cursor.getString(16);
		xinfo5 = cursor.getString(17);
	}	
    
	/**
	 * Reads fields in the exact order writeToParcel writes them; CREATOR calls it.
	 */
	CloudWorkoutData(Parcel in) {
		rowId = in.readLong();
		userId = in.readInt();
		saveTime = in.readLong();
		elapsedTime = in.readLong();
		heartRate = in.readInt();
		lapNum = in.readInt();
		statusEnum = in.readInt();	
		timezone = in.readFloat();
		daylightSavingTime = in.readInt() == 1; 
		dirty = in.readInt() == 1;
		requestId = in.readString();
		dataType = in.readInt();
		watchType = in.readInt();
		xinfo1 = in.readInt();
		xinfo2 = in.readInt();
		xinfo3 = in.readInt();
		xinfo4 = in.readString();
		xinfo5 = in.readString();
	}

    /**
     * Android's Parcelable contract requires this public static CREATOR to rebuild objects and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<CloudWorkoutData> CREATOR =  new Parcelable.Creator<CloudWorkoutData>() {
        @Override
        public CloudWorkoutData createFromParcel(Parcel source) {
        	return new CloudWorkoutData(source);
        }

        @Override
        public CloudWorkoutData[] newArray(int size) {
            return new CloudWorkoutData[size];
        }
    };

	public long getRowId() {
		return rowId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public long getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}

	public int getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}

	public int getLapNum() {
		return lapNum;
	}

	public void setLapNum(int lapNum) {
		this.lapNum = lapNum;
	}

	public int getStatusEnum() {
		return statusEnum;
	}

	public void setStatusEnum(int statusEnum) {
		this.statusEnum = statusEnum;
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

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	
	public int getXinfo1() {
		return xinfo1;
	}

	public void setXinfo1(int xinfo1) {
		this.xinfo1 = xinfo1;
	}
	
	public int getXinfo2() {
		return xinfo2;
	}

	public void setXinfo2(int xinfo2) {
		this.xinfo2 = xinfo2;
	}

	public int getXinfo3() {
		return xinfo3;
	}

	public void setXinfo3(int xinfo3) {
		this.xinfo3 = xinfo3;
	}

	public String getXinfo4() {
		return xinfo4;
	}

	public void setXinfo4(String xinfo4) {
		this.xinfo4 = xinfo4;
	}

	public String getXinfo5() {
		return xinfo5;
	}

	public void setXinfo5(String xinfo5) {
		this.xinfo5 = xinfo5;
	}

	public void setWatchType(int watchType) {
		this.watchType = watchType;
	}

	public int getWatchType() {
		return watchType;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	
}
