/*
 * Maps one row of a timeline table to a Java object and back. It builds ContentValues for writes,
 * reads rows through a Cursor constructor, and writes and reads Parcel data for passing instances
 * between components. Static helpers wrap ContentResolver calls on CONTENT_URI. queryList,
 * queryFirst, updateWhere and deleteWhere add "usr_id=" plus CloudRequest.getUserId() to the
 * caller's selection with AND, so they only reach the current user's rows. queryById, insert and
 * update work by row URI and add no such clause. Cursor reads depend on PROJECTION's column order,
 * and parcel reads depend on writeToParcel's write order.
 */
package com.obdarel.wearable.smartband2.cloud.timeline;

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

public class CloudTimelineData implements Parcelable, CloudProviderContract.TimelineTable
{
    /**
     * The Cursor constructor reads these 23 columns by fixed index 0 to 22, so adding, removing or
     * reordering a name here means changing that constructor in step.
     */
    private static final String[] PROJECTION = {
        "_id",
        "usr_id",
        "state",
        "start_time",
        "time_end",
        "steps",
        "Calories",
        "distance",
        "durations",
        "value_min",
        "value_max",
        "timezone",
        "daylight_saving_time",
        "dirty",
        "request_id",
        "sleep_awake",
        "sleep_light",
        "sleep_deep",
        "watch_type",
        "xinfo1",
        "xinfo2",
        "xinfo3",
        "xinfo4"
    };
	/**
	 * Rebuilds instances through the Parcel constructor, which must read fields in exactly the
	 * order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<CloudTimelineData> CREATOR = new Parcelable.Creator<CloudTimelineData>() {
		public CloudTimelineData createFromParcel(Parcel model) {
			return new CloudTimelineData(model);
		}

		public CloudTimelineData[] newArray(int size) {
			return new CloudTimelineData[size];
		}
	};
    /**
     * -1 marks a record that has not been stored: toContentValues then leaves out "_id", and
     * update returns -1 without calling the provider.
     */
    private long	id;
	private int		userId;
	private String	state;
	private long	startTime;
	private long	endTime;
	private int		steps;
	private int		calories;
	private int		distance;
	private int		durations;
	private int		valueMin;
	private int		valueMax;
	private float	timezone;
    private boolean daylightSavingTime;
    private boolean dirty;
    private String  requestId;
    private int     sleepAwake;
    private int     sleepLight;
    private int     sleepDeep;
    private int     watchType;
    private long    xinfo1;
    private long    xinfo2;
    private String  xinfo3;
    private String  xinfo4;
    
    public static ContentValues toContentValues(CloudTimelineData data)
    {
    	// One entry per column, including "_id" when the record has one.
    	ContentValues values = new ContentValues(24);
        
        // Leaving "_id" out for an unstored record lets the provider assign the key on insert; a
        // stored record sends its existing key.
        if( data.id != -1 ){
            values.put( "_id", data.id );
        }

        values.put( "usr_id", data.userId );
        values.put( "state", data.state );
        values.put( "start_time", data.startTime );
        values.put( "time_end", data.endTime );
        
        values.put( "steps", data.steps );
        values.put( "Calories", data.calories );
        values.put( "distance", data.distance );
        values.put( "durations", data.durations );
        values.put( "value_min", data.valueMin );
        values.put( "value_max", data.valueMax );
        values.put( "timezone", data.timezone );
        // Booleans go in as ContentValues booleans, and the Cursor constructor reads them back as
        // ints compared with 1.
        values.put( "daylight_saving_time", data.daylightSavingTime );
        values.put( "dirty", data.dirty );
        values.put ( "request_id", data.requestId );
        values.put ( "sleep_awake", data.sleepAwake );
        values.put ( "sleep_light", data.sleepLight );
        values.put ( "sleep_deep", data.sleepDeep );
        values.put ( "watch_type", data.watchType );
        values.put ( "xinfo1", data.xinfo1 );
        values.put ( "xinfo2", data.xinfo2 );
        values.put ( "xinfo3", data.xinfo3 );
        values.put ( "xinfo4", data.xinfo4 );
        
        return values;
    }
    
    /**
     * Builds an unstored record: id -1, user -1, state "activity", zero times and counts, a null
     * request id and empty xinfo3 and xinfo4. queryFirst returns one of these when nothing
     * matches.
     */
    public CloudTimelineData()
    {
    	this.id = -1;

        this.userId = -1;
        this.state = "activity";
        this.startTime = 0L;
        this.endTime = 0L;

        this.steps = 0;
        this.calories = 0;
        this.distance = 0;
        this.durations = 0;
        this.valueMin = 0;
        this.valueMax = 0;
        this.timezone = 8.0f;
        this.daylightSavingTime = false;
        this.dirty = false;
        this.requestId = null;
        this.sleepAwake = 0;
        this.sleepLight = 0;
        this.sleepDeep = 0;
        this.xinfo1 = 0L;
        this.xinfo2 = 0L;
        this.xinfo3 = "";
        this.xinfo4 = "";
    }
    
