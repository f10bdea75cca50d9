/*
 * Syncs health readings and heart summaries between the local store and a cloud service over HTTP:
 * it uploads dirty entries, pulls stored entries back page by page, and sends cloud deletions.
 * Uploading readings takes two steps. insertCloudUserHealthInfo saves its arguments in static
 * fields and fetches a request id when the first entry lacks one; resultHandler then binds that id
 * to every entry before uploadHealthInfos sends them. Each pull parses one page on its own thread
 * while the next page is requested, drops records whose check time already exists locally, and
 * signals the caller's Handler when the last page ends. Database work runs on separate threads.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the pending upload state below is one slot shared by every caller. A
 * second insertCloudUserHealthInfo call made before the request id arrives replaces the first
 * call's list, handler and context.
 */
public class CloudUserHealthRequest {
    /**
     * Context saved by the latest insertCloudUserHealthInfo call. resultHandler skips the upload
     * while this is null, which it is until that method has run once.
     */
    private static Context appContext = null;
    /**
     * Handler of the latest insertCloudUserHealthInfo caller. resultHandler passes it on to
     * uploadHealthInfos, so the upload result reaches the caller that started the id fetch.
     */
    private static Handler callerHandler = null;
    /**
     * Entries waiting for a request id. It is set only for a non-empty list, and getRequestId
     * reads its first element when the upload body is built.
     */
    private static List<CloudUserHealthInfo> pendingHealthInfos = null;

