/*
 * Maps one sport record between a Java object, rows of the sport-detail content-provider table and
 * Android Parcels, and offers static helpers that query, insert, update and delete those rows. The
 * query, update and delete-by-filter helpers wrap the caller's filter and add the current user's
 * usr_id, so they touch only that user's rows. Rows are read back by column position, so the
 * projection arrays and the Cursor constructor must keep one column order, just as writeToParcel
 * and the Parcel constructor must keep one field order. Steps, calories, distance, durations and
 * intensity live in the CloudSportMetrics superclass and are reached only through its accessors. A
 * small linked pool guarded by sPoolLock lets callers reuse instances through obtain and recycle.
 */
package com.obdarel.wearable.smartband2.cloud.sport;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract.SportDetailTable;

import java.util.LinkedList;
import java.util.List;

public class CloudSportDetail extends CloudSportMetrics implements
    Parcelable, SportDetailTable {

  // PARCELABLE

  public static final Parcelable.Creator<CloudSportDetail> CREATOR = 
    new Parcelable.Creator<CloudSportDetail>() {
    @Override
    public CloudSportDetail createFromParcel(Parcel source) {
      // Delegates to the Parcel constructor, which reads fields in the order writeToParcel wrote
      // them.
      return new CloudSportDetail(source);
    }

    @Override
    public CloudSportDetail[] newArray(int size) {
      return new CloudSportDetail[size];
    }
  };

  // WRAPPER

  private static final String[] projection = {"_id", "usr_id", "sport_type",
      "Calories", "speed_average", "strength", "timestamp", "time_end", "timezone",
      "daylight_saving_time", "steps", "distance", "durations", "workout_flag",
      "dirty", "request_id", "data_type", "watch_type", "xinfo1", "xinfo2",
      "xinfo3", "xinfo4" };

  /**
   * Same columns in the same order as projection, except that calories, steps, distance and
   * durations are asked for as sum(), so the Cursor constructor reads their totals at indices 3,
   * 10, 11 and 12; queryFirst uses it to get one summed record.
   */
  private static final String[] aggregateProjection = {"_id", "usr_id", "sport_type",
      "sum(Calories)", "speed_average", "strength", "timestamp", "time_end",
      "timezone", "daylight_saving_time", "sum(steps)", "sum(distance)",
      "sum(durations)", "workout_flag", "dirty", "request_id", "data_type",
      "watch_type", "xinfo1", "xinfo2", "xinfo3", "xinfo4" };

  /**
   * Builds provider values for every column; _id is left out while id is -1, the unsaved marker,
   * so an insert lets the provider choose the key. Metric columns come through the superclass
   * getters, and the strength column takes the intensity string.
   */
  public static ContentValues toContentValues(CloudSportDetail detail) {
    ContentValues values = new ContentValues(23);
    if (detail.id != -1) {
      values.put("_id", detail.id);
    }
    values.put("usr_id", detail.usrId);
    values.put("sport_type", detail.sportType);
    values.put("Calories", detail.getCalories());
    values.put("speed_average", detail.speedAverage);
    values.put("strength", detail.getIntensity());
    values.put("timestamp", detail.timestamp);
    values.put("time_end", detail.timeEnd);
    values.put("timezone", detail.timezone);
    values.put("daylight_saving_time", detail.daylightSavingTime);
    values.put("steps", detail.getSteps());
    values.put("distance", detail.getDistance());
    values.put("durations", detail.getDurations());
    values.put("workout_flag", detail.workoutFlag);
    values.put("dirty", detail.dirty);
    values.put("request_id", detail.requestId);
    values.put("data_type", detail.dataType);
    values.put("watch_type", detail.watchType);
    values.put("xinfo1", detail.extraLong1);
    values.put("xinfo2", detail.extraLong2);
    values.put("xinfo3", detail.extraText1);
    values.put("xinfo4", detail.extraText2);

    return values;
  }

  public static Uri getUriForId(long detailId) {
    return ContentUris.withAppendedId(CONTENT_URI, detailId);
  }

  public static long parseIdFromUri(Uri uri) {
    return ContentUris.parseId(uri);
  }

  /**
   * Returns each matching row of the current user as a new object, in sortOrder; a null cursor or
   * no match gives an empty list, never null. selection must not be null because endsWith is
   * called on it, and selectionArgs fill its placeholders in order.
   */
  public static List<CloudSportDetail> queryList(ContentResolver contentResolver,
      String selection, String[] selectionArgs, String sortOrder) {
 // wrapp the selection
    StringBuffer where = new StringBuffer();
    // The selection is always wrapped whole and the user clause is added after it. With user 5,
    // "(steps>0 AND timestamp>1000)" becomes "((steps>0 AND timestamp>1000)) AND usr_id=5", and
    // "timestamp=?" becomes "(timestamp=?) AND usr_id=5".
    if (selection.endsWith(")")) {
      where.append("(").append(selection);
      where.append(") AND usr_id="+CloudRequest.getUserId());
    }else{
      where.append("(");
      where.append(selection);
      where.append(") AND usr_id="+CloudRequest.getUserId());
    }
    final String whereStr=where.toString();
    where.setLength(0);
    // Uses the plain projection, so each object carries that row's own metric values.
    Cursor cursor = contentResolver.query(CONTENT_URI, projection, whereStr, selectionArgs, sortOrder);
    List<CloudSportDetail> details = new LinkedList<CloudSportDetail>();
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            details.add(new CloudSportDetail(cursor));
          } while (cursor.moveToNext());
        }
      } finally {
        // Closed in finally so the cursor is released even if building an object throws.
        cursor.close();
      }
    }
    return details;
  }
  
  /**
   * Runs the same user-scoped filter as queryList but with aggregateProjection and returns only
   * the first row, or null when the cursor is null or empty; the sum() columns give that record
   * metric totals over the matched rows.
   */
  public static CloudSportDetail queryFirst(ContentResolver contentResolver,
      String selection, String[] selectionArgs, String sortOrder) {
      
    // wrapp the selection
    StringBuffer where = new StringBuffer();
    if (selection.endsWith(")")) {
      where.append("(").append(selection);
      where.append(") AND usr_id="+CloudRequest.getUserId());
    }else{
      where.append("(");
      where.append(selection);
      where.append(") AND usr_id="+CloudRequest.getUserId());
    }
    final String whereStr=where.toString();
    where.setLength(0);
    Cursor cursor = contentResolver.query(CONTENT_URI, aggregateProjection, whereStr, selectionArgs, sortOrder);
    CloudSportDetail detail =null;
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          do {
            detail = new CloudSportDetail(cursor);
            // The break ends the loop after the first row, so the cursor is never advanced.
            break;
          } while (cursor.moveToNext());
        }
      } finally {
        cursor.close();
      }
    }
    return detail;
  }

  /**
   * Applies values to each row that matches where and also belongs to the current user, returning
   * the provider's count of changed rows; where must not be null. Both conditions must hold, so a
   * where on usr_id itself is still ANDed with the current user id.
   */
  public static long updateWhere(ContentResolver contentResolver,
      ContentValues values, String where, String[] selectionArgs) {
    // wrapp the selection
    StringBuffer wheres = new StringBuffer();
    if (where.endsWith(")")) {
      wheres.append("(").append(where);
      wheres.append(") AND usr_id="+CloudRequest.getUserId());
    }else{
      wheres.append("(");
      wheres.append(where);
      wheres.append(") AND usr_id="+CloudRequest.getUserId());
    }
    final String whereStr=wheres.toString();
    wheres.setLength(0);
    return contentResolver.update(CONTENT_URI, values, whereStr, selectionArgs);
  }

  /**
   * Deletes the current user's rows matching selection and returns the provider's row count; rows
   * of other users that match selection are left untouched.
   */
  public static long deleteWhere(ContentResolver contentResolver, String selection,
      String[] selectionArgs) {
    // wrapp the selection
    StringBuffer where = new StringBuffer();
    if (selection.endsWith(")")) {
      where.append("(").append(selection);
      where.append(") AND usr_id="+CloudRequest.getUserId());
    }else{
      where.append("(");
      where.append(selection);
      where.append(") AND usr_id="+CloudRequest.getUserId());
    }
    final String whereStr=where.toString();
    where.setLength(0);
    return contentResolver.delete(CONTENT_URI, whereStr, selectionArgs);
  }

  /**
   * Converts each detail in list order and sends them in one bulkInsert, returning the count the
   * provider reports; unlike insert, no ids are written back into the objects.
   */
  public static long insertAll(ContentResolver contentResolver,
      List<CloudSportDetail> details) {
    ContentValues[] values = new ContentValues[details.size()];
    int i = 0;
    for (CloudSportDetail detail : details) {
      values[i++] = CloudSportDetail.toContentValues(detail);
    }
    return contentResolver.bulkInsert(CONTENT_URI, values);
  }

  /**
   * Inserts one row, stores the id parsed from the returned Uri's last path segment in the same
   * object and returns that object; a null Uri from the provider makes parseId throw instead.
   */
  public static CloudSportDetail insert(ContentResolver contentResolver,
      CloudSportDetail detail) {
    ContentValues values = CloudSportDetail.toContentValues(detail);
    Uri uri = contentResolver.insert(CONTENT_URI, values);
    long detailId = CloudSportDetail.parseIdFromUri(uri);
    detail.setId(detailId);
    return detail;
  }

  /**
   * Updates the single row addressed by the detail's id Uri and returns that id only when the
   * provider reports exactly one changed row; an unsaved detail (id -1) is never sent and gives
   * -1, as does any other count. No usr_id clause is added here.
   */
  public static long update(ContentResolver contentResolver,
      CloudSportDetail detail) {
    long id = -1;
    if (detail.id != -1) {
      ContentValues values = toContentValues(detail);
      Uri uri = CloudSportDetail.getUriForId(detail.getId());
      if (contentResolver.update(uri, values, null, null) == 1) {
        id = detail.id;
      }
    }
    return id;
  }

  // DATA

  private long id;

  /**
   * -1 stands for a detail with no user, as set by the constructor and resetFields.
   */
  private int usrId;

  private String sportType;

  private long timestamp;

  private long timeEnd;

  private float timezone;

  /**
   * Stored as 1 or 0 in the table and the Parcel; only 1 reads back as true, as with workoutFlag
   * and dirty.
   */
  private boolean daylightSavingTime;

  private float speedAverage;

  private boolean workoutFlag;

  private boolean dirty;

  private String requestId;

  private int dataType;
  
  private int watchType;

  private long extraLong1;

  private long extraLong2;

  private String extraText1;

  private String extraText2;

  // CONSTRUCTOR

  CloudSportDetail() {
    // Defaults mirror resetFields, so a new object and a recycled one start alike; watchType is
    // not set here and keeps Java's 0, the value resetFields also uses.
    id=-1;
    usrId=-1;
    sportType = "walking";
    timestamp = 0;
    timeEnd = 0;
    timezone = 8;
    daylightSavingTime = false;
    speedAverage = 0;
    workoutFlag = false;
    dirty = false;
    requestId = null;
    dataType = 0;
    extraLong1 =0;
    extraLong2 =0;
    extraText1 = "";
    extraText2 = "";
  }
  
  /**
   * Reads by fixed column index, so the cursor must come from projection or aggregateProjection;
   * in both, index 3 is calories and index 10 is steps. Boolean columns read true only for the
   * value 1.
   */
  public CloudSportDetail(Cursor cursor) {
    this.id = cursor.getLong(0);
    this.usrId = cursor.getInt(1);
    setSportTypeFromCursor(cursor.getString(2));
    setSteps(cursor.getLong(10));
    setCalories(cursor.getFloat(3));
    setDistance(cursor.getFloat(11));
    setDurations(cursor.getLong(12));
    setIntensity(cursor.getString(5));
    this.timestamp = cursor.getLong(6);
    this.timeEnd = cursor.getLong(7);
    this.timezone = cursor.getFloat(8);
    this.daylightSavingTime = (cursor.getInt(9) == 1);
    this.speedAverage = cursor.getFloat(4);
    this.workoutFlag = (cursor.getInt(13) == 1);
    this.dirty = (cursor.getInt(14) == 1);
    this.requestId = cursor.getString(15);
    this.dataType = cursor.getInt(16);
    watchType = cursor.getInt(17);
    this.extraLong1 = cursor.getLong(18);
    this.extraLong2 = cursor.getLong(19);
    this.extraText1 = cursor.getString(20);
    this.extraText2 = cursor.getString(21);
  }
  
  /**
   * Reads fields in exactly the order writeToParcel writes them; a field added to one side must
   * sit at the same position in the other, or every later field shifts.
   */
  CloudSportDetail(Parcel in) {
    this.id = in.readLong();
    this.usrId = in.readInt();
    this.sportType = in.readString();
    setSteps(in.readLong());
    setCalories(in.readFloat());
    setDistance(in.readFloat());
    setDurations(in.readLong());
    setIntensity(in.readString());
    this.timestamp = in.readLong();
    this.timeEnd = in.readLong();
    this.timezone = in.readFloat();
    this.daylightSavingTime = (in.readInt() == 1);
    this.speedAverage = in.readFloat();
    this.workoutFlag = (in.readInt() == 1);
    this.dirty = (in.readInt() == 1);
    this.requestId = in.readString();
    this.dataType = in.readInt();
    watchType = in.readInt();
    this.extraLong1 = in.readLong();
    this.extraLong2 = in.readLong();
    this.extraText1 = in.readString();
    this.extraText2 = in.readString();
  }

  // PUBLIC

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Booleans travel as int 1 or 0; the superclass metrics are written through getters in the order
   * steps, calories, distance, durations, intensity.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeInt(usrId);
    dest.writeString(sportType);
    dest.writeLong(getSteps());
    dest.writeFloat(getCalories());
    dest.writeFloat(getDistance());
    dest.writeLong(getDurations());
    dest.writeString(getIntensity());
    dest.writeLong(timestamp);
    dest.writeLong(timeEnd);
    dest.writeFloat(timezone);
    dest.writeInt(daylightSavingTime ? 1 : 0);
    dest.writeFloat(speedAverage);
    dest.writeInt(workoutFlag ? 1 : 0);
    dest.writeInt(dirty ? 1 : 0);
    dest.writeString(requestId);
    dest.writeInt(dataType);
    dest.writeInt(watchType);
    dest.writeLong(extraLong1);
    dest.writeLong(extraLong2);
    dest.writeString(extraText1);
    dest.writeString(extraText2);
  }

  @Override
  public String toString() {
    // Builds a space-separated summary that starts with a space and leaves out id, user, time zone
    // and the extra fields.
    String temp = "";
    temp += (" " + getSportType());
    temp += (" " + getTimestamp());
    temp += (" " + getTimeEnd());
    temp += (" " + getSteps());
    temp += (" " + getCalories());
    temp += (" " + getDistance());
    temp += (" " + getDurations());
    temp += (" " + getDataType());
    temp += (" " + isWorkoutFlag());
    temp += (" " + isDirty());
    return temp;
  }
  
  public long getId() {
    return id;
  }

  public void setId(long detailId) {
    this.id = detailId;
  }
  
  public void setUsrId(int usrId) {
    this.usrId = usrId;
  }

  public String getSportType() {
    return sportType;
  }
  
  public void setSportType(String type) {
    sportType = type;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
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

  public boolean isWorkoutFlag() {
    return workoutFlag;
  }

  public void setWorkoutFlag(boolean workoutFlag) {
    this.workoutFlag = workoutFlag;
  }
  
  public boolean isDirty() {
    return dirty;
  }
  
  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }
  
  public int getWatchType() {
    return watchType;
  }

  public void setWatchType(int watchType) {
    this.watchType = watchType;
  }

  public int getDataType() {
    return dataType;
  }
  
  public void setDataType(int dataType) {
    this.dataType = dataType;
  }
  
  public void setExtraLong1(long xinfo1) {
    extraLong1 = xinfo1;
  }

  public void setExtraLong2(long xinfo2) {
    extraLong2 = xinfo2;
  }

  public void setSpeedAverage(float speedAverage) {
    this.speedAverage = speedAverage;
  }
  
  /**
   * Same effect as setSportType; the Cursor constructor goes through this one.
   */
  public void setSportTypeFromCursor(String type) {
    sportType = type;
  }
  
  //POOL
  
  static CloudSportDetail sPool;
  /**
   * sPool is the head of a singly linked list chained through next, and sPoolSize counts its
   * nodes; both change only under sPoolLock.
   */
  static int sPoolSize = 0;
  
  /**
   * An object released while the pool already holds 50 is reset but not linked, leaving it to the
   * garbage collector.
   */
  static private final int MAX_POOL_SIZE = 50;

  /** Holds the metric values a detail has right after the no-arg constructor. */
  private static final CloudSportDetail sDefaults = new CloudSportDetail();
  
  /**
   * When set true, this will check recycle.
   */
  static private boolean sCheckRecycle = true;
  
  /**
   * Return a new Object object from the global pool. Allows us to
   * avoid allocating new objects in some cases.
   */
  static public CloudSportDetail obtain() {
      // Pops the list head under the lock and clears its flags so it can be recycled again; with
      // an empty pool a new default object is built outside the lock.
      synchronized (sPoolLock) {
          if (sPool != null) {
              CloudSportDetail m = sPool;
              sPool = m.next;
              m.next = null;
              m.flags = 0; // clear in-use flag
              sPoolSize--;
              return m;
          }
      }
      return new CloudSportDetail();
  }
  
  /**
   * Shared lock for every read and write of sPool and sPoolSize.
   */
  private static Object sPoolLock = new Object();
  
  /**
   * For recycle check
   */
  /*package*/ static final int FLAG_IN_USE = 1 << 0;
  
  /*package*/ CloudSportDetail next;
  /*package*/ int flags;

  /**
   * The flag is set while an object sits in the pool; obtain clears it, and a newly built object
   * starts with flags 0.
   */
  boolean isInUse() {
      return ((flags & FLAG_IN_USE) == FLAG_IN_USE);
  }
  
  /**
   * Return a Object object to the global pool.
   */
  
  public void recycle() {
      // Refuses an object already in the pool, so a second recycle without an obtain in between
      // throws while sCheckRecycle is true and is ignored otherwise.
      if (isInUse()) {
          if (sCheckRecycle) {
              throw new IllegalStateException("This message cannot be recycled because it is still in use.");
          }
          return;
      }
      releaseToPool();
  }
  
  void releaseToPool() {
      // The flag is set before the size check, so even an object the full pool declines still
      // rejects a later recycle.
      flags = FLAG_IN_USE;
      resetFields();
      synchronized (sPoolLock) {
          if (sPoolSize < MAX_POOL_SIZE) {
              next = sPool;
              sPool = this;
              sPoolSize++;
          }
      }
  }

  /**
   * Restores the no-arg constructor's values; the superclass metrics are copied from sDefaults
   * through setters because they are reached only via accessors.
   */
  private void resetFields() {
    id = -1;
    usrId = -1;

    sportType = "walking";
    timestamp = 0;
    timeEnd = 0;

    timezone = 8;
    daylightSavingTime = false;

    speedAverage = 0;

    workoutFlag = false;
    dirty = false;

    requestId = null;

    dataType = 0;
    watchType = 0;

    setSteps(sDefaults.getSteps());
    setCalories(sDefaults.getCalories());
    setDistance(sDefaults.getDistance());
    setDurations(sDefaults.getDurations());
    setIntensity(sDefaults.getIntensity());

    extraLong1 =0;
    extraLong2 =0;

    extraText1 = "";
    extraText2 = "";
  }
}
