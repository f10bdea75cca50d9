/*
 * Keeps the daily goals in GoalPrefs in step with the /api/target endpoint. fetchCloudTarget reads
 * the server goals. When the reply carries no target, it uploads the local goals through
 * updateCloudTarget. Otherwise it stores the five server values and asks SettingsSyncManager to
 * sync them. Both methods run a PooledHttpRequestTask on the shared executor and handle the reply
 * in deliverResult, which onPostExecute calls.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudTargetManager{
    public static void fetchCloudTarget(final Context context) {
        Logger.debug("CloudTargetRequest", "CloudTargetRequest");

        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/target");
        // Byte counters are read before the request so deliverResult can log the traffic this
        // fetch used.
        final long rxStart = TrafficStats.getUidRxBytes(WelcomeActivity.appUid);
        final long txStart = TrafficStats.getUidTxBytes(WelcomeActivity.appUid);
        request.addAuthHeaders();

        PooledHttpRequestTask task = new PooledHttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(String result) {
                try {
                    // Nothing is stored or logged unless the status string equals "success".
                    if (request.getJsonString("status").equals("success")) {
                        Logger.debug("CloudTargetRequest", "CloudTargetRequest return successed");
                        GoalPrefs prefs = GoalPrefs.getInstance(context);

                        JSONObject response = new JSONObject(result);
                        // An absent or JSON-null "target" sends the local goals up instead of
                        // changing them.
                        if(response==null || response.isNull("target")){
                        	updateCloudTarget(context);
                        }else{
	                        JSONObject target = response.getJSONObject("target");
	                        prefs.setDailySteps(target.getInt("steps"));
	                        prefs.setDailyCalories(target.getInt("calories"));
	                        prefs.setDailyDistance(target.getInt("distance"));
	                        // Server duration and sleep values are multiplied by 1000 before
	                        // storing, the inverse of the division in updateCloudTarget. Example:
	                        // 1800 becomes 1800000.
	                        prefs.setDailyDuration(target.getInt("active_duration") * 1000);
	                        prefs.setDailySleep(target.getInt("sleep_time_length") * 1000);
	                        // Runs only after all five goals are written.
	                        SettingsSyncManager.getInstance().syncTargetValue();
                        }
                    Logger.info("CloudTargetRequest","jdoe add, get data from cloud, RXByte = "
					+(TrafficStats.getUidRxBytes(WelcomeActivity.appUid)-rxStart)
					+" TxByte= "+(TrafficStats.getUidTxBytes(WelcomeActivity.appUid)-txStart));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };

        // run the request on the shared executor
        task.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
    }

    /**
     * POSTs the five local goals plus four filler fields set to 0 or the empty string. Duration
     * and sleep are divided by 1000, so a stored 1800000 is sent as 1800.
     */
    public static void updateCloudTarget(final Context context) {
        Logger.debug("CloudTargetRequest", "updateCloudTarget");

        GoalPrefs prefs = GoalPrefs.getInstance(context);
        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/target");
        JsonMap params = new JsonMap();
        params.put("steps", prefs.getDailySteps());
        params.put("calories", prefs.getDailyCalories());
        params.put("distance", prefs.getDailyDistance());
        params.put("active_duration", prefs.getDailyDuration() / 1000);
        params.put("sleep_time_length", prefs.getDailySleep() / 1000);
        params.put("info_1", 0);
        params.put("info_2", 0);
        params.put("info_3", "");
        params.put("info_4", "");
        request.setRequestBody(params.toString());
        request.addAuthHeaders();

        PooledHttpRequestTask task = new PooledHttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            @Override
            protected void deliverResult(String result) {
                try {
                    // Success is only logged; a failed upload changes nothing and is not retried.
                    if (request.getJsonString("status").equals("success")) {
                        Log.d("CloudTargetRequest", "updateCloudTarget return successed");
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };

        // run the request on the shared executor
        task.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
    }

}
