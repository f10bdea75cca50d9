/*
 * Totals steps, calories, distance and duration per activity type, sleep time per sleep stage, and
 * per-bucket timelines, all from grouped dashboard rows that DashboardDataDao reads for a time
 * range. getInstance keeps one SportSummary per int session in a static SparseArray, and each
 * instance caches its last result lists together with the range they cover. A query reloads under
 * the instance lock only when a static dirty flag is set or the range differs from the cached one;
 * otherwise it returns the cached list. markDirty, a change of user id seen by checkCloudVersion,
 * and clearStale each force the next query to reload. SQLite failures reach callers as
 * SportSummaryException.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.dashboard.CloudDashboardData;
import com.obdarel.wearable.smartband2.cloud.dashboard.DashboardDataDao;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SportSummary {

    private static final String TAG = "SportSum";
    /**
     * Always the application's context from WearableApplication; the constructor ignores its
     * argument, so every query runs against this context.
     */
    private final Context appContext;

    /**
     * Static switch read only by getSportDetails; when false, rows whose action starts with
     * CLIMBING are skipped on the next reload.
     */
    private static boolean climbingEnabled = true;
    /**
     * Last user id seen by checkCloudVersion; a different id marks every cache dirty.
     */
    private static int cloudVersion = 0;
    /**
     * Static dirty flags shared by all sessions. setDirty raises all five together, and each
     * loader clears its own flag only after a successful reload, so a reload by one session clears
     * the flag for the others too.
     */
    private static boolean sportDirty = true;
    private static boolean sleepDirty = true;
    private static boolean healthDirty = true;
    private static boolean timelineDirty = true;
    private static boolean sleepTimelineDirty = true;

    /**
     * Created lazily in getInstance and accessed only from the class-synchronized static methods.
     */
    private static SparseArray<SportSummary> sessions;

    /**
     * Live counters that getMax* compare with the database sums; refreshIfStale zeroes them when
     * lastUpdateMillis is before today's start or the user id has changed.
     */
    private double stepsLive = 0;
    private double caloriesLive = 0;
    private double distanceLive = 0;
    private double durationLive = 0;
    private long lastUpdateMillis = 0;

    /**
     * Guards the item lists and sums. getLock exposes it so callers can hold it while reading the
     * returned lists, which are the internal lists themselves.
     */
    private final Object lock = new Object();

    /**
     * Totals and range from the last getSportDetails reload; the range is the cache key, and
     * clearStale tests it for overlap.
     */
    private double stepsSum = 0;
    private double caloriesSum = 0;
    private double distanceSum = 0;
    private double durationSum = 0;
    private long sportQueryStart = 0;
    private long sportQueryEnd = 0;

    /**
     * Key of the cached activity timeline: style, first bucket start and requested end.
     */
    private int timelineType = 0;
    private long timelineStart = 0;
    private long timelineEnd = 0;

    /**
     * Key of the cached sleep timeline; getSleepTimeline compares style, start and end against it.
     */
    private int sleepTimelineType = 0;
    private long sleepTimelineStart = 0;
    private long sleepTimelineEnd = 0;

    /**
     * Ranges compared by getHealthInfo and getHealthSummary; clearValues resets them to 0.
     */
    private long healthQueryStart = 0;
    private long healthQueryEnd = 0;

    /**
     * Range of the cached sleepItems, checked with a 60-second tolerance on the end.
     */
    private long sleepQueryStart = 0;
    private long sleepQueryEnd = 0;

    /**
     * Cached results are handed out by reference, so a later reload clears and refills the same
     * lists a caller may still hold.
     */
    private final List<SportItem> sportItems = new ArrayList<SportItem>();
    private final List<SleepItem> sleepItems = new ArrayList<SleepItem>();
    private final List<TimeLineItem> timelineItems = new ArrayList<TimeLineItem>();
    private final List<TimeLineItem> sleepTimelineItems = new ArrayList<TimeLineItem>();


    /**
     * Uses session 0.
     */
    public static SportSummary getInstance(Context context) {
        return getInstance(context, 0);
    }

    /**
     * Empties the registry; later getInstance calls build new instances with no cached data.
     * Synchronized on the class, like getInstance.
     */
    public static synchronized void clearAll() {
        if (sessions != null) {
            sessions.clear();
        }
    }

    /**
     * Zeroes the sums and every cached range so that the next query with any non-zero start misses
     * the cache. The item lists, the live counters and the dirty flags are left as they are.
     */
    public void clearValues() {
        Logger.debug(TAG, "clear " + this.sportQueryStart + " " + this.sportQueryEnd);
        this.stepsSum = 0;
        this.caloriesSum = 0;
        this.distanceSum = 0;
        this.durationSum = 0;

        this.sportQueryStart = 0;
        this.sportQueryEnd = 0;

        this.timelineType = 0;
        this.timelineStart = 0;
        this.timelineEnd = 0;

        this.sleepTimelineType = 0;
        this.sleepTimelineStart = 0;
        this.sleepTimelineEnd = 0;

        this.healthQueryStart = 0;
        this.healthQueryEnd = 0;

        this.sleepQueryStart = 0;
        this.sleepQueryEnd = 0;
    }

    /**
     * Returns null for a null context; a non-null context is otherwise unused. A missing session
     * gets a new instance. SparseArray.append behaves like put but is cheaper when the key exceeds
     * all existing keys.
     */
    public synchronized static SportSummary getInstance(Context context, int session) {
        if (context == null) {
            return null;
        }
        if (sessions == null) {
            sessions = new SparseArray<SportSummary>();
        }
        SportSummary result = sessions.get(session);
        if (result == null) {
            result = new SportSummary(context);
            sessions.append(session, result);
        }
        return result;
    }

    /**
     * Resets every session whose cached sport, sleep, timeline or sleep-timeline range overlaps
     * [startTime, endTime], counting touching ends as overlap. Example: cached sport range
     * 1000–5000 and a clear of 4000–9000 give 5000 >= 4000 and 9000 >= 1000, so clearValues runs.
     * Health ranges are not tested.
     */
    public synchronized static void clearStale(long startTime, long endTime) {
        if (sessions == null || sessions.size() == 0) {
            return;
        }
        Logger.debug(TAG, "to clear " + startTime + " " + endTime + " " + sessions.size());
        for (int i = 0; i < sessions.size(); i++) {
            SportSummary sum = sessions.valueAt(i);
            if ((sum.sportQueryEnd >= startTime && endTime >= sum.sportQueryStart)
                    || (sum.sleepQueryEnd >= startTime && endTime >= sum.sleepQueryStart)
                    || (sum.timelineEnd >= startTime && endTime >= sum.timelineStart)
                    || (sum.sleepTimelineEnd >= startTime && endTime >= sum.sleepTimelineStart)) {
                Logger.debug(TAG, "clear  at " + i);
                sum.clearValues();
            } else {
                Logger.debug(TAG, "do not clear " + sum.sportQueryStart + " " + sum.sportQueryEnd);
            }
        }
    }

    /**
     * Raises all five static flags under this instance's lock, so every session reloads on its
     * next query.
     */
    public void markDirty() {
        synchronized (lock) {
            setDirty(true);
        }
    }

    /**
     * Writes static fields, so the change reaches every session. markDirty and checkCloudVersion
     * call it while holding the lock.
     */
    private void setDirty(boolean dirty) {
        sportDirty = dirty;
        sleepDirty = dirty;
        healthDirty = dirty;
        timelineDirty = dirty;
        sleepTimelineDirty = dirty;
        Logger.debug(TAG, "setDirty " + dirty);
    }

    /**
     * Prepares today's data for the getMax* methods. The || short-circuits, so checkCloudVersion
     * runs here only when lastUpdateMillis is not before today's start.
     */
    private void refreshIfStale() throws SportSummaryException {
        synchronized (lock) {
            if (this.lastUpdateMillis < DateTimeUtil.currentDayStart() || !checkCloudVersion()) {
                this.stepsLive = 0;
                this.caloriesLive = 0;
                this.distanceLive = 0;
                this.durationLive = 0;
            }
        }
        // Reloads from the day start to now when flagged, when the cached start is before today,
        // or when the cached end is more than one second old. Example: loaded at 10:00:00.000 and
        // called at 10:00:01.500 gives 1500 > 1000, so it reloads.
        if (sportDirty ||
                this.sportQueryStart < DateTimeUtil.currentDayStart() ||
                System.currentTimeMillis() - this.sportQueryEnd > 1000) {
            // Raising the flag pushes getSportDetails past its own 60-second tolerance; it also
            // marks the sleep, health and timeline caches dirty.
            setDirty(true);
            getSportDetails(appContext, DateTimeUtil.currentDayStart(), System.currentTimeMillis());
        }
    }

    /**
     * Sums one field over the cached sportItems: code 1 is duration, 3 distance, 4 calories and 5
     * steps; any other code yields 0. A null filter takes every item, and otherwise the item's
     * type name must start with the filter's name, so CLIMBING also matches CLIMBING_RUN and
     * CLIMBING_WALK. Example: WALK with 300 steps and RUN with 200 steps, a null filter and code 5
     * give 500.
     */
    private double sumByAction(ActivityType filter, int type) {
        double sum = 0;
        synchronized (lock) {
            for (SportItem it : this.sportItems) {
                if (filter == null || it.actionType.name().startsWith(filter.name())) {
                    switch (type) {
                        case 1:
                            sum += it.duration;
                            break;
                        case 3:
                            sum += it.distance;
                            break;
                        case 4:
                            sum += it.calories;
                            break;
                        case 5:
                            sum += it.steps;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        Logger.debug(TAG, "getActionSum " + filter + " " + sum);
        return sum;
    }

    /**
     * The four *Sum methods pass a null filter, which totals all activity types.
     */
    public double getStepsSum(long startTime, long endTime) throws SportSummaryException {
        return getStepsByAction(startTime, endTime, null);
    }

    public double getCaloriesSum(long startTime, long endTime) throws SportSummaryException {
        return getCaloriesByAction(startTime, endTime, null);
    }

    public double getDistanceSum(long startTime, long endTime) throws SportSummaryException {
        return getDistanceByAction(startTime, endTime, null);
    }

    public double getDurationSum(long startTime, long endTime) throws SportSummaryException {
        return getDurationByAction(startTime, endTime, null);
    }

    /**
     * Reloads or reuses sportItems for the range, then sums; the result reflects whichever range
     * was loaded last.
     */
    public double getStepsByAction(long startTime, long endTime, ActivityType actionType) throws SportSummaryException {
        getSportDetails(this.appContext, startTime, endTime);
        return sumByAction(actionType, 5);
    }

    public double getCaloriesByAction(long startTime, long endTime, ActivityType actionType) throws SportSummaryException {
        getSportDetails(this.appContext, startTime, endTime);
        return sumByAction(actionType, 4);
    }

    public double getDistanceByAction(long startTime, long endTime, ActivityType actionType) throws SportSummaryException {
        getSportDetails(this.appContext, startTime, endTime);
        return sumByAction(actionType, 3);
    }

    public double getDurationByAction(long startTime, long endTime, ActivityType actionType) throws SportSummaryException {
        getSportDetails(this.appContext, startTime, endTime);
        return sumByAction(actionType, 1);
    }

    /**
     * Refreshes today's data, then returns the larger of the live and database values. The same
     * pattern repeats for calories, distance and duration.
     */
    public double getMaxSteps() throws SportSummaryException {
        refreshIfStale();
        return this.stepsLive > this.stepsSum ? this.stepsLive : this.stepsSum;
    }

    public double getMaxCalories() throws SportSummaryException {
        refreshIfStale();
        return this.caloriesLive > this.caloriesSum ? this.caloriesLive : this.caloriesSum;
    }

    public double getMaxDistance() throws SportSummaryException {
        refreshIfStale();
        return this.distanceLive > this.distanceSum ? this.distanceLive : this.distanceSum;
    }

    public double getMaxDuration() throws SportSummaryException {
        refreshIfStale();
        return this.durationLive > this.durationSum ? this.durationLive : this.durationSum;
    }

    /**
     * Returns today at 12:00 once that time has passed, otherwise yesterday at 12:00. Example: at
     * 08:00 it gives yesterday noon; at 15:00 it gives today noon. 12 * 3600 * 1000 is 43,200,000,
     * which fits in an int.
     */
    public static long getHalfDayStart() {
        return System.currentTimeMillis() > DateTimeUtil.todayStartMillis() + 12 * 3600 * 1000 ?
                DateTimeUtil.todayStartMillis() + 12 * 3600 * 1000 :
                DateTimeUtil.todayStartMillis() - 12 * 3600 * 1000;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The window ends at the current time, so getSleepDetails reuses its cache only while the end
     * stays within 60 seconds of the last load.
     */
    public double getTodaySleepSum() throws SportSummaryException {
        return getSleepSum(getHalfDayStart(), now());
    }

    public double getSleepSum(long startTime, long endTime) throws SportSummaryException {
        return getSleepSumByType(startTime, endTime, null);
    }

    /**
     * Reloads or reuses sleepItems for the range, then totals them; a null stage means all asleep
     * stages.
     */
    public double getSleepSumByType(long startTime, long endTime, SleepStage sleepType) throws SportSummaryException {
        getSleepDetails(this.appContext, startTime, endTime);
        return sumSleepByType(sleepType);
    }

    /**
     * With a null filter, sums stages that report isAsleep and are not AWAKE. With a stage given,
     * it sums only items equal to that stage, so AWAKE can be totalled on request. The values come
     * from getSleepDetails, which scales getDurations() by 1000.
     */
    private double sumSleepByType(SleepStage filter) {
        double sum = 0;
        synchronized (lock) {
            for (SleepItem it : this.sleepItems) {
                if (filter == null && it.sleepType.isAsleep() && !it.sleepType.equals(SleepStage.AWAKE)) {
                    sum += it.durationMillis;
                } else {
                    if (filter != null && it.sleepType.equals(filter)) {
                        sum += it.durationMillis;
                    }
                }
            }
        }
        Logger.debug(TAG, "getSleepActionSum " + filter + " " + sum);
        return sum;
    }

    /**
     * Returns false and marks every cache dirty when the user id differs from the last one seen,
     * storing the new id; otherwise returns true. Because the stored id is static, the first
     * session to notice a switch updates it for all sessions.
     */
    private boolean checkCloudVersion() {
        boolean r = true;
        synchronized (lock) {
            if (cloudVersion != CloudRequest.getUserId()) {
                setDirty(true);
                cloudVersion = CloudRequest.getUserId();
                r = false;
            }
        }
        return r;
    }

    /**
     * A cache hit needs a clear flag, the same start, and an end no more than 60 seconds past the
     * cached end; an earlier end also hits, since the difference is then negative. Example: cached
     * end 10:00:00 and requested end 10:00:45 give 45000 <= 60000, so the cached list is returned.
     * Times are passed to the query in whole seconds by integer division.
     */
    public List<SportItem> getSportDetails(Context context, long startTime, long endTime) throws SportSummaryException {
        Logger.debug(TAG, "getSportDetailSummary  startTime:" + startTime + "," + endTime
                + " " + sportDirty + " " + this.sportQueryStart);

        List<CloudDashboardData> gList = null;
        checkCloudVersion();
        if (!sportDirty && this.sportQueryStart == startTime && (endTime - this.sportQueryEnd <= 60 * 1000)) {
            Logger.debug(TAG, "getSportDetailSummary:not need update");
        } else {
            synchronized (lock) {
                String lastError = null;
                // Cleared before the query, so an SQLiteException leaves an empty list and sets
                // sportDirty.
                this.sportItems.clear();
                try {
                    gList = DashboardDataDao.queryGroupByTimeRange(
                            context.getContentResolver(), startTime / 1000, endTime / 1000);
                } catch (SQLiteException e2) {
                    sportDirty = true;
                    throw new SportSummaryException(e2);
                }
                // Any action other than exactly WALK, exactly RUN, or one starting with CLIMBING
                // is turned into UNKNOWN. Rows whose type is missing, disabled or not an exercise
                // are then skipped, and only the last such message survives in lastError.
                for (CloudDashboardData data : gList) {
                    String action = data.getActionType();
                    if (!action.equals(ActivityType.WALK.name())
                            && !action.equals(ActivityType.RUN.name())
                            && !action.startsWith(ActivityType.CLIMBING.name())) {
                        action = ActivityType.UNKNOWN.name();
                    }
                    ActivityType type = ActivityType.fromName(action);
                    if (type == null || !type.isEnabled() || !type.isExercise()) {
                        lastError = "unknown type or not in use " + action;
                        continue;
                    }
                    // Runs after the type checks, so a disabled climbing type is already skipped
                    // above whatever the switch says.
                    if (action.startsWith(ActivityType.CLIMBING.name()) && !climbingEnabled) {
                        continue;
                    }

                    // the last item whose type name starts with this type's name
                    SportItem item = null;
                    // Matching is by prefix, so a plain CLIMBING row adds into an existing
                    // CLIMBING_RUN or CLIMBING_WALK item. A CLIMBING_RUN row does not match a
                    // CLIMBING item.
                    for (SportItem it : this.sportItems) {
                        item = it.actionType.name().startsWith(type.name()) ? it : item;
                    }
                    if (item == null) {
                        item = new SportItem();
                        item.actionType = ActivityType.fromName(action);
                        this.sportItems.add(item);
                    }

                    // Only positive fields are added; zero or negative values add nothing.
                    float addData = 0;
                    addData = data.getSteps() > 0 ? data.getSteps() * 1f : 0;
                    item.steps += addData;
                    addData = data.getCalories() > 0 ? data.getCalories() * 1f : 0;
                    item.calories += addData;
                    addData = data.getDurations() > 0 ? data.getDurations() * 1f : 0;
                    item.duration += addData;
                    addData = data.getDistance() > 0 ? data.getDistance() * 1f : 0;
                    item.distance += addData;
                }
                // Each row's recycle() is called and the list is emptied once its values have been
                // added.
                if (gList != null) {
                    for (CloudDashboardData item : gList) {
                        item.recycle();
                    }
                    gList.clear();
                }

                // Totals are rebuilt from scratch across all items, so they match the current
                // sportItems.
                this.stepsSum = 0;
                this.caloriesSum = 0;
                this.durationSum = 0;
                this.distanceSum = 0;
                for (SportItem item : this.sportItems) {
                    this.stepsSum += item.steps;
                    this.caloriesSum += item.calories;
                    this.durationSum += item.duration;
                    this.distanceSum += item.distance;
                }
                // With zero steps, duration is forced to 0 while calories and distance are kept.
                // Example: items with 0 steps and 600 duration leave durationSum at 0.
                if (this.stepsSum == 0f) {
                    Logger.info(TAG, "mDbStepsSum zero ,set  mDbDurationSum=" + this.durationSum);
                    this.durationSum = 0;
                }

                // The flag and range are recorded only after a successful load; a thrown
                // SQLiteException leaves the old range in place.
                sportDirty = false;
                this.sportQueryStart = startTime;
                this.sportQueryEnd = endTime;
                Logger.debug(TAG, "lastError:" + lastError);
                Logger.debug(TAG, "mDbStepsSum:" + this.stepsSum);
                Logger.debug(TAG, "mDbCaloriesSum:" + this.caloriesSum);
                Logger.debug(TAG, "mDbDurationSum:" + this.durationSum);
                Logger.debug(TAG, "mDbDistanceSum:" + this.distanceSum);
            }
        }
        // Returns the internal list after leaving the lock.
        return this.sportItems;
    }

    /**
     * Reads the same grouped rows as getSportDetails but keeps only rows whose action names a
     * SleepStage. The cache test uses the absolute end difference, so an end more than 60 seconds
     * earlier also reloads.
     */
    public List<SleepItem> getSleepDetails(Context context, long startTime, long endTime) throws SportSummaryException {
        Logger.debug(TAG, "getSleepDetailSummary  startTime:" + startTime + "," + endTime);

        checkCloudVersion();
        if (!sleepDirty && this.sleepQueryStart == startTime && Math.abs(endTime - this.sleepQueryEnd) <= 60 * 1000) {
            Logger.debug(TAG, "getSleepDetailSummary:not need update ");
        } else {
            synchronized (lock) {
                this.sleepItems.clear();
                List<CloudDashboardData> gList = null;

                try {
                    gList = DashboardDataDao.queryGroupByTimeRange
                            (context.getContentResolver(), startTime / 1000, endTime / 1000);
                } catch (SQLiteException e) {
                    sleepDirty = true;
                    throw new SportSummaryException(e);
                }
                // Builds one SleepItem per stage, in the order each stage first appears.
                for (CloudDashboardData item : gList) {
                    SleepStage stage = SleepStage.fromName(item.getActionType());
                    if (stage == null) {
                        continue;
                    }
                    SleepItem sleep = null;
                    for (SleepItem it : this.sleepItems) {
                        sleep = it.sleepType.equals(stage) ? it : sleep;
                    }
                    if (sleep == null) {
                        sleep = new SleepItem();
                        sleep.sleepType = stage;
                        this.sleepItems.add(sleep);
                        Logger.debug(TAG, "new " + sleep.sleepType);
                    }
                    double addData = 0;
                    // Non-positive durations add nothing.
                    addData = item.getDurations() * 1000 > 0 ? item.getDurations() * 1000 : 0;
                    sleep.durationMillis += addData;
                }

                // These are recorded after every row has been added and before the rows are
                // recycled.
                sleepDirty = false;
                sleepQueryStart = startTime;
                sleepQueryEnd = endTime;

                if (gList != null) {
                    for (CloudDashboardData item : gList) {
                        item.recycle();
                    }
                    gList.clear();
                }
            }
        }
        return this.sleepItems;
    }

    /**
     * Passes startTime and endTime through in milliseconds, unlike the dashboard queries, which
     * divide by 1000. The query runs under the instance lock.
     */
    public List<CloudUserHealthInfo> getHealthInfo(Context context, long startTime, long endTime) throws SportSummaryException {
        checkCloudVersion();
        List<CloudUserHealthInfo> result = null;
        if (healthDirty || this.healthQueryStart != startTime
                || Math.abs(endTime - this.healthQueryEnd) > 1000) {
            synchronized (lock) {
                try {
                    result = HealthDataOperations.selectHealthInfo(
                            context.getContentResolver(), startTime, endTime);
                } catch (SQLiteException e2) {
                    throw new SportSummaryException(e2);
                }
            }
        }
        return result;
    }

    /**
     * Uses the same cache test and locking as getHealthInfo, but selects summary rows.
     */
    public List<CloudUserHealthSummaryInfo> getHealthSummary(Context context, long startTime, long endTime) throws SportSummaryException {
        checkCloudVersion();
        List<CloudUserHealthSummaryInfo> result = null;
        if (healthDirty || this.healthQueryStart != startTime
                || Math.abs(endTime - this.healthQueryEnd) > 1000) {
            synchronized (lock) {
                try {
                    result = HealthDataOperations.selectHealthSummaryInfo(
                            context.getContentResolver(), startTime, endTime);
                } catch (SQLiteException e2) {
                    throw new SportSummaryException(e2);
                }
            }
        }
        return result;
    }

    /**
     * Splits the range into count buckets. A one-element deltaParam gives equal widths; a longer
     * one gives bucket i width deltaParam[i] and a start at the running sum of the earlier widths.
     * Example: deltaParam {3600000, 1800000} and count 2 give T..T+3600000 and
     * T+3600000..T+5400000. A count of zero or less returns null before any work.
     */
    public List<TimeLineItem> getSleepTimeline(Context context, int style, long startTime,
                                               long endTime, int count, long[] deltaParam)
            throws SportSummaryException {
        Logger.debug(TAG, "getTimeLineSleepItem  startTime:"
                + DateTimeUtil.formatLogTimestamp(startTime)
                + "," + startTime + "," + endTime + " " + count + " " + deltaParam);

        TimeLineItem item;
        List<CloudDashboardData> gList;
        if (count <= 0) {
            return null;
        }
        checkCloudVersion();
        synchronized (lock) {
            // Rebuilds on a dirty flag, a new style or start, an end that moved more than the
            // first bucket width, or a different count. Example: with deltaParam[0] = 3600000,
            // moving the end by 30 minutes reuses the cache.
            if (sleepTimelineDirty || this.sleepTimelineType != style
                    || this.sleepTimelineStart != startTime
                    || (endTime - this.sleepTimelineEnd > deltaParam[0])
                    || count != this.sleepTimelineItems.size()) {
                this.sleepTimelineItems.clear();
                long deltaOffset = 0;
                long delta = deltaParam[0];
                for (int i = 0; i < count; i++) {
                    if (deltaParam.length == 1) {
                        deltaOffset = i * delta;
                    } else {
                        deltaOffset += (i > 0 ? deltaParam[i - 1] : 0);
                        delta = deltaParam[i];
                    }
                    long start = startTime + deltaOffset;
                    item = new TimeLineItem();
                    item.duration = delta;
                    item.startTime = start;
                    item.items = new ArrayList<ActionItem>();
                    // A bucket starting at or after endTime is added with hasData false and no
                    // items; it is not queried.
                    if (start < endTime) {
                        item.hasData = true;
                        try {
                            // Each bucket gets its own query, in whole seconds.
                            gList = DashboardDataDao.queryGroupByTimeRange(
                                    this.appContext.getContentResolver(), start / 1000, (start + delta) / 1000);
                        } catch (SQLiteException e2) {
                            throw new SportSummaryException(e2);
                        }
                        if (gList != null && gList.size() > 0) {
                            for (int j = 0; j < gList.size() && gList != null; j++) {
                                if (j >= gList.size()) {
                                    break;
                                }
                                CloudDashboardData data = gList.get(j);
                                // The first row whose start in seconds lies outside [start, start
                                // + delta) ends the scan of this bucket's rows.
                                if (data.getStartTime() < start / 1000
                                        || data.getStartTime() >= (start + delta) / 1000) {
                                    break;
                                }

                                SleepStage sleepType = SleepStage.fromName(data.getActionType());
                                // Only stages that are asleep and enabled are charted.
                                if (sleepType == null || !sleepType.isAsleep() || !sleepType.isEnabled()) {
                                    continue;
                                }

                                double addData = 0;
                                addData = data.getDurations();
                                ActionItem actionItem = null;
                                if (item.items.size() > 0) {
                                    for (ActionItem it : item.items) {
                                        // Items are keyed by sleepIndex, which places stages after
                                        // every activity index, so they never share a key with
                                        // actionIndex values and sort after them.
                                        if (it.actionType == sleepIndex(sleepType)) {
                                            actionItem = it;
                                            break;
                                        }
                                    }
                                }
                                if (actionItem == null) {
                                    actionItem = new ActionItem(sleepIndex(sleepType));
                                    actionItem.sleepRank = sleepType.getColor();
                                    item.items.add(actionItem);
                                }
                                // Scaled by 1000 into durationMillis, as getSleepDetails does.
                                actionItem.durationMillis += addData * 1000;
                            }
                            if (gList != null) {
                                for (CloudDashboardData d : gList) {
                                    d.recycle();
                                }
                                gList.clear();
                            }
                        }
                    } else {
                        item.hasData = false;
                    }
                    // Sorted by type index in ascending order.
                    Collections.sort(item.items);
                    this.sleepTimelineItems.add(item);
                }
                // The cache key is written only after every bucket has been built.
                this.sleepTimelineEnd = endTime;
                this.sleepTimelineStart = startTime;
                this.sleepTimelineType = style;
                sleepTimelineDirty = false;
            } else {
                Logger.info(TAG, "getTimeLineSleepItem  not need update, size:"
                        + (this.sleepTimelineItems != null ? this.sleepTimelineItems.size() : 0));
            }

            if (null != null) {
                Logger.error(TAG, "getTimeLineSleepItem Exception:" + null);
            }
            // Hands out the cached list, which is refilled in place on the next rebuild.
            return this.sleepTimelineItems;
        }
    }

    /**
     * Uses the same bucket layout as getSleepTimeline, but groups exercise activity per bucket and
     * merges all climbing variants into one CLIMBING entry. A count of zero or less returns null.
     */
    public List<TimeLineItem> getTimeline(Context context, int style, long startTime, long endTime,
                                          int count, long[] deltaParam) throws SportSummaryException {
        Logger.debug(TAG, "getTimeLineItem  startTime:" +
                DateTimeUtil.formatLogTimestamp(startTime)
                + "," + startTime + "," + endTime + " " + count + " " + Arrays.toString(deltaParam));

        TimeLineItem item;
        List<CloudDashboardData> gList;
        if (count <= 0) {
            return null;
        }
        checkCloudVersion();
        synchronized (lock) {
            if (timelineDirty || this.timelineStart != startTime
                    || (endTime - this.timelineEnd > deltaParam[0])
                    || count != this.timelineItems.size()) {
                this.timelineItems.clear();
                long deltaOffset = 0;
                long delta = deltaParam[0];
                for (int i = 0; i < count; i++) {
                    if (deltaParam.length == 1) {
                        deltaOffset = i * delta;
                    } else {
                        deltaOffset += (i > 0 ? deltaParam[i - 1] : 0);
                        delta = deltaParam[i];
                    }
                    long start = startTime + deltaOffset;
                    item = new TimeLineItem();
                    item.duration = delta;
                    item.startTime = start;
                    item.items = new ArrayList<ActionItem>();
                    if (start < endTime) {
                        item.hasData = true;
                        try {
                            gList = DashboardDataDao.queryGroupByTimeRange(
                                    this.appContext.getContentResolver(), start / 1000, (start + delta) / 1000);
                        } catch (SQLiteException e2) {
                            throw new SportSummaryException(e2);
                        }
                        if (gList != null && gList.size() > 0) {
                            for (int j = 0; j < gList.size(); j++) {
                                CloudDashboardData data = gList.get(j);
                                // Bounds are checked in milliseconds using both the start and the
                                // end of each row, so a row that runs past the bucket ends the
                                // scan. Example: for a 10:00–11:00 bucket, a row from 10:50 to
                                // 11:10 stops it.
                                if (data.getStartTime() * 1000L < start ||
                                        data.getEndTime() * 1000L > start + delta) {
                                    break;
                                }
                                // The type is resolved with the context argument, while the
                                // queries use appContext.
                                ActivityType actionType = ActivityType.fromLocalizedName(context,
                                        data.getActionType());
                                if (actionType == null || !actionType.isExercise()
                                        || !actionType.isEnabled()) {
                                    continue;
                                }

                                double stepsData = 0;
                                stepsData = data.getSteps();
                                double caloriesData = 0;
                                caloriesData = data.getCalories();
                                double durData = 0;
                                durData = data.getDurations();
                                double distanceData = 0;
                                distanceData = data.getDistance();

                                ActionItem actionItem = null;
                                if (item.items.size() > 0) {
                                    for (ActionItem it : item.items) {
                                        // Each bucket keeps one ActionItem per activity, keyed by
                                        // its ordinal.
                                        if (it.actionType == actionIndex(actionType)) {
                                            actionItem = it;
                                            break;
                                        }
                                    }
                                }
                                if (actionItem == null) {
                                    // Rank fields take getColor with the same codes as
                                    // sumByAction: 4 calories, 1 duration, 5 steps and 3 distance.
                                    actionItem = new ActionItem(actionIndex(actionType));
                                    actionItem.calorieRank = actionType.getColor(4);
                                    actionItem.durationRank = actionType.getColor(1);
                                    actionItem.stepRank = actionType.getColor(5);
                                    actionItem.distanceRank = actionType.getColor(3);
                                    actionItem.clampNegatives();
                                    item.items.add(actionItem);
                                }
                                // Raw values are added here without the positive-only filter that
                                // getSportDetails applies.
                                actionItem.steps += stepsData;
                                actionItem.calories += caloriesData;
                                actionItem.duration += durData;
                                actionItem.distance += distanceData;
                            }
                            if (gList != null) {
                                for (CloudDashboardData d : gList) {
                                    d.recycle();
                                }
                                gList.clear();
                            }
                        }
                    } else {
                        item.hasData = false;
                    }

                    // merge all climbing variants into a single CLIMBING item
                    ActionItem climbRun = null;
                    // With at most one item per type, each variable holds that type's only item or
                    // stays null.
                    ActionItem climbWalk = null;
                    ActionItem climb = null;
                    for (ActionItem aitem : item.items) {
                        if (aitem.actionType == actionIndex(ActivityType.CLIMBING_RUN)) {
                            climbRun = aitem;
                        } else if (aitem.actionType == actionIndex(ActivityType.CLIMBING_WALK)) {
                            climbWalk = aitem;
                        }
                        climb = (aitem.actionType == actionIndex(ActivityType.CLIMBING)) ? aitem : climb;
                    }

                    // A CLIMBING entry is added to every bucket, including ones with hasData
                    // false, even when no climbing rows exist. Example: CLIMBING_RUN with 100
                    // steps and CLIMBING_WALK with 50 become one CLIMBING item with 150;
                    // accumulate ignores nulls.
                    ActionItem sumClimb = new ActionItem(actionIndex(ActivityType.CLIMBING));
                    sumClimb.calorieRank = ActivityType.CLIMBING.getColor(4);
                    sumClimb.durationRank = ActivityType.CLIMBING.getColor(1);
                    sumClimb.stepRank = ActivityType.CLIMBING.getColor(5);
                    sumClimb.distanceRank = ActivityType.CLIMBING.getColor(3);

                    sumClimb.accumulate(climbRun);
                    sumClimb.accumulate(climbWalk);
                    sumClimb.accumulate(climb);
                    if (climbRun != null) {
                        item.items.remove(climbRun);
                    }
                    if (climbWalk != null) {
                        item.items.remove(climbWalk);
                    }
                    if (climb != null) {
                        item.items.remove(climb);
                    }
                    // Negative merged totals are raised to 0.
                    sumClimb.clampNegatives();
                    item.items.add(sumClimb);

                    for (ActionItem aitem : item.items) {
                        if (aitem.actionType == actionIndex(ActivityType.WALK)
                                || aitem.actionType == actionIndex(ActivityType.RUN)) {

                        }
                    }

                    // Sorted after the merge, so the CLIMBING entry lands at its ordinal position.
                    Collections.sort(item.items);
                    timelineItems.add(item);
                }
                // The cache key is written only after every bucket has been built.
                this.timelineEnd = endTime;
                this.timelineStart = startTime;
                this.timelineType = style;
                timelineDirty = false;
            } else {
                Logger.info(TAG, "getTimeLineItem not need update, size:"
                        + (this.timelineItems != null ? this.timelineItems.size() : 0));
            }

            if (null != null) {
                Logger.error(TAG, "getTimeLineItem Exception:" + null);
            }
            return timelineItems;
        }
    }

    /**
     * The same object that guards the item lists and sums.
     */
    public Object getLock() {
        return lock;
    }

    /**
     * The context argument is not used; appContext always comes from WearableApplication.
     */
    public SportSummary(Context context) {
        this.appContext = WearableApplication.getInstance().getApplicationContext();
    }

    /**
     * Takes effect on the next getSportDetails reload; cached items keep any climbing totals they
     * already hold.
     */
    public static void setClimbingEnabled(boolean enabled) {
        climbingEnabled = enabled;
    }

    /**
     * Total time for one sleep stage across the loaded range, in the units getSleepDetails scales
     * to.
     */
    public class SleepItem {
        public long durationMillis = 0;
        public SleepStage sleepType;

        public SleepItem() {
            super();
        }
    }

    /**
     * Positive totals for one activity type across the loaded range.
     */
    public class SportItem {
        public ActivityType actionType;
        public double steps = 0;
        public double calories = 0;
        public double distance = 0;
        public double duration = 0;

        public SportItem() {
            super();
        }
    }

    /**
     * One bucket: its start and width in milliseconds, and the per-type items found within it.
     */
    public class TimeLineItem {
        public long startTime;
        public long duration;
        public boolean hasData;

        public List<ActionItem> items = new ArrayList<ActionItem>();

        public TimeLineItem() {
            super();
        }
    }

    /**
     * Uses raw Comparable, so compareTo casts its argument and throws ClassCastException for
     * anything that is not an ActionItem. Items are ordered by type index.
     */
    public class ActionItem implements Comparable {
        public final int actionType;
        public double steps = 0;
        public double calories = 0;
        public double distance = 0;
        public double duration = 0;
        public double durationMillis = 0;

        public int stepRank = 0;
        public int calorieRank = 0;
        public int distanceRank = 0;
        public int durationRank = 0;

        public int sleepRank = 0;

        @Override
        public int compareTo(Object other) {
            return compareByType((ActionItem) other);
        }

        ActionItem(int type) {
            this.actionType = type;
        }

        public int compareByType(ActionItem other) {
            return this.actionType - other.actionType;
        }

        /**
         * A null argument changes nothing; only the numeric totals are added, not the rank fields.
         */
        public void accumulate(ActionItem other) {
            if (other != null) {
                steps += other.steps;
                calories += other.calories;
                distance += other.distance;
                duration += other.duration;
                durationMillis += other.durationMillis;
            }
        }

        /**
         * Each total is checked on its own, and only a negative value is reset to 0.
         */
        public void clampNegatives() {
            if (steps < 0) {
                steps = 0;
            }
            if (calories < 0) {
                calories = 0;
            }
            if (distance < 0) {
                distance = 0;
            }
            if (duration < 0) {
                duration = 0;
            }
            if (durationMillis < 0) {
                durationMillis = 0;
            }
        }

        @Override
        public String toString() {
            return "action =" + actionType + " " + steps + " " + calories + " "
                    + distance + " " + duration + " " + durationMillis;
        }
    }

    /**
     * The enum ordinal, which gives each activity type a unique index from 0.
     */
    public static int actionIndex(ActivityType actionType) {
        return actionType.ordinal() + 0;
    }

    /**
     * The number of activity types, used as the offset where sleep indexes begin.
     */
    public static final int actionTypeCount = ActivityType.values().length;

    /**
     * Example: with N activity types, a stage with ordinal 2 maps to N + 2.
     */
    public static int sleepIndex(SleepStage sleepType) {
        return actionTypeCount + sleepType.ordinal();
    }

    /**
     * A non-static inner class, so each instance holds a reference to the SportSummary that threw
     * it. It wraps the underlying SQLiteException as its cause.
     */
    public class SportSummaryException extends Exception {
        SportSummaryException(Exception prev) {
            super(prev);
        }
    }

    /**
     * Stores the counts, time range, label and flag exactly as passed to the constructor.
     */
    public static class SportRecord {
        public long startMillis;
        public long endMillis;

        public int stepCount = 0;
        public int calorieCount = 0;
        public String label;
        public boolean flagged;

        public SportRecord(int steps, int calories, long startMillis, long endMillis, String label, boolean flagged) {
            this.stepCount = steps;
            this.calorieCount = calories;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.label = label;
            this.flagged = flagged;
        }
    }
}
