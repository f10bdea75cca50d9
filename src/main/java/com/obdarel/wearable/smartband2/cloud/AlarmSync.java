/*
 * Fetches alarms from the cloud and adds the ones not yet known locally. It sends an authenticated
 * GET on the shared pool and requires the status "success". It parses the "alarms" array into
 * Alarm objects, giving each one a local alert sound. It then inserts only those whose cloudId
 * matches no local alarm; existing local alarms are never changed or removed.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.obdarel.wearable.smartband2.clock.provider.Alarm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSync {
    private static int alarmSyncCount = 8;

	public static void pullAlarms(final Context context,final ContentResolver cr) {
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/alarm");
		request.addAuthHeaders();
		
		PooledHttpRequestTask task = new PooledHttpRequestTask(null) {
			@Override
			protected void onPostExecute(Object result) {
				this.deliverResult((String) result);
			}			
			@Override
			protected void deliverResult(String result) {				
				List<Alarm> cloudAlarms = new ArrayList<Alarm>();
			
				try {		
					// The status is read from the request, not from result; any value other than
					// "success" skips parsing and insertion.
					String json_returen = request.getJsonString("status");
					if (json_returen.equals("success")) {					
						// second parse the data get from the cloud
						JSONObject objA = new JSONObject(result);
						JSONArray cloudAlarmArray = null;
						if (!objA.isNull("alarms")) {								
							cloudAlarmArray = objA.getJSONArray("alarms");						
						    for (int i = 0; i < cloudAlarmArray.length();i++) {
						        final Alarm cloudAlarm = new Alarm();						        
								cloudAlarm.cloudId = cloudAlarmArray.getJSONObject(i).getLong("id");								
								cloudAlarm.hour = cloudAlarmArray.getJSONObject(i).getInt("hour");
								cloudAlarm.minutes = cloudAlarmArray.getJSONObject(i).getInt("minutes");
								cloudAlarm.repeatDays.setDays(cloudAlarmArray.getJSONObject(i).getInt("days_of_week"));	
								cloudAlarm.enabled = cloudAlarmArray.getJSONObject(i).getBoolean("enabled");
								cloudAlarm.vibrate = cloudAlarmArray.getJSONObject(i).getBoolean("vibrate");
								cloudAlarm.label = cloudAlarmArray.getJSONObject(i).getString("label");
								cloudAlarm.deleteAfterUse = cloudAlarmArray.getJSONObject(i).getBoolean("delete_after_use");
								
								// The cloud data holds no sound, so each alarm gets the device's
								// default alarm ringtone, or the system settings alarm URI when
								// none is set.
								cloudAlarm.alert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
								if(cloudAlarm.alert == null){
								    cloudAlarm.alert = Uri.parse("content://settings/system/alarm_alert");
								}
								
								cloudAlarms.add(cloudAlarm);
							}
							// Local alarms are loaded once, before inserting, so two cloud entries
							// with the same id both get added.
							final List<Alarm> localAlarms = Alarm.getAlarms(cr,null);
							
							boolean alreadyExists = false;
							for (Alarm cloudAlarm : cloudAlarms) {
								alreadyExists = false;
								for (Alarm localAlarm : localAlarms) {
									// Matching uses cloudId alone; a local alarm with a matching
									// id keeps its local fields even if the cloud values differ.
									if(cloudAlarm.cloudId == localAlarm.cloudId ){
										alreadyExists = true;
										break;
									}
								}
								if(!alreadyExists){
									Log.d("CloudAlarmRequest", "getUserAlarmInfo addAlarm t_cloud_id = " + cloudAlarm.cloudId);
									Alarm.addAlarm(cr, cloudAlarm);
								}
							}
						}
						Log.d("CloudAlarmRequest","getUserAlarmInfo return success");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {// this exception means the json file does not have a tag "status"
					e.printStackTrace();
				} 
						
			}
		};
		
		task.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(),request);
	}
}
