/*
 * Serves sport data read-only to other apps through three URIs under one authority. query builds a
 * fresh in-memory MatrixCursor on each call. The history URI sums figures per exercise activity
 * type over a time window given in seconds. The current URI lists dirty detail records, and the
 * goal URI returns one row of daily goals. Errors are logged rather than thrown, so callers may
 * get an empty cursor, a partly filled cursor, or null for an unknown URI, and insert, update and
 * delete change nothing.
 */
package com.obdarel.wearable.smarthome.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.obdarel.wearable.smartband2.cloud.sport.CloudSportDetail;
import com.obdarel.wearable.smartband2.cloud.sport.SportDataOperations;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smarthome.Logger;

import java.util.Arrays;
import java.util.List;

public class SportProvider extends ContentProvider {
  /**
   * Match codes for the three paths; any other URI matches UriMatcher.NO_MATCH, which no case
   * handles.
   */
  private static final int SPORT_HISTORY = 0;
  private static final int SPORT_CURRENT = 1;
  private static final int SPORT_GOAL = 2;

  private static final UriMatcher uriMatcher =
      new UriMatcher(UriMatcher.NO_MATCH);

  static {
    uriMatcher.addURI("com.obdarel.wearable.watch", "sporthistory", SPORT_HISTORY);
    uriMatcher.addURI("com.obdarel.wearable.watch", "sportcurrent", SPORT_CURRENT);
    uriMatcher.addURI("com.obdarel.wearable.watch", "sportgoal", SPORT_GOAL);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * Fourteen columns, so each row added must give fourteen values in this order.
   */
  private MatrixCursor createDetailCursor() {
    String[] columns = {
      "_id",
      "_count",
      "activitytype",
      "starttime",
      "endtime",
      "steps",
      "speed",
      "calories",
      "distance",
      "duration",
      "data_1",
      "data_2",
      "data_3",
      "data_4"
    };
    MatrixCursor cursor = new MatrixCursor(columns);
    cursor.moveToFirst();
    return cursor;
  }

  /**
   * Eleven columns for the goal row, including sleep_duration, which the detail cursor lacks.
   */
  private MatrixCursor createSummaryCursor() {
    String[] columns = {
      "_id",
      "_count",
      "steps",
      "calories",
      "distance",
      "duration",
      "sleep_duration",
      "data_1",
      "data_2",
      "data_3",
      "data_4"
    };
    MatrixCursor cursor = new MatrixCursor(columns);
    cursor.moveToFirst();
    return cursor;
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Logger.debug(
        "query:" + uri + " " + selection + "," + Arrays.toString(selectionArgs) + "," + sortOrder);
    // Stays null for an unmatched URI, which callers must allow for.
    MatrixCursor cursor = null;
    try {
      switch (uriMatcher.match(uri)) {
        case SPORT_HISTORY:
          /* 返回从0时开始到现在的运动数据 */
          int rowid = 0;
          // The cursor is created before the arguments are parsed, so a non-numeric argument
          // (NumberFormatException, caught below) yields an empty cursor rather than null.
          cursor = createDetailCursor();
          long startTime = 0;
          // selectionArgs[0] is the start in epoch seconds and defaults to the start of today.
          // selectionArgs[1] is the end and defaults to now. For example, ["1000"] gives start
          // 1000 and end equal to the current second.
          if (selectionArgs == null || selectionArgs.length < 1) {
            startTime = DateTimeUtil.todayStartMillis() / 1000;
          } else {
            startTime = Long.valueOf(selectionArgs[0]);
          }
          long endTime = 0;
          if (selectionArgs == null || selectionArgs.length < 2) {
            endTime = System.currentTimeMillis() / 1000;
          } else {
            endTime = Long.valueOf(selectionArgs[1]);
          }
          Logger.debug("startTime=" + startTime + ",endTime=" + endTime);
          SportSummary sportSummary = SportSummary.getInstance(getContext());
          sportSummary.markDirty();
          try {
            // One row per exercise activity type
            for (ActivityType sportAction : ActivityType.values()) {
              if (sportAction.isExercise()) {
                // The window is converted from seconds to milliseconds for SportSummary.
                float calories = (float) sportSummary.getCaloriesByAction(startTime*1000,endTime*1000, sportAction);
                float distance = (float) sportSummary.getDistanceByAction(startTime*1000,endTime*1000, sportAction);
                int steps = (int) sportSummary.getStepsByAction(startTime*1000,endTime*1000, sportAction);
                long durations = (long) sportSummary.getDurationByAction(startTime*1000,endTime*1000, sportAction);
                // Speed is distance divided by duration, in whatever units those use, and stays 0
                // when the duration is 0. For example, 1200 over 600 gives 2.0.
                float speed = 0.0f;
                if (durations > 0) {
                  speed = distance / durations;
                }
                Logger.debug(
                    "sportAction="
                        + sportAction
                        + " "
                        + steps
                        + " "
                        + distance
                        + " "
                        + calories
                        + " "
                        + durations);
                // WALK maps to 1, RUN to 2 and CLIMBING to 3; any other exercise type shares 0.
                int type = 0;
                switch (sportAction) {
                  case WALK:
                    type = 1;
                    break;
                  case RUN:
                    type = 2;
                    break;
                  case CLIMBING:
                    type = 3;
                    break;
                  default:
                    type = 0;
                    break;
                }
                // starttime and endtime are the query window, not the activity's own times; _count
                // is always 1 and the data columns are 0.
                cursor.addRow(
                    new Object[] {
                      rowid++,
                      1,
                      type,
                      startTime,
                      endTime,
                      steps,
                      speed,
                      calories,
                      distance,
                      durations,
                      0,
                      0,
                      0,
                      0
                    });
              } else {
                Logger.debug("sportAction=" + sportAction + " " + sportAction.isExercise());
              }
            }
          } catch (SportSummary.SportSummaryException e) {
            Logger.exception(e);
          }
          break;
        case SPORT_CURRENT:
          rowid = 0;
          cursor = createDetailCursor();
          // selectionArgs[0], if present, is the record count passed to selectDirtyDetails; it
          // defaults to 1.
          int count = 1;
          if (selectionArgs != null && selectionArgs.length > 0) {
            count = Integer.valueOf(selectionArgs[0]);
          }
          List<CloudSportDetail> details =
              SportDataOperations.selectDirtyDetails(getContext().getContentResolver(), count);
          if (details != null && details.size() > 0) {
            for (CloudSportDetail detail : details) {
              Logger.debug(detail.toString());
              int type = 0;
              // An unknown type name makes valueOf throw; the outer catch then drops the remaining
              // details and keeps the earlier rows.
              ActivityType sporttype = ActivityType.valueOf(detail.getSportType());
              switch (sporttype) {
                case WALK:
                  type = 1;
                  break;
                case RUN:
                  type = 2;
                  break;
                case CLIMBING:
                  type = 3;
                  break;
                default:
                  break;
              }
              // Detail times are in milliseconds and converted to seconds to match the history
              // rows.
              startTime = detail.getTimestamp() / 1000;
              endTime = detail.getTimeEnd() / 1000;
              float calories = detail.getCalories();
              float distance = detail.getDistance();
              int steps = (int) detail.getSteps();
              long durations = detail.getDurations();
              float speed = 0.0f;
              if (durations > 0) {
                speed = distance / durations;
              }
              cursor.addRow(
                  new Object[] {
                    rowid++,
                    1,
                    type,
                    startTime,
                    endTime,
                    steps,
                    speed,
                    calories,
                    distance,
                    durations,
                    0,
                    0,
                    0,
                    0
                  });
            }
          }
          break;
        case SPORT_GOAL:
          cursor = createSummaryCursor();
          GoalPrefs goalPrefs = GoalPrefs.getInstance(getContext());
          int steps = goalPrefs.getDailySteps();
          int calories = goalPrefs.getDailyCalories();
          float distance = goalPrefs.getDailyDistance();
          // Integer division by 1000, so 1,800,000 becomes 1800 and any remainder is dropped.
          int durations = goalPrefs.getDailyDuration() / 1000;
          int sleeps = goalPrefs.getDailySleep() / 1000;
          cursor.addRow(
              new Object[] {
                0,
                1,
                steps,
                calories,
                distance,
                durations,
                sleeps,
                0,
                0,
                0,
                0
              });
          break;
      }
    } catch (Exception e) {
      Logger.exception(e);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // Detail URIs report a directory type and the goal URI reports a single-item type; an unknown
    // URI throws.
    switch (uriMatcher.match(uri)) {
      case SPORT_HISTORY:
      case SPORT_CURRENT:
        return ContentResolver.CURSOR_DIR_BASE_TYPE + "/sport";
      case SPORT_GOAL:
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/sportgoal";
      default:
        throw new IllegalArgumentException("Unknown URL");
    }
  }

  /**
   * Writes are not supported: insert returns null, and delete and update report zero rows.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
