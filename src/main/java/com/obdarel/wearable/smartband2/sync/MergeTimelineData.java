/*
 * Turns raw recent-activity rows, read through a content provider, into timeline rows, and then
 * derives climbing and sleep rows from them. mergeTimeline holds one lock while it runs the steps
 * in a fixed order. It loads the newest RUN/WALK timeline row into lastMotion, reads the recent
 * rows of the sync window into SportSegment items, compacts them by kind and writes them as
 * timeline rows. It then optionally merges climbing rows between consecutive motion rows and
 * builds sleep rows from sleep-detail markers. reviewSleepData takes the same lock and inserts
 * missing sleep start and end markers. The fields carry state between the steps, so loadLastMotion
 * must run before buildSportData, and buildSportData before writeTimelineData.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.cloud.sleep.CloudSleepDetail;
import com.obdarel.wearable.smartband2.cloud.sleep.CloudSleepDuration;
import com.obdarel.wearable.smartband2.cloud.sleep.SleepDataOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MergeTimelineData {
	private final Context context;
	/**
	 * Guards both mergeTimeline and reviewSleepData, so on one instance a merge and a sleep review
	 * never interleave.
	 */
	private Object lock = new Object();

	private int pendingFlag = 0;
	private int pendingCount = 0;

	/**
	 * Bounds of the merge in progress; buildSportData reads them, and mergeTimeline resets both to
	 * 0 when it finishes.
	 */
	private long syncStart;
	private long syncEnd;

	/**
	 * Compacted segments that buildSportData produces and writeTimelineData consumes.
	 */
	private List<SportSegment> sportItems;
	/**
	 * Last raw segment accepted by buildSportData. Nothing here resets it, so it carries over into
	 * the next merge and still affects the start-time comparisons there.
	 */
	private SportSegment lastSport = null;
	/**
	 * Newest RUN/WALK timeline row, set by loadLastMotion. writeTimelineData sets it to null once
	 * the first segment has updated it.
	 */
	private CloudTimelineData lastMotion = null;

	public MergeTimelineData(final Context context) {
		this.context = context;
	}

	public void mergeTimeline(long syncStart, long syncEnd) {
		synchronized (lock) {
			final long start = System.currentTimeMillis();
			this.syncStart = syncStart;
			this.syncEnd = syncEnd;
			// The order matters: buildSportData filters against lastMotion, and writeTimelineData
			// needs the sportItems that buildSportData leaves behind.
			loadLastMotion();
			buildSportData();
			writeTimelineData();
			// Climbing runs after writeTimelineData, so the RUN/WALK/WORKOUT rows that bound each
			// climbing gap include the ones just written.
			if (WearableSettings.getInstance(context).isClimbingEnable()) {
				mergeClimbing(syncStart, syncEnd);
			}
			// Only syncEnd is passed; mergeSleep takes its start from the newest stored sleep row.
			mergeSleep(syncEnd);
			this.syncStart=0;
			this.syncEnd=0;
			Logger.info("MergeTimelineData",
					"onSyncDataEnd complete " + (System.currentTimeMillis() - start));
		}
	}

	/**
	 * 合并 climbing 活动数据
	 */
	private void mergeClimbing(long syncStart, long syncEnd) {
		// Each pair of consecutive motion rows in the window forms a gap, and the CLIMBING recent
		// rows of that gap are summed into one timeline row.
		final long start = System.currentTimeMillis();
		CloudTimelineData latestClimbing = latestClimbing();
		// The default start is one day (86,400,000 ms) before syncEnd. A newer climbing row moves
		// the start forward, and Math.max below keeps the later of the two, so the window never
		// spans more than one day.
		long firstMergeStartTime = syncEnd-86400000;
		if (latestClimbing != null && latestClimbing.getStartTime()>0) {
			firstMergeStartTime = latestClimbing.getStartTime();
		}
		long batchStartTime = Math.max(syncEnd-86400000, firstMergeStartTime);
		// Only RUN, WALK and WORKOUT rows that start inside the window, oldest first, bound the
		// climbing gaps.
		String whereclose = "((( (state = 'RUN' or  state = 'WALK' or  state = 'WORKOUT' ) )) and ((start_time >= ? and start_time <= ?)))";
		String[] params = new String[]{String.valueOf(batchStartTime), String.valueOf(syncEnd)};
		List<CloudTimelineData> timelineDatas = CloudTimelineData.queryList(resolver(), whereclose, params, "start_time asc");
		// At least two rows are needed, because each gap runs from one row's start to the next
		// row's start.
		if (timelineDatas == null || timelineDatas.size() < 2) {
			return;
		}
		Cursor cc = null;
		int steps = 0;
		int durations = 0;
		float mileages = 0;
		int calories = 0;
		long merge_start_time = 0;
		long merge_end_time = 0;
		int start_seg = 0;
		int end_seg = 0;
		// end_seg is always start_seg + 1, so index end_seg + i is the row after start_seg + i;
		// the loop stops at size - 2, which keeps that index in range.
		end_seg = start_seg + 1;
		for(int i = 0; i < timelineDatas.size()-1; i++){
			// The totals and the merged bounds are reset for every gap, so each gap yields at most
			// one climbing row.
			steps = 0;
			durations = 0;
			mileages = 0;
			calories = 0;
			merge_start_time = 0;
			merge_end_time = 0;
			CloudTimelineData timelineData =  timelineDatas.get(start_seg + i);
			try {
				CloudTimelineData next_timelineData =  timelineDatas.get(end_seg + i);
				long startTime = timelineData.getStartTime();
				long endTime = next_timelineData.getStartTime();
				String[] recentParams = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
				// As in buildSportData, the recent table is queried with a null selection and the
				// two gap bounds as selection arguments.
				cc = resolver().query(CloudProviderContract.RecentTable.CONTENT_URI, null, null, recentParams, null);
				if (cc.moveToFirst()) {
					do {
						// A failure while reading one row is logged, and only that row is skipped;
						// the cursor moves on.
						try {
							String sname = cc.getString(cc.getColumnIndex("action")).toString();
							// Only CLIMBING rows count, and rows flagged as workouts (workout_flag
							// 1) are left out.
							if(sname.equals("CLIMBING") && cc.getInt(cc.getColumnIndex("workout_flag")) != 1){
								cc.getInt(cc.getColumnIndex("WATCH_TYPE"));
								long datatimestamp = cc.getLong(cc.getColumnIndex("timestamp"));
								long timeend = cc.getLong(cc.getColumnIndex("time_end"));
								int charDurations = cc.getInt(cc.getColumnIndex("durations"));
								float charMileages = cc.getFloat(cc.getColumnIndex("distance"));
								int charSteps = cc.getInt(cc.getColumnIndex("steps"));
								int charCalories = cc.getInt(cc.getColumnIndex("Calories"));
								steps += charSteps;
								durations += charDurations;
								mileages += charMileages;
								calories += charCalories;
								// Tracks the earliest timestamp and the latest time_end over all
								// counted rows of the gap.
								if(merge_start_time == 0 || datatimestamp < merge_start_time){
									merge_start_time = datatimestamp;
								}
								if(merge_end_time == 0 || timeend > merge_end_time){
									merge_end_time = timeend;
								}
							}

						} catch (Exception e) {
							Logger.error("MergeTimelineData", "", e);
						}
					} while (cc.moveToNext());
				}
			} finally {
				if (cc != null) {
					cc.close();
				}
			}
			// A climbing row is written only when the summed steps are nonzero, so a gap without
			// climbing steps adds nothing.
			if(steps != 0){
				CloudTimelineData mergedItem = new CloudTimelineData();
				mergedItem.setUserId(CloudRequest.getUserId());
				mergedItem.setDirty(true);
				mergedItem.setState("CLIMBING");
				// Clamps the start to the end of the preceding motion row. For example, if the
				// motion row ends at 1000 and the earliest climbing timestamp is 900, the row
				// starts at 1000.
				if(merge_start_time < timelineData.getEndTime()){
					merge_start_time = timelineData.getEndTime();
				}
				mergedItem.setStartTime(merge_start_time);
				// Keeps the end after the start: a start of 1000 with a summed end of 1000 or less
				// becomes an end of 1001.
				if(merge_end_time <= mergedItem.getStartTime()){
					merge_end_time = mergedItem.getStartTime()+1;
				}
				mergedItem.setEndTime(merge_end_time);
				mergedItem.setCalories(calories);
				// The float sum of distances is truncated to an int when it is stored.
				mergedItem.setDistance((int) (mileages));
				mergedItem.setSteps(steps);
				mergedItem.setDurations(durations);
				Logger.info("MergeTimelineData", "mergeClimbing: wtData= " + mergedItem.getState() +
						" " + mergedItem.getStartTime() + " " + mergedItem.getEndTime() + " " + mergedItem.getSteps());
				TimelineDataOperations.saveTimelineData(resolver(), mergedItem, true);
			}
		}
		Logger.info("MergeTimelineData", "mergeClimbing  end " + (System.currentTimeMillis() - start));
	}

	/**
	 * Replays stored sleep-detail markers after the newest sleep row and saves each completed
	 * start-to-end run as a sleep timeline row.
	 */
	private void mergeSleep(long endTime) {
		Logger.info("MergeTimelineData", "mergeTimeLineSleepData2  " + endTime);
		final long start = System.currentTimeMillis();

		// The window starts at the newest sleep row's end, or 7 days (604,800,000 ms, which fits
		// in int arithmetic) before endTime when there is no such row or it has no end.
		CloudTimelineData timelineData = latestSleep();
		CloudSleepDuration sleepDuration = new CloudSleepDuration();
		if(timelineData!=null){
			if (timelineData.getEndTime() > 0) {
				sleepDuration.setStartTime(timelineData.getEndTime());
			} else {
				sleepDuration.setStartTime(endTime - (7 * 24 * 60 * 60 * 1000));
			}
		}else{
			sleepDuration.setStartTime(endTime - (7 * 24 * 60 * 60 * 1000));
		}

		sleepDuration.setEndTime(endTime);

		// An empty or reversed window, for example when the newest sleep row ends after endTime,
		// leaves nothing to merge.
		if (sleepDuration.getEndTime() <= sleepDuration.getStartTime()) {
			return;
		}

		List<CloudSleepDetail> values = SleepDataOperations.selectSleepDetails(resolver(), sleepDuration);
		if (values == null || values.size() == 0) {
			return;
		}

		int valuesCount = values.size();

		Logger.debug("MergeTimelineData", "mergeTimeLineSleepData2 "
				+ sleepDuration.getStartTime() + " => " + sleepDuration.getEndTime() + " count=" + valuesCount);

		List<CloudTimelineData> cloudTimelineDatas = new ArrayList<>();

		CloudTimelineData current = null;

		// Code 4 opens a row; codes 1, 2 and 3 add seconds to deep, light and awake; code 5 closes
		// the row and collects it; code 6 is ignored. Codes that arrive while no row is open are
		// dropped, and a second 4 before a 5 replaces the open row.
		for (int i = 0; i < valuesCount; i++) {
			final CloudSleepDetail item = values.get(i);
			// Duration of this detail in whole seconds; a detail from 0 to 90,500 ms gives 90.
			int deltaSeconds = (int) ((item.getTimeEnd() - item.getTimestamp()) / 1000L);
			switch (item.getState()) {
				case 1: {
					if (current != null && deltaSeconds > 0) {
						current.setSleepDeep(current.getSleepDeep() + deltaSeconds);
					}
				}
				break;
				case 2: {
					if (current != null && deltaSeconds > 0) {
						current.setSleepLight(current.getSleepLight() + deltaSeconds);
					}
				}
				break;
				case 3: {
					if (current != null && deltaSeconds > 0) {
						current.setSleepAwake(current.getSleepAwake() + deltaSeconds);
					}
				}
				break;
				case 4: {
					current = new CloudTimelineData();
					current.setUserId(CloudRequest.getUserId());
					current.setState("sleep");
					current.setStartTime(item.getTimestamp());
					// The opening marker's own duration counts as awake time.
					current.setSleepAwake(current.getSleepAwake() + deltaSeconds);
				}
				break;
				case 5: {
					if (current != null) {
						if (deltaSeconds > 0) {
							current.setSleepAwake(current.getSleepAwake() + deltaSeconds);
						}
						// The row ends at the closing marker's end; a row still open when the list
						// runs out is never saved.
						current.setEndTime(item.getTimeEnd());
						cloudTimelineDatas.add(current);
						current = null;
					}
				}
				break;
				case 6: {
				}
				break;
			}
		}

		if (cloudTimelineDatas.size() > 0) {
			// All completed rows are saved in one call.
			TimelineDataOperations.saveTimelineDatas(resolver(), cloudTimelineDatas, true);
		}
		Logger.info("MergeTimelineData", "mergeTimeLineSleepData2 end cloudTimelineDatas.size= "
				+ cloudTimelineDatas.size() + (System.currentTimeMillis() - start));
	}

	/**
	 * Inserts missing sleep start and end events after the last known sleep marker.
	 * @param currentTs end of the reviewed period
	 */
	public void reviewSleepData(long currentTs) {
		synchronized (lock) {
			// The review window is chosen the same way as in mergeSleep: from the newest sleep
			// row's end, or 7 days back.
			CloudTimelineData timelineData = latestSleep();
			CloudSleepDuration sleepDuration = new CloudSleepDuration();
			if(timelineData != null){
				if (timelineData.getEndTime() > 0) {
					sleepDuration.setStartTime(timelineData.getEndTime());
				} else {
					sleepDuration.setStartTime(currentTs - (7 * 24 * 60 * 60 * 1000));
				}
			}
			else{
				sleepDuration.setStartTime(currentTs - (7 * 24 * 60 * 60 * 1000));
			}

			sleepDuration.setEndTime(currentTs);

			if (sleepDuration.getEndTime() <= sleepDuration.getStartTime()) {
				return;
			}

			List<CloudSleepDetail> values = SleepDataOperations.selectSleepDetails(resolver(), sleepDuration);
			if (values == null || values.size() == 0) {
				return;
			}

			int valuesCount = values.size();

			Logger.debug("MergeTimelineData", "reviewSleepData "
					+ sleepDuration.getStartTime() + " => " + sleepDuration.getEndTime() + " count=" + valuesCount);

			int s = 0;

			// State machine.
			// 0 -> Idle 1 -> Sleep
			int state = 0;
			long lastSleepTime = sleepDuration.getStartTime();

			List<CloudSleepDetail> newCloudSleepDetails = new ArrayList<CloudSleepDetail>();

			// Scans backward for the newest start or end marker. A start sets state 1 and
			// lastSleepTime to its end; an end sets state 0 and lastSleepTime to its timestamp. If
			// neither is found, the loop leaves s at -1 with state 0.
			for (s = valuesCount - 1; s >= 0; s--) {
				final CloudSleepDetail item = values.get(s);
				Logger.debug("MergeTimelineData", "reviewSleepData " + item.getTimestamp() + " " + item.getState());
				if (item.isSleepStart()) {
					state = 1;
					lastSleepTime = item.getTimeEnd();
					break;
				}
				if (item.isSleepEnd()) {
					state = 0;
					lastSleepTime = item.getTimestamp();
					break;
				}
			}

			// Moves to the first item after the marker, or to index 0 when no marker was found.
			s = s + 1;

			Logger.debug("MergeTimelineData", "reviewSleepData lastSleepTime=" + lastSleepTime + " index=" + s + " state=" + state);
			// When the marker is the last item, there is nothing after it to review.
			if (s == valuesCount) {
				return;
			}
			for (; s < valuesCount; s++) {
				final CloudSleepDetail item = values.get(s);
				Logger.debug("MergeTimelineData", "reviewSleepData " + item.getTimestamp() + " " + item.getState() + " "
						+ (item.getTimestamp() - lastSleepTime));

				// state == 0 is idle, state == 1 is sleep.
				if (state == 0) {
					// While idle, an asleep item opens sleep with a START_SLEEP marker placed just
					// before it; an item at 5000 gets a marker from 4998 to 4999.
					if (item.isAsleep()) {
						long lastTEnd = item.getTimestamp();
						CloudSleepDetail cloudSleepDetail = new CloudSleepDetail();
						cloudSleepDetail.setUsrId(CloudRequest.getUserId());
						cloudSleepDetail.setState(SleepStage.START_SLEEP.getCode());
						cloudSleepDetail.setTimestamp(lastTEnd - 2L);
						cloudSleepDetail.setTimeEnd(lastTEnd - 1L);
						newCloudSleepDetails.add(cloudSleepDetail);
						Logger.info("MergeTimelineData", "reviewSleepData newCloudSleepDetails " + cloudSleepDetail.getTimestamp() + " " + cloudSleepDetail.getState());
						state = 1;
					}
				} else if (state == 1) {

					long durationSteps = 0;
					long charSteps = 0;

					// To the end.
					if (s == valuesCount - 1) {
						long sportStartTime = 0;
						try {
							if (item.isAsleep()) {
								sportStartTime = item.getTimeEnd();
							} else {
								sportStartTime = lastSleepTime;
							}
							SportSummary sportSummary = SportSummary.getInstance(context, 100);
							durationSteps = (long) sportSummary.getDurationSum(sportStartTime, currentTs);
							charSteps = (long) sportSummary.getStepsSum(sportStartTime, currentTs);

						} catch (SportSummary.SportSummaryException e) {
							e.printStackTrace();
						}
						Logger.debug("MergeTimelineData", "reviewSleepData last item " + sportStartTime + " " + currentTs
								+ " sportDuration = " + durationSteps);

					}
					// sleep record
					if (item.isAsleep()) {
						// add end sleep
						if (item.getTimestamp() - lastSleepTime > 1800000L) {
							// A gap of more than 30 minutes (1,800,000 ms) between the last asleep
							// end and this item splits the sleep. With lastSleepTime 0 and the
							// item at 2,000,000, END_SLEEP is placed at 1–2 and START_SLEEP at
							// 1,999,998–1,999,999.
							long lastTEnd = lastSleepTime;
							CloudSleepDetail cloudSleepDetail = new CloudSleepDetail();
							cloudSleepDetail.setUsrId(CloudRequest.getUserId());
							cloudSleepDetail.setState(SleepStage.END_SLEEP.getCode());
							cloudSleepDetail.setTimestamp(lastTEnd + 1L);
							cloudSleepDetail.setTimeEnd(lastTEnd + 2L);

							// add start sleep
							CloudSleepDetail cloudSleepDetailP = new CloudSleepDetail();
							cloudSleepDetailP.setUsrId(CloudRequest.getUserId());
							cloudSleepDetailP.setState(SleepStage.START_SLEEP.getCode());
							cloudSleepDetailP.setTimestamp(item.getTimestamp() - 2L);
							cloudSleepDetailP.setTimeEnd(item.getTimestamp() - 1L);
							newCloudSleepDetails.add(cloudSleepDetail);
							newCloudSleepDetails.add(cloudSleepDetailP);

							Logger.info("MergeTimelineData", "reviewSleepData newCloudSleepDetails " + cloudSleepDetail.getTimestamp()
									+ " " + cloudSleepDetail.getState());
							Logger.info("MergeTimelineData", "reviewSleepData newCloudSleepDetails " + cloudSleepDetailP.getTimestamp()
									+ " " + cloudSleepDetailP.getState());
						}

						// If more than 300 of duration and more than 100 steps follow the last
						// item, sleep ends right after this item's end and the state returns to
						// idle.
						if ((durationSteps > 300L && charSteps > 100L)) {
							long lastTEnd = 0;
							lastTEnd = item.getTimeEnd();
							CloudSleepDetail cloudSleepDetail = new CloudSleepDetail();
							cloudSleepDetail.setUsrId(CloudRequest.getUserId());
							cloudSleepDetail.setState(SleepStage.END_SLEEP.getCode());
							cloudSleepDetail.setTimestamp(lastTEnd + 1L);
							cloudSleepDetail.setTimeEnd(lastTEnd + 2L);
							newCloudSleepDetails.add(cloudSleepDetail);
							Logger.info("MergeTimelineData", "reviewSleepData newCloudSleepDetails " + cloudSleepDetail
									.getTimestamp() + " " + cloudSleepDetail.getState());
							state = 0;
						}

					}
					// sport record or long activity ends the sleep
					else if ((item.isAwake() && item.getTimeEnd() - lastSleepTime > 0) || (durationSteps > 300L && charSteps > 100L)) {
						long lastTEnd = 0;
						CloudSleepDetail cloudSleepDetail = new CloudSleepDetail();
						cloudSleepDetail.setUsrId(CloudRequest.getUserId());
						cloudSleepDetail.setState(SleepStage.END_SLEEP.getCode());
						// An awake item puts the END_SLEEP marker just before itself; otherwise
						// the marker follows lastSleepTime.
						if (item.isAwake()) {
							lastTEnd = item.getTimestamp();
							cloudSleepDetail.setTimestamp(lastTEnd - 2L);
							cloudSleepDetail.setTimeEnd(lastTEnd - 1L);
						} else {
							lastTEnd = lastSleepTime;
							cloudSleepDetail.setTimestamp(lastTEnd + 1L);
							cloudSleepDetail.setTimeEnd(lastTEnd + 2L);
						}

						Logger.info("MergeTimelineData", "reviewSleepData newCloudSleepDetails " + cloudSleepDetail
								.getTimestamp() + " " + cloudSleepDetail.getState());
						newCloudSleepDetails.add(cloudSleepDetail);
						state = 0;
					}
				}

				// Only asleep items move the sleep edge forward, so gaps and end markers are
				// measured from the last asleep end.
				lastSleepTime = item.isAsleep() ? item.getTimeEnd() : lastSleepTime;

			}

			if (newCloudSleepDetails.size() > 0) {
				// All new markers are written in one bulk insert, after the scan has ended.
				SleepDataOperations.bulkInsertSleepDetails(resolver(), newCloudSleepDetails);
			}

		}
	}

	/**
	 * Newest CLIMBING row by start_time, or null when there is none or the query throws
	 * SQLiteException.
	 */
	private CloudTimelineData latestClimbing() {

		CloudTimelineData retTimelineData = null;

		String close = "( (state = 'CLIMBING') )";
		try {
			retTimelineData = CloudTimelineData.queryFirst(context.getContentResolver(),
					close,
					null,
					"start_time DESC");

		} catch (SQLiteException e) {
			Logger.error("MergeTimelineData", "updateTimelineTable " + e.toString(), e);
		}

		return retTimelineData;
	}

	/**
	 * Newest sleep row by start_time, or null when there is none or the query throws
	 * SQLiteException.
	 */
	private CloudTimelineData latestSleep() {

		CloudTimelineData retTimelineData = null;

		String close = "( (state = 'sleep') )";
		try {
			retTimelineData = CloudTimelineData.queryFirst(context.getContentResolver(),
					close,
					null,
					"start_time DESC");

		} catch (SQLiteException e) {
			Logger.error("MergeTimelineData", "updateTimelineTable " + e.toString(), e);
		}

		return retTimelineData;
	}

	private void loadLastMotion() {
		try {
			// Unlike the climbing query, this one leaves WORKOUT out, so only RUN and WALK rows
			// can be continued.
			String close = "( (state = 'RUN' or  state = 'WALK' ) )";
			lastMotion = CloudTimelineData.queryFirst(context.getContentResolver(),
					close,
					null,
					"start_time DESC");

		} catch (SQLiteException e) {
			lastMotion = null;
			Logger.error("MergeTimelineData", "updateTimelineTable " + e.toString(), e);
		}
	}

	private void buildSportData() {
		Logger.debug("MergeTimelineData", "MergeTimelinetData start "
				+ DateTimeUtil.formatLogTimestamp(syncStart)
				+ " - > " + DateTimeUtil.formatLogTimestamp(syncEnd));
		final long start = System.currentTimeMillis();
		Cursor cc = null;
		long startTime = syncStart;
		long endTime = syncEnd;
		// Three zeroed durations are passed as stateDurations to every segment; the SportSegment
		// constructor copies them, so no segment shares this array.
		long[] state = new long[3];
		state[0] = 0;
		state[1] = 0;
		state[2] = 0;

		long ctsRecent= 0;

		List<SportSegment> sportItems = new ArrayList<SportSegment>();

		if(lastMotion != null){
			boolean dirty = (lastMotion != null) ? lastMotion.isDirty() : false;
			// The last motion row becomes the first raw segment only if it is not dirty, has no
			// request id and has a nonzero start, which is the same test writeTimelineData uses to
			// reuse it.
			if (lastMotion != null && !dirty && lastMotion.getRequestId() == null && 0 != lastMotion.getStartTime()) {
				sportItems.add(new SportSegment(lastMotion.getState(), lastMotion.getStartTime(), lastMotion.getEndTime(),
						lastMotion.getDurations(), lastMotion.getDistance(), lastMotion.getSteps(), lastMotion.getCalories(),
						lastMotion.getValueMin(), lastMotion.getValueMax(),
						state, lastMotion.getXinfo1(), lastMotion.getXinfo2(), lastMotion.getWatchType(), lastMotion.getUserId()));
			}
		}
		else {
			Logger.info("MergeTimelineData", "lastItem is not walk and run!");
		}

		// The recent table is read for the current window, syncStart to syncEnd.
		String[] recentParams = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
		try {
			cc = resolver().query(CloudProviderContract.RecentTable.CONTENT_URI, null, null, recentParams, null);

			if (cc.moveToFirst()) {
				do {
					try {

						int watchType = cc.getInt(cc.getColumnIndex("WATCH_TYPE"));
						String sname = cc.getString(cc.getColumnIndex("action")).toString();
						// Climbing rows are left to mergeClimbing.
						if (sname.equals("CLIMBING")) {
							continue;
						}
						long datatimestamp = cc.getLong(cc.getColumnIndex("timestamp"));
						long timeend = cc.getLong(cc.getColumnIndex("time_end"));
						int charDurations = cc.getInt(cc.getColumnIndex("durations"));
						int charMileages = cc.getInt(cc.getColumnIndex("distance"));
						int charSteps = cc.getInt(cc.getColumnIndex("steps"));
						int charCalories = cc.getInt(cc.getColumnIndex("Calories"));
						int minHeart = cc.getInt(cc.getColumnIndex("min"));
						int maxHeart = cc.getInt(cc.getColumnIndex("max"));
						cc.getInt(cc.getColumnIndex("value"));
						int userId = cc.getInt(cc.getColumnIndex("usr_id"));

						// Rows without a timestamp are skipped before the workout flag is read.
						if (datatimestamp == 0) {
							continue;
						}
						int  workout_flag = cc.getInt(cc.getColumnIndex("workout_flag"));

						// A workout flag of 1 turns the row's action into WORKOUT, whatever the
						// stored action is.
						if(workout_flag == 1)
							sname = "WORKOUT";
						try {
							// skip events more than 3 seconds in the future.
							ctsRecent = System.currentTimeMillis()+3000L;
							if (datatimestamp > ctsRecent  || timeend > ctsRecent ) continue;

							// skip events ahead of the last end time
							if(lastMotion != null) {
								// Rows that lie wholly before the last motion row's end are
								// skipped, because that row already covers them.
								if  (datatimestamp < lastMotion.getEndTime() && timeend <= lastMotion.getEndTime()) {
									continue;
								}
							}

							// heart_rate rows never become segments in this method.
							if(!sname.equals("heart_rate")){
								SportSegment sportItem = new SportSegment(sname, datatimestamp, timeend, charDurations,
										charMileages, charSteps, charCalories, minHeart, maxHeart, state, 0, 0,
										watchType,userId);
								if (null == lastSport) {
									lastSport = sportItem;
									sportItems.add(lastSport);
								} else {

									// Same start with an equal or later end is handled as a
									// growing report of the same activity, so only the increase is
									// stored. For example, last 0–60,000 with 50 steps and new
									// 0–90,000 with 80 steps gives a segment from 60,000 to 90,000
									// with 30 steps.
									if (lastSport.startTime == sportItem.startTime && sportItem.endTime >= lastSport.endTime) {
										SportSegment mergedItem = new SportSegment(sname, lastSport.endTime, sportItem.endTime,
												sportItem.durations - lastSport.durations,
												sportItem.distance - lastSport.distance,
												sportItem.steps - lastSport.steps,
												sportItem.calories - lastSport.calories, minHeart, maxHeart, state, 0, 0,
												watchType,userId);
										lastSport = sportItem;
										sportItems.add(mergedItem);
									}

									else if (lastSport.startTime < sportItem.startTime) {
										lastSport = sportItem;
										sportItems.add(lastSport);
									}

								}
							}


						} catch (Exception e) {
							Logger.error("MergeTimelineData", "", e);
						}
					} catch (Exception e) {
						Logger.error("MergeTimelineData", "", e);
					}
				} while (cc.moveToNext());
			}

		} finally {
			if (cc != null) {
				cc.close();
			}
		}

		this.sportItems = compactSegments(sportItems);
		Logger.info("MergeTimelineData", "MergeTimelineData sport data end " + this.sportItems.size()
				+ (System.currentTimeMillis() - start));
	}

	private ContentResolver resolver() {
		return context.getContentResolver();
	}

	/**
	 * Writes each compacted segment as a timeline row, updating the continued lastMotion row where
	 * it applies and inserting the rest.
	 */
	private void writeTimelineData() {
		CloudTimelineData mCloudTimelineData = null;
		final long start = System.currentTimeMillis();
		boolean bLastItem = false;
		if (sportItems != null && sportItems.size() > 0) {
			boolean dirty = (lastMotion != null) ? lastMotion.isDirty() : false;
			if(lastMotion != null){
				Logger.info("MergeTimelineData", "jdoe add(updateTimelineTable), lastItem, (isDirty = " + dirty
						+ "start_time = " + lastMotion.getStartTime()
						+ "getRequest_id = " + lastMotion.getRequestId() + "action_name = " + lastMotion.getState() + ")");
			}
			else{
				Logger.info("MergeTimelineData", "lastItem is null!");
			}
			for(int i = 0; i < sportItems.size(); i++){
				SportSegment sportItem = sportItems.get(i);
				if (sportItem.action.equals("IDLE"))
					continue;
				mCloudTimelineData = new CloudTimelineData();
				mCloudTimelineData.setWatchType(sportItem.watchType);
				// continue the still open record of the previous sync
				if (lastMotion != null && 0 != lastMotion.getStartTime()
						&& !lastMotion.isDirty()
						&& lastMotion.getRequestId() == null) {
					mCloudTimelineData = lastMotion;
					// Only segment index 0 updates the stored row. lastMotion is then cleared, so
					// later segments build new rows.
					if(i == 0  ){

						// The continued row is marked dirty when more segments follow or the
						// segment is a workout.
						if (sportItems.size() > 1 || sportItem.action.equals("WORKOUT")) {
							if (sportItem.action.equals("WALK") || sportItem.action.equals("RUN"))
								mCloudTimelineData.setDirty(true);
							else
								mCloudTimelineData.setDirty(true);
						}
						// A WORKOUT segment leaves the continued row's values as they are.
						if(!sportItem.action.equals("WORKOUT")){
							mCloudTimelineData.setState(sportItem.action);
							mCloudTimelineData.setSteps(sportItem.steps);
							mCloudTimelineData.setEndTime(sportItem.endTime);
							mCloudTimelineData.setCalories(sportItem.calories);
							mCloudTimelineData.setDistance((int) (sportItem.distance));
							mCloudTimelineData.setDurations(sportItem.durations);
							mCloudTimelineData.setValueMin(sportItem.minHeartRate);
							mCloudTimelineData.setValueMax(sportItem.maxHeartRate);
							mCloudTimelineData.setXinfo1(sportItem.walkCount);
							mCloudTimelineData.setXinfo2(sportItem.runCount);
							mCloudTimelineData.setSleepDeep((int)(sportItem.stateDurations[0] / 1000L));
							mCloudTimelineData.setSleepLight((int)(sportItem.stateDurations[1] / 1000L));
							mCloudTimelineData.setSleepAwake((int)(sportItem.stateDurations[2] / 1000L));
						}

						// Rows with no steps are neither updated nor saved.
						if (mCloudTimelineData.getSteps() > 0) {
							TimelineDataOperations.updateTimelineData(context.getContentResolver(),
									mCloudTimelineData);
						}
						lastMotion = null;
						continue;

					}
				}

				// WORKOUT segments are not written as timeline rows here.
				if(!sportItem.action.equals("WORKOUT")) {
					// The final segment, unless it is sleep, stays non-dirty, so the next merge
					// can continue it as lastMotion; every other segment is marked dirty, and
					// bLastItem is passed as true.
					if (i == sportItems.size() - 1 && !sportItem.action.equals("sleep")) {
						mCloudTimelineData.setDirty(false);
						bLastItem = false;
					} else {
						if (sportItem.action.equals("WALK") || sportItem.action.equals("RUN"))
							mCloudTimelineData.setDirty(true);
						else
							mCloudTimelineData.setDirty(true);
						bLastItem = true;

					}

					mCloudTimelineData.setSteps(sportItem.steps);
					mCloudTimelineData.setCalories(sportItem.calories);
					mCloudTimelineData.setDistance((int) (sportItem.distance));
					mCloudTimelineData.setDurations(sportItem.durations);
					mCloudTimelineData.setValueMin(sportItem.minHeartRate);
					mCloudTimelineData.setValueMax(sportItem.maxHeartRate);
					mCloudTimelineData.setXinfo1(sportItem.walkCount);
					mCloudTimelineData.setXinfo2(sportItem.runCount);
					mCloudTimelineData.setSleepDeep((int)(sportItem.stateDurations[0] / 1000L));
					mCloudTimelineData.setSleepLight((int)(sportItem.stateDurations[1] / 1000L));
					mCloudTimelineData.setSleepAwake((int)(sportItem.stateDurations[2] / 1000L));
					mCloudTimelineData.setUserId(sportItem.userId);

					mCloudTimelineData.setState(sportItem.action);
					mCloudTimelineData.setStartTime(sportItem.startTime);
					mCloudTimelineData.setEndTime(sportItem.endTime);

					if (mCloudTimelineData.getSteps() > 0) {
						TimelineDataOperations.saveTimelineData(context.getContentResolver(), mCloudTimelineData, bLastItem);
					}
				}
			}

			Logger.info("MergeTimelineData",
					"updateTimelineTable end " + (System.currentTimeMillis() - start));
		}
	}

	/**
	 * One stretch of activity, either raw or compacted; absorb folds another segment into it.
	 */
	private class SportSegment {
		private String action;
		private long startTime;
		private long endTime;
		private int durations;
		private int distance;
		private int steps;
		private int calories;

		private int minHeartRate;
		private int maxHeartRate;
		/**
		 * Step tallies per action, which absorb uses to choose between WALK and RUN.
		 */
		private long walkCount;
		private long runCount;
		private int watchType;

		/**
		 * Per-state durations, divided by 1000 when they are written into the deep, light and
		 * awake fields.
		 */
		private long[] stateDurations = new long[3];
		private int userId;

		public SportSegment(String action, long startTime, long endTime, int durations, int distance, int steps,
							int calories, int minHeartRate, int maxHeartRate, long[] stateDurations, long walkCount,
							long runCount, int watchType,int userId) {

			this.action = action;
			this.startTime = startTime;
			this.endTime = endTime;
			this.durations = durations;
			this.distance = distance;
			this.steps = steps;
			this.calories = calories;
			// Negative heart-rate values are clamped to 0.
			this.minHeartRate = Math.max(0, minHeartRate);
			this.maxHeartRate = Math.max(0, maxHeartRate);
			this.walkCount = walkCount;
			this.runCount = runCount;
			this.watchType = watchType;
			this.userId = userId;

			// Copies the values, so the array passed in can be shared without aliasing.
			for (int i = 0; i < this.stateDurations.length; i++) {
				this.stateDurations[i] = stateDurations[i];

			}
		}

		/**
		 * Any action not listed here, such as WALK or RUN, is SPORT.
		 */
		public int getKind() {

			int kind = SPORT;

			if (this.action.equals("sleep")) {
				kind = SLEEP;
			} else if (this.action.equals("heart_rate")) {
				kind = HEART;
			} else if (this.action.equals("IDLE")) {
				kind = IDLE;
			} else if (this.action.equals("WORKOUT")) {
				kind = WORKOUT;
			}
			return kind;
		}

		/**
		 * Widens the span, adds the totals and, for WALK or RUN input, relabels by the larger
		 * tally. For example, walkCount 300 plus a RUN segment of 200 steps gives runCount 200,
		 * and the action stays WALK.
		 */
		public void absorb(SportSegment item) {
			startTime = Math.min(startTime, item.startTime);
			endTime = Math.max(endTime, item.endTime);
			durations = durations + item.durations;
			distance = distance + item.distance;
			steps = steps + item.steps;
			if (item.action.equals("WALK") || item.action.equals("RUN")) {
				if (item.action.equals("WALK"))
					walkCount = walkCount + item.steps;
				else
					runCount = runCount + item.steps;
				//action_name change with steps count
				if (walkCount >= runCount)
					action = "WALK";
				else
					action = "RUN";
			}
			calories = calories + item.calories;

			// keep the smaller minimum unless it is zero
			minHeartRate = Math.min(minHeartRate, item.minHeartRate) == 0
					? Math.max(minHeartRate, item.minHeartRate)
					: Math.min(minHeartRate, item.minHeartRate);
			// The maximum heart rate simply takes the larger value.
			maxHeartRate = Math.max(maxHeartRate, item.maxHeartRate);

			for (int i = 0; i < stateDurations.length; i++) {
				stateDurations[i] = stateDurations[i] + item.stateDurations[i];
			}

		}

	}

	/**
	 * Kind codes returned by getKind and matched in compactSegments.
	 */
	private static final int HEART = 3;
	private static final int SLEEP = 4;
	private static final int IDLE = 2;
	private static final int WORKOUT = 5;

	private static final int SPORT = 1;

	/**
	 * Walks the raw segments in order and, for each one, either appends it or merges it with the
	 * last kept segment, depending on the kinds of both.
	 */
	private List<SportSegment> compactSegments(List<SportSegment> rawList) {
		SportSegment seg = null;
		List<SportSegment> transList = new ArrayList<SportSegment>();

		for (int i = 0; i < rawList.size(); i++) {
			SportSegment item = rawList.get(i);
			for(int j = 0 ;  j< 3 ; j++){
			}

			if ( transList.size()>0) {
				seg = transList.get(transList.size()-1);
				for(int j = 0 ;  j< 3 ; j++){
				}

				// Kind pairs without a case drop the item; for example, a SPORT item after a HEART
				// segment, or any SLEEP item after the first, is discarded.
				switch (item.getKind()) {
				case SPORT:
					switch (seg.getKind()) {
					case SPORT:
						if (item.action.toString().equals(seg.action.toString())) {
							// For the same action, the item stays separate only with more than 10
							// steps and more than 500 of duration, or after a gap of at least 10
							// minutes (600,000 ms). A 5-step WALK two minutes later is absorbed.
							if ((item.steps > 10 && item.durations > 500) || (item.startTime - seg.endTime) >= 600000) {
								if (item.action.equals("WALK"))
									item.walkCount = item.steps;
								else
									item.runCount = item.steps;
								transList.add(item);
							} else {
								seg.absorb(item);
							}
						} else {
							// For a different action the duration threshold drops to 200, so a
							// change of activity splits more readily.
							if ((item.steps > 10 && item.durations > 200) || (item.startTime - seg.endTime) >= 600000) {
								if (item.action.equals("WALK"))
									item.walkCount = item.steps;
								else
									item.runCount = item.steps;
								transList.add(item);
							} else {
								seg.absorb(item);
							}
						}
						break;
					case IDLE: {
						// A short idle (under 120) before a sport is folded into the sport: the
						// idle is removed, absorbed into the item, and the item takes its place.
						if (seg.durations < 120) {
							transList.remove(transList.size()-1);
							item.absorb(seg);
							transList.add(item);
						} else {
							transList.add(item);
						}
					}
						break;
					case WORKOUT: {
						transList.add(item);
					}
						break;
					case SLEEP:
						transList.add(item);
						break;
					}

					break;
				case IDLE:
					switch (seg.getKind()) {
					case SPORT: {
						// A short idle (up to 120) after a sport is absorbed; a longer one stays
						// separate.
						if (item.durations <= 120) {
							seg.absorb(item);
						} else {
							transList.add(item);
						}
					}
						break;
					case IDLE:
						seg.absorb(item);
						break;
					case HEART:
						transList.add(item);
						break;
					case SLEEP: {
						// After sleep, idle of up to 1200 is absorbed into the sleep.
						if (item.durations <= 1200) {
							seg.absorb(item);
						} else {
							transList.add(item);
						}
					}
						break;
					case WORKOUT: {
						seg.absorb(item);
					}
						break;
					}

					break;
				case HEART:
					// Heart rows are absorbed by a sport or workout and kept separate after sleep
					// or idle.
					switch (seg.getKind()) {
					case SLEEP: {
						transList.add(item);
					}
						break;
					case SPORT: {
						seg.absorb(item);
					}
						break;
					case IDLE: {
						transList.add(item);
					}

						break;
					case WORKOUT: {
						seg.absorb(item);
					}
						break;
					}
					break;

				case WORKOUT:
					// Workouts always remain separate segments.
					transList.add(item);
					break;
				}

			} else {
				// The first item is always kept as it is.
				transList.add(item);
			}

		}
		Logger.info("MergeTimelineData", "sourcelist.size(): " + transList.size());
		return transList;
	}
}