    /**
     * Init info from the cursor
     * @param cursor CloudTimelineData's info cursor
     */
    public CloudTimelineData(Cursor cursor)
    {
        // The cursor must come from a query that used PROJECTION, or these index reads pick the
        // wrong columns. The constructor does not move the cursor, so the caller positions it on a
        // row first.
        this.id = cursor.getLong(0);
        this.userId = cursor.getInt(1);
        this.state = cursor.getString(2);
        this.startTime = cursor.getLong(3);
        this.endTime = cursor.getLong(4);

        this.steps = cursor.getInt(5);
        this.calories = cursor.getInt(6);
        this.distance = cursor.getInt(7);
        this.durations = cursor.getInt(8);
        this.valueMin = cursor.getInt(9);
        this.valueMax = cursor.getInt(10);
        this.timezone = cursor.getFloat(11);
        // Only a stored 1 reads as true; 0 or any other int gives false. The same holds for dirty.
        this.daylightSavingTime = cursor.getInt(12) == 1;
        this.dirty = (cursor.getInt(13) == 1);
        this.requestId = cursor.getString(14);
        this.sleepAwake = cursor.getInt(15);
        this.sleepLight = cursor.getInt(16);
        this.sleepDeep = cursor.getInt(17);
        this.watchType = cursor.getInt(18);
        this.xinfo1 = cursor.getLong(19);
        this.xinfo2 = cursor.getLong(20);
        this.xinfo3 = cursor.getString(21);
        this.xinfo4 = cursor.getString(22);
    }
    
    /**
     * Reads the sequence writeToParcel emits: long, int, String, two longs, six ints, a float, two
     * ints for the flags, a String, four ints, two longs, then two Strings. Any mismatch shifts
     * every later field.
     */
    CloudTimelineData(Parcel source )
    {
        this.id = source.readLong();
        this.userId = source.readInt();

        this.state = source.readString();
        this.startTime = source.readLong();
        this.endTime = source.readLong();

        this.steps = source.readInt();
        this.calories = source.readInt();
        this.distance = source.readInt();
        this.durations = source.readInt();
        this.valueMin = source.readInt();
        this.valueMax = source.readInt();
        this.timezone = source.readFloat();
        // Booleans travel as ints because writeToParcel writes true as 1 and false as 0.
        this.daylightSavingTime = source.readInt() == 1;
        this.dirty = (source.readInt() == 1);
        this.requestId = source.readString();
        this.sleepAwake = source.readInt();
        this.sleepLight = source.readInt();
        this.sleepDeep = source.readInt();
        this.watchType = source.readInt();
        this.xinfo1 = source.readLong();
        this.xinfo2 = source.readLong();
        this.xinfo3 = source.readString();
        this.xinfo4 = source.readString();
    }

    @Override
    public int describeContents()
    {
        // The parcel holds only primitives and strings, so no content flags are reported.
        return 0;
    }

    /**
     * This order must mirror the Parcel constructor exactly. A field written here without a
     * matching read there corrupts every value after it.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeLong(this.id);
        dest.writeInt(this.userId);
        dest.writeString(this.state);
        dest.writeLong(this.startTime);
        dest.writeLong( this.endTime );

        dest.writeInt(this.steps);
        dest.writeInt(this.calories);
        dest.writeInt( this.distance );
        dest.writeInt( this.durations );
        dest.writeInt( this.valueMin );
        dest.writeInt( this.valueMax );
        dest.writeFloat( this.timezone );
        dest.writeInt( this.daylightSavingTime ? 1 : 0 );
        dest.writeInt( this.dirty ? 1 : 0 );
        dest.writeString( this.requestId );
        dest.writeInt( this.sleepAwake );
        dest.writeInt( this.sleepLight );
        dest.writeInt( this.sleepDeep );
        dest.writeInt( this.watchType );
        dest.writeLong( this.xinfo1 );
        dest.writeLong( this.xinfo2 );
        dest.writeString( this.xinfo3 );
        dest.writeString( this.xinfo4 );
    }

    @Override
    public String toString()
    {
        // Short space-separated summary: state, start, end, durations, steps, distance, calories.
        // For example: "activity 1000 2000 60 120 80 5".
        return state + " " + startTime + " " + endTime + " " + durations + " " + steps + " " + distance + " " + calories;
    }

/*  ######################################################################## Database ########################################################## */

