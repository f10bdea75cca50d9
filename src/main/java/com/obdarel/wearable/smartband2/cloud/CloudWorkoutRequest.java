/*
 * Sends workout records to the cloud and pulls them back into the local store. upload turns a list
 * of records into one JSON POST body. On a reply code of 200 or 1001 it refreshes upload
 * timestamps, notifies the caller's handler and marks those records not dirty. pullByTimeRange
 * fetches one page of up to 100 records for a time range and stores the records not already
 * present locally, on a worker thread. Back on the main thread it either requests the next page
 * with the server's cursor or sends 61607 to the handler, so one sync is a chain of requests.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obdarel.wearable.smartband2.cloud.workout.CloudWorkoutData;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudWorkoutRequest {

    private static Context appContext = null;
    private static Handler callbackHandler = null;
    private static List<CloudWorkoutData> pendingWorkouts = null;

    /**
     * The handler, context and list are captured by the response callback and used after the reply
     * arrives: the list's size becomes the message argument and its records are marked not dirty,
     * so the list must not change while the upload is in flight.
     */
    public static void upload(
            final Handler handler, final Context context,
            final List<CloudWorkoutData> workouts) {

        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/v1/workout/data/upload");
        // A null or empty list returns before anything is sent, so no handler message follows and
        // the caller gets no reply.
        if (workouts == null || workouts.isEmpty()) {
            Logger.log("CloudWorkoutRequest", "insertCloudWorkoutInfo return nothing");
            return;
        }

        JsonMap postMap = buildUploadBody(context, workouts);
        String postBody = postMap.toString();

        request.setRequestBody(postBody);
        // The same request object is later read by the callback through getJsonString, so the
        // reply code is looked up on it rather than parsed from the result string.
        request.addAuthHeaders();

        new HttpRequestTask(null) {

            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            }

            @Override
            protected void deliverResult(String result) {
                try {
                    // Codes 200 and 1001 are handled the same way: timestamps are refreshed, the
                    // handler gets 63744 with arg1 0 and arg2 set to the number of records sent,
                    // and the records are marked not dirty. For example, uploading 3 records that
                    // succeed posts a message with arg2 = 3.
                    if (request.getJsonString("code").equals("200")) {
                        Logger.log("CloudWorkoutRequest",
                                "insertCloudWorkoutInfo return success");

                        CloudSessionUtil.fetchLatestUploadTimestamps(null);

                        if(handler != null){
                            Logger.log("CloudWorkoutRequest", "insertCloudWorkoutInfo send msg");
                            handler.sendMessage(handler.obtainMessage(
                                            63744, 0,
                                            workouts.size()));
                        }


                        // The not-dirty update runs on its own thread so the ContentResolver write
                        // stays off the thread delivering the result; the handler message is sent
                        // first, so a receiver can run before the records are marked.
                        new Thread(new Runnable() {
                            @Override
                            public void run(){
                                WorkoutDataOperation.bulkUpdateWorkoutDataToNotDirty(
                                        context.getContentResolver(), workouts);
                            }
                        }).start();

                        Logger.log("CloudWorkoutRequest", "insertCloudWorkoutInfo return " + result);
                    } else if(request.getJsonString("code").equals("1001")){
                        Logger.log("CloudWorkoutRequest",
                                "insertCloudWorkoutInfo return success");

                        CloudSessionUtil.fetchLatestUploadTimestamps(null);

                        if(handler != null){
                            Logger.log("CloudWorkoutRequest", "insertCloudWorkoutInfo send msg");
                            handler.sendMessage(handler.obtainMessage(
                                    63744, 0,
                                    workouts.size()));
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run(){
                                WorkoutDataOperation.bulkUpdateWorkoutDataToNotDirty(
                                        context.getContentResolver(), workouts);
                            }
                        }).start();

                        Logger.log("CloudWorkoutRequest", "insertCloudWorkoutInfo return " + result);
                    } else if (request.getJsonString("status").equals("fail")) {
                        if(handler != null){
                            Logger.log("CloudWorkoutRequest", "insertCloudWorkoutInfo send msg");
                            handler.sendMessage(handler.obtainMessage(
                                    63744, 0,
                                    workouts.size()));
                        }
                        Logger.log("CloudWorkoutRequest", "insertCloudWorkoutInfo return " + result);
                    } else {
                        Logger.log("CloudWorkoutRequest", "insertCloudWorkoutInfo return " + result);
                    }
                } catch (NullPointerException e) {
                    Logger.log("CloudWorkoutRequest", e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute(request);
    }


    // Every workout is added under "itemList", so the body becomes {"itemList":[{...},{...}]}
    private static JsonMap buildUploadBody(Context context, List<CloudWorkoutData> workouts) {
        JsonMap map = new JsonMap();
        for (CloudWorkoutData workout : workouts) {
            JsonMap workoutMap = new JsonMap();
            workoutMap.put("saveTime", workout.getSaveTime());
            // The elapsed time goes out under the key "value".
            workoutMap.put("value", workout.getElapsedTime());
            workoutMap.put("heartRate", workout.getHeartRate());
            workoutMap.put("lapNum", workout.getLapNum());
            workoutMap.put("statusEnum", workout.getStatusEnum());
            workoutMap.put("timezone", workout.getTimezone());
            // The flag is sent as the number 1 or 0, matching the daylightSavingTime > 0 check
            // used when pulled records are read back.
            int daylightFlag = workout.isDaylightSavingTime() ? 1 : 0;
            Logger.log("CloudWorkoutRequest", "isDaylight = " + daylightFlag);
            workoutMap.put("daylightSavingTime", daylightFlag);
            workoutMap.put("dataType", workout.getDataType());
            workoutMap.put("watchType", workout.getWatchType());
            workoutMap.put("xinfo1", workout.getXinfo1());
            workoutMap.put("xinfo2", workout.getXinfo2());
            workoutMap.put("xinfo3", workout.getXinfo3());
            workoutMap.put("xinfo4", workout.getXinfo4());
            workoutMap.put("xinfo5", workout.getXinfo5());
            map.put("itemList", workoutMap);
        }


        return map;
    }

    /**
     * minSaveTime is the paging cursor: 0 asks for the first page of the range, any other value is
     * sent as minSaveTime to continue after an earlier page. The handler gets 61607 when the chain
     * of pages stops, either at the last page or on an error.
     */
    public static void pullByTimeRange(final Handler handler, final ContentResolver resolver,
                                       final long startTimestamp, final long endTimestamp, final long minSaveTime, final Context context){

        Logger.log("CloudWorkoutRequest", "checkCloudWorkoutInfoByStartEnd minSaveTime = " + minSaveTime);
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/v1/workout/data/pull");
        // For startTimestamp 1000, endTimestamp 2000 and minSaveTime 0 the suffix is
        // ?startTimestamp=1000&endTimestamp=2000&pageSize=100; with minSaveTime 1500 it gains
        // &minSaveTime=1500.
        if(0 != minSaveTime){
            request.setPathSuffix("?startTimestamp=" + startTimestamp + "&endTimestamp=" + endTimestamp +
                    "&pageSize=100" + "&minSaveTime=" + minSaveTime);
        } else {
            request.setPathSuffix("?startTimestamp="+startTimestamp+"&endTimestamp="+endTimestamp+"&pageSize=100");
        }

        request.addAuthHeaders();

        new PooledHttpRequestTask(null){
            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            }
            @Override
            protected void deliverResult(final String result){

                Logger.log("CloudWorkoutRequest", "checkCloudWorkoutInfoByStartEnd return " + result);

                // Each page is parsed and stored on its own thread. The paging decision runs on
                // the main thread only after that page is stored, so 61607 follows every insert.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        dealWithWorkoutJsonResult(resolver, request, result, startTimestamp, endTimestamp);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                try {
                    if (request.getJsonString("code").equals("200")) {
                        Log.i("CloudWorkoutRequest", "onPostExecute: " + result);

                        // The reply is parsed a second time here for the paging fields; a missing
                        // data object, moreData or minSaveTime throws JSONException, which ends
                        // the chain with 61607.
                        JSONObject jsonobj = new JSONObject(result).getJSONObject("data");
                        String moreData = jsonobj.getString("moreData");
                        long nextMinSaveTime = jsonobj.getLong("minSaveTime");
                        // Each page that answers 200 saves its cursor before any next request, so
                        // after a later failure the preference holds the cursor of the last page
                        // that was read.
                        CloudLoginPrefs.getInstance(context).setWorkoutLastId(nextMinSaveTime);
                        Logger.log("CloudWorkoutRequest", "moreData = " + moreData);
                        Logger.log("CloudWorkoutRequest", "minSaveTime = " + minSaveTime);
                        // Only the exact string "Y" asks for another page; the recursive call
                        // reuses the same handler, range and context with the new cursor, so 61607
                        // is sent only by the page that stops the chain.
                        if(moreData.equals("Y")){
                            Logger.log("CloudWorkoutRequest", "have more data");
                            CloudWorkoutRequest.pullByTimeRange(handler, resolver, startTimestamp, endTimestamp, nextMinSaveTime, context);
                        }else{

                            if(handler != null){
                                Logger.log("CloudWorkoutRequest", "send msg complete");
                                handler.sendEmptyMessage(61607);
                            }
                            Logger.log("CloudWorkoutRequest", "return ok");
                        }
                    }else{
                        // A non-200 code stops paging and still sends 61607, so the caller is told
                        // the pull ended.
                        if(handler != null){
                            Logger.log("CloudWorkoutRequest", "send msg complete");
                            handler.sendEmptyMessage(61607);
                        }
                        Logger.log("CloudWorkoutRequest", "checkCloudWorkoutInfoByStartEnd return = " + result);
                    }
                } catch (NullPointerException e) {
                    if(handler != null){
                        Logger.log("CloudWorkoutRequest", "send msg complete");
                        handler.sendEmptyMessage(61607);
                    }
                    Logger.log("CloudWorkoutRequest", e.getMessage());
                    e.printStackTrace();
                } catch (JSONException e){
                    if(handler != null){
                        Logger.log("CloudWorkoutRequest", "send msg complete");
                        handler.sendEmptyMessage(61607);
                    }
                    Logger.log("CloudWorkoutRequest",  e.getMessage());
                    e.printStackTrace();
                }
                            }
                        });
                    }
                }).start();
            }
        }.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
    }

    /**
     * 远端数据存入本地数据库之前的处理. CloudWorkoutData.java相关.格式示例
     * {"code":"200","data":{"workoutList":[
     * {"heartRate":0,"lapNum":0,"saveTime":1432174538595,"statusEnum":3,"timezone":-10.0,"value":188640},
     *
     * @param result
     */
    private static void dealWithWorkoutJsonResult(ContentResolver resolver,
                                                  CloudRequest request, String result, long startTimestamp, long endTimestamp) {
        List<CloudWorkoutData> workoutInfos = new ArrayList<CloudWorkoutData>();
        // Local rows are read before the reply code is checked, and only rows from
        // selectUndirtyWorkoutDatas in the same time range take part in the duplicate match below.
        List<CloudWorkoutData>localworkoutData = WorkoutDataOperation.selectUndirtyWorkoutDatas(resolver, startTimestamp, endTimestamp);
        List<Long> localSaveTimes = new ArrayList<Long>();
        List<Integer> lapNums = new ArrayList<Integer>();
        // The two lists are filled in step, so index i in both describes the same local row;
        // isStoredLocally depends on that pairing.
        for(CloudWorkoutData workoutData:localworkoutData){
            localSaveTimes.add(workoutData.getSaveTime());
            lapNums.add(workoutData.getLapNum());
        }

        try {
            // Any code other than 200 stores nothing from this page.
            if (request.getJsonString("code").equals("200")) {
                Logger.log("CloudWorkoutRequest", "dealWithWorkoutJsonResult success");
                try {
                    Log.i("CloudWorkoutRequest", "dealWithWorkoutJsonResult: " + result);
                    JSONObject jsonobjdata = new JSONObject(result).getJSONObject("data");
                    JSONArray jsonarr = jsonobjdata.getJSONArray("workoutList");
                    for (int num = 0; num < jsonarr.length(); num++) {
                        CloudWorkoutData workoutInfo = new CloudWorkoutData();
                        try {
                            workoutInfo.setSaveTime(jsonarr.getJSONObject(num).getLong("saveTime"));
                            workoutInfo.setHeartRate(jsonarr.getJSONObject(num).getInt("heartRate"));
                            workoutInfo.setLapNum(jsonarr.getJSONObject(num).getInt("lapNum"));
                            workoutInfo.setStatusEnum(jsonarr.getJSONObject(num).getInt("statusEnum"));
                            workoutInfo.setTimezone((float) jsonarr.getJSONObject(num).getDouble("timezone"));
                            workoutInfo.setDaylightSavingTime(jsonarr.getJSONObject(num).getInt("daylightSavingTime") > 0);
                            workoutInfo.setDataType(jsonarr.getJSONObject(num).getInt("dataType"));
                            workoutInfo.setWatchType(jsonarr.getJSONObject(num).getInt("watchType"));

                            // The xinfo fields are optional and keep the CloudWorkoutData defaults
                            // when absent. Every other field is required: one missing field throws
                            // JSONException and skips only that record, since the cursor moves past
                            // the page anyway.
                            if(jsonarr.getJSONObject(num).has("xinfo1"))
                                workoutInfo.setXinfo1(jsonarr.getJSONObject(num).getInt("xinfo1"));
                            if(jsonarr.getJSONObject(num).has("xinfo2"))
                                workoutInfo.setXinfo2(jsonarr.getJSONObject(num).getInt("xinfo2"));
                            if(jsonarr.getJSONObject(num).has("xinfo3"))
                                workoutInfo.setXinfo3(jsonarr.getJSONObject(num).getInt("xinfo3"));
                            if(jsonarr.getJSONObject(num).has("xinfo4"))
                                workoutInfo.setXinfo4(jsonarr.getJSONObject(num).getString("xinfo4"));
                            if(jsonarr.getJSONObject(num).has("xinfo5"))
                                workoutInfo.setXinfo5(jsonarr.getJSONObject(num).getString("xinfo5"));
                        } catch (JSONException e) {
                            Logger.log("CloudWorkoutRequest", e.getMessage());
                            continue;
                        }

                        // Each kept record is tagged with the current user id from CloudRequest
                        // before insertion.
                        workoutInfo.setUserId(CloudRequest.getUserId());


                        workoutInfos.add(workoutInfo);
                    }
                    Logger.log("CloudWorkoutRequest", "dealWithWorkoutJsonResult workoutInfos size is  = " + workoutInfos.size());

                    // Skip entries already stored locally
                    List<CloudWorkoutData> alreadyStored = new ArrayList<CloudWorkoutData>();
                    for (CloudWorkoutData workoutData : workoutInfos){
                        // Save time and lap number must both match the same local row.
                        if(isStoredLocally(localSaveTimes, lapNums, workoutData)){
                            alreadyStored.add(workoutData);
                        }
                    }

                    // Removing after the scan avoids changing workoutInfos while it is being
                    // iterated.
                    workoutInfos.removeAll(alreadyStored);

                    Logger.log("CloudWorkoutRequest", "InsertToLocal_db workoutInfos resize is  = " + workoutInfos.size());

                    // The filtered list goes in with one call; when every record was a duplicate,
                    // an empty list is passed.
                    WorkoutDataOperation.insertWorkoutList(resolver, workoutInfos, false);
                } catch (JSONException e) {
                    Logger.log("CloudWorkoutRequest", e.getMessage());
                    e.printStackTrace();
                }

            }
        } catch (NullPointerException e) {
            Logger.log("CloudWorkoutRequest", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Linear scan over the paired lists, so each remote record costs one pass over the local rows.
     * For example, with local rows (1432174538595, lap 0) and (1432174538595, lap 1), a remote
     * record with that save time and lap 2 is not matched and is inserted.
     */
    private static boolean isStoredLocally(List<Long> saveTimes, List<Integer> laps, CloudWorkoutData data) {
        for (int i = 0; i < saveTimes.size(); i++) {
            if (saveTimes.get(i).equals(data.getSaveTime()) && laps.get(i).equals(data.getLapNum())) {
                return true;
            }
        }
        return false;
    }

}
