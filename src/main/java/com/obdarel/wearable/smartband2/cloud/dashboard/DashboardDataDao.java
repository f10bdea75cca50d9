/*
 * Static entry points for the dashboard table, built on CloudDashboardData's resolver helpers,
 * which add the current user filter to every selection used here. The selections describe a sync
 * cycle. Rows are inserted with a chosen dirty flag, and queryDirty picks dirty rows that have no
 * request id. bindRequestId tags those rows, queryDirtyWithRequestId finds tagged rows that are
 * still dirty, and markNotDirty or unbindRequestId finish or release them. The four bulk update
 * methods split their id lists into chunks of at most 100 and add up the counts. A null resolver
 * gives null, 0 or false rather than a resolver call.
 */
package com.obdarel.wearable.smartband2.cloud.dashboard;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DashboardDataDao implements CloudProviderContract.DashboardTable {
    private static final String TAG = "DashboardDataOprationInterface";
    /**
     * Off by default, so the debug-only logs in the two time-range queries and in updateOne are
     * skipped.
     */
    private static boolean debugLog = false;

    /**
     * Both ends of the range are inclusive. This method and queryGroupByTimeRange are synchronized
     * on the class, so the two never run at the same time; the other methods are not synchronized.
     */
    public static synchronized List<CloudDashboardData> queryByTimeRange(
            ContentResolver contentResolver, long startTime, long endTime) {
        if (null == contentResolver) {
            return null;
        }
        if (debugLog) {
            Logger.debug(TAG,
                    "dashboard_table selectDashboardData startTime:" + startTime + ", endTime:"
                            + endTime);
        }
        return CloudDashboardData.queryList(contentResolver,
                "(start_time>=?1 AND start_time<=?2)",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                "start_time ASC");
    }

    /**
     * Unlike queryByTimeRange, the end is exclusive here. Returns one row per action type with
     * summed steps, calories, distance and durations. The trailing space in the selection sends it
     * down the else branch of the user wrapping, which builds the same text.
     */
    public static synchronized List<CloudDashboardData> queryGroupByTimeRange(
            ContentResolver contentResolver, long startTime, long endTime) {
        if (null == contentResolver) {
            return null;
        }
        if (debugLog) {
            Logger.debug(TAG,
                    "dashboard_table selectDashboardDataGroup startTime:" + startTime + ", endTime:"
                            + endTime);
        }
        return CloudDashboardData.queryGroupedByActionType(contentResolver,
                "(start_time>=?1 AND start_time<?2) ",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                "start_time ASC ");
    }

    /**
     * Passes a null selection, which the helper ignores. The DESC order is what puts the newest
     * session's rows first.
     */
    public static List<CloudDashboardData> queryLatestSession(ContentResolver contentResolver) {
        List<CloudDashboardData> retList = null;
        if (contentResolver != null) {
            retList = CloudDashboardData.queryLatestSession(contentResolver,
                    null, null, "start_time DESC");
        }
        return retList;
    }

    /**
     * Overwrites the dirty flag on each object in the caller's list, then does one bulk insert. A
     * null or empty list returns 0 and leaves everything untouched.
     */
    public static long insertWithDirtyFlag(ContentResolver resolver, List<CloudDashboardData>
            dashboardDatas, boolean dirty) {
        long res = 0;
        if (null == dashboardDatas || 0 == dashboardDatas.size()) {
            return res;
        }

        for (CloudDashboardData data : dashboardDatas) {
            data.setDirty(dirty);
        }

        res = bulkInsert(resolver, dashboardDatas);

        return res;
    }

    public static long bulkInsert(ContentResolver resolver,
                                  List<CloudDashboardData> dashboardDatas) {
        long res = 0;
        if ((null == resolver) || (null == dashboardDatas) || (0 == dashboardDatas.size())) {
            return res;
        }

        res = CloudDashboardData.bulkInsert(resolver, dashboardDatas);
        return res;
    }

    /**
     * Inserts rows one by one instead of in bulk, so each object gets its id back. Rows with
     * startTime below 1000 are skipped and leave no entry, so returned positions match input
     * positions only when nothing is skipped. Each kept row gets request_id set to the current
     * millisecond time as text, so dirty rows from here show up in queryDirtyWithRequestId, not
     * queryDirty. An id that is not positive is recorded as -1, and an empty input gives an empty
     * list.
     */
    public static List<Long> insertDashboardDataBatch(
            ContentResolver resolver, List<CloudDashboardData> dashboardDatas, boolean dirty) {
        Logger.info(TAG, "dashboard_table" + "bulkInsertDashboardData dirty:" + dirty);
        if ((null == resolver) || (null == dashboardDatas)) {
            return null;
        }

        List<Long> insertedIds = new ArrayList<>();
        for (CloudDashboardData data : dashboardDatas) {
            if (data.getStartTime() >= 1000L) {
                data.setDirty(dirty);
                data.setRequestId(String.valueOf(System.currentTimeMillis()));

                CloudDashboardData.insert(resolver, data);
                if (data.getId() > 0) {
                    insertedIds.add(data.getId());
                } else {
                    insertedIds.add((long) -1);
                }
            }
        }
        return insertedIds;
    }

    /**
     * Finds rows still waiting to be sent: dirty, not yet bound to a request, and with start_time
     * above 1000.
     */
    public static List<CloudDashboardData> queryDirty(
            ContentResolver contentResolver) {
        Logger.info(TAG, "dashboard_table selectDirtyDashboardData");
        List<CloudDashboardData> retList = null;
        if (contentResolver != null) {
            retList = CloudDashboardData.queryList(contentResolver,
                    "(dirty=? AND request_id IS NULL AND start_time>1000)",
                    new String[]{String.valueOf(1)}, null);
        }
        return retList;
    }

    /**
     * The limit is appended to the sort order text: a limit of 20 gives "start_time DESC LIMIT
     * 20". A limit of 0 or less returns null without querying.
     */
    public static List<CloudDashboardData> queryDirtyWithRequestId(
            ContentResolver contentResolver, int limit) {
        Logger.info(TAG, "dashboard_table selectDirtyDashboardDataWithBindRequestId");
        List<CloudDashboardData> retList = null;
        if (contentResolver != null && limit > 0) {
            retList = CloudDashboardData.queryList(contentResolver,
                    "(dirty=? AND request_id IS NOT NULL AND start_time>1000)",
                    new String[]{String.valueOf(1)},
                    "start_time DESC LIMIT " + limit);
        }
        return retList;
    }

    /**
     * Sets dirty to false on the listed rows by id, working in chunks of 100. For example, 250
     * rows give updates of 100, 100 and 50. Each chunk's selection is "(_id=?) OR (_id=?) ...",
     * with one argument per id, and updateWhere then wraps it with the user filter. Returns the
     * summed counts.
     */
    public static long markNotDirty(ContentResolver resolver,
                                    List<CloudDashboardData> wtDatas) {
        long res = 0;
        if ((null == resolver) || (null == wtDatas) || (0 == wtDatas.size())) {
            return res;
        }

        int count = 0;
        int processed = 0;
        while (processed < wtDatas.size()) {
            final StringBuffer sb = new StringBuffer();
            if ((wtDatas.size() - processed) > 100) {
                count = 100;
            } else {
                count = wtDatas.size() - processed;
            }

            final String[] ids = new String[count];
            for (int i = 0; i < count; i++) {
                sb.append("(_id=?)");
                if (i != count - 1) {
                    sb.append(" OR ");
                }
                ids[i] = String.valueOf(wtDatas.get(processed + i).getId());
            }

            final ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("dirty", false);

            res += CloudDashboardData.updateWhere(resolver, valuesToUpdate, sb.toString(), ids);
            processed = processed + count;
            sb.setLength(0);
        }

        Logger.info(TAG, "dashboard_table " + "bulkUpdateDashboardDataToNotDirty res:" + res);
        return res;
    }

    /**
     * Uses the same chunking as markNotDirty, but sets xinfo1 to 1 and leaves dirty unchanged.
     */
    public static long markCloudUpdated(ContentResolver resolver, List<CloudDashboardData> wtDatas) {
        long res = 0;
        if ((null == resolver) || (null == wtDatas) || (0 == wtDatas.size())) {
            return res;
        }

        int count = 0;
        int processed = 0;
        while (processed < wtDatas.size()) {
            final StringBuffer sb = new StringBuffer();
            if ((wtDatas.size() - processed) > 100) {
                count = 100;
            } else {
                count = wtDatas.size() - processed;
            }

            final String[] ids = new String[count];
            for (int i = 0; i < count; i++) {
                sb.append("(_id=?)");
                if (i != count - 1) {
                    sb.append(" OR ");
                }
                ids[i] = String.valueOf(wtDatas.get(processed + i).getId());
            }

            final ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put("xinfo1", 1);

            res += CloudDashboardData.updateWhere(resolver, valuesToUpdate, sb.toString(), ids);
            processed = processed + count;
            sb.setLength(0);
        }

        Logger.info(TAG, "dashboard_table " + "bulkUpdateDashboardDataToUpdateCloudState res:" + res
                + " wtDatas size = " + wtDatas.size());
        return res;
    }

    /**
     * Same batching, setting request_id to CloudRequest.requestId, one value for every row. Bound
     * rows drop out of queryDirty and, while still dirty, appear in queryDirtyWithRequestId.
     */
    public static long bindRequestId(ContentResolver resolver,
                                     List<CloudDashboardData> wtDatas) {
        long res = 0;
        if ((null == resolver) || (null == wtDatas) || (0 == wtDatas.size())) {
            return res;
        }

        int count = 0;
        int processed = 0;
        while (processed < wtDatas.size()) {
            final StringBuffer sb = new StringBuffer();
            if ((wtDatas.size() - processed) > 100) {
                count = 100;
            } else {
                count = wtDatas.size() - processed;
            }

            final String[] ids = new String[count];
            for (int i = 0; i < count; i++) {
                sb.append("(_id=?)");
                if (i != count - 1) {
                    sb.append(" OR ");
                }
                ids[i] = String.valueOf(wtDatas.get(processed + i).getId());
            }

            final ContentValues valuesToUpdate = new ContentValues();
            // CloudRequest.requestId is read again for each chunk.
            valuesToUpdate.put("request_id", CloudRequest.requestId);

            res += CloudDashboardData.updateWhere(resolver, valuesToUpdate, sb.toString(), ids);
            processed = processed + count;
            sb.setLength(0);
        }

        Logger.info(TAG, "dashboard_table " + "bulkUpdateDashboardDataBindRequestId res:" + res
                + " wtDatas size = " + wtDatas.size());
        return res;
    }

    /**
     * Uses the same chunking and clears request_id to NULL, so rows that are still dirty match
     * queryDirty again.
     */
    public static long unbindRequestId(ContentResolver resolver,
                                       List<CloudDashboardData> wtDatas) {
        long res = 0;
        if ((null == resolver) || (null == wtDatas) || (0 == wtDatas.size())) {
            return res;
        }

        int count = 0;
        int processed = 0;
        while (processed < wtDatas.size()) {
            final StringBuffer sb = new StringBuffer();
            if ((wtDatas.size() - processed) > 100) {
                count = 100;
            } else {
                count = wtDatas.size() - processed;
            }

            final String[] ids = new String[count];
            for (int i = 0; i < count; i++) {
                sb.append("(_id=?)");
                if (i != count - 1) {
                    sb.append(" OR ");
                }
                ids[i] = String.valueOf(wtDatas.get(processed + i).getId());
            }

            final ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.putNull("request_id");

            res += CloudDashboardData.updateWhere(resolver, valuesToUpdate, sb.toString(), ids);
            processed = processed + count;
            sb.setLength(0);
        }

        Logger.info(TAG, "dashboard_table " + "bulkUpdateDashboardDataBindRequestId res:" + res
                + "wtDatas size = " + wtDatas.size());
        return res;
    }

    /**
     * Returns clean rows with start_time in [startTime, endTime). ?1, ?2 and ?3 bind to the three
     * arguments in order.
     */
    public static List<CloudDashboardData> queryUndirtyInRange(ContentResolver contentResolver,
                                                               long startTime, long endTime) {
        Logger.verbose(TAG, "dashboard_table " + "selectUndirtyDashboardDatas");
        List<CloudDashboardData> retDatas = null;
        if (null != contentResolver) {
            retDatas = CloudDashboardData.queryList(contentResolver,
                    "(dirty=?1 AND start_time>=?2 AND start_time<?3)",
                    new String[]{String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)},
                    null);
        }
        return retDatas;
    }

    /**
     * Returns 0 for a null resolver. Otherwise it returns the result of CloudDashboardData.update:
     * the id, or -1 when the object has no id or the update did not change exactly one row.
     */
    public static long updateOne(ContentResolver contentResolver, CloudDashboardData wtData) {
        if (null == contentResolver) {
            return 0;
        }
        long res = CloudDashboardData.update(contentResolver, wtData);
        if (debugLog) {
            Logger.verbose(TAG, "dashboard_table " + "updateDashboardData, res:" + res);
        }
        return res;
    }

    /**
     * Deletes the current user's rows with start_time in [startTime, endTime). Returns true
     * whenever a resolver is given, however many rows were deleted.
     */
    public static boolean deleteInRange(ContentResolver contentResolver, long startTime, long endTime) {
        Logger.info(TAG, "dashboard_table[DELETE] deleteDashboardDatas [" + startTime + " => "
                + endTime + "]");
        if (null == contentResolver) {
            return false;
        }
        CloudDashboardData.deleteWhere(contentResolver,
                "(start_time>=?1 AND start_time<?2)", new String[]{String.valueOf(startTime),
                        String.valueOf(endTime)});
        return true;
    }

}
