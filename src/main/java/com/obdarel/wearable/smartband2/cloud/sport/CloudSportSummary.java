/*
 * Represents one per-sport summary row, with totals of steps, calories, distance and durations
 * plus an intensity label, tied to a user, timestamp and date string. It converts that row to and
 * from ContentValues, a Cursor row and a Parcel. The projection array fixes the column order that
 * the Cursor constructor reads by index, and toContentValues writes the same column names.
 * writeToParcel and the Parcel constructor must keep the same field order. No user-id filtering
 * happens in this class.
 */
package com.obdarel.wearable.smartband2.cloud.sport;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract.SportSummaryTable;

public class CloudSportSummary implements Parcelable, SportSummaryTable {

  // PARCELABLE

  public static final Parcelable.Creator<CloudSportSummary> CREATOR = 
    new Parcelable.Creator<CloudSportSummary>() {
    @Override
    public CloudSportSummary createFromParcel(Parcel source) {
      return new CloudSportSummary(source);
    }

    @Override
    public CloudSportSummary[] newArray(int size) {
      return new CloudSportSummary[size];
    }
  };

  // WRAPPER

  public static final String[] projection = {"_id", "usr_id", "sport_type",
      "timestamp", "date", "timezone", "daylight_saving_time", "totalSteps",
      "totalCalories", "totalDistance", "totalDurations",
      "tatalIntensity", "xinfo1", "xinfo2", "xinfo3", "xinfo4" };

  /**
   * Keys follow projection; the intensity value is stored under the column spelled
   * "tatalIntensity", and _id is left out while id is -1, so an unsaved summary gets no explicit
   * row id.
   */
  public static ContentValues toContentValues(CloudSportSummary summary) {
    ContentValues values = new ContentValues(17);
    if (summary.id != -1) {
      values.put("_id", summary.id);
    }
    values.put("usr_id", summary.usrId);
    values.put("sport_type", summary.sportType);
    values.put("timestamp", summary.timestamp);
    values.put("date", summary.date);
    values.put("timezone", summary.timezone);
    values.put("daylight_saving_time", summary.daylightSavingTime);
    values.put("totalSteps", summary.totalSteps);
    values.put("totalCalories", summary.totalCalories);
    values.put("totalDistance", summary.totalDistance);
    values.put("totalDurations", summary.totalDurations);
    values.put("tatalIntensity", summary.totalIntensity);
    values.put("xinfo1", summary.extraLong1);
    values.put("xinfo2", summary.extraLong2);
    values.put("xinfo3", summary.extraText1);
    values.put("xinfo4", summary.extraText2);

    return values;
  }

  // DATA

  private long id;

  private int usrId;

  private String sportType;

  private long timestamp;

  private String date;

  private float timezone;

  private boolean daylightSavingTime;

  private long totalSteps;

  private float totalCalories;

  private float totalDistance;

  private long totalDurations;

  private String totalIntensity;

  private long extraLong1;

  private long extraLong2;

  private String extraText1;

  private String extraText2;

  // CONSTRUCTOR

  public CloudSportSummary() {
    // Defaults are ids -1, sport "walking", date "2010-1-1", zero totals, intensity "moderate" and
    // empty extra strings.
    id = -1;
    usrId = -1;

    sportType = "walking";
    timestamp = 0;
    date = "2010-1-1";

    // Timezone defaults to 8, the same value CloudSportDetail uses.
    timezone = 8;
    daylightSavingTime = false;

    totalSteps = 0;

    totalCalories = 0;

    totalDistance = 0;

    totalDurations = 0;

    totalIntensity = "moderate";

    extraLong1 = 0;
    extraLong2 = 0;

    extraText1 = "";
    extraText2 = "";
  }

  /**
   * Reads by position in projection order: index 4 is the date string, 7 to 11 the totals and
   * intensity, and 12 to 15 the xinfo columns. Daylight saving is true only when the stored int is
   * 1.
   */
  public CloudSportSummary(Cursor cursor) {
    this.id = cursor.getLong(0);
    this.usrId = cursor.getInt(1);
    this.sportType = cursor.getString(2);
    this.timestamp = cursor.getLong(3);
    this.date = cursor.getString(4);
    this.timezone = cursor.getFloat(5);
    this.daylightSavingTime = (cursor.getInt(6) == 1);
    this.totalSteps = cursor.getLong(7);
    this.totalCalories = cursor.getFloat(8);
    this.totalDistance = cursor.getFloat(9);
    this.totalDurations = cursor.getLong(10);
    this.totalIntensity = cursor.getString(11);
    this.extraLong1 = cursor.getLong(12);
    this.extraLong2 = cursor.getLong(13);
    this.extraText1 = cursor.getString(14);
    this.extraText2 = cursor.getString(15);
  }
  
  /**
   * Reads fields in the order writeToParcel writes them; any change to one side must be mirrored
   * on the other.
   */
  CloudSportSummary(Parcel in) {
    this.id = in.readLong();
    this.usrId = in.readInt();
    this.sportType = in.readString();
    this.timestamp = in.readLong();
    this.date = in.readString();
    this.timezone = in.readFloat();
    this.daylightSavingTime = (in.readInt() == 1);
    this.totalSteps = in.readLong();
    this.totalCalories = in.readFloat();
    this.totalDistance = in.readFloat();
    this.totalDurations = in.readLong();
    this.totalIntensity = in.readString();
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
   * Booleans become 1 or 0 ints, which the Parcel constructor turns back with == 1.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeInt(usrId);
    dest.writeString(sportType);
    dest.writeLong(timestamp);
    dest.writeString(date);
    dest.writeFloat(timezone);
    dest.writeInt(daylightSavingTime ? 1 : 0);
    dest.writeLong(totalSteps);
    dest.writeFloat(totalCalories);
    dest.writeFloat(totalDistance);
    dest.writeLong(totalDurations);
    dest.writeString(totalIntensity);
    dest.writeLong(extraLong1);
    dest.writeLong(extraLong2);
    dest.writeString(extraText1);
    dest.writeString(extraText2);
  }

  public long getTotalSteps() {
    return totalSteps;
  }

  public void setTotalSteps(long totalSteps) {
    this.totalSteps = totalSteps;
  }

  public float getTotalCalories() {
    return totalCalories;
  }

  public void setTotalCalories(float totalCalories) {
    this.totalCalories = totalCalories;
  }

  public float getTotalDistance() {
    return totalDistance;
  }

  public void setTotalDistance(float totalDistance) {
    this.totalDistance = totalDistance;
  }

  public long getTotalDurations() {
    return totalDurations;
  }

  public void setTotalDurations(long totalDurations) {
    this.totalDurations = totalDurations;
  }

}
