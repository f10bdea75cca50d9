/*
 * Syncs badge progress with the cloud in two directions. pullAchievements sends an authenticated
 * GET on the shared pool, parses the returned "data" array into BadgeRecords and passes them, with
 * the badges loaded locally, to AchievementUtil.mergeCloudAchievements. uploadAchievements sends
 * each badge in its own POST and counts the successful responses for that call. When every
 * response for the call has succeeded, it sends message 63744 to the given handler. The static
 * syncSuccessCount is reset on each upload call and is only logged.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obdarel.wearable.smartband2.achievement.AchievementUtil;
import com.obdarel.wearable.smartband2.achievement.BadgeRecord;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementSync {
    /**
     * Shared by every upload and reset on each uploadAchievements call; only logged. The completion
     * check uses a count kept per call.
     */
    private static int syncSuccessCount=0;
		
    /**
	 * get achievement contents from cloud 
	 * */
	public static void pullAchievements(final ContentResolver cr,final Context context) {	
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET,"/api/v1/badge/progress/pull");
		request.addAuthHeaders();
		
		PooledHttpRequestTask task = new PooledHttpRequestTask(null) {
			@Override
			protected void onPostExecute(Object result) {
				this.deliverResult((String) result);
			}
			@Override
			protected void deliverResult(String result) {

				Logger.d("CloudAchievementRequest", "getUserAchievementInfo result = " + result);
				List<BadgeRecord> cloudBadges = new ArrayList<BadgeRecord>();
			
				try {
					// Only a code of "200" leads to parsing; any other code leaves local badges
					// untouched and logs nothing.
					String json_returen = request.getJsonString("code");
					if (json_returen.equals("200")) {
						
						// second parse the data get from the cloud
						JSONObject obj = new JSONObject(result);
						JSONArray jsonAchivementsArray = null;

                        Log.d("CloudAchievementRequest","isNull(data) = " + obj.isNull("data"));
						// A null "data" skips the merge, yet the success line below is still
						// logged.
						if (!obj.isNull("data")) {
							jsonAchivementsArray = obj.getJSONArray("data");

							for (int i = 0; i < jsonAchivementsArray.length(); i++) {
								final BadgeRecord badgeRecord = new BadgeRecord();
								badgeRecord.badgeId = jsonAchivementsArray.getJSONObject(i).getInt("badgeId");
								// time form cloud is seconds 
								badgeRecord.createTime = jsonAchivementsArray.getJSONObject(i).getLong("createdTimestamp")*1000;
								// Same seconds-to-milliseconds step as createTime, so 1500 from
								// the cloud becomes 1500000.
								badgeRecord.updateTime = jsonAchivementsArray.getJSONObject(i).getLong("updatedTimestamp")*1000;
								badgeRecord.status = jsonAchivementsArray.getJSONObject(i).getInt("badgeStatus");
								badgeRecord.value = jsonAchivementsArray.getJSONObject(i).getInt("trackerValue");
								
								// badges 37, 38, 39 and 31 are skipped while their status is 0
								if (!((badgeRecord.badgeId== 37 
										|| badgeRecord.badgeId== 38
										|| badgeRecord.badgeId== 39
										|| badgeRecord.badgeId== 31 ) 
									 && badgeRecord.status == 0)){
									cloudBadges.add(badgeRecord);
								}
							}
							// Local badges are loaded only after the whole array has parsed, so a
							// JSONException in any element aborts before any merge runs.
							final List<BadgeRecord> localBadge = BadgeRecord.loadBadges(cr, context);	
							
							AchievementUtil.mergeCloudAchievements(context, cr,localBadge,cloudBadges);
						}
						
						Log.d("CloudAchievementRequest", "getUserAchievementInfo return success");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {// this exception means the json file does not have a tag "code"
					e.printStackTrace();
				} 
			}
		};

		// The pull runs on the shared pool executor, while each upload below calls execute on a
		// plain HttpRequestTask.
		task.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
	}
	
	/**
	 * The handler may be null, in which case successes are only counted and logged; a null or
	 * empty list sends no request and no message.
	 */
	public static void uploadAchievements(final Handler handler, final List<BadgeRecord> badges, final ContentResolver cr,final Context context){
		syncSuccessCount = 0;
		// A one-element array lets the anonymous tasks change this call's count, since they cannot
		// reassign a captured local.
		final int[] successCount = {0};
		//upload changed badges to cloud
		if(badges == null || badges.isEmpty()){
			Logger.d("CloudAchievementRequest", "nothing need upload");
		    
		}else{
			for(BadgeRecord badge : badges){
				Logger.d("CloudAchievementRequest", "needUpload.badge_id = "+badge.badgeId);
			}
			for(final BadgeRecord uploadbadge : badges){
				final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/v1/badge/progress/update");
				JsonMap json = new JsonMap();
				json.put("badgeId", uploadbadge.badgeId);
				// Milliseconds are cut down to whole seconds, the reverse of the pull, so 1500999
				// is sent as 1500.
				json.put("createdTimestamp", uploadbadge.createTime/1000);
				json.put("updatedTimestamp", uploadbadge.updateTime/1000);
				json.put("badgeStatus", uploadbadge.status);
				json.put("trackerValue", uploadbadge.value);
				json.put("xinfo1", 0);
				json.put("xinfo2", 0);
				json.put("xinfo3", "");
				json.put("xinfo4", "");
				Logger.d("CloudAchievementRequest", "json.toString()"+json.toString());
				request.setRequestBody(json.toString());
				
				request.addAuthHeaders();
				
				new HttpRequestTask(null) {
					@Override
					protected void onPostExecute(Object result) {
						this.deliverResult((String) result);
					}
					@Override
					protected void deliverResult(String result) {
						try {
							String json_returen = request.getJsonString("code");				
							if (json_returen.equals("200")) {
								Logger.d("CloudAchievementRequest", "insert UserAchievementInfo return success");
								// markDirty receives the whole list on each successful response,
								// so with 3 badges it can run 3 times.
								AchievementUtil.markDirty(badges, cr, context);
								syncSuccessCount++;
								successCount[0]++;
								Logger.d("CloudAchievementRequest", "insert UserAchievementInfo syncSuccessTimes = "+syncSuccessCount);
								// The message is sent only when all uploads succeed: with 3 badges
								// it goes out on the third success, and a single failure means it
								// never goes out. CloudService's handler treats 63744 as a cue to
								// continue syncing, and arg2 carries the badge count.
								if(handler != null && badges.size() == successCount[0]){
								    Logger.i("CloudAchievementRequest", "UserAchievementInfo send msg");
								    handler.sendMessage(handler.obtainMessage(63744, 0, badges.size()));
								}
							}else{
								Logger.d("CloudAchievementRequest", "insert UserAchievementInfo return error , error code = " +request.getJsonString("code"));
							}
						} catch (NullPointerException e) {// this exception means the json file does not have a tag "code"
							e.printStackTrace();
						}				
					}
				}.execute(request);
			}			
		}
	}
}