    /**
     * get the data URI
     * @param id CloudTimelineData's _Id
     * @return  CloudTimelineData's URI
     */
    public static Uri getContentUriForId( long id )
    {
        // Appends the id as the last path segment of CONTENT_URI, so id 42 gives CONTENT_URI
        // followed by "/42".
        return ContentUris.withAppendedId( CONTENT_URI,id );
    }

    /**
     * Get the id from URI
     * @param contentUri CloudTimelineData's URI
     * @return  CloudTimelineData's id
     */
    public static long getIdFromUri( Uri contentUri )
    {
        // Inverse of getContentUriForId. ContentUris.parseId returns -1 when the URI has no path
        // segment and throws NumberFormatException when the last segment is not a number.
        return ContentUris.parseId( contentUri );
    }

    /**
     * Query item by id
     * @param resolver the ContentResolver
     * @param id CloudTimelineData's id
     * @return  the instance of CloudTimelineData
     */
    public static CloudTimelineData queryById( ContentResolver resolver, long id )
    {
        // A row-URI query like this adds no usr_id clause, unlike queryList.
        Cursor cursor = resolver.query(getContentUriForId(id), PROJECTION, null, null, null);
        // Stays null when the cursor is null or has no rows.
        CloudTimelineData result = null;
        if (cursor != null)
        {
            try {
                if (cursor.moveToFirst()) {
                    result = new CloudTimelineData(cursor);
                }
            } finally {
                // The cursor is closed in finally, so an exception while reading columns still
                // releases it.
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query items
     * @param resolver the ContentResolver
     * @param where the selection
     * @param selectionArgs the selectionArgs
     * @param sortOrder items's sortOrder
     * @return the instance of CloudTimelineData List
     */
    public static List<CloudTimelineData> queryList(ContentResolver resolver , String where , String[] selectionArgs , String sortOrder )
    {
        // The user id is appended as a literal number rather than a bound argument. The "?"
        // placeholders in where are left as they are, and their count still matches selectionArgs.
        StringBuffer sb = new StringBuffer();
        // where is wrapped whole before the user clause is added. With user 7, "(a=? AND b=?)"
        // becomes "((a=? AND b=?)) AND usr_id=7", and "a=?" becomes "(a=?) AND usr_id=7".
        if( where != null && where.endsWith(")") )
        {
            sb.append("(").append(where).append(")");
            sb.append( " AND usr_id=" + CloudRequest.getUserId() );
        }
        else
        {
            sb.append("(");
            // With no where, the selection becomes "(usr_id=7)" for user 7, so even an unfiltered
            // call returns only that user's rows.
            if (where != null)
            {
                sb.append(where);
                sb.append( ") AND usr_id=" + CloudRequest.getUserId() );
            }
            else
            {
                sb.append( "usr_id=" + CloudRequest.getUserId() +")" );
            }
        }
        where = sb.toString();
        sb.setLength( 0 );
        // sortOrder is passed through unchanged, so a caller may end it with a LIMIT clause, as
        // queryDirtyTimelineDataWithRequestId does with "start_time DESC LIMIT n".
        Cursor cursor =  resolver.query(CONTENT_URI, PROJECTION, where, selectionArgs, sortOrder);
        // The result is never null. It is empty when the cursor is null or has no rows, and
        // otherwise keeps the cursor's row order.
        List<CloudTimelineData> result = new LinkedList<CloudTimelineData>();
        if (cursor != null)
        {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        CloudTimelineData data = new CloudTimelineData(cursor);
                        result.add(data);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * update items
     * @param resolver the ContentResolver
     * @param values values to be updated
     * @param where the selection
     * @param selectionArgs selectionArgs
     * @return the number of the updated items
     */
    public static long updateWhere( ContentResolver resolver , ContentValues values, String where , String[] selectionArgs )
    {
        // where must not be null, because endsWith is called on it directly. With user 7,
        // "start_time=?" becomes "(start_time=?) AND usr_id=7".
        StringBuffer sb = new StringBuffer();
        if( where.endsWith(")") )
        {
            sb.append("(").append(where).append(")");
            sb.append( " AND usr_id=" + CloudRequest.getUserId() );
        }
        else
        {
            sb.append("(");
            sb.append(where);
            sb.append( ") AND usr_id=" + CloudRequest.getUserId() );
        }
        where = sb.toString();
        sb.setLength( 0 );
        // Only the columns present in values change. The provider's count of matched rows is
        // returned, widened to long.
        return resolver.update( CONTENT_URI , values , where , selectionArgs );
    }

    /**
     * delete items
     * @param resolver the ContentResolver
     * @param where the selection
     * @param selectionArgs selectionArgs
     * @return the number of the deleted items
     */
    public static long deleteWhere( ContentResolver resolver , String where , String[] selectionArgs )
    {
        // where must not be null here either. The same wrapping limits deletion to the current
        // user's rows.
        StringBuffer sb = new StringBuffer();
        if( where.endsWith(")") )
        {
            sb.append("(").append(where).append(")");
            sb.append( " AND usr_id=" + CloudRequest.getUserId() );
        }
        else
        {
            sb.append("(");
            sb.append(where);
            sb.append( ") AND usr_id=" + CloudRequest.getUserId() );
        }
        where = sb.toString();
        sb.setLength( 0 );
        // Returns how many rows the provider reports deleted.
        return resolver.delete( CONTENT_URI , where , selectionArgs );
    }

    /**
     * insert a CloudTimelineData item
     * @param resolver the ContentResolver
     * @param data a CloudTimelineData instance
     * @return a CloudTimelineData instance
     */
    public static CloudTimelineData insert( ContentResolver resolver , CloudTimelineData data )
    {
        // An instance with id -1 produces values without "_id", so the provider assigns a new key.
        ContentValues values = CloudTimelineData.toContentValues( data );
        Uri uri = resolver.insert( CONTENT_URI , values );
        // Changes and returns the same object. On success its id becomes the new row's key parsed
        // from the returned URI; if the provider returns null, the id is -1.
        data.id = uri != null ? getIdFromUri( uri ) : -1;
        return data;
    }

    /**
     * update a CloudTimelineData item
     * @param resolver the ContentResolver
     * @param data a CloudTimelineData instance
     * @return the item's id, or -1 if it was not updated
     */
    public static long update( ContentResolver resolver , CloudTimelineData data )
    {
        // Stays -1 when the record was never stored, and also when the provider reports any count
        // other than exactly one row changed.
        long result = -1L;
        if (data.id != -1L)
        {
            ContentValues values = CloudTimelineData.toContentValues( data );
            // Updates by row URI with no usr_id clause. Every column from toContentValues is
            // rewritten, not only the ones that changed.
            if( resolver.update( getContentUriForId( data.id ) , values, null, null) == 1 )
            {
                result = data.id;
            }
        }
        return result;
    }

    /* _________________________________________________________________ Getters & Setters _________________________________________ */

    public long getId()
    {
        // There is no setter. The id is set only by the constructors and by insert.
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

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

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDurations() {
        return durations;
    }

    public void setDurations(int durations) {
        this.durations = durations;
    }

    public int getValueMin() {
        return valueMin;
    }

    public void setValueMin(int valueMin) {
        this.valueMin = valueMin;
    }

    public int getValueMax() {
        return valueMax;
    }

    public void setValueMax(int valueMax) {
        this.valueMax = valueMax;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public int getWatchType() {
        return watchType;
    }

    public void setWatchType(int watchType) {
        this.watchType = watchType;
    }

    public boolean isDaylightSavingTime() {
        return daylightSavingTime;
    }

    public void setDaylightSavingTime(boolean daylightSavingTime) {
        this.daylightSavingTime = daylightSavingTime;
    }

    public boolean isDirty() {
        return dirty;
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

    public void setSleepAwake(int sleepAwake) {
        this.sleepAwake = sleepAwake;
    }

    public int getSleepAwake() {
        return sleepAwake;
    }

    public void setSleepLight(int sleepLight) {
        this.sleepLight = sleepLight;
    }

    public int getSleepLight() {
        return sleepLight;
    }

    public void setSleepDeep(int sleepDeep) {
        this.sleepDeep = sleepDeep;
    }

    public int getSleepDeep() {
        return sleepDeep;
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
    
    /**
     * Builds the same user-scoped selection as queryList and returns the first row in sortOrder.
     */
    public static CloudTimelineData queryFirst(ContentResolver resolver, String where, String[] selectionArgs, String sortOrder)
    {
    	StringBuffer sb = new StringBuffer();
        if (where != null && where.endsWith(")"))
        {
            sb.append("(").append(where).append(")");
            sb.append( " AND usr_id=" + CloudRequest.getUserId() );
        }
        else
        {
            sb.append("(");
            if (where != null)
            {
            	sb.append(where);
                sb.append( ") AND usr_id=" + CloudRequest.getUserId() );
            }
            else
            {
            	sb.append( "usr_id=" + CloudRequest.getUserId() +")" );
            }
        }
        where = sb.toString();
        sb.setLength( 0 );
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, where, selectionArgs, sortOrder);
        // Starts as a default unstored record, so the method never returns null. Callers detect
        // "no match" by getId() returning -1.
        CloudTimelineData data = new CloudTimelineData();
        if (cursor != null)
        {
            try {
                if (cursor.moveToFirst()) {
                    // Only the first row is read; any further matches are ignored before the
                    // cursor is closed.
                    data = new CloudTimelineData(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }
}
