/*
 * Rebuilds the dashboard table from local sleep or sport detail records, one hour block at a time.
 * Each detail record's values are spread over 15-minute slots in proportion to how much of the
 * record falls in each slot, then summed per category into MergeItem objects held in the shared
 * items field. updateDashboardTable then writes those items to dashboard rows: it updates rows
 * matching on action type and start second and inserts the rest in one batch. Both public merge
 * methods hold one lock, so within a block the merge step always fills items before the dashboard
 * step consumes and clears it.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.dashboard.CloudDashboardData;
import com.obdarel.wearable.smartband2.cloud.dashboard.DashboardDataDao;
import com.obdarel.wearable.smartband2.cloud.sleep.CloudSleepDetail;
import com.obdarel.wearable.smartband2.cloud.sleep.CloudSleepDuration;
import com.obdarel.wearable.smartband2.cloud.sleep.SleepDataOperations;
import com.obdarel.wearable.smartband2.cloud.sport.CloudSportDetail;
import com.obdarel.wearable.smartband2.cloud.sport.SportDataOperations;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataMerger {
	/**
	 * Serialises the two public merge methods, which share items, start and end.
	 */
	private final Object lock = new Object();
	/**
	 * Totals for one category in one 15-minute slot; startTime and endTime are in seconds, unlike
	 * the millisecond ranges the merge methods take.
	 */
	public class MergeItem {
		
		public MergeItem(){
			steps = 0;
			calories = 0;
			distance = 0;
			durations = 0;
			startTime = 0;
			endTime = 0;
			watchType = 0;
		}
		
		@Override
		public String toString() {
			return "Item:" + actionType + "["+ startTime + "," + endTime + "]"
					+ "," + "["+ steps + "," + calories + "," + distance + "," + durations + "]";
		}

		public String actionType;
		public int steps;
		public int calories;
		public float distance;
		public int durations;
		public long startTime;
		public long endTime;
		public int watchType;
	}
	
	/**
	 * Replaced by each merge step for one block, read and then cleared by updateDashboardTable.
	 */
	private List<MergeItem> items;
	private final Context context;
	/**
	 * Aligned bounds of the merge in progress, in milliseconds; reset to zero after a merge ends
	 * normally and left as they were when an exception is caught.
	 */
	private long start;
	private long end;
	
	public DataMerger(Context ctx){
		context = WearableApplication.getInstance().getApplicationContext();
	}
	
	/**
	 * Widens the range to whole hours and handles it one hour at a time; for example 10:20 to
	 * 12:05 becomes 10:00 to 13:00, processed as 10-11, 11-12 and 12-13. Any exception ends the
	 * loop, so blocks after a failing one are not written.
	 */
	public void mergeSleepRange(long start, long end){
		synchronized (lock) {
			long time = System.currentTimeMillis();
			try {
				this.start = alignToHour(start, false);
				this.end = alignToHour(end, true);//start down to the hour, end up to the next hour
				// A range of exactly one hour skips the loop and goes through in one call.
				if(this.end - this.start > 60 * 60 * 1000){
					for(long time_start = this.start; time_start < this.end; time_start += 60 * 60 * 1000){
						long time_end = (time_start + 60 * 60 * 1000);
						if(time_end > this.end)
							time_end = this.end;
						mergeSleepData(time_start, time_end);
						updateDashboardTable(time_start, time_end);
					}
				}else{
					mergeSleepData(this.start, this.end);
					updateDashboardTable(this.start, this.end);
				}
				// Runs once over the whole aligned range, after every block is written.
				SportSummary.clearStale(this.start, this.end);
				this.start = 0;
				this.end = 0;
				Logger.info("MergeData", "onSyncSleepDataEnd complete "
						+ (System.currentTimeMillis() - time));
			} catch (Exception e) {
				Logger.error("MergeData", ""+ e.toString(), e);
			}
		}
	}
	
	public void mergeSportRange(long start, long end){
		synchronized (lock) {
			long time = System.currentTimeMillis();
			try {
				this.start = alignToHour(start, false);
				this.end = alignToHour(end, true);//start down to the hour, end up to the next hour
				if(this.end - this.start > 60 * 60 * 1000){
					for(long time_start = this.start; time_start < this.end; time_start += 60 * 60 * 1000){
						long time_end = (time_start + 60 * 60 * 1000);
						if(time_end > this.end)
							time_end = this.end;
						mergeSportData(time_start, time_end);
						updateDashboardTable(time_start, time_end);
					}
				}else{
					mergeSportData(this.start, this.end);
					updateDashboardTable(this.start, this.end);
				}
				SportSummary.clearStale(this.start, this.end);
				this.start = 0;
				this.end = 0;
				Logger.info("MergeData", "onSyncDataEnd complete "
						+ (System.currentTimeMillis() - time));
			} catch (Exception e) {
				Logger.error("MergeData", ""+ e.toString(), e);
			}
		}
	}
	
	/**
	 * Rebuilds the calendar from year, month, day and hour in the default time zone, so minutes
	 * and seconds become zero; the millisecond field is not reset. With up it always adds an hour,
	 * even to an input already on the hour, so both 12:00 and 12:30 give 13:00.
	 */
	public static long alignToHour(long timestamp, boolean up){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.get(Calendar.MINUTE);

		calendar.set(year, month, date, hour, 00, 00);
		if(up){
			calendar.add(Calendar.HOUR_OF_DAY, 1);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Builds items for one block by scanning every sleep detail record once per 15-minute slot. A
	 * one-hour block gives count 4, and any remainder shorter than 15 minutes gets no slot.
	 */
	private void mergeSleepData(long startTime, long endTime){
		Logger.info("MergeData", "mergeSleepData start " + DateTimeUtil.formatLogTimestamp(startTime) + " - > " + DateTimeUtil.formatLogTimestamp(endTime));
		long begin = System.currentTimeMillis();
		int count = (int)((endTime - startTime)/(15 * 60 * 1000));
		
		List<CloudSleepDetail> dataList = null;
		// Reset before the query, so on a query error or empty result the following dashboard step
		// finds no items and returns at once.
		items = new ArrayList<MergeItem>();
		
		try {
			CloudSleepDuration sd = new CloudSleepDuration();
			
			sd.setUsrId(CloudRequest.getUserId());
			sd.setStartTime(startTime);
			sd.setEndTime(endTime);
			dataList = SleepDataOperations.selectSleepDetails(context.getContentResolver(), sd);
		} catch (SQLiteException e) {
			Logger.error("MergeData", "mergeData return " + e.toString(), e);
			return;
		}
		if(dataList == null || dataList.size() == 0){

			Logger.info("MergeData", "mergeData none data ");
			return;
		}
		Logger.info("MergeData", "mergeData data list size = " + dataList.size() + " , count = " + count);	

		String log = null;
		for(int i = 0; i < count; i++){
			long currentTimestamp = (startTime + (long) i * 15 * 60 * 1000);
			
			List<MergeItem> tempList = new ArrayList<MergeItem>();
			for(CloudSleepDetail sd : dataList){

				float radio = 0.0f;
				boolean last = false;
				
				// END_SLEEP and START_SLEEP records are counted as AWAKE, so they pass the next
				// check only as AWAKE would.
				SleepStage cat = SleepStage.fromCode(sd.getState());
				
				if(sd.getState() == SleepStage.END_SLEEP.getCode() 
						|| sd.getState() == SleepStage.START_SLEEP.getCode()){
					 cat = SleepStage.AWAKE;
				}
				if(cat == null){
					continue;
				}
				// Only stages that report themselves as asleep and enabled add duration.
				if(!cat.isAsleep() || !cat.isEnabled()){
					continue;
				}
				try {
					// Four overlap cases give the share of the record inside the slot. The first
					// is a record wholly inside the slot (share 1). The second is a record
					// covering the whole slot (slot length over record length). The third starts
					// in the slot and runs past its end. The fourth starts before the slot and
					// ends inside it, and is marked last. Records that miss the slot keep share 0.
					if(sd.getTimestamp() >= currentTimestamp + 0 && sd.getTimeEnd() <= currentTimestamp + 15 * 60 * 1000){
						radio = 1.0f;
					}else 
					if (sd.getTimestamp() < currentTimestamp + 0 && sd.getTimeEnd() > currentTimestamp + 15 * 60 * 1000) {
						radio = (15 * 60 * 1000 * 1.0f) / (sd.getTimeEnd() - sd.getTimestamp());
					}else if (sd.getTimestamp() < currentTimestamp + 15 * 60 * 1000 && sd.getTimeEnd() > currentTimestamp + 15 * 60 * 1000) {
						radio = (float) ((currentTimestamp + 15 * 60 * 1000) - sd.getTimestamp()) / (sd.getTimeEnd() - sd.getTimestamp());
					}else if (sd.getTimestamp() < currentTimestamp + 0 && sd.getTimeEnd() > currentTimestamp + 0) {
						last = true;
						radio = (float) (sd.getTimeEnd() - (currentTimestamp + 0)) / (sd.getTimeEnd() - sd.getTimestamp());
					}
				} catch (Exception e) {
					// Only the text of the most recent failure is kept, for the closing log line.
					log = e.toString();
					continue;
				}
				
				// For example, a 600-second record from 10:10 to 10:20 gets (int)(0.001 + 600 *
				// 0.5) = 300 in the 10:00 slot; in the 10:15 slot it is last, so it gets 600 - 300
				// = 300. The two parts always add up to the record's total, and the 0.001 guards
				// the float product against falling just below a whole number.
				long duration = (sd.getTimeEnd() - sd.getTimestamp()) / 1000;
				
				int watchType = sd.getWatchType();
				// a record reaching into this block from before keeps what is left after the earlier part
				int durations = (int) (last ? duration - (int)( 0.001f + duration * (1f - radio)) : 0.001f + duration * radio);
				// A record that misses the slot yields zero here and creates no item.
				if(durations == 0) continue;
				
				MergeItem item = null;
				
				// One item per stage name per slot, so several records of one stage add into the
				// same item.
				if(tempList.size() > 0)
					for(MergeItem tempItem : tempList){
						if(tempItem.actionType.equals(cat.name())){
							item = tempItem;
							break;
						}
					}
				
				if(item == null){
					item = new MergeItem();
					item.watchType = watchType;
					item.actionType = cat.name();
					// Seconds, to match the dashboard table's start and end columns.
					item.startTime =  currentTimestamp / 1000;
					item.endTime = (currentTimestamp + 15 * 60 * 1000) / 1000;
					tempList.add(item);
				}				
				item.durations += durations;
			}
			// Slots are appended in time order, which the carry-over in updateDashboardTable
			// relies on.
			items.addAll(tempList);	
		}
		
		Logger.info("MergeData", "mergeSleepData end " + items.size() + " " + log + " " + (System.currentTimeMillis() - begin));
	}
	
	/**
	 * Works like the sleep merge, with steps, calories and distance split the same way as
	 * duration. It also stops at the first slot that starts after the current time, caps a slot's
	 * end at now, and files non-exercise records under an exercise type. It recycles the detail
	 * records once every slot is built.
	 */
	private void mergeSportData(long startTime, long endTime) {
		
		Logger.info("MergeData",
		"mergeData start "
				+ DateTimeUtil.formatLogTimestamp(startTime)
				+ " - > "
				+ DateTimeUtil.formatLogTimestamp(endTime));
		
		long begin = System.currentTimeMillis();
		int count = (int) ((endTime - startTime) / (15 * 60 * 1000));
		
		List<CloudSportDetail> dataList = null;
		items = new ArrayList<MergeItem>();
		String log = null;
		try {
			dataList = SportDataOperations.selectDetailsInRange(context.getContentResolver(),
					startTime, endTime);
		} catch (SQLiteException e) {
			Logger.error("MergeData",
					"mergeData return " + e.toString(), e);
			return;
		}
		if (dataList == null || dataList.size() == 0) {
			Logger.info("MergeData", "mergeData none data ");
			return;
		}
		Logger.info("MergeData", "mergeData data list size = "
				+ dataList.size() + " , count = " + count);
		
		for (int i = 0; i < count; i++) {
			long currentTimestamp = (startTime + (long) i * 15 * 60 * 1000);
			// Slots that lie wholly in the future produce no items, and neither do any slots after
			// them.
			if(currentTimestamp > System.currentTimeMillis()){
				Logger.debug("MergeData", "currentTimestamp:" + currentTimestamp + ">" + System.currentTimeMillis());
				break;
			}
			List<MergeItem> tempList = new ArrayList<MergeItem>();
			// Reset for each slot, so a non-exercise record is filed under the last exercise type
			// met earlier in this pass over the list, or under WALK if none came before it.
			ActivityType preCat = ActivityType.WALK;
			for (CloudSportDetail sd : dataList) {

				float radio = 0.0f;
				boolean last = false;

				ActivityType cat = ActivityType
						.fromLocalizedName(context, sd.getSportType());
				if (cat == null)
					continue;
				if (!cat.isEnabled())
					continue;
				if (cat.isExercise()) {
					preCat = cat;
				} else {
					if (preCat == null) {
						continue;
					}
				}
				try {
					// A record reporting more than 999999 steps is left out of every slot.
					if(sd.getSteps() > 999999){
						continue;
					}
					if (sd.getTimestamp() >= currentTimestamp
							&& sd.getTimeEnd() <= currentTimestamp + 15 * 60
									* 1000) {
						radio = 1.0f;
					} else if (sd.getTimestamp() < currentTimestamp
							&& sd.getTimeEnd() > currentTimestamp + 15 * 60
									* 1000) {
						radio = (15 * 60 * 1000 * 1.0f)
								/ (sd.getTimeEnd() - sd.getTimestamp());
					} else if (sd.getTimestamp() < currentTimestamp + 15 * 60
							* 1000
							&& sd.getTimeEnd() > currentTimestamp + 15 * 60
									* 1000) {
						radio = (float) ((currentTimestamp + 15 * 60 * 1000) - sd
								.getTimestamp())
								/ (sd.getTimeEnd() - sd.getTimestamp());
					} else if (sd.getTimestamp() < currentTimestamp + 0
							&& sd.getTimeEnd() > currentTimestamp + 0) {
						last = true;
						radio = (float) (sd.getTimeEnd() - (currentTimestamp + 0))
								/ (sd.getTimeEnd() - sd.getTimestamp());
					}
				} catch (Exception e) {
					log = e.toString();
					continue;
				}

				// a record reaching into this block from before keeps what is left after the earlier part
				int steps = (int) (last ? sd.getSteps()
						- (int) (0.001f + sd.getSteps() * (1.0f - radio))
						: 0.001f + sd.getSteps() * radio);
				int calories = (int) (last ? sd.getCalories()
						- (int) (0.001f + sd.getCalories() * (1.0f - radio))
						: 0.001f + sd.getCalories() * radio);
				int durations = (int) (last ? sd.getDurations()
						- (int) (0.001f + sd.getDurations() * (1.0f - radio))
						: 0.001f + sd.getDurations() * radio);
				float distance;
				if (last) {
					distance = sd.getDistance()
							- (1.0f - radio) * sd.getDistance();
				} else {
					distance = sd.getDistance() * radio;
				}
				// Checked before the non-exercise duration rule below, so a piece with calories
				// but no steps still creates or adds to an item.
				if (steps == 0
						&& calories == 0 && durations == 0 && distance == 0){
					continue;
				}
				MergeItem item = null;
				String actionType;
				if (cat.isExercise()) {
					actionType = cat.name();
				} else {
					// A non-exercise piece with no steps adds no time to the exercise item it is
					// filed under.
					actionType = preCat.name();
					if (steps == 0)
						durations = 0;
				}
				if (tempList.size() > 0) {
					for (MergeItem tempItem : tempList) {
						if (tempItem.actionType.equals(actionType)) {
							item = tempItem;
							break;
						}
					}
				}

				if (item == null) {
					item = new MergeItem();
					item.watchType = sd.getWatchType();
					item.actionType = actionType;
					item.startTime = currentTimestamp / 1000;
					item.endTime = (currentTimestamp + 15 * 60 * 1000) / 1000;
					// The current slot ends at the present second rather than in the future.
					if(item.endTime > (System.currentTimeMillis() / 1000))
						item.endTime = System.currentTimeMillis() / 1000;
					tempList.add(item);
				}
				item.steps += steps;
				item.calories += calories;
				item.durations += durations;
				item.distance += distance;
			}
			items.addAll(tempList);
		}
		// Items hold only copied numbers and names, so the detail records can be recycled once
		// every slot is done.
		if(dataList != null){
			for(CloudSportDetail sd : dataList){
				sd.recycle();
			}
		}
		Logger.debug("MergeData", "mergeData end " + items.size() + " " + log + " "
				+ (System.currentTimeMillis() - begin));
	}
	
	
	
	/**
	 * Sums every row in the time range whose action type and start second match and whose dirty
	 * flag equals isCallerFromSyncDataEnd or whose xinfo1 equals the argument. Identity fields
	 * come from the first match. The result is a fresh pooled object, or null when nothing matches
	 * or the query fails. Times are in seconds, as passed from updateDashboardTable. The queried
	 * rows are recycled before returning.
	 */
	private CloudDashboardData selectDashboardData(
			long startTime,
			long endTime,
			boolean isCallerFromSyncDataEnd,
			int xinfo1,
			String actionType) {

		CloudDashboardData resultCloudDashboardData = null;
		List<CloudDashboardData> list = null;
		DateTimeUtil.timezoneHours();
		try {
			list = DashboardDataDao.queryByTimeRange(context.getContentResolver(), startTime, endTime);
			if (list != null && list.size() > 0) {
				for (CloudDashboardData newItem : list) {
					if (newItem.isDirty() == isCallerFromSyncDataEnd
							|| newItem.getXinfo1() == xinfo1) {
						if (!newItem.getActionType().equals(actionType))
							continue;
						if (newItem.getStartTime() != startTime)
							continue;
						if (resultCloudDashboardData == null) {
							resultCloudDashboardData = CloudDashboardData.obtain();
							resultCloudDashboardData.setWatchType(newItem.getWatchType());
							resultCloudDashboardData.setTimezone(newItem.getTimezone());
							resultCloudDashboardData.setStartTime(newItem.getStartTime());
							resultCloudDashboardData.setEndTime(newItem.getEndTime());
							resultCloudDashboardData.setUserId(newItem.getUserId());
							resultCloudDashboardData.setActionType(actionType);
						}
						resultCloudDashboardData.setDistance(resultCloudDashboardData.getDistance() + newItem.getDistance());
						resultCloudDashboardData.setDurations(resultCloudDashboardData.getDurations() + newItem.getDurations());
						resultCloudDashboardData.setSteps(resultCloudDashboardData.getSteps() + newItem.getSteps());
						resultCloudDashboardData.setCalories(resultCloudDashboardData.getCalories() + newItem.getCalories());
					}
				}
			}
		} catch (SQLiteException e) {
			Logger.warning(
					"MergeData",
					"selectDashboardData " + e.toString(),
					e);
			resultCloudDashboardData = null;
			list = null;
		}
		if(list != null){
			for(CloudDashboardData data : list){
				data.recycle();
			}
			list.clear();
		}
		return resultCloudDashboardData;
	}
	
	/**
	 * Writes one block's items to the dashboard table. The block's bounds are given in
	 * milliseconds and converted to seconds for the query. Each item is matched to an existing row
	 * by action type and start second; matched rows are updated one by one, and everything else is
	 * inserted in one batch with the dirty flag set. When an item is worth less than what other
	 * rows already hold for its slot, the shortfall is carried to a later slot of the same type.
	 * Carried values live only in this call, so any shortfall left after the block's last slot is
	 * not written.
	 */
	private void updateDashboardTable(long startTime, long endTime){
		if(items == null || items.size() <= 0){
			Logger.info("MergeData", "[updateDashboardTable] no data return");
			return;
		}
		
		long time0 = System.currentTimeMillis();
		int updateCount = 0;
		int insertCount = 0;
		float timezoneHours = DateTimeUtil.timezoneHours();
		Logger.info("MergeData", "[updateDashboardTable] start " + items.size() +" " + (endTime - startTime));
		List<MergeItem> mTempItems = new ArrayList<MergeItem>();
		List<CloudDashboardData> list = null;
		try {
			// A failed query leaves list null, so every item takes the no-match path and is
			// inserted.
			list = DashboardDataDao.queryByTimeRange(context.getContentResolver(),
													 startTime / 1000, 
													 endTime / 1000);
		} catch (SQLiteException e) {
			Logger.warning("MergeData", "[updateDashboardTable]"+ e.toString(), e);
		} 
		Logger.debug("MergeData",
		"[updateDashboardTable] List<CloudDashboardData> size = " + (list == null ? 0 : list.size())
				+ " " + (System.currentTimeMillis() - time0));
		boolean update = false;
		CloudDashboardData newItem = null;
		CloudDashboardData sleepData = null;
		
		List<CloudDashboardData> dataList = new ArrayList<CloudDashboardData>();
		for(MergeItem item : items){
			newItem = null;
			if(mTempItems.size() > 0){
				for(MergeItem tempItem : mTempItems){
					if(item.actionType.equals(tempItem.actionType)){
						// Only a carried entry from an earlier slot (at least 900 seconds before)
						// is folded in. Its values are zero or negative, so they reduce this item.
						// The entry is then blanked so it cannot match again.
						if(item.startTime - (15 * 60) >= tempItem.startTime){
							item.steps += tempItem.steps;
							item.distance += tempItem.distance;
							item.durations += tempItem.durations;
							item.calories += tempItem.calories;
							Logger.info("MergeData", "found tempItem " + tempItem.toString());
							Logger.info("MergeData", "new item: " + item.toString());
							tempItem.actionType = "";
							tempItem.startTime = 0;
							tempItem.endTime = 0;
							tempItem.steps = 0;
							tempItem.distance = 0;
							tempItem.durations = 0;
							tempItem.calories = 0;
							
						}
					}
				}
			}
			update = false;
			// Takes the first existing row with the same action type and start second.
			if(list != null && list.size() > 0){
				for(CloudDashboardData newItem0 : list ){			
					if(newItem0.getActionType().equals(item.actionType) && 
					   (newItem0.getStartTime() == item.startTime)){						    						   
					   newItem = newItem0;
					   update = true;
					   break;
					}
				}
			}		
			// A matched row that is not dirty, or whose xinfo1 is non-zero, is checked against the
			// sum of rows that are not dirty or have xinfo1 equal to 1.
			if(newItem != null && (!newItem.isDirty() || newItem.getXinfo1() != 0)){
				sleepData = selectDashboardData(item.startTime, item.endTime, false, 1, item.actionType);
				if (sleepData != null) {
					// With such a sum, the row to write is a dirty row with xinfo1 zero and the
					// same key, updated in place if one exists and inserted new otherwise.
					update = false;
					if (list != null && list.size() > 0) {
						for (CloudDashboardData newItem1 : list) {
							if (newItem1.isDirty() == true && newItem1.getXinfo1() == 0)
								if (newItem1.getActionType().equals(item.actionType)
										&& newItem1.getStartTime() == item.startTime) {
									newItem = newItem1;
									update = true;
									break;
								}
						}
					}
					if (!update) {
						newItem = CloudDashboardData.obtain();
					}
					newItem.setWatchType(item.watchType);
					newItem.setTimezone(timezoneHours);
					newItem.setStartTime(item.startTime);
					newItem.setEndTime(item.endTime);
					newItem.setUserId(CloudRequest.getUserId());
					newItem.setActionType(item.actionType);
					newItem.setDirty(true);
					MergeItem newItem1 = new MergeItem(); 
					newItem1.watchType = item.watchType;
					newItem1.actionType = item.actionType;
					newItem1.startTime = item.startTime;
					newItem1.endTime = item.endTime;
					// For example, an item with 120 steps against a sum of 200 writes 0 steps and
					// carries -80. A later slot of the same type with 150 steps then folds that in
					// and writes 70.
					newItem1.distance = item.distance - sleepData.getDistance();
					newItem1.durations = item.durations - sleepData.getDurations();
					newItem1.calories = item.calories - sleepData.getCalories();
					newItem1.steps = item.steps - sleepData.getSteps();
					// When any field falls short, the fields that came out positive are zeroed in
					// the carried entry, so only the shortfalls pass to later slots.
					if(newItem1.distance < 0 || newItem1.durations < 0 || newItem1.calories < 0 || newItem1.steps < 0){
						if(newItem1.distance > 0)
							newItem1.distance = 0;
						if(newItem1.durations > 0)
							newItem1.durations = 0;
						if(newItem1.calories > 0)
							newItem1.calories = 0;
						if(newItem1.steps > 0)
							newItem1.steps = 0;
						mTempItems.add(newItem1);
						Logger.info("MergeData", "add newItem " + newItem1.toString());
					}
					// Each stored field is the excess over the sum, never below zero.
					newItem.setDistance(item.distance > sleepData.getDistance() ? item.distance - sleepData.getDistance() : 0);
					newItem.setDurations(item.durations > sleepData.getDurations() ? item.durations - sleepData.getDurations() : 0);
					newItem.setCalories(item.calories > sleepData.getCalories() ? item.calories - sleepData.getCalories() : 0);
					newItem.setSteps(item.steps > sleepData.getSteps() ? item.steps - sleepData.getSteps() : 0);
					if (!newItem.isDirty()) {
						Logger.debug("MergeData", "isDirty =false,continue");
						continue;
					}
				} else {
					// Without such a sum, the matched row is overwritten with this slot's totals
					// and updated.
					newItem.setDistance(item.distance);
					newItem.setDurations(item.durations);
					newItem.setCalories(item.calories);
					newItem.setSteps(item.steps);
					newItem.setUserId(CloudRequest.getUserId());
					newItem.setActionType(item.actionType);
					newItem.setStartTime(item.startTime);
					newItem.setEndTime(item.endTime);
				}
			}else{
				// Reached with no match, or with a matched row that is dirty and has xinfo1 zero,
				// which is then updated in place.
				if(newItem == null){
					newItem = CloudDashboardData.obtain();
				}
				newItem.setTimezone(timezoneHours);
				newItem.setWatchType(item.watchType);
				// Only possible after folding in carried values: the slot writes nothing, and its
				// remaining shortfall is carried on again.
				if(item.distance < 0 || item.durations < 0 || item.calories < 0 || item.steps < 0){
					if(item.distance > 0)
						item.distance = 0;
					if(item.durations > 0)
						item.durations = 0;
					if(item.calories > 0)
						item.calories = 0;
					if(item.steps > 0)
						item.steps = 0;
					mTempItems.add(item);
					Logger.info("MergeData", "add newItem " + item.toString());
					continue;
				}
				newItem.setDistance(item.distance);
				newItem.setDurations(item.durations);
				newItem.setCalories(item.calories);
				newItem.setSteps(item.steps);
				newItem.setUserId(CloudRequest.getUserId());
				newItem.setActionType(item.actionType);
				newItem.setStartTime(item.startTime);
				newItem.setEndTime(item.endTime);
			}
			
			if (update) {
				DashboardDataDao.updateOne(context.getContentResolver(), newItem);
				updateCount++;
			} else {
				dataList.add(newItem);
				insertCount++;
			}
		}
		if(dataList.size() > 0){
			// Batched so that all new rows go in one call, each marked dirty.
			DashboardDataDao.insertWithDirtyFlag(context.getContentResolver(), dataList, true);
		}
		Logger.info("MergeData", "[updateDashboardTable] end " + ",mItems size= "
				+ items.size() + " list.size=" + (list == null ? 0 : list.size())
				+ " updateCount=" + updateCount + " insertCount=" + insertCount + " "
				+ (System.currentTimeMillis() - time0));
		// Clears the items, and recycles both the queried rows and the inserted ones now that they
		// have been written.
		items.clear();
		if(list != null){
			for(CloudDashboardData data : list){
				data.recycle();
			}
			list.clear();
		}
		if(dataList != null){
			for(CloudDashboardData data : dataList){
				data.recycle();
			}
			dataList.clear();
		}
	}
}
