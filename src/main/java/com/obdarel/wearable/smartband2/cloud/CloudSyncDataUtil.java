/*
 * Collects pending local records of six kinds (dashboard, timeline, health, badge, workout and
 * health summary) and uploads them to the cloud one batch per call. getTotalSyncDataItems must run
 * first: it fills the instance lists from the content resolver and returns their combined size.
 * isHaveDataToSyncToCloud then reports whether anything is left. Each syncDataTcloud call takes up
 * to 50 items from the first non-empty kind, drops them from these lists and passes them with the
 * Handler to the matching request class. A static lock shared by all instances guards the loading
 * step.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;

import com.obdarel.wearable.smartband2.achievement.AchievementUtil;
import com.obdarel.wearable.smartband2.achievement.BadgeRecord;
import com.obdarel.wearable.smartband2.cloud.dashboard.CloudDashboardData;
import com.obdarel.wearable.smartband2.cloud.dashboard.DashboardDataDao;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.cloud.workout.CloudWorkoutData;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.ui.activities.CloudSyncDataSettingActivity;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CloudSyncDataUtil {
	/**
	 * Static, so it is shared by every instance; being reentrant, a thread that already holds it
	 * through lock() can call getTotalSyncDataItems without blocking itself.
	 */
	private static Lock syncLock = new ReentrantLock();

	public static void lock() {
		syncLock.lock();
	}

	/**
	 * Returns false at once instead of waiting when another thread holds the lock, so a caller can
	 * skip a sync already in progress.
	 */
	public static boolean tryLock() {
		return syncLock.tryLock();
	}

	/**
	 * Each unlock must match an earlier successful lock or tryLock on the same thread.
	 */
	public static void unlock() {
		syncLock.unlock();
	}

	/**
	 * Pending items loaded by getTotalSyncDataItems. syncDataTcloud sends them in slices of up to
	 * 50, so each list shrinks across calls until it is empty.
	 */
	private List<CloudDashboardData> dashboardInfos = null;
	private List<CloudTimelineData> timelineInfos = null;
	private List<CloudUserHealthInfo> healthInfos = null;

	private List<BadgeRecord> achievementInfos = null;
	private List<CloudWorkoutData> workoutInfos = null;
	private List<CloudUserHealthSummaryInfo> healthSummaryInfos = null;

	/**
	 * Pending items that the query methods return already tied to a request id, asked for with a
	 * limit of 50. When they exist, they are sent ahead of the unbound list of the same kind.
	 */
	private List<CloudDashboardData> dashboardInfosBindWithRequest = null;
	private List<CloudTimelineData> timelineInfosBindWithRequest = null;
	private List<CloudUserHealthInfo> healthInfosBindWithRequest = null;

	/**
	 * Returns 0 without loading anything when ctx is null. Otherwise it replaces all nine lists,
	 * so the state of any earlier pass is discarded.
	 */
	public int getTotalSyncDataItems(Context ctx, boolean bSyncAfterCheck) {
		Logger.info("CloudSyncDataUtil","getTotalSyncDataItems");
		int count = 0;
		if (ctx == null) {
			Logger.info("CloudSyncDataUtil","getTotalSyncDataItems return " + 0);
			return 0;
		}
		// The loads and dashboard filtering run under the shared lock, which the finally block
		// releases even if a query throws.
		lock();
		try {
			// The bound queries take a limit of 50, the same batch size syncDataTcloud uses.
			dashboardInfosBindWithRequest = DashboardDataDao.queryDirtyWithRequestId(ctx.getContentResolver(), 50);
			timelineInfosBindWithRequest = TimelineDataOperations.queryDirtyTimelineDataWithRequestId(ctx.getContentResolver(), 50);
			healthInfosBindWithRequest = HealthDataOperations.selectBoundDirtyHealthInfo(ctx.getContentResolver(), 50);

			dashboardInfos = DashboardDataDao.queryDirty(ctx.getContentResolver());
			timelineInfos = TimelineDataOperations.queryDirtyTimelineData(ctx.getContentResolver());
			healthInfos = HealthDataOperations.selectDirtyHealthInfo(ctx.getContentResolver());

			// Badge, workout and health summary items have no request-bound list, so only one list
			// is kept for each.
			achievementInfos = AchievementUtil.loadDirtyItems(ctx.getContentResolver(), ctx);
			workoutInfos = WorkoutDataOperation.selectDirtyWorkoutData(ctx.getContentResolver(), true);
			healthSummaryInfos = HealthDataOperations.selectDirtyHealthSummaryInfo(ctx.getContentResolver());

			Logger.info("CloudSyncDataUtil","achievementinfos size = " + achievementInfos.size());
			Logger.info("CloudSyncDataUtil","workoutInfos size = " + workoutInfos.size());
			Logger.info("CloudSyncDataUtil","healthSummaryInfos size = " + healthSummaryInfos.size());

			Logger.info("CloudSyncDataUtil","before :dashboardInfosBindWithRequest size = "
							+ dashboardInfosBindWithRequest.size());
			Logger.info("CloudSyncDataUtil","before :dashboardInfos size = "	+ dashboardInfos.size());
			// When bSyncAfterCheck is set, dashboard items whose start time equals that of the
			// latest stored session are held back, but only while the settings screen reports no
			// sync running.
			if (bSyncAfterCheck) {
				List<CloudDashboardData> lastDashboardItem = DashboardDataDao
						.queryLatestSession(ctx.getContentResolver());
				if (lastDashboardItem != null && lastDashboardItem.size() > 0) {
					long lastSyncDashboardTime = lastDashboardItem.get(0)
							.getStartTime();
					Logger.info("CloudSyncDataUtil","lastDashboardItem size = "
							+ lastDashboardItem.size() + " ,"
							+ lastSyncDashboardTime);
					if (!CloudSyncDataSettingActivity.isSyncRunning()) {
						removeDashboardDataByTime(dashboardInfosBindWithRequest,
								lastSyncDashboardTime);
						removeDashboardDataByTime(dashboardInfos,
								lastSyncDashboardTime);
					}
				}
			}
			// Runs after the time filter, so only the dashboard items still in the list are passed
			// on.
			DashboardDataDao.markCloudUpdated(ctx.getContentResolver(), dashboardInfos);
			Logger.info("CloudSyncDataUtil","dashboardInfosBindWithRequest size = "
					+ dashboardInfosBindWithRequest.size());
			Logger.info("CloudSyncDataUtil","dashboardInfos size = "
					+ dashboardInfos.size());

			// The total counts both bound and unbound lists. For example, 10 bound health items
			// plus 120 dashboard items gives 130.
			count += healthInfosBindWithRequest == null ? 0 : healthInfosBindWithRequest.size();
			count += dashboardInfosBindWithRequest == null ? 0 : dashboardInfosBindWithRequest.size();
			count += timelineInfosBindWithRequest == null ? 0 : timelineInfosBindWithRequest.size();
			count += healthInfos == null ? 0 : healthInfos.size();
			count += dashboardInfos == null ? 0 : dashboardInfos.size();
			count += timelineInfos == null ? 0 : timelineInfos.size();
			count += achievementInfos == null ? 0 : achievementInfos.size();
			count += workoutInfos == null ? 0 : workoutInfos.size();
			count += healthSummaryInfos == null ? 0 : healthSummaryInfos.size();
		} finally {
			unlock();
		}
		Logger.info("CloudSyncDataUtil","getTotalSyncDataItems return " + count);
		return count;
	}
	
	/**
	 * Reads only the lists as syncDataTcloud has left them. Before getTotalSyncDataItems has run,
	 * every list is null and the result is false.
	 */
	public boolean isHaveDataToSyncToCloud() {
		int count = 0;
		count += (healthInfosBindWithRequest == null ? 0
				: healthInfosBindWithRequest.size());
		count += (dashboardInfosBindWithRequest == null ? 0
				: dashboardInfosBindWithRequest.size());
		count += (timelineInfosBindWithRequest == null ? 0
				: timelineInfosBindWithRequest.size());
		count += (healthInfos == null ? 0 : healthInfos.size());
		count += (dashboardInfos == null ? 0 : dashboardInfos.size());
		count += (timelineInfos == null ? 0 : timelineInfos.size());
		count += (achievementInfos == null ? 0 : achievementInfos.size());
		count +=(workoutInfos==null?0:workoutInfos.size());
		count += (healthSummaryInfos == null ? 0 : healthSummaryInfos.size());
		Logger.info("CloudSyncDataUtil","isHaveDataToSyncToCloud return " + count);
		return count > 0;
	}

	/**
	 * Sends one batch per call and returns, so the caller must call again until
	 * isHaveDataToSyncToCloud returns false. Nothing is sent if context or handler is null.
	 */
	public void syncDataTcloud(Handler handler, Context context) {
		Logger.info("CloudSyncDataUtil","syncDataTcloud");
		if (context == null || handler == null) {
			Logger.info("CloudSyncDataUtil","ContinueSyncData return nothing");
			return;
		}
		// traffic counters to measure the cost of this sync
		long rxBytesBefore = TrafficStats
				.getUidRxBytes(WelcomeActivity.appUid);
		long txBytesBefore = TrafficStats
				.getUidTxBytes(WelcomeActivity.appUid);
		Logger.info("CloudSyncDataUtil","ContinueSyncData");
		// The kinds are tried in a fixed order: dashboard, timeline, health, badges, workouts,
		// then health summaries. A later kind is sent only once every earlier list is empty.
		if ((dashboardInfosBindWithRequest != null && !dashboardInfosBindWithRequest
				.isEmpty())
				|| (dashboardInfos != null && !dashboardInfos.isEmpty())) {
			Logger.info("CloudSyncDataUtil","syncDataTcloud dashboard");
			List<CloudDashboardData> dashboards = new ArrayList<CloudDashboardData>();
			// A non-empty bound list is sent whole and cleared, which already caps it at 50. The
			// unbound list waits until a later call.
			if (dashboardInfosBindWithRequest != null
					&& !dashboardInfosBindWithRequest.isEmpty()) {
				dashboards.addAll(dashboardInfosBindWithRequest);
				dashboardInfosBindWithRequest.clear();
			} else {
				// For example, with 120 unbound dashboard items, the calls send 50, 50 and then
				// 20.
				if (dashboardInfos.size() >= 50) {
					dashboards.addAll(dashboardInfos.subList(0, 50));
				} else {
					dashboards.addAll(dashboardInfos.subList(0,
							dashboardInfos.size()));
				}

				// Removal from the backing list happens after the slice has been copied into
				// dashboards, so the copy is not affected by the change.
				dashboardInfos.removeAll(dashboards);
			}
			Logger.info("CloudSyncDataUtil","dashboards size" + dashboards.size());
			CloudDashboardRequest.insertDashboards(handler, context, dashboards);
		} else if ((timelineInfosBindWithRequest != null && !timelineInfosBindWithRequest
				.isEmpty())
				|| (timelineInfos != null && !timelineInfos.isEmpty())) {
			Logger.info("CloudSyncDataUtil","syncDataTcloud timeline");
			// Same batching as dashboards: the bound list is sent first and cleared, then the
			// unbound list in slices of at most 50.
			List<CloudTimelineData> timelines = new ArrayList<CloudTimelineData>();
			if (timelineInfosBindWithRequest != null
					&& !timelineInfosBindWithRequest.isEmpty()) {
				timelines.addAll(timelineInfosBindWithRequest);
				timelineInfosBindWithRequest.clear();
			} else {
				if (timelineInfos.size() >= 50) {
					timelines.addAll(timelineInfos.subList(0, 50));
				} else {
					timelines.addAll(timelineInfos.subList(0,
							timelineInfos.size()));
				}
				timelineInfos.removeAll(timelines);
			}
			TimelineRequest.insertTimelines(handler, context, timelines);
		} else if ((healthInfosBindWithRequest != null && !healthInfosBindWithRequest
				.isEmpty())
				|| (healthInfos != null && !healthInfos.isEmpty())) {
			Logger.info("CloudSyncDataUtil","syncDataTcloud health");
			// Health items follow the same two-stage order, bound first and then unbound slices of
			// up to 50.
			List<CloudUserHealthInfo> healths = new ArrayList<CloudUserHealthInfo>();
			if (healthInfosBindWithRequest != null
					&& !healthInfosBindWithRequest.isEmpty()) {
				healths.addAll(healthInfosBindWithRequest);
				healthInfosBindWithRequest.clear();
			} else {
				if (healthInfos.size() >= 50) {
					healths.addAll(healthInfos.subList(0, 50));
				} else {
					healths.addAll(healthInfos.subList(0, healthInfos.size()));
				}
				healthInfos.removeAll(healths);
			}
			CloudUserHealthRequest.insertCloudUserHealthInfo(handler, context,
					healths);
		} else if (achievementInfos != null && !achievementInfos.isEmpty()) {
			Logger.info("CloudSyncDataUtil","syncDataTcloud achievements");
			// From here on, each kind has a single list and is sent in slices of at most 50
			// without a bound stage.
			List<BadgeRecord> achievements = new ArrayList<BadgeRecord>();

			if (achievementInfos.size()>= 50) {
				achievements.addAll(achievementInfos.subList(0, 50));
			} else {
				achievements.addAll(achievementInfos.subList(0,
						achievementInfos.size()));
			}
			achievementInfos.removeAll(achievements);

			// Unlike the other kinds, the badge upload gets the content resolver and context
			// alongside the handler and the batch.
			AchievementSync.uploadAchievements(handler, achievements, context.getContentResolver(),context);
		} else if (workoutInfos != null && !workoutInfos.isEmpty()) {
			Logger.info("CloudSyncDataUtil","syncDataTcloud workout info");
			List<CloudWorkoutData> mCloudWorkoutInfos = new ArrayList<CloudWorkoutData>();
			// For example, 70 workout items go out as 50 and then 20 over two calls.
			if (workoutInfos.size() >= 50) {
				mCloudWorkoutInfos.addAll(workoutInfos.subList(0, 50));
			} else {
				mCloudWorkoutInfos.addAll(workoutInfos.subList(0,workoutInfos.size()));
			}

			workoutInfos.removeAll(mCloudWorkoutInfos);
			CloudWorkoutRequest
					.upload(handler, context, mCloudWorkoutInfos);
		} else if (healthSummaryInfos != null && !healthSummaryInfos.isEmpty()) {
			Logger.info("CloudSyncDataUtil","syncDataTcloud healthSummary info");
			List<CloudUserHealthSummaryInfo> mCloudUserHealthSummaryInfos = new ArrayList<CloudUserHealthSummaryInfo>();
			// Health summaries come last, so they are sent only after every other list is empty.
			if (healthSummaryInfos.size() >= 50) {
				mCloudUserHealthSummaryInfos.addAll(healthSummaryInfos.subList(0, 50));
			} else {
				mCloudUserHealthSummaryInfos.addAll(healthSummaryInfos.subList(0,healthSummaryInfos.size()));
			}

			healthSummaryInfos.removeAll(mCloudUserHealthSummaryInfos);
			CloudUserHealthRequest.insertHealthSummaryInfo(handler, context,
					mCloudUserHealthSummaryInfos);

		}

		// Logs the change in this app's received and sent byte counters since the start of the
		// method, measured against the uid held by WelcomeActivity.
		Logger.info("CloudSyncDataUtil","jdoe add, sync data to cloud, RXByte = "+
				(TrafficStats.getUidRxBytes(WelcomeActivity.appUid)- rxBytesBefore)
			+" TxByte = "+(TrafficStats.getUidTxBytes(WelcomeActivity.appUid)- txBytesBefore));
	}

	/**
	 * Removes, in place, every entry whose start time equals mStartTime. Null or empty lists are
	 * left as they are.
	 */
	private void removeDashboardDataByTime(
			List<CloudDashboardData> cloudDashboardData, long mStartTime) {
		if (cloudDashboardData != null && cloudDashboardData.size() > 0) {
			int size = cloudDashboardData.size();
			List<Integer> removeList = new ArrayList<Integer>();

			// Collects matching indices first, because removing during a forward scan would shift
			// later items. For example, matches at 1 and 3 are removed as 3 and then 1.
			for (int i = 0; i < size; i++) {
				if (cloudDashboardData.get(i).getStartTime() == mStartTime) {
					removeList.add(i);
				}
			}
			if (removeList.size() > 0) {
				// remove from the end so the remaining indices stay valid
				for (int index = removeList.size() - 1; index >= 0; index--) {
					cloudDashboardData.remove(removeList.get(index).intValue());
				}
				Logger.info("CloudSyncDataUtil","removeCloudDashboardDataList removeList size = "
								+ removeList.size());
			}
		}
	}
}
