/*
 * Reads and writes workout rows through CloudWorkoutData and rebuilds workout sessions from stored
 * state events. Every select passes a parameterized selection to CloudWorkoutData.query, which
 * limits results to the current user. Insert methods set the dirty flag before storing. Dirty rows
 * can be listed and then cleared by matching their save_time. selectWorkoutDurations walks events
 * in save_time order, opens a session on a beginning event, subtracts pause-to-resume gaps and
 * closes it on a finished event. It keeps the sport type and name in static fields that stay set
 * between calls.
 */
package com.obdarel.wearable.smartband2.cloud.workout;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.WorkoutState;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkoutDataOperation implements CloudProviderContract.WorkOutTable {
	/**
	 * One rebuilt session: duration counts active time only, with paused spans removed, in the
	 * same units as save_time; complete is true only when a finished event closed it.
	 */
	public static class WorkoutDuration {
		public long startTime;
		public long endTime;
		public long duration;
		public int sportType;
		public String sportName;
		public boolean complete;

		public WorkoutDuration(String sportName, int sportType, long startTime, long endTime,
				long duration, boolean complete) {
			super();
			this.startTime = startTime;
			this.endTime = endTime;
			this.duration = duration;
			this.sportType = sportType;
			this.sportName = sportName;
			this.complete = complete;
		}

	}

	/**
	 * Synchronized on the class; returns null if resolver is null, otherwise a list that may be
	 * empty, with both time bounds inclusive.
	 */
	public static synchronized List<CloudWorkoutData> selectHealthInfoByType(ContentResolver resolver, long startTimeHour, long endTimeHour, int dataType) {
		List<CloudWorkoutData> res = null;
		if (resolver == null) {
			return res;
		}
		Logger.log("WorkoutDataOprationInterface", "workout selectHealthInfo startTime:"
				+ startTimeHour + ", endTime:" + endTimeHour);
		// ?1, ?2 and ?3 are SQLite numbered parameters bound to the array entries in order.
		res = CloudWorkoutData.query(resolver,"(save_time>=?1 AND save_time<=?2 AND data_type=?3)",
				new String[]{String.valueOf(startTimeHour),
								String.valueOf(endTimeHour),
										String.valueOf(dataType)},
				"save_time ASC");
		
		return res;
	}
	
	public static synchronized List<CloudWorkoutData> selectHealthInfo(ContentResolver resolver, long startTimeHour, long endTimeHour) {
		List<CloudWorkoutData> res = null;
		if (resolver == null) {
			return res;
		}
		Logger.log("WorkoutDataOprationInterface", "workout selectHealthInfo startTime:"
				+ startTimeHour + ", endTime:" + endTimeHour);
		res = CloudWorkoutData.query(resolver,"(save_time>=?1 AND save_time<=?2)",
				new String[]{String.valueOf(startTimeHour),
								String.valueOf(endTimeHour)},
				"save_time ASC");
		
		return res;
	}
	
	/**
	 * Returns 0 when nothing is inserted (null argument or save time under 1000), otherwise the
	 * row id from the provider.
	 */
	public static long insertWorkout(ContentResolver resolver, CloudWorkoutData workoutData, boolean isDirty) {
		long ret = 0;
		if (resolver == null || workoutData == null)
			return ret;

		if(workoutData.getSaveTime() >= 1000){
			workoutData.setDirty(isDirty);
			CloudWorkoutData.insert(resolver, workoutData);
			ret = workoutData.getRowId();
			Logger.log("WorkoutDataOprationInterface",
					"workout insert workout, save_time:" + workoutData.getSaveTime()
							+ ", status:" + workoutData.getStatusEnum() + ", dirty:" + isDirty
							+ ", res:" + ret);
		}
		return ret;
	}

	/**
	 * Returns null for null inputs; items with save time under 1000 are skipped without an entry,
	 * so the result can be shorter than dataList and positions need not line up, while a
	 * non-positive id is recorded as -1.
	 */
	public static List<Long> insertWorkoutList(ContentResolver resolver, List<CloudWorkoutData> dataList, boolean isDirty){
		List<Long> resList = null;
		if (resolver == null || dataList == null) {
			return resList;
		}
		resList = new ArrayList<Long>();
		for(CloudWorkoutData workoutData:dataList){
			if(workoutData.getSaveTime() >= 1000){
				workoutData.setDirty(isDirty);
				CloudWorkoutData.insert(resolver, workoutData);
				if(workoutData.getRowId() > 0){
					resList.add(workoutData.getRowId()); 
				} else {
					resList.add(-1l);
				}
			}
		}
		return resList;
	}
	
	/**
	 * Passing false returns null without querying; otherwise it returns rows with dirty equal to 1
	 * and save_time above 1000, newest first.
	 */
	public static List<CloudWorkoutData> selectDirtyWorkoutData(ContentResolver resolver, boolean isDirty) {
		Logger.log("WorkoutDataOprationInterface", "workout selectDirtyWorkoutData");
		List<CloudWorkoutData> workoutDatas = null;
		if (resolver == null || !isDirty) {
			return workoutDatas;
		}

			workoutDatas = CloudWorkoutData.query(resolver,"(dirty=? AND save_time>1000)"
					,new String[]{String.valueOf(1)},
					"save_time DESC ");
		
		return workoutDatas;
	}

	/**
	 * Example: save times 100 and 200 build "(save_time=?) OR (save_time=?)" with args "100" and
	 * "200"; every row of the current user sharing one of those save times is cleared, not just
	 * the listed objects.
	 */
	public static long bulkUpdateWorkoutDataToNotDirty(ContentResolver resolver,
			List<CloudWorkoutData> workoutDatas) {
		long res = 0;
		if (resolver == null || workoutDatas == null || workoutDatas.isEmpty()) {
			return res;
		}
		StringBuffer where = new StringBuffer();
		String[] selectionArgs = new String[workoutDatas.size()];
		for (int i = 0; i < workoutDatas.size(); i++) {
			where.append("(");
			where.append("save_time");
			where.append("=?)");
			// Leaves the OR off after the last term so the clause stays valid SQL.
			if (i != workoutDatas.size() - 1) {
				where.append(" OR ");
			}
			selectionArgs[i] = String.valueOf(workoutDatas.get(i).getSaveTime());
		}
		ContentValues cv = new ContentValues();
		cv.put("dirty", false);
		res = CloudWorkoutData.update(resolver, cv, where.toString(),selectionArgs);
		Logger.log("WorkoutDataOprationInterface", "workout bulkUpdateWorkoutDataToNotDirty res:"
				+ res);
		return res;
	}

	/**
	 * Start bound is inclusive and end bound exclusive; a null sort order leaves row order to the
	 * provider.
	 */
	public static List<CloudWorkoutData> selectUndirtyWorkoutDatas(ContentResolver resolver,	long startTimeHour, long endTimeHour) {
		Logger.log("WorkoutDataOprationInterface", "workout selectUndirtyWorkoutDatas");
		List<CloudWorkoutData> workoutDatas = null;
		if (resolver == null) {
			return workoutDatas;
		}
		
		workoutDatas = CloudWorkoutData.query(resolver,
				"(dirty=?1 AND save_time>=?2 AND save_time<?3)",
				new String[] { String.valueOf(0),
						String.valueOf(startTimeHour),
						String.valueOf(endTimeHour) },
				null);
		

		return workoutDatas;
	}

	/**
	 * Static, so the last session's sport values persist across calls and are shared by all
	 * callers.
	 */
	private static int sportType = 0;
	private static String sportName = null;
	/**
	 * Returns null when resolver is null or no rows fall in range; otherwise maps each session's
	 * start time to its WorkoutDuration.
	 */
	public static HashMap<Long,WorkoutDuration> selectWorkoutDurations(ContentResolver resolver, long startTime, long endTime) {
		long duration = 0;
		if (resolver == null) {
			return null;
		}
		List<CloudWorkoutData> workoutDatas = null;

		// Both bounds inclusive; ascending order is required because the loop below treats rows as
		// a time-ordered event stream.
		workoutDatas = CloudWorkoutData.query(resolver,
				"(save_time<=?1  AND save_time>=?2)  ",
				new String[] { String.valueOf(endTime), String.valueOf(startTime)
						}, "save_time ASC");

		HashMap<Long,WorkoutDuration> durations = null;
		if(workoutDatas != null && workoutDatas.size() > 0){
			durations = new HashMap<Long,WorkoutDuration>();
			long sessionStart = 0;
			long sessionEnd = 0;
			long pauseStart = 0;
			long pauseEnd = 0;
			long pausedTime = 0;
			boolean isComplete = false;
			//1 start 2 pause 3 resume ,both pause and resume will be saved,so we can calculate every exercise time
			for(CloudWorkoutData data : workoutDatas){
				// Any beginning event resets the session state, so an earlier session without a
				// finished event is dropped with no entry.
				if(data.getDataType() == WorkoutState.WORKOUT_BEGINNING.getCode() 
				  || data.getDataType() == WorkoutState.WORKOUT_BEGINNING_RUN.getCode()
				  || data.getDataType() == WorkoutState.WORKOUT_BEGINNING_WALK.getCode()
				  || data.getDataType() == WorkoutState.WORKOUT_BEGINNING_CLIMB.getCode()){
					sessionStart = data.getSaveTime(); // record exercise start time
					pauseStart = 0;// init to 0 for every start
					pausedTime = 0;// init to 0 for every start
					duration = 0; // init to 0 for every start
					isComplete = false;// init to false for every start
					// The sport type comes from the watch_type column; plain WORKOUT_BEGINNING
					// leaves sportName null.
					sportType = data.getWatchType();
					if(data.getDataType() == WorkoutState.WORKOUT_BEGINNING_RUN.getCode()){
						sportName = ActivityType.RUN.name();
					} else if(data.getDataType() == WorkoutState.WORKOUT_BEGINNING_WALK.getCode()){
						sportName = ActivityType.WALK.name();
					} else if(data.getDataType() == WorkoutState.WORKOUT_BEGINNING_CLIMB.getCode()){
						sportName = ActivityType.CLIMBING.name();
					} else {
						sportName = null;
					}
				} else if(sessionStart > 0){
					// pause ,record it and next step for not the start, we must ensure the first is start or the result will be wrong
					//Lap and finished wil calculate the duration 
	                if(data.getDataType() == WorkoutState.WORKOUT_SUSPEND.getCode()){
	                	pauseStart = data.getSaveTime(); // record exercise pause time
	                	// Example: start at 1000 and pause at 61000 with nothing paused before
	                	// gives duration 60000.
	                	duration = (data.getSaveTime() - sessionStart - pausedTime);// exercise time= pause -start -pause time(there may be many pause-resume)
	                } else if(data.getDataType() == WorkoutState.WORKOUT_RESUME.getCode()){
	                	// A resume with no open pause, or not later than the pause, is ignored.
	                	if(pauseStart > 0){
		                	if(data.getSaveTime() > pauseStart){
		                		pauseEnd = data.getSaveTime(); // record exercise resume time
		                	    // Example: pause at 61000 and resume at 91000 adds 30000 to
		                	    // pausedTime.
		                	    pausedTime += (pauseEnd - pauseStart);
		                	    pauseStart = pauseEnd = 0;
		                	}
		                }
	                } else if(data.getDataType() == WorkoutState.WORKOUT_LAP.getCode()){
	                	// A lap refreshes the running duration without ending the session.
	                	duration = (data.getSaveTime() - sessionStart - pausedTime);
	                } else if(data.getDataType() == WorkoutState.WORKOUT_FINISHED.getCode()){
	                	// Finishing while paused closes that pause at the finish time: start 1000,
	                	// pause 61000, finish 91000 gives pausedTime 30000 and duration 60000.
	                	if(pauseStart > 0){
		                	if(data.getSaveTime() > pauseStart){
		                		pauseEnd = data.getSaveTime(); // record exercise resume time
		                	    pausedTime += (pauseEnd - pauseStart);
		                	    pauseStart = pauseEnd = 0;
		                	}
		                }
	                	duration = (data.getSaveTime() - sessionStart - pausedTime);
		                isComplete = true;
	                }
				}
				// Updated for every row, including rows seen before any start, so it holds the
				// time of the latest event.
				sessionEnd = data.getSaveTime();// record the last time for the exercise time
				Logger.logDetail("WorkoutDataOprationInterface","CloudWorkoutData:"+sessionStart+" "+data.getDataType()+" "+data.getSaveTime()+" duration="+duration+ " isComplete="+isComplete);
				if(isComplete){
					WorkoutDuration item = new WorkoutDuration(sportName,sportType, sessionStart, sessionEnd, duration, isComplete);
					// Keyed by start time, so a later session with the same start time replaces
					// the earlier entry.
					durations.put(sessionStart, item);
					sessionStart = 0;// reset for next waiting start
					isComplete = false;
				}
			}
			// A trailing unfinished session is kept only if a pause or lap gave it a positive
			// duration, and it is stored with complete false.
			if(!isComplete && sessionStart > 0 && duration > 0){
				WorkoutDuration item = new WorkoutDuration(sportName,sportType, sessionStart, sessionEnd, duration, isComplete);
				durations.put(sessionStart, item);
			}
		}
		// The logged duration is the last value computed, not a total across sessions.
		Logger.log("WorkoutDataOprationInterface","workout selectWorkoutDurations "+startTime+" "+endTime+" "+(durations == null ? 0 : durations.size())+" duration = "+duration );
		return durations;
	}

}
