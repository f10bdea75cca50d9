/*
 * Gives callers null-guarded entry points to the sport-detail table, most logging a debug or info
 * line, then calling one of CloudSportDetail's static helpers. Each filter built here passes
 * through those helpers, which add the current user's usr_id clause, and the time filters compare
 * timestamp and time_end against the given bounds. A null resolver makes each method return null,
 * 0 or false without touching the provider.
 */
package com.obdarel.wearable.smartband2.cloud.sport;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.List;

public class SportDataOperations {
  /**
   * Select sport details from database by start timestamp and sport type.
   * 
   * @param resolver
   * @param startTime
   * @param sportType
   * @return the matching sport details
   */
  public static List<CloudSportDetail> selectDetailsByStartTime(
      ContentResolver resolver, long startTime, String sportType) {
    Logger.debug("SportDataOprationInterface", "sport selectSportDetail startTime:" 
             + startTime);
    if (resolver != null) {
      // With start 1000 and "walking", the wrapped filter for user 5 is "(timestamp=? AND
      // sport_type=? ) AND usr_id=5" with arguments "1000" and "walking".
      return CloudSportDetail.queryList(resolver,
                                                                       "timestamp=? AND sport_type=? ",
                                                                       new String[] { String.valueOf(startTime),sportType },
                                                                       null);
    }
    return null;
  }

  /**
   * @param resolver
   * @param startTime
   * @param endTime
   * @return the sport details overlapping the range, newest first
   */
  public static List<CloudSportDetail> selectDetailsInRange(
      ContentResolver resolver, long startTime, long endTime) {
    Logger.debug("SportDataOprationInterface", "sport selectSportDetail startTime:"
        + startTime + ", endTime:" + endTime);
    if (resolver == null) {
      return null;
    }

    // Keeps details overlapping [startTime, endTime): a detail from 100 to 200 matches range 150
    // to 300 since 200>=150 and 100<300, while one starting at 300 does not. ?1 and ?2 are
    // numbered placeholders bound to the two arguments.
    return CloudSportDetail.queryList(resolver,
        "(time_end>=?1 AND timestamp<?2)",
        new String[] { String.valueOf(startTime), String.valueOf(endTime) },
        "timestamp DESC");
  }
  
  public static CloudSportDetail selectWorkoutSum(ContentResolver resolver,
                                                   long dayStartTime,
                                                   long dayEndTime) {
    Logger.debug("SportDataOprationInterface", "sport selectWorkoutSum startTime:"
        + dayStartTime + ", endTime:" + dayEndTime);
    if (resolver == null) {
      return null;
    }

    // Unlike selectDetailsInRange, the upper bound is inclusive (timestamp<=dayEndTime) and only
    // rows with workout_flag=1 count; queryFirst returns one record whose metric columns are sums,
    // or null when no row comes back.
    return CloudSportDetail.queryFirst(resolver,
        "(workout_flag=1 AND time_end>=?1 AND timestamp<=?2)",
        new String[] { String.valueOf(dayStartTime), String.valueOf(dayEndTime) },
        null);
  }

  /**
   * Get the newest sport details that have steps, up to the given limit.
   * 
   * @param resolver
   * @param limit
   */
  public static List<CloudSportDetail> selectDirtyDetails(ContentResolver resolver,
                                                          int limit) {
    // A non-positive limit returns null before any query or log line.
    if (resolver == null || limit <=0) {
      return null;
    }
    Logger.debug("SportDataOprationInterface", "sport selectDirtySportDetail LIMIT:" 
             + limit);
    // The limit rides inside the sort text, so limit 20 gives "timestamp DESC LIMIT 20".
    return CloudSportDetail.queryList(resolver, "(steps>0 AND timestamp>1000)", null,
        "timestamp DESC LIMIT " + limit);
  }

  public static long insertDetail(ContentResolver resolver, 
                                  CloudSportDetail sportDetail, boolean dirty) {
    // Start timestamps below 1000 are rejected with 0 and nothing is inserted.
    if (resolver == null || sportDetail == null || 
        sportDetail.getTimestamp() < 1000L) {
      return 0;
    }
    // The flag is set on the object before conversion so it is stored with the row; the id
    // returned is the one insert wrote back.
    sportDetail.setDirty(dirty);
    CloudSportDetail.insert(resolver, sportDetail);
    return sportDetail.getId();
  }

  public static long insertDetails(ContentResolver resolver,
                                   List<CloudSportDetail> sportDetails) {
    if (resolver == null || sportDetails == null || sportDetails.size() == 0) {
      return 0;
    }
    // Returns the provider's inserted count rather than ids; a null or empty list gives 0.
    return CloudSportDetail.insertAll(resolver, sportDetails);
  }

  public static long updateDetail(ContentResolver resolver, 
                                  CloudSportDetail sportDetail,
                                  boolean dirty) {
    // 0 means a null argument; otherwise update gives the detail's id, or -1 when it has no id or
    // the provider did not change exactly one row.
    long result = 0;
    if (resolver == null || sportDetail == null) {
      return result;
    }
    // The flag stays set on the object even when the update changes nothing.
    sportDetail.setDirty(dirty);
    result = CloudSportDetail.update(resolver, sportDetail);
    Logger.debug("SportDataOprationInterface", "sport update sport detail, timestamp:"
        + sportDetail.getTimestamp()
        + ", steps:" + sportDetail.getSteps()
        + ", calories:" + sportDetail.getCalories()
        + ", distance:" + sportDetail.getDistance()
        + ", dirty:" + dirty
        + ", res:" + result);
    return result;
  }

  public static long resetDetailUserIds(ContentResolver resolver) {
    long result = 0;
    Logger.debug("SportDataOprationInterface", "sport updateSportDetailVistorId");
    if (resolver == null) {
      return result;
    }

    // updateWhere turns this into "(usr_id=?) AND usr_id=" followed by the current user id, with ?
    // bound to "-1".
    final String where = "usr_id=?";
    // details stored while no user was signed in carry user id -1
    final String[] selectionArgs = { String.valueOf(-1) };

    ContentValues values = new ContentValues();
    values.put("usr_id", CloudRequest.getUserId());
    result = CloudSportDetail.updateWhere(resolver, values, where, selectionArgs);
    return result;
  }

  public static boolean clearDetails(ContentResolver resolver, 
                                     long startTime, long endTime) {
    Logger.info("SportDataOprationInterface", "sport[DELETE] clearSportDetail ["
        + startTime + " => " + endTime + "]");
    if (resolver == null) {
      return false;
    }
    
    // Removes the current user's details whose start falls in [startTime, endTime); the deleted
    // count is dropped and true is returned whenever a resolver was given.
    CloudSportDetail.deleteWhere(resolver, "(timestamp>=?1 AND timestamp<?2)", new String[] {
        String.valueOf(startTime), String.valueOf(endTime) });
    return true;
  }

}
