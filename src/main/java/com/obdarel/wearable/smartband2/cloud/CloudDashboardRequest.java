/*
 * Syncs activity and sleep summary records between the local provider and the server's dashboard
 * endpoint. For upload, insertDashboards keeps the caller's handler, context and list in static
 * fields. If the first record has no request id, one is fetched first, and responseHandler stamps
 * it on every record before uploadDashboards posts them. The reply then marks the rows not dirty
 * or unbinds their request ids. For download, checkDashboardsByRange fetches one page at a time
 * and stores each page on its own thread, after dropping records whose start time already exists
 * locally. Action names are translated each way by toServerActionType and parseActionType.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obdarel.wearable.smartband2.cloud.dashboard.CloudDashboardData;
import com.obdarel.wearable.smartband2.cloud.dashboard.DashboardDataDao;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.SleepStage;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDashboardRequest {

    private static final String TAG = "CloudDashboardRequest";

    /**
     * Shared by insertDashboards, responseHandler, getRequestId and buildUploadPayload. Each
     * insertDashboards call with a non-empty list replaces it, so a late reply acts on whichever
     * list was stored last.
     */
    private static List<CloudDashboardData> mDashboards = null;
    private static Context context = null;
    private static Handler uiHandler = null;

    /**
     * Only the first record is read, because responseHandler gives every record the same id. A
     * null id is returned as an empty string.
     */
    private static String getRequestId() {
        return mDashboards.get(0).getRequestId() != null ? mDashboards.get(0).getRequestId() : "";
    }

    public static void insertDashboards(Handler handler, Context c,
            List<CloudDashboardData> dashboards) {
        Logger.debug(TAG, "insertCloudDashboardInfoId");
        // Context and handler are stored even when the list is null or empty. In that case nothing
        // is sent and mDashboards keeps its earlier list.
        context = c;
        uiHandler = handler;
        if (null != dashboards && !dashboards.isEmpty()) {
            mDashboards = dashboards;
            Logger.debug(TAG, "mDashboards.get(0).getRequest_id()" + mDashboards.get(0).getRequestId());
            // Only the first record's id picks the path, so the batch is treated as sharing one
            // id.
            if (mDashboards.get(0).getRequestId() == null) {
                // a request id is fetched first; the upload continues in responseHandler
                CloudSessionUtil.fetchRequestId(responseHandler, 62464);
            } else {
                uploadDashboards(uiHandler, context, mDashboards);
            }
        }
    }

    /**
     * Built during class initialization with the no-argument Handler constructor. It is therefore
     * bound to the looper of the thread that first initializes this class, and that thread must
     * have one.
     */
    private static Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "handleMessage what : " + msg.what);
            Logger.debug(TAG, "mDashboards size : " + mDashboards.size());
            try {
                // Only the 62464 reply to fetchRequestId is acted on, and it carries the new id in
                // msg.obj. An empty id or a null context ends the chain without an upload.
                if (62464 == msg.what) {
                    if (context != null && msg.obj != null && !msg.obj.toString().isEmpty()) {
                        // If the first record already has an id, stamping and saving are skipped
                        // and the batch is uploaded as it is.
                        if (mDashboards.get(0).getRequestId() == null) {
                            for (CloudDashboardData data : mDashboards) {
                                data.setRequestId(msg.obj.toString());
                            }
                            // The id is written to the rows on a background thread while the
                            // upload starts at once. The two are not ordered against each other.
                            saveDashboardsAsync(context, mDashboards);
                        }
                        uploadDashboards(uiHandler, context, mDashboards);
                    }
                    Logger.debug(TAG, "handleMessage : " + msg.obj.toString());
                }

            } catch (Exception e) {
                Logger.debug(TAG, e.getMessage());
                e.printStackTrace();
            }

        }

    };

    /**
     * Runs bindRequestId on a new thread, so the caller returns before the rows are written. The
     * list it gets is the same list that is being uploaded.
     */
    private static void saveDashboardsAsync(final Context context, final List<CloudDashboardData> dashboards) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                DashboardDataDao.bindRequestId(context.getContentResolver(), dashboards);
            }
        }).start();
    }

    private static void updateDashboardsAsync(final Context context, final List<CloudDashboardData> dashboards) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                DashboardDataDao.unbindRequestId(context.getContentResolver(), dashboards);
            }
        }).start();
    }

    /**
     * Posts the batch as one JSON body with auth headers, and the reply status picks the outcome.
     * "success" and an invalid_request reply both count as done: the handler gets 63744 with arg2
     * set to the batch size, and the rows are marked not dirty. "fail" sends the same message but
     * unbinds the request ids instead. Any other status is only logged. A null or empty list sends
     * nothing.
     */
    public static void uploadDashboards(final Handler callbackHandler, final Context context, final List<CloudDashboardData> dashboards) {
        Logger.debug(TAG, "insertCloudDashboardInfo");
        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/dashboard_data");
        if (null != dashboards && !dashboards.isEmpty()) {
            JsonMap params = buildUploadPayload(context, dashboards);
            request.setRequestBody(params.toString());
            request.addAuthHeaders();
            HttpRequestTask task = new HttpRequestTask(null) {
                @Override
                protected void onPostExecute(Object response) {
                    deliverResult((String) response);
                }

                @Override
                protected void deliverResult(String result) {
                    try {
                        // A null status makes equals throw NullPointerException. The catch below
                        // only logs it, so the caller gets no message.
                        if (request.getJsonString("status").equals("success")
                                || request.hasInvalidRequestId(result, "invalid_request")) {
                            Logger.debug(TAG, "insertCloudDashboardInfo returen " + result);
                            Logger.debug(TAG, "insertCloudDashboardInfo return success");
                            CloudSessionUtil.fetchLatestUploadTimestamps(null);
                            if (null != callbackHandler) {
                                Logger.debug(TAG, "insertCloudDashboardInfo send msg");
                                callbackHandler.sendMessage(callbackHandler.obtainMessage(63744, 0,
                                        dashboards.size()));
                            }
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    DashboardDataDao.markNotDirty(context.getContentResolver(), dashboards);
                                }
                            }).start();
                        } else if (request.getJsonString("status").equals("fail")) {
                            if (null != callbackHandler) {
                                Logger.debug(TAG, "insertCloudDashboardInfo send msg");
                                callbackHandler.sendMessage(callbackHandler.obtainMessage(63744, 0,
                                        dashboards.size()));
                            }
                            updateDashboardsAsync(context, dashboards);
                            Logger.debug(TAG, "insertCloudDashboardInfo returen " + result);
                        } else {
                            Logger.debug(TAG, "insertCloudDashboardInfo returen " + result);
                        }
                    } catch (NullPointerException e) {
                        Logger.debug(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            };
            task.execute(request);
        } else
            Logger.debug(TAG, "insertCloudDashboardInfo return nothing");
    }

    /**
     * Five activity types get fixed server names, and any other activity type is lower-cased.
     * Sleep stages map AWAKE to "awake", LIGHT to "restless" and DEEP to "fall_asleep". When
     * fromName gives null for both enums, or for any other sleep stage, the result is null and
     * buildUploadPayload skips the record.
     */
    private static String toServerActionType(final String actionType) {
        String action_type = null;
        if (ActivityType.fromName(actionType) instanceof ActivityType) {
            switch (ActivityType.fromName(actionType)) {
                case RUN:
                    action_type = "running";
                    break;
                case WALK:
                    action_type = "walking";
                    break;
                case CLIMBING:
                    action_type = "climbing";
                    break;
                case CLIMBING_RUN:
                    action_type = "climbing_run";
                    break;
                case CLIMBING_WALK:
                    action_type = "climbing_walk";
                    break;
                default:
                    // parseActionType has no reverse entry for these lower-cased names, so such
                    // records are skipped when read back from the server.
                    action_type = actionType.toLowerCase();
                    break;
            }
        } else if (SleepStage.fromName(actionType) instanceof SleepStage) {
            switch (SleepStage.fromName(actionType)) {
                case AWAKE:
                    action_type = "awake";
                    break;
                case LIGHT:
                    action_type = "restless";
                    break;
                case DEEP:
                    action_type = "fall_asleep";
                    break;
                default:
                    break;
            }
        }
        return action_type;
    }

    /**
     * Reverses toServerActionType for its eight fixed names. Any other string, null included,
     * gives null, and dealWithDashboardResult then skips that record.
     */
    private static String parseActionType(final String action_type) {
        String actionType = null;
        if ("running".equals(action_type))
            actionType = ActivityType.RUN.name();
        else if ("walking".equals(action_type))
            actionType = ActivityType.WALK.name();
        else if ("climbing".equals(action_type))
            actionType = ActivityType.CLIMBING.name();
        else if ("climbing_run".equals(action_type))
            actionType = ActivityType.CLIMBING_RUN.name();
        else if ("climbing_walk".equals(action_type))
            actionType = ActivityType.CLIMBING_WALK.name();
        else if ("awake".equals(action_type))
            actionType = SleepStage.AWAKE.name();
        else if ("restless".equals(action_type))
            actionType = SleepStage.LIGHT.name();
        else if ("fall_asleep".equals(action_type))
            actionType = SleepStage.DEEP.name();

        return actionType;
    }

    /**
     * Each record with a mappable action type becomes an object put under "dashboard_data". The
     * device MAC address and the request id are added after the loop. Records that
     * toServerActionType maps to null are left out without error.
     */
    private static JsonMap buildUploadPayload(final Context context, final List<CloudDashboardData> dashboards) {

        JsonMap dashboardData = new JsonMap();
        for (CloudDashboardData item : dashboards) {
            if (toServerActionType(item.getActionType()) != null) {
                JsonMap action = new JsonMap();
                action.put("start_time", item.getStartTime());
                action.put("end_time", item.getEndTime());
                action.put("timezone", item.getTimezone());
                action.put("daylight_saving_time", item.isDaylightSavingTime());
                action.put("total_calories", item.getCalories());
                action.put("total_distance", item.getDistance());
                action.put("total_duration", item.getDurations());
                action.put("total_steps", item.getSteps());
                action.put("action_type", toServerActionType(item.getActionType()));
                action.put("xinfo_1", item.getXinfo1());
                action.put("xinfo_2", item.getXinfo2());
                action.put("xinfo_3", item.getXinfo3());
                action.put("xinfo_4", item.getXinfo4());
                dashboardData.put("dashboard_data", action);
            }
        }
        dashboardData.put("mac_address", NetworkUtil.getMacAddress(context));
        // getRequestId reads the static list, not the list passed in. A direct uploadDashboards
        // call therefore sends the id of whatever batch insertDashboards stored last.
        dashboardData.put("request_id", getRequestId());

        return dashboardData;
    }

    /**
     * Downloads records between startTime and endTime, 100 per page, and calls itself for the next
     * page until the server's total is covered. Each chain sends the handler 61604 at most once:
     * after the last page is stored, or at once on a non-success status or a parse error.
     */
    public static void checkDashboardsByRange(final Handler uiHandler, final ContentResolver resolver,
            final long startTime, final long endTime,
            final int pageId) {
        Logger.debug(TAG, "checkCloudDashboardInfoByStartEnd pageId = " + pageId);

        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/dashboard_data");
        request.setPathSuffix("?page=" + pageId + "&page_size=100" + "&start_time=" + startTime
                + "&end_time=" + endTime);
        request.addAuthHeaders();
        PooledHttpRequestTask pooltask = new PooledHttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object response) {
                deliverResult((String) response);
            }

            @Override
            protected void deliverResult(String result) {

                // Storing runs on its own thread, apart from the paging. The final page's 61604
                // waits until that page's rows are inserted.
                final Thread storeThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        dealWithDashboardResult(resolver, request, result, startTime, endTime);
                    }
                });
                // Started before the status is checked, so every page is handed to storage
                // whatever happens to the paging. dealWithDashboardResult itself ignores
                // non-success replies.
                storeThread.start();

                try {
                    if (request.getJsonString("status").equals("success")) {
                        JSONObject resultJson = new JSONObject(result);
                        Logger.debug(TAG, "total = " + resultJson.getInt("total"));
                        // pages hold 100 entries; request the next page while more remain
                        if (pageId * 100 < resultJson.getInt("total")) {
                            // Example with total 250, starting at page 1: page 1 asks for page 2
                            // (100 < 250), page 2 asks for page 3 (200 < 250), and page 3 stops
                            // (300 is not below 250).
                            checkDashboardsByRange(uiHandler, resolver, startTime, endTime,
                                    pageId + 1);
                        } else {
                            if (uiHandler != null) {
                                Logger.info(TAG, "send msg complete");
                                // Only this last page's store thread is awaited. Store threads
                                // from earlier pages are not joined.
                                CloudRequest.sendWhenStored(storeThread, uiHandler, 61604);
                            }
                            Logger.info(TAG, "return ok");
                        }
                    } else {
                        if (uiHandler != null) {
                            Logger.info(TAG, "send msg complete");
                            // Sent at once without waiting for storeThread, which stores nothing
                            // for a non-success reply.
                            uiHandler.sendEmptyMessage(61604);
                        }
                        Logger.debug(TAG, "checkCloudDashboardInfoByStartEnd returen " + result);
                    }
                } catch (NullPointerException e) {
                    // A failure here ends the paging. Pages already requested keep storing on
                    // their own threads.
                    if (uiHandler != null) {
                        Logger.info(TAG, "send msg complete");
                        uiHandler.sendEmptyMessage(61604);
                    }
                    Logger.debug(TAG, e.getMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    if (uiHandler != null) {
                        Logger.info(TAG, "send msg complete");
                        uiHandler.sendEmptyMessage(61604);
                    }
                    Logger.debug(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }

        };
        pooltask.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
    }

    /**
     * Local non-dirty rows in the range are read first, and only their start times are kept. This
     * query runs even when the reply is not "success", but records are parsed and inserted only on
     * "success".
     */
    private static void dealWithDashboardResult(ContentResolver resolver, CloudRequest request,
            String result, long startTime, long endTime) {
        List<CloudDashboardData> dashboards = new ArrayList<CloudDashboardData>();
        List<CloudDashboardData> localDashboards = DashboardDataDao.queryUndirtyInRange(resolver, startTime, endTime);
        List<Long> localDashboardStartTimes = new ArrayList<Long>();
        for (CloudDashboardData item : localDashboards) {
            localDashboardStartTimes.add(item.getStartTime());
        }

        try {
            // Holds the id of the last record read, for logging. When a record fails before its id
            // is read, the log shows the previous record's id, or -1.
            long id = -1;
            if (request.getJsonString("status").equals("success")) {
                Logger.debug(TAG, "dealWithTimelineJsonResult success");
                try {
                    JSONObject jObject = new JSONObject(result);
                    JSONArray jArrayDashboardData = jObject.getJSONArray("dashboard_data");

                    for (int i = 0; i < jArrayDashboardData.length(); i++) {
                        JSONObject jsonDashboard = jArrayDashboardData.getJSONObject(i);
                        try {
                            if (parseActionType(jsonDashboard.getString("action_type")) != null) {

                                id = jsonDashboard.getLong("id");
                                CloudDashboardData dashboard = CloudDashboardData.obtain();
                                dashboard.setActionType(parseActionType(jsonDashboard.getString("action_type")));
                                dashboard.setStartTime(jsonDashboard.getLong("start_time"));
                                dashboard.setEndTime(jsonDashboard.getLong("end_time"));
                                dashboard.setTimezone((float) jsonDashboard.getDouble("timezone"));
                                dashboard.setDaylightSavingTime(jsonDashboard.getBoolean("daylight_saving_time"));
                                dashboard.setSteps(jsonDashboard.getInt("total_steps"));
                                dashboard.setCalories(jsonDashboard.getInt("total_calories"));
                                dashboard.setDistance((float) jsonDashboard.getDouble("total_distance"));
                                dashboard.setDurations(jsonDashboard.getInt("total_duration"));
                                dashboard.setXinfo1(jsonDashboard.getLong("xinfo_1"));
                                dashboard.setXinfo2(jsonDashboard.getLong("xinfo_2"));
                                dashboard.setXinfo3(jsonDashboard.getString("xinfo_3"));
                                dashboard.setXinfo4(jsonDashboard.getString("xinfo_4"));
                                // The current user id from CloudRequest is set here; the reply
                                // gives no user id.
                                dashboard.setUserId(CloudRequest.getUserId());
                                dashboards.add(dashboard);
                            }
                        } catch (JSONException e) {
                            // A record that lacks a field is skipped alone; the rest of the page is stored.
                            Logger.debug(TAG, "cloud error id : " + id);
                        }
                    }

                    Logger.debug(TAG, "dealWithTimelineJsonResult dashboards size is  = "
                            + dashboards.size());

                    // skip entries whose start time already exists locally
                    List<CloudDashboardData> duplicationList = new ArrayList<CloudDashboardData>();
                    for (CloudDashboardData item : dashboards) {
                        // Example: local start times 1000 and 2000 and a page holding 1000 and
                        // 1500 leave only 1500. Records repeated inside the same page are not
                        // compared with each other.
                        if (localDashboardStartTimes.contains(item.getStartTime())) {
                            duplicationList.add(item);
                        }
                    }
                    dashboards.removeAll(duplicationList);

                    Logger.debug(TAG, "InsertToLocal_db dashboards resize is  = " + dashboards.size());
                    // Reached only when the reply and its dashboard_data array both parse. A
                    // missing array is caught below, and nothing is inserted.
                    DashboardDataDao.insertDashboardDataBatch(resolver, dashboards, false);

                } catch (JSONException e) {
                    Logger.debug(TAG, "cloud error id : " + id);
                    Logger.debug(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            Logger.debug(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

}