    /**
     * Persists the id just set on each entry, on a fresh thread so the Handler's thread is not
     * blocked. It is not ordered with the upload that resultHandler starts right after, so the
     * upload may finish first.
     */
    private static void updateLocalHealthInfos(final Context context,
            final List<CloudUserHealthInfo> healthInfos) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HealthDataOperations.bulkUpdateHealthInfoBindWithRequestId(context
                        .getContentResolver(), healthInfos);
            }
        }).start();
    }

    /**
     * Called after the server answers fail, on a fresh thread, with the same entries that were
     * sent. Unlike the success path, the entries are not marked not dirty.
     */
    private static void unbindLocalHealthInfos(final Context context,
            final List<CloudUserHealthInfo> healthInfos) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HealthDataOperations.bulkUnbindHealthInfoRequestId(context
                        .getContentResolver(), healthInfos);
            }
        }).start();
    }

    /**
     * Entry point for uploading readings. The first entry decides the path: with no request id,
     * the upload waits for a fetched id; otherwise it starts at once. Context and handler are
     * stored before the empty check, so a null or empty list still replaces them but sends
     * nothing.
     */
    public static void insertCloudUserHealthInfo(final Handler handler, Context context,
            List<CloudUserHealthInfo> healthInfos) {
        Logger.log("CloudUserHealthRequest", "insertCloudUserHealthInfoId");
        appContext = context;
        callerHandler = handler;
        if (healthInfos == null || healthInfos.isEmpty()) {
            return;
        }
        pendingHealthInfos = healthInfos;
        // Only the first entry is checked, so the list is treated as sharing one request id.
        // resultHandler likewise binds every entry when the first one lacks an id.
        if (pendingHealthInfos.get(0).getRequestId() == null) {
            // A request id is fetched first; resultHandler continues the upload
            CloudSessionUtil.fetchRequestId(resultHandler, 62498);
        } else {
            uploadHealthInfos(callerHandler, appContext, pendingHealthInfos);
        }
    }

    /**
     * Returns the first pending entry's id, or an empty string when it has none. It reads the
     * static list, not the list given to buildHealthInfoParams, so both must be the same list;
     * both callers of uploadHealthInfos pass pendingHealthInfos.
     */
    private static String getRequestId() {
        return pendingHealthInfos.get(0).getRequestId() != null ? pendingHealthInfos.get(0)
                .getRequestId() : "";
    }

    @SuppressWarnings("deprecation")
    private static void uploadHealthInfos(final Handler handler, final Context context,
            final List<CloudUserHealthInfo> healthInfos) {
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.PUT, "/api/health_index");
        // A null or empty list only logs: no body is built, no task starts and the caller gets no
        // message.
        if (healthInfos != null && !healthInfos.isEmpty()) {
            // The body holds every entry plus the device MAC address and the request id; see
            // buildHealthInfoParams.
            request.setRequestBody(buildHealthInfoParams(context, healthInfos).toString());
            request.addAuthHeaders();
            new HttpRequestTask(null) {
                @Override
                protected void onPostExecute(Object result) {
                    // Hands the raw response text to deliverResult, which decides the outcome by
                    // the status that request parsed.
                    deliverResult((String) result);
                }

                @Override
                protected void deliverResult(String result) {
                    try {
                        // A reply that hasInvalidRequestId flags as an invalid request takes the
                        // success path too: timestamps are refreshed, the caller is told, and the
                        // entries are marked not dirty.
                        if (request.getJsonString("status").equals("success")
                                || request.hasInvalidRequestId(result, "invalid_request")) {
                            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthInfo return success");
                            // Asks CloudSessionUtil to refresh the latest upload timestamps, with
                            // no handler to notify.
                            CloudSessionUtil.fetchLatestUploadTimestamps(null);
                            if (handler != null) {
                                Logger.log("CloudUserHealthRequest", "insertCloudUserHealthInfo send msg");
                                // arg1 is 0 and arg2 is the number of entries sent, e.g. 12 for a
                                // 12-entry upload. The fail branch sends the same what and counts,
                                // so the message alone does not tell success from fail.
                                handler.sendMessage(handler.obtainMessage(63744,
                                        0, healthInfos.size()));
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Marking runs on its own thread after the message is sent, so
                                    // the caller may receive the message before the rows are
                                    // updated.
                                    HealthDataOperations.bulkUpdateHealthInfoToNotDirty(
                                            context.getContentResolver(), healthInfos);
                                }
                            }).start();
                        } else if (request.getJsonString("status").equals("fail")) {
                            // A fail status still sends the caller the same message. The entries
                            // then have their request id unbound instead of being marked not
                            // dirty.
                            if (handler != null) {
                                Logger.log("CloudUserHealthRequest", "insertCloudUserHealthInfo send msg");
                                handler.sendMessage(handler.obtainMessage(63744,
                                        0, healthInfos.size()));
                            }
                            unbindLocalHealthInfos(context, healthInfos);
                            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthInfo return " + result);
                        } else {
                            // Any other status only logs, and the caller receives no message in
                            // this case.
                            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthInfo return " + result);
                        }
                    } catch (NullPointerException e) {
                        // A NullPointerException while reading the status or using the entries is
                        // logged, and the caller gets no message.
                        Logger.log("CloudUserHealthRequest", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }.execute(request);
        } else {
            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthInfo return nothing");
        }
    }

    // Receives the fetched request id, binds it to the pending entries and uploads them
    private static Handler resultHandler = new Handler() {
        // A no-argument Handler binds to the Looper of the thread that initializes this class, so
        // messages from fetchRequestId are handled there. That thread must have a Looper when the
        // class first loads.
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            Logger.log("CloudUserHealthRequest", "handleMessage what : "
                    + msg.what);
            try {
                // Only the reply code used by insertCloudUserHealthInfo's fetch is acted on; other
                // codes are logged and ignored.
                if (62498 == msg.what) {
                    // A missing context, or a null or empty id, stops the upload and leaves the
                    // entries in pendingHealthInfos until the next call.
                    if (appContext != null && msg.obj != null && !msg.obj.toString().isEmpty()) {
                        // The id is bound only if the first entry still lacks one, so a repeated
                        // id reply does not overwrite it. The upload below runs either way.
                        if (null == pendingHealthInfos.get(0).getRequestId()) {
                            for (CloudUserHealthInfo healthInfo : pendingHealthInfos) {
                                healthInfo.setRequestId(msg.obj.toString());
                            }
                            // This call and the upload that follows share the same entry objects,
                            // so the store and the request body see the same id.
                            updateLocalHealthInfos(appContext, pendingHealthInfos);
                        }
                        uploadHealthInfos(callerHandler, appContext, pendingHealthInfos);
                    }
                    Logger.log("CloudUserHealthRequest", "handleMessage : " + msg.obj.toString());
                }
            } catch (Exception e) {
                Logger.log("CloudUserHealthRequest", e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the upload body from the given entries, putting each entry as one object under the
     * key health_indexes. Check times go out in whole seconds: integer division turns
     * 1700000000123 ms into 1700000000.
     */
    @SuppressWarnings("deprecation")
    private static JsonMap buildHealthInfoParams(final Context context,
            final List<CloudUserHealthInfo> healthInfos) {
        JsonMap params = new JsonMap();
        for (CloudUserHealthInfo healthInfo : healthInfos) {
            JsonMap param = new JsonMap();
            param.put("check_time", healthInfo.getCheckTime() / 1000);
            param.put("type", healthInfo.getType());
            param.put("value", healthInfo.getValue());
            param.put("info_1", healthInfo.getExtraInfo1());
            param.put("info_2", healthInfo.getExtraInfo2());
            params.put("health_indexes", param);
        }
        // The MAC address and request id are added once per body, after all entries. The id comes
        // from the static pending list via getRequestId.
        params.put("mac_address", NetworkUtil.getMacAddress(context));
        params.put("request_id", getRequestId());
        return params;
    }

    /**
     * Fetches one page of up to 100 readings for the range, then calls itself for the next page.
     * startTime and endTime go into the path unchanged; dealWithHealthJsonResult multiplies them
     * by 1000 for its local query.
     */
    public static void pullHealthInfoPage(final Handler handler,
            final ContentResolver resolver, final long startTime, final long endTime,
            final int pageId) {
        Logger.log("CloudUserHealthRequest", "checkCloudUserHealthInfoByStartEnd pageId = " + pageId);
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/health_index/history/"
                + startTime + "_" + endTime);
        // The page size of 100 here must match the 100 in the next-page test below. Changing only
        // one would skip or repeat records.
        request.setPathSuffix("?page=" + pageId + "&page_size=100");
        request.addAuthHeaders();
        new PooledHttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(final String result) {
                // Parsing and storing this page runs on its own thread while the next page is
                // requested. Pages can therefore be stored in any order; the final page's
                // completion message waits until that page's rows are inserted.
                final Thread storeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dealWithHealthJsonResult(resolver, request, result, startTime, endTime);
                    }
                });
                // The store thread starts before the status is checked, so it runs even for a
                // failed page. dealWithHealthJsonResult checks the status itself and then stores
                // nothing.
                storeThread.start();
                try {
                    if (request.getJsonString("status").equals("success")) {
                        JSONObject obj = new JSONObject(result);
                        Logger.log("CloudUserHealthRequest", "total = " + obj.getInt("total"));
                        // Requests the next page while pageId times 100 is below total. Starting
                        // at page 1 with total 250: 100 < 250 asks for page 2, 200 < 250 asks for
                        // page 3, and 300 is not below 250, so page 3 ends the pull.
                        if ((pageId * 100) < obj.getInt("total")) {
                            pullHealthInfoPage(handler, resolver, startTime, endTime, pageId + 1);
                        } else {
                            if (handler != null) {
                                Logger.log("CloudUserHealthRequest", "send msg complete");
                                // Only the last page's store thread is passed, so threads for
                                // earlier pages may still be inserting when the message arrives.
                                CloudRequest.sendWhenStored(storeThread, handler, 61603);
                            }
                            Logger.log("CloudUserHealthRequest", "return ok");
                        }
                    } else {
                        // A non-success reply ends the pull at once with the same completion
                        // message, without waiting for the store thread. Pages already fetched
                        // stay stored, and later pages are never requested.
                        if (handler != null) {
                            Logger.log("CloudUserHealthRequest", "send msg complete");
                            handler.sendEmptyMessage(61603);
                        }
                        Logger.log("CloudUserHealthRequest",
                                "checkCloudUserHealthInfoByStartEnd return = " + result);
                    }
                } catch (NullPointerException e) {
                    // Both exception paths also send the completion message, so a parse failure on
                    // any page still releases a caller waiting on it.
                    if (handler != null) {
                        Logger.log("CloudUserHealthRequest", "send msg complete");
                        handler.sendEmptyMessage(61603);
                    }
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    if (handler != null) {
                        Logger.log("CloudUserHealthRequest", "send msg complete");
                        handler.sendEmptyMessage(61603);
                    }
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
    }
    /**
     * Runs on a store thread. It loads local entries that are not dirty within the range (bounds
     * converted to milliseconds), parses the page, drops cloud records whose check time matches a
     * local one, and inserts the rest.
     */
    private static void dealWithHealthJsonResult(final ContentResolver resolver,
            final CloudRequest request, final String result, final long startTime, final long endTime) {
        List<CloudUserHealthInfo> healthInfos = new ArrayList<CloudUserHealthInfo>();
        List<CloudUserHealthInfo> healthLocalInfos = HealthDataOperations
                .selectUndirtyHealthInfos(resolver, startTime * 1000,
                        endTime * 1000);
        List<Long> healthLocalTimeStampsInfos = new ArrayList<Long>();
        for (CloudUserHealthInfo healthInfo : healthLocalInfos) {
            // Local times are truncated to whole seconds, kept in milliseconds, e.g. 1700000000456
            // becomes 1700000000000. Cloud times arrive in seconds and are multiplied by 1000, so
            // the two can match exactly.
            healthLocalTimeStampsInfos.add((healthInfo.getCheckTime() / 1000) * 1000);
        }
        try {
            // The status is read again from request rather than from result, so a failed page
            // inserts nothing.
            if (request.getJsonString("status").equals("success")) {
                Logger.log("CloudUserHealthRequest", "dealWithHealthJsonResult success");
                long id = -1;
                // A malformed record is skipped alone, and the rest of the page is inserted. id
                // holds the last record reached, for the log.
                try {
                    JSONObject obj = new JSONObject(result);
                    // A missing health_indexes array, or a result that is not JSON, throws to the
                    // outer catch, and the whole page is dropped.
                    JSONArray jsonArray = obj.getJSONArray("health_indexes");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        CloudUserHealthInfo healthInfo = new CloudUserHealthInfo();
                        try {
                            // id is read first, so if a later field of this record fails, the log
                            // names this record. If id itself is missing, the log shows the
                            // previous record's id, or -1 for the first record.
                            id = jsonArray.getJSONObject(i).getLong("id");
                            // Seconds from the cloud become milliseconds, e.g. 1700000000 becomes
                            // 1700000000000, the same scale as the truncated local times.
                            healthInfo.setCheckTime(jsonArray.getJSONObject(i).getLong("check_time") * 1000);
                            healthInfo.setType(jsonArray.getJSONObject(i).getString("type"));
                            healthInfo.setValue(jsonArray.getJSONObject(i).getInt("value"));
                            healthInfo.setExtraInfo1(jsonArray.getJSONObject(i).getInt("info_1"));
                            healthInfo.setExtraInfo2(jsonArray.getJSONObject(i).getInt("info_2"));
                            // Every stored record gets the current user id from CloudRequest, not
                            // a value from the reply.
                            healthInfo.setUserId(CloudRequest.getUserId());
                            healthInfos.add(healthInfo);
                        } catch (JSONException e) {
                            Logger.log("CloudUserHealthRequest", "cloud error recond id : " + id);
                        }
                    }
                    Logger.log("CloudUserHealthRequest",
                            "dealWithHealthJsonResult healthInfos size is  = " + healthInfos.size());
                    // Skip entries whose check time is already stored locally
                    List<CloudUserHealthInfo> tempHealthInfos = new ArrayList<CloudUserHealthInfo>();
                    for (CloudUserHealthInfo healthInfo : healthInfos) {
                        // The match is exact, so a cloud record is kept unless a local entry has
                        // the same second. Dirty local entries are not loaded, so they never block
                        // a cloud record with the same time.
                        if (healthLocalTimeStampsInfos.contains(healthInfo.getCheckTime())) {
                            tempHealthInfos.add(healthInfo);
                        }
                    }
                    // Removal comes after the scan, because removing from healthInfos inside the
                    // for-each loop would throw ConcurrentModificationException.
                    healthInfos.removeAll(tempHealthInfos);
                    Logger.log("CloudUserHealthRequest",
                            "InsertToLocal_db healthInfos resize is  = " + healthInfos.size());
                    // Runs even when every record was filtered out and the list is empty.
                    HealthDataOperations.insertHealthInfos(resolver, healthInfos, false);
                } catch (JSONException e) {
                    Logger.log("CloudUserHealthRequest", "cloud error recond id : " + id);
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            Logger.log("CloudUserHealthRequest", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the summary upload body. An entry is included only when maxValue, minValue and
     * average are all above zero: max 120, min 55, average 80 is sent, while an entry with min 0
     * is left out. If every entry is left out, the body has no dataList entries but is still sent.
     */
    @SuppressWarnings("deprecation")
    private static JsonMap buildHealthSummaryParams(final Context context,
            final List<CloudUserHealthSummaryInfo> healthSummaryInfos) {
        JsonMap params = new JsonMap();
        for (CloudUserHealthSummaryInfo healthSummaryInfo : healthSummaryInfos) {
            if (healthSummaryInfo.getMaxValue() > 0 && healthSummaryInfo.getMinValue() > 0 && healthSummaryInfo.getAverage() > 0) {
                JsonMap param = new JsonMap();
                param.put("type", healthSummaryInfo.getType());
                // Check and end times go out in whole seconds; dealWithHealthSummaryJsonResult
                // multiplies them back by 1000.
                param.put("checkTime", healthSummaryInfo.getCheckTime() / 1000);
                param.put("endTime", healthSummaryInfo.getEndTime() / 1000);
                param.put("credentialId", healthSummaryInfo.getUserId());
                param.put("maxValue", healthSummaryInfo.getMaxValue());
                param.put("minValue", healthSummaryInfo.getMinValue());
                param.put("average", healthSummaryInfo.getAverage());
                param.put("timezone", healthSummaryInfo.getTimezone());
                // The boolean is sent as 1 or 0, and the pull side treats any value above zero as
                // true.
                int tmpFlag = 0;
                if (healthSummaryInfo.isDaylightSavingTime()) {
                    tmpFlag = 1;
                }
                Logger.log("CloudUserHealthRequest", "isDaylight = " + tmpFlag);
                param.put("daylightSavingTime", tmpFlag);
                param.put("xinfo1", healthSummaryInfo.getExtraInfo1());
                param.put("xinfo2", healthSummaryInfo.getExtraInfo2());
                // Each included entry is put under dataList. Unlike the readings upload, the body
                // carries no request id or MAC address.
                params.put("dataList", param);
            }
        }
        return params;
    }

    /**
     * Uploads summaries with POST; a null or empty list only logs. Success is read from code and
     * failure from status, whereas the readings upload reads status for both.
     */
    @SuppressWarnings("deprecation")
    public static void insertHealthSummaryInfo(final Handler handler, Context context,
            final List<CloudUserHealthSummaryInfo> healthSummaryInfos) {
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/v1/heartsummary/update");
        if (healthSummaryInfos != null && !healthSummaryInfos.isEmpty()) {
            request.setRequestBody(buildHealthSummaryParams(context, healthSummaryInfos).toString());
            request.addAuthHeaders();
            new HttpRequestTask(null) {
                @Override
                protected void onPostExecute(Object result) {
                    deliverResult((String) result);
                }

                @Override
                protected void deliverResult(String result) {
                    try {
                        // A code of 200 and an invalid-request reply both count as success.
                        if (request.getJsonString("code").equals("200")
                                || request.hasInvalidRequestId(result, "invalid_request")) {
                            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthSummaryInfo return success");
                            if (handler != null) {
                                Logger.log("CloudUserHealthRequest", "insertCloudUserHealthSummaryInfo send msg");
                                // arg2 is the size of the whole list passed in, including entries
                                // buildHealthSummaryParams left out for non-positive values. For
                                // example, 10 entries with 2 left out still report 10.
                                handler.sendMessage(handler.obtainMessage(63744,
                                        0, healthSummaryInfos.size()));
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Every passed summary is marked not dirty, including any that
                                    // were left out of the body.
                                    HealthDataOperations.bulkUpdateHealthSummaryInfoToNotDirty(
                                            context.getContentResolver(), healthSummaryInfos);
                                }
                            }).start();
                            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthSummaryInfo return " + result);
                        } else if (request.getJsonString("status").equals("fail")) {
                            // On fail the caller gets the same message as on success, and no local
                            // state changes.
                            if (handler != null) {
                                Logger.log("CloudUserHealthRequest", "insertCloudUserHealthSummaryInfo send msg");
                                handler.sendMessage(handler.obtainMessage(63744,
                                        0, healthSummaryInfos.size()));
                            }

                            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthSummaryInfo return " + result);
                        } else {
                            // Other replies only log, and no message is sent.
                            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthSummaryInfo return " + result);
                        }
                    } catch (NullPointerException e) {
                        Logger.log("CloudUserHealthRequest", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }.execute(request);
        } else {
            Logger.log("CloudUserHealthRequest", "insertCloudUserHealthSummaryInfo return nothing");
        }
    }

    /**
     * Pulls heart_continuity summaries for the range using a cursor instead of page numbers.
     * lastCheckTime 0 requests the first page, and each reply's lastCheckTIme starts the next.
     * startTime and endTime go into both the query and the local lookup unscaled.
     */
    public static void pullHealthSummaryInfoPage(final Handler handler,
            final ContentResolver resolver, final long startTime, final long endTime,
            final long lastCheckTime) {
        Logger.log("CloudUserHealthRequest", "checkCloudUserHealthSummaryInfoByStartEnd lastCheckTime = " + lastCheckTime);
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/v1/heartsummary/pull");
        // 0 marks the first page, so a cursor of 0 cannot be sent; the parameter is left out
        // instead.
        if (0 != lastCheckTime) {
            request.setPathSuffix("?startCheckTime=" + startTime + "&endCheckTime=" + endTime
                    + "&type=" + "heart_continuity"
                    + "&pageSize=100" + "&lastCheckTime=" + lastCheckTime);
        } else {
            request.setPathSuffix("?startCheckTime=" + startTime + "&endCheckTime=" + endTime
                    + "&type=" + "heart_continuity"
                    + "&pageSize=100");
        }
        request.addAuthHeaders();
        new PooledHttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(final String result) {
                Logger.log("CloudUserHealthRequest", "checkCloudUserHealthSummaryInfoByStartEnd return " + result);
                // As in pullHealthInfoPage, storing starts before the reply code is checked, and
                // dealWithHealthSummaryJsonResult checks the code itself.
                final Thread storeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dealWithHealthSummaryJsonResult(resolver, request, result, startTime, endTime);
                    }
                });
                storeThread.start();
                try {
                    if (request.getJsonString("code").equals("200")) {
                        JSONObject obj = new JSONObject(result);
                        JSONObject data = obj.getJSONObject("data");
                        String moreData = data.getString("moreData");
                        Logger.log("CloudUserHealthRequest", "moreData = " + moreData);
                        // Only the exact string Y continues the pull; any other value ends it with
                        // the completion message.
                        if (moreData.equals("Y")) {
                            // The key is read exactly as lastCheckTIme, with a capital I. If it is
                            // missing, JSONException sends the completion message, so renaming it
                            // here alone would stop every pull after its first page.
                            Long lastTime = data.getLong("lastCheckTIme");
                            Logger.log("CloudUserHealthRequest", "lastCheckTIme = " + lastTime);
                            pullHealthSummaryInfoPage(handler, resolver, startTime, endTime, lastTime);
                        } else {
                            if (handler != null) {
                                Logger.log("CloudUserHealthRequest", "send msg complete");
                                // As in pullHealthInfoPage, only the last page's store thread is
                                // awaited before the message is sent.
                                CloudRequest.sendWhenStored(storeThread, handler, 61608);
                            }
                            Logger.log("CloudUserHealthRequest", "return ok");
                        }
                    } else {
                        // A reply code other than 200 ends the pull with an immediate completion
                        // message.
                        if (handler != null) {
                            Logger.log("CloudUserHealthRequest", "send msg complete");
                            handler.sendEmptyMessage(61608);
                        }
                        Logger.log("CloudUserHealthRequest", "checkCloudUserHealthSummaryInfoByStartEnd return = " + result);
                    }
                } catch (NullPointerException e) {
                    if (handler != null) {
                        Logger.log("CloudUserHealthRequest", "send msg complete");
                        handler.sendEmptyMessage(61608);
                    }
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                } catch (JSONException e) {
                    if (handler != null) {
                        Logger.log("CloudUserHealthRequest", "send msg complete");
                        handler.sendEmptyMessage(61608);
                    }
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
    }

    /**
     * Store thread for one summary page. It loads local summaries that are not dirty in the range,
     * parses data.list, drops records whose check time equals a local one, and inserts the rest.
     */
    private static void dealWithHealthSummaryJsonResult(final ContentResolver resolver,
            final CloudRequest request, final String result, final long startTime, final long endTime) {
        List<CloudUserHealthSummaryInfo> healthSummaryInfos = new ArrayList<CloudUserHealthSummaryInfo>();
        List<CloudUserHealthSummaryInfo> healthSummaryLocalInfos = HealthDataOperations
                .selectUndirtyHealthSummaryInfos(resolver, startTime, endTime);
        List<Long> healthSummaryLocalTimeStampsInfos = new ArrayList<Long>();
        for (CloudUserHealthSummaryInfo healthSummaryInfo : healthSummaryLocalInfos) {
            healthSummaryLocalTimeStampsInfos.add(healthSummaryInfo.getCheckTime());
        }
        try {
            if (request.getJsonString("code").equals("200")) {
                Logger.log("CloudUserHealthRequest", "dealWithHealthSummaryJsonResult success");
                try {
                    JSONObject obj = new JSONObject(result);
                    // A reply without data or list throws to the outer catch, and the whole page
                    // is dropped.
                    JSONObject data = obj.getJSONObject("data");
                    JSONArray jsonArray = data.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        CloudUserHealthSummaryInfo healthSummaryInfo = new CloudUserHealthSummaryInfo();
                        try {
                            healthSummaryInfo.setType(jsonArray.getJSONObject(i).getString("type"));
                            healthSummaryInfo.setCheckTime(jsonArray.getJSONObject(i).getLong("checkTime") * 1000);
                            healthSummaryInfo.setEndTime(jsonArray.getJSONObject(i).getLong("endTime") * 1000);
                            // credentialId is read as a long and cast to int, which keeps only the
                            // low 32 bits of a larger value.
                            healthSummaryInfo.setUserId((int) jsonArray.getJSONObject(i).getLong("credentialId"));
                            healthSummaryInfo.setMaxValue(jsonArray.getJSONObject(i).getInt("maxValue"));
                            healthSummaryInfo.setMinValue(jsonArray.getJSONObject(i).getInt("minValue"));
                            healthSummaryInfo.setAverage(jsonArray.getJSONObject(i).getInt("average"));
                            // timezone is read as a double and narrowed to float.
                            healthSummaryInfo.setTimezone((float) jsonArray.getJSONObject(i).getDouble("timezone"));
                            // Any value above zero counts as daylight saving time, matching the 1
                            // or 0 that buildHealthSummaryParams sends.
                            healthSummaryInfo.setDaylightSavingTime(jsonArray.getJSONObject(i).getInt("daylightSavingTime") > 0 ? true : false);
                            healthSummaryInfo.setExtraInfo1(jsonArray.getJSONObject(i).getInt("xinfo1"));
                            healthSummaryInfo.setExtraInfo2(jsonArray.getJSONObject(i).getInt("xinfo2"));
                            healthSummaryInfos.add(healthSummaryInfo);
                        } catch (JSONException e) {
                            // A record that lacks a field is skipped alone; the rest of the page is stored.
                            Logger.log("CloudUserHealthRequest", e.getMessage());
                        }
                    }
                    Logger.log("CloudUserHealthRequest",
                            "dealWithHealthSummaryJsonResult healthSummaryInfos size is  = " + healthSummaryInfos.size());
                    // Skip entries whose check time is already stored locally
                    List<CloudUserHealthSummaryInfo> tempHealthSummaryInfos = new ArrayList<CloudUserHealthSummaryInfo>();
                    for (CloudUserHealthSummaryInfo healthSummaryInfo : healthSummaryInfos) {
                        // An exact millisecond match is required. Dirty local summaries are not
                        // loaded, so they never block a cloud record.
                        if (healthSummaryLocalTimeStampsInfos.contains(healthSummaryInfo.getCheckTime())) {
                            tempHealthSummaryInfos.add(healthSummaryInfo);
                        }
                    }
                    healthSummaryInfos.removeAll(tempHealthSummaryInfos);
                    Logger.log("CloudUserHealthRequest",
                            "InsertToLocal_db healthSummaryInfos resize is  = " + healthSummaryInfos.size());
                    HealthDataOperations.insertHealthSummaryInfos(resolver, healthSummaryInfos, false);
                } catch (JSONException e) {
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            Logger.log("CloudUserHealthRequest", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Asks the cloud to delete one heartbeat record, identified by the user id and its check time
     * in seconds; 1700000000999 ms is sent as checkTime=1700000000.
     */
    @SuppressWarnings("deprecation")
    public static void deleteSingleHeartBeatInfo(final Handler handler, final Context context,
            final long checkTime) {
        Logger.log("CloudUserHealthRequest", "deleteSingleHeartBeatInfoRequest checkTime = " + checkTime);
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.DELETE, "/api/v1/heartRate/deleteSingleHeartbeat");
        request.setPathSuffix("?userId=" + CloudRequest.getUserId()
                + "&checkTime=" + checkTime / 1000);
        request.addAuthHeaders();
        new HttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(String result) {
                try {
                    // Success is code 200 or an invalid-request reply; failure is read from
                    // status, a different field.
                    if (request.getJsonString("code").equals("200")
                            || request.hasInvalidRequestId(result, "invalid_request")) {
                        Logger.log("CloudUserHealthRequest", "deleteSingleHeartBeatInfoRequest return success");
                        if (handler != null) {
                            Logger.log("CloudUserHealthRequest", "deleteSingleHeartBeatInfoRequest send msg");
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        }).start();
                        Logger.log("CloudUserHealthRequest", "deleteSingleHeartBeatInfoRequest return " + result);
                    } else if (request.getJsonString("status").equals("fail")) {
                        Logger.log("CloudUserHealthRequest", "deleteSingleHeartBeatInfoRequest return " + result);
                    } else {
                        Logger.log("CloudUserHealthRequest", "deleteSingleHeartBeatInfoRequest return " + result);
                    }
                } catch (NullPointerException e) {
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute(request);
    }
    /**
     * Asks the cloud to delete heart continuity data between two times, both sent in whole
     * seconds. For example, 1700000000000 to 1700003600000 ms becomes startSaveTime=1700000000 and
     * endSaveTime=1700003600.
     */
    @SuppressWarnings("deprecation")
    public static void deleteSectionHeartBeatInfo(final Handler handler, final Context context,
            final long startTime, final long endTime) {
        Logger.log("CloudUserHealthRequest", "deleteSectionHeartBeatInfoRequest startCheckTime = " + startTime + " endCheckTime = " + endTime);
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.DELETE, "/api/v1/heartRate/deleteSectionHeartContinuity");
        request.setPathSuffix("?userId=" + CloudRequest.getUserId()
                + "&startSaveTime=" + startTime / 1000 + "&endSaveTime=" + endTime / 1000);
        request.addAuthHeaders();
        new HttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(String result) {
                try {
                    if (request.getJsonString("code").equals("200")
                            || request.hasInvalidRequestId(result, "invalid_request")) {
                        Logger.log("CloudUserHealthRequest", "deleteSectionHeartBeatInfoRequest return success");
                        if (handler != null) {
                            Logger.log("CloudUserHealthRequest", "deleteSectionHeartBeatInfoRequest send msg");
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        }).start();
                        Logger.log("CloudUserHealthRequest", "deleteSectionHeartBeatInfoRequest return " + result);
                    } else if (request.getJsonString("status").equals("fail")) {
                        Logger.log("CloudUserHealthRequest", "deleteSectionHeartBeatInfoRequest return " + result);
                    } else {
                        Logger.log("CloudUserHealthRequest", "deleteSectionHeartBeatInfoRequest return " + result);
                    }
                } catch (NullPointerException e) {
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute(request);
    }

    /**
     * Deletes one heart_continuity summary by credentialId and check time in seconds. credentialId
     * carries CloudRequest.getUserId(), the same field the summary upload fills from each
     * summary's user id.
     */
    @SuppressWarnings("deprecation")
    public static void deleteHeartSummaryInfo(final Handler handler, final Context context,
            final long checkTime) {
        Logger.log("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest CheckTime = " + checkTime);
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.DELETE, "/api/v1/heartsummary/singleDelete");
        request.setPathSuffix("?credentialId=" + CloudRequest.getUserId()
                + "&checkTime=" + checkTime / 1000
                + "&type=" + "heart_continuity");
        request.addAuthHeaders();
        new HttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(String result) {
                try {
                    // Uses the same result test as the other deletes: code 200 or an
                    // invalid-request reply is success.
                    if (request.getJsonString("code").equals("200")
                            || request.hasInvalidRequestId(result, "invalid_request")) {
                        Logger.log("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest return success");
                        if (handler != null) {
                            Logger.log("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest send msg");
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        }).start();
                        Logger.log("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest return " + result);
                    } else if (request.getJsonString("status").equals("fail")) {
                        Logger.log("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest return " + result);
                    } else {
                        Logger.log("CloudUserHealthRequest", "deleteHeartSummaryInfoRequest return " + result);
                    }
                } catch (NullPointerException e) {
                    Logger.log("CloudUserHealthRequest", e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute(request);
    }
}
