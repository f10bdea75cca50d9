/*
 * Creates and refreshes WORKOUT rows in the timeline store, either from recorded workout durations
 * or from totals passed in by the caller, and broadcasts ACHIEVEMENT_WORKOUT_ACTION with the
 * duration in seconds when a row is created or grows. mergeWorkouts reads durations from the
 * workout table and sums sport detail over each one's time span. updateWorkout writes the caller's
 * totals directly. Both methods hold the same instance lock, so on one merger their
 * query-then-write sequences never interleave. Rows are looked up by state WORKOUT with the
 * workout's start time, and the first returned row is the one changed.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.Context;
import android.content.Intent;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.sport.CloudSportDetail;
import com.obdarel.wearable.smartband2.cloud.sport.SportDataOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation.WorkoutDuration;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutMerger {
    private final static String TAG = "Workout/" + WorkoutMerger.class.getSimpleName();
    private Context context;
    /**
     * The lock belongs to the instance, so two WorkoutMerger objects do not exclude each other.
     */
    private Object lock = new Object();

    public WorkoutMerger(Context context) {
        this.context = context;
    }

    /**
     * Both bounds are epoch milliseconds. Each workout duration found is either inserted as a new
     * timeline row or merged into the existing one.
     */
    public void mergeWorkouts(long startTime, long endTime) {

        synchronized (lock) {
            // query from 24 hours before the start time
            long startSelectTime = startTime - 24 * 3600 * 1000L; //24 hours
            HashMap<Long, WorkoutDuration> ret = WorkoutDataOperation.selectWorkoutDurations(context.getContentResolver(), startSelectTime, endTime);

            if (ret == null || ret.size() == 0) {
                Logger.i(TAG, "MergeWorkout onSyncDataEnd null " + startTime + "," + endTime);
                return;
            }

            boolean activityUpdated = false;
            for (Map.Entry<Long, WorkoutDuration> entry : ret.entrySet()) {
                // Each entry has its own try block, so a failure on one workout is logged and the
                // loop continues with the next.
                try {
                    long timestamp = entry.getKey();
                    WorkoutDuration workoutDuration = entry.getValue();
                    // The workout's start time is passed as both bounds of the time lookup.
                    List<CloudTimelineData> list = TimelineDataOperations.queryByStateAndTime(context.getContentResolver(), "WORKOUT", workoutDuration.startTime, workoutDuration.startTime);
                    CloudTimelineData cloudTimelineData = null;
                    if (list == null || list.size() <= 0) {
                        cloudTimelineData = new CloudTimelineData();
                        cloudTimelineData.setWatchType(workoutDuration.sportType);
                        cloudTimelineData.setXinfo3(workoutDuration.sportName);
                        cloudTimelineData.setUserId(CloudRequest.getUserId());
                        cloudTimelineData.setStartTime(workoutDuration.startTime);
                        cloudTimelineData.setEndTime(workoutDuration.endTime);
                        // Integer division truncates, so 90,500 ms becomes 90 s.
                        cloudTimelineData.setDurations((int) (workoutDuration.duration / 1000L)); //Milliseconds to seconds
                        cloudTimelineData.setState("WORKOUT");

                        CloudSportDetail detail = SportDataOperations.selectWorkoutSum(context.getContentResolver(), workoutDuration.startTime, workoutDuration.endTime);

                        if (detail != null) {
                            cloudTimelineData.setCalories((int) detail.getCalories());
                            cloudTimelineData.setSteps((int) detail.getSteps());
                            cloudTimelineData.setDistance((int) detail.getDistance());
                            // The detail's sport type fills xinfo3 only when the duration has no
                            // sport name and the detail's watch type is above 1.
                            if (workoutDuration.sportName == null && detail.getWatchType() > 1)
                                cloudTimelineData.setXinfo3(detail.getSportType());
                        }
                        // A new row is saved with the duration's complete flag. The update path
                        // uses updateTimelineData without it.
                        TimelineDataOperations.saveTimelineData(context.getContentResolver(), cloudTimelineData, workoutDuration.complete);

                        activityUpdated = true;
                    } else {
                        cloudTimelineData = list.get(0);
                        Logger.i(TAG, "cloudTimelineData.getTime_end() =" + cloudTimelineData.getEndTime() + " workoutDuration.end=" + workoutDuration.endTime);
                        // Only a later end time counts as an update. It copies the complete flag
                        // into dirty and clears the request id.
                        if (cloudTimelineData.getEndTime() < workoutDuration.endTime) {
                            activityUpdated = true;
                            cloudTimelineData.setDirty(workoutDuration.complete);
                            cloudTimelineData.setRequestId(null);
                        }
                        // Start, end and sport name are overwritten even when the row does not
                        // grow, and the row is written back below either way.
                        cloudTimelineData.setStartTime(workoutDuration.startTime);
                        cloudTimelineData.setEndTime(workoutDuration.endTime);
                        int durations = (int) (workoutDuration.duration / 1000L);
                        cloudTimelineData.setXinfo3(workoutDuration.sportName);
                        // Totals are re-summed only when the duration grows. For example, stored
                        // 600 s with a new 660 s triggers a re-query, while a new 600 s only logs.
                        if (durations > cloudTimelineData.getDurations()) {
                            cloudTimelineData.setDurations(durations);

                            CloudSportDetail detail = SportDataOperations.selectWorkoutSum(context.getContentResolver(), workoutDuration.startTime, workoutDuration.endTime);

                            if (detail != null) {
                                cloudTimelineData.setCalories((int) detail.getCalories());
                                cloudTimelineData.setSteps((int) detail.getSteps());
                                cloudTimelineData.setDistance((int) detail.getDistance());
                            }
                        } else {
                            Logger.i(TAG, "Not need update data " + cloudTimelineData.toString() + " ;" + durations);
                        }
                        TimelineDataOperations.updateTimelineData(context.getContentResolver(), cloudTimelineData);
                    }

                    if (activityUpdated == true) {
                        Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION);
                        intent.putExtra("workout_duration", Integer.toString(cloudTimelineData.getDurations()));
                        Logger.i(TAG, "send workout broadcast! " + Integer.toString(cloudTimelineData.getDurations()));
                        context.sendBroadcast(intent);
                        // Reset after each broadcast so the next entry decides for itself.
                        activityUpdated = false;
                    }

                    Logger.i(TAG, "MergeWorkout timestamp =" + timestamp + " duration=" + workoutDuration.duration + " " + cloudTimelineData.toString());
                } catch (Exception e) {
                    Logger.e(TAG, "Workout Exception " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Records caller-supplied totals for the workout starting at timestamp (milliseconds). It
     * updates a matching WORKOUT row or inserts one, and query is passed inverted to
     * saveTimelineData on insert.
     */
    public void updateWorkout(long timestamp,
                              int durationInSec,
                              int steps,
                              int calories,
                              float distance,
                              float speed,
                              boolean query) {
        synchronized (lock) {
            CloudTimelineData data = null;
            List<CloudTimelineData> list = TimelineDataOperations.queryByStateAndTime(context.getContentResolver(), "WORKOUT", timestamp, timestamp);

            // A zero duration is derived from distance over speed, truncated; for example,
            // distance 1200 and speed 4 give 300.
            if (durationInSec == 0 && speed > 0) {
                durationInSec = (int) (distance / speed);
            }
            // If the duration is still zero or negative, nothing is written and nothing is
            // broadcast.
            if (durationInSec > 0) {
                if (list != null && list.size() > 0) {
                    data = list.get(0);
                    // An equal duration still overwrites calories, steps and distance but sends no
                    // broadcast. A shorter one leaves the row untouched and only logs.
                    if (durationInSec >= data.getDurations()) {
                        boolean longer = durationInSec > data.getDurations();
                        data.setDurations(durationInSec);
                        data.setCalories(calories);
                        data.setSteps(steps);
                        data.setDistance((int) distance);
                        TimelineDataOperations.updateTimelineData(context.getContentResolver(), data);
                        if (longer) {
                            Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION);
                            intent.putExtra("workout_duration", Integer.toString(data.getDurations()));
                            Logger.i(TAG, "send workout broadcast! " + Integer.toString(data.getDurations()));
                            context.sendBroadcast(intent);
                        }
                    } else {
                        Logger.i(TAG, "Not need update " + data.toString() + " ;" + durationInSec);
                    }
                } else {
                    data = new CloudTimelineData();
                    data.setUserId(CloudRequest.getUserId());
                    data.setState("WORKOUT");
                    data.setStartTime(timestamp);
                    // End is the start plus seconds times 1000; for example, 300 s ends 300,000 ms
                    // after timestamp.
                    data.setEndTime(timestamp + durationInSec * 1000);
                    data.setDurations(durationInSec);
                    data.setCalories(calories);
                    data.setSteps(steps);
                    data.setDistance((int) distance);

                    // A newly inserted row always triggers the broadcast, whatever its duration.
                    TimelineDataOperations.saveTimelineData(context.getContentResolver(), data, !query);
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION);
                    intent.putExtra("workout_duration", Integer.toString(data.getDurations()));
                    Logger.i(TAG, "send workout broadcast! " + Integer.toString(data.getDurations()));
                    context.sendBroadcast(intent);

                }
            }
        }
    }
}
