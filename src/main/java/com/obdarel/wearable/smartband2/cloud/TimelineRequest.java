/*
 * Uploads local timeline records to the cloud and downloads cloud records into the local store.
 * For upload, insertTimelines keeps the batch, context and handler in static fields; if the batch
 * has no request id, resultHandler receives one from CloudSessionUtil, stamps it on every record,
 * saves that binding and uploads. uploadTimelines posts one JSON body and, on the reply, either
 * marks the records not dirty or unbinds their request id. For download, checkTimelinesByRange
 * walks pages of 100 records, stores each page on its own thread and finally sends 61605. Two
 * converters map local activity states to cloud action names and back, and records with no mapping
 * are skipped both ways.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineRequest {
	/**
	 * The batch waiting for a request id; the id reply is applied to whatever list is here when it
	 * arrives.
	 */
	private static List<CloudTimelineData> timelines = null;
	private static Context context = null;
	private static Handler handler = null;

	/**
	 * Built when the class is initialised, so it is bound to the looper of the thread that first
	 * uses this class.
	 */
	private static Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Logger.debug("CloudTimelineRequest", "handleMessage what : " + msg.what);
			try {
				if (62481 == msg.what) {
					// fetchRequestId sends an empty string on failure, so then nothing is uploaded
					// and the caller's handler gets no message.
					if (context != null && msg.obj != null && !msg.obj.toString().isEmpty()) {
						// The id is stamped only if the first record still has none, so a batch
						// that already carries an id keeps it.
						if (timelines.get(0).getRequestId() == null) {
							for (CloudTimelineData data : timelines) {
								data.setRequestId(msg.obj.toString());
							}
							saveTimelinesLocally(context, timelines);
						}
						// The upload starts at once and does not wait for the save thread started
						// above.
						uploadTimelines(handler, context, timelines);
					}
					Logger.debug("CloudTimelineRequest", "handleMessage request_id : " + msg.obj.toString());
				}
			} catch (Exception e) {
				Logger.debug("CloudTimelineRequest", e.getMessage());
				e.printStackTrace();
			}
		};
	};

	/**
	 * Inverse of toCloudActionName; unknown cloud names give null, which dealWithTimelineResult
	 * uses to skip a record.
	 */
	private static String toActionType(String cloudActionType) {
		if ("walking".equals(cloudActionType)) {
			return ActivityType.WALK.name();
		}
		if ("running".equals(cloudActionType)) {
			return ActivityType.RUN.name();
		}
		if ("climbing".equals(cloudActionType)) {
			return ActivityType.CLIMBING.name();
		}
		if ("workout".equals(cloudActionType)) {
			return "WORKOUT";
		}
		if ("sleep".equals(cloudActionType)) {
			return "sleep";
		}
		if ("achievement".equals(cloudActionType)) {
			return "achievement";
		}
		if ("emotion".equals(cloudActionType)) {
			return "EmotionalPulse";
		}
		return null;
	}

	/**
	 * The binding is written on a new thread, so the caller is not held up by the content
	 * resolver.
	 */
	private static void saveTimelinesLocally(final Context context, final List<CloudTimelineData> timelines) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TimelineDataOperations.bindTimelineDataRequestId(context.getContentResolver(), timelines);
			}

		}).start();

	}

	/**
	 * Used after a failed upload to clear the request id that was bound to these records.
	 */
	private static void markTimelinesUnsynced(final Context context, final List<CloudTimelineData> timelines) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TimelineDataOperations.unbindTimelineDataRequestId(context.getContentResolver(), timelines);
			}

		}).start();
	}

	/********************************************************
	 * Timeline Upload
	 ********************************************************/

	public static void insertTimelines(Handler h, Context context, List<CloudTimelineData> data) {
		Logger.debug("CloudTimelineRequest", "insertCloudTimelineInfoId");

		// Context and handler are replaced before the empty check, so even an empty call
		// overwrites them.
		TimelineRequest.context = context;
		TimelineRequest.handler = h;
		if (data == null || data.isEmpty()) {
			return;
		}
		timelines = data;
		// Only the first record is checked, so the whole batch is treated as sharing one request
		// id.
		if (timelines.get(0).getRequestId() == null) {
			CloudSessionUtil.fetchRequestId(resultHandler, 62481);
		} else {
			uploadTimelines(handler, context, timelines);
		}

	}

	private static String currentRequestId() {
		// Reads the static batch, not the list passed to buildUploadPayload, and gives an empty
		// string when its first record has no id.
		return timelines.get(0).getRequestId() != null ? timelines.get(0).getRequestId() : "";
	}

	public static void uploadTimelines(final Handler h, final Context context, final List<CloudTimelineData> timelines) {
		CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/timeline_data");
		if (timelines == null || timelines.isEmpty()) {
			Logger.debug("CloudTimelineRequest", "insertCloudTimelineInfo return nothing");
			return;
		}

		JsonMap data = buildUploadPayload(context, timelines);
		request.setRequestBody(data.toString());
		request.addAuthHeaders();
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(Object o) {
				deliverResult((String) o);
			}

			@Override
			protected void deliverResult(String recvDatas) {

				try {
					// A reply flagged as invalid_request skips this branch and takes the success
					// path below, so those records are also marked not dirty.
					if (!request.getJsonString("status").equals("success") && !request.hasInvalidRequestId(recvDatas, "invalid_request")) {
						if (request.getJsonString("status").equals("fail")) {
							if (h != null) {
								Logger.debug("CloudTimelineRequest", "insertCloudTimelineInfo send msg");
								// arg1 is 0 and arg2 is the batch size, the same message as on
								// success, so the receiver cannot tell the outcomes apart from it.
								h.sendMessage(h.obtainMessage(63744, 0, timelines.size()));
							}

							markTimelinesUnsynced(context, timelines);
							Logger.debug("CloudTimelineRequest", "insertCloudTimelineInfo return " + recvDatas);
						} else {
							// A status other than success or fail only logs; records and handler
							// are left untouched.
							Logger.debug("CloudTimelineRequest", "insertCloudTimelineInfo return " + recvDatas);
						}
						return;
					}

					Logger.debug("CloudTimelineRequest", "insertCloudTimelineInfo return " + recvDatas);
					Logger.debug("CloudTimelineRequest", "insertCloudTimelineInfo return success");
					// With a null handler this only refreshes the upload times kept in
					// CloudRequest.
					CloudSessionUtil.fetchLatestUploadTimestamps(null);
					if (h != null) {
						Logger.debug("CloudTimelineRequest", "insertCloudTimelineInfo send msg");
						h.sendMessage(h.obtainMessage(63744, 0, timelines.size()));
					}

					new Thread(new Runnable() {

						@Override
						public void run() {
							TimelineDataOperations.markTimelineDataNotDirty(context.getContentResolver(), timelines);
						}
					}).start();

				} catch (NullPointerException e) {
					Logger.debug("CloudTimelineRequest", e.getMessage());
					e.printStackTrace();
				}
			}
		}.execute(request);
	}

	/**
	 * States that ActivityType.fromName does not resolve fall through to the string checks;
	 * ActivityType values other than WALK, RUN and CLIMBING give null.
	 */
	private static String toCloudActionName(String actionType) {
		String name = null;
		if (ActivityType.fromName(actionType) instanceof ActivityType) {
			switch (ActivityType.fromName(actionType)) {
			case WALK:
				name = "walking";
				break;
			case RUN:
				name = "running";
				break;
			case CLIMBING:
				name = "climbing";
				break;
			default:
				break;
			}
		} else {
			if ("sleep".equals(actionType)) {
				return "sleep";
			}

			if ("WORKOUT".equals(actionType)) {
				return "workout";
			}

			if ("achievement".equals(actionType)) {
				return "achievement";
			}

			if ("EmotionalPulse".equals(actionType)) {
				return "emotion";
			}
		}

		return name;
	}

	private static JsonMap buildUploadPayload(Context context, List<CloudTimelineData> timelines) {
		JsonMap result = new JsonMap();

		for (CloudTimelineData timeline : timelines) {
			// Records whose state has no cloud name are left out of the payload.
			if (toCloudActionName(timeline.getState()) == null) {
				continue;
			}

			JsonMap cloudTimeline = new JsonMap();
			// Milliseconds become whole seconds by truncation, e.g. 1500000000999 becomes
			// 1500000000.
			cloudTimeline.put("start_time", timeline.getStartTime() / 1000);
			cloudTimeline.put("end_time", timeline.getEndTime() / 1000);
			cloudTimeline.put("timezone", timeline.getTimezone());
			cloudTimeline.put("daylight_saving_time", timeline.isDaylightSavingTime());
			cloudTimeline.put("total_calories", timeline.getCalories());
			cloudTimeline.put("total_distance", timeline.getDistance());
			cloudTimeline.put("total_duration", timeline.getDurations());
			cloudTimeline.put("total_steps", timeline.getSteps());
			cloudTimeline.put("action_type", toCloudActionName(timeline.getState()));
			cloudTimeline.put("awake", timeline.getSleepAwake());
			cloudTimeline.put("restless", timeline.getSleepLight());
			cloudTimeline.put("fall_asleep", timeline.getSleepDeep());
			cloudTimeline.put("value_min", timeline.getValueMin());
			cloudTimeline.put("value_max", timeline.getValueMax());
			cloudTimeline.put("xinfo_1", timeline.getXinfo1());
			cloudTimeline.put("xinfo_2", timeline.getXinfo2());
			cloudTimeline.put("xinfo_3", timeline.getXinfo3());
			cloudTimeline.put("xinfo_4", timeline.getXinfo4());

			// Every record is put under the same timeline_data key; how repeated puts combine
			// depends on JsonMap.
			result.put("timeline_data", cloudTimeline);
		}

		result.put("mac_address", NetworkUtil.getMacAddress(context));
		// The request id comes from the static batch through currentRequestId.
		result.put("request_id", currentRequestId());
		return result;
	}

	/********************************************************
	 * Timeline Download
	 ********************************************************/

	public static void checkTimelinesByRange(final Context context, final Handler h, final ContentResolver resolver,
			final long startTime, final long endTime, final int pageId) {

		Logger.debug("CloudTimelineRequest", "checkCloudTimelineInfoByStartEnd pageId = " + pageId);
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/timeline_data");
		// startTime and endTime are sent as given; dealWithTimelineResult treats them as seconds
		// and multiplies by 1000 for the local query.
		request.setPathSuffix("?page=" + pageId + "&page_size=100&start_time=" + startTime + "&end_time=" + endTime);
		request.addAuthHeaders();
		new PooledHttpRequestTask(null) {
			@Override
			protected void onPostExecute(Object o) {
				deliverResult((String) o);
			}

			@Override
			protected void deliverResult(final String recvDatas) {
				// Each page is stored on its own thread while the next page is requested in
				// parallel. The final page's 61605 waits until that page's rows are inserted.
				final Thread storeThread = new Thread(new Runnable() {
					@Override
					public void run() {
						dealWithTimelineResult(context, resolver, request, recvDatas, startTime, endTime);
					}
				});
				storeThread.start();

				try {
					if (request.getJsonString("status").equals("success")) {
						JSONObject timelineJsonObj = new JSONObject(recvDatas);
						Logger.debug("CloudTimelineRequest", "total = " + timelineJsonObj.getInt("total"));
						// Matches the page size of 100; with 250 records and a first pageId of 1,
						// pages 1, 2 and 3 are requested, and page 3 ends the walk since 300 is
						// not below 250.
						if (pageId * 100 < timelineJsonObj.getInt("total")) {
							checkTimelinesByRange(context, h, resolver, startTime, endTime, pageId + 1);
						} else {
							if (h != null) {
								Logger.info("CloudTimelineRequest", "send msg complete");
								// Only this last page's store thread is awaited; threads storing
								// earlier pages may still be running.
								CloudRequest.sendWhenStored(storeThread, h, 61605);
							}
							Logger.info("CloudTimelineRequest", "return ok");
						}
					} else {
						if (h != null) {
							Logger.info("CloudTimelineRequest", "send msg complete");
							// Sent at once; the store thread started above finds the same
							// non-success status and saves nothing.
							h.sendEmptyMessage(61605);
						}
						Logger.debug("CloudTimelineRequest", "checkCloudTimelineInfoByStartEnd return " + recvDatas);
					}
				} catch (NullPointerException e) {
					if (h != null) {
						Logger.info("CloudTimelineRequest", "send msg complete");
						h.sendEmptyMessage(61605);
					}
					Logger.debug("CloudTimelineRequest", e.getMessage());
					e.printStackTrace();
				} catch (JSONException e) {
					if (h != null) {
						Logger.info("CloudTimelineRequest", "send msg complete");
						h.sendEmptyMessage(61605);
					}
					Logger.debug("CloudTimelineRequest", e.getMessage());
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
	}

	private static void dealWithTimelineResult(Context context, ContentResolver resolver, CloudRequest request,
			String recvDatas, long startTime, long endTime) {
		List<CloudTimelineData> timelines = new ArrayList<CloudTimelineData>();
		// Only non-dirty local records in the range are read, with seconds turned into
		// milliseconds.
		List<CloudTimelineData> timelinesLocal = TimelineDataOperations.queryUndirtyTimelineData(resolver, startTime * 1000, endTime * 1000);
		List<Long> loucalTimelineStartTime = new ArrayList<Long>();
		for (CloudTimelineData localTimeline : timelinesLocal) {
			// Start times are cut to whole seconds to match cloud times, e.g. 1500000000750
			// becomes 1500000000000.
			loucalTimelineStartTime.add((localTimeline.getStartTime() / 1000) * 1000);
		}
		try {
			if (request.getJsonString("status").equals("success")) {
				Logger.debug("CloudTimelineRequest", "dealWithTimelineJsonResult success");
				JSONObject obj;
				long id = -1;
				try {
					JSONArray timelineArray = new JSONObject(recvDatas).getJSONArray("timeline_data");
					for (int i = 0; i < timelineArray.length(); i++) {
						obj = timelineArray.getJSONObject(i);
						try {
							if (toActionType(obj.getString("action_type")) == null) {
								continue;
							}
							// id is read before the other fields, so a record failing later logs
							// its own id, while a failing id read logs the previous one or -1.
							id = obj.getLong("id");
							CloudTimelineData timeline = new CloudTimelineData();
							timeline.setState(toActionType(obj.getString("action_type")));
							timeline.setStartTime(obj.getLong("start_time") * 1000);
							timeline.setEndTime(obj.getLong("end_time") * 1000);
							timeline.setTimezone((float) obj.getDouble("timezone"));
							timeline.setDaylightSavingTime(obj.getBoolean("daylight_saving_time"));
							timeline.setSteps(obj.getInt("total_steps"));
							timeline.setCalories(obj.getInt("total_calories"));
							timeline.setDistance(obj.getInt("total_distance"));
							timeline.setDurations(obj.getInt("total_duration"));

							timeline.setSleepAwake(obj.getInt("awake"));
							timeline.setSleepLight(obj.getInt("restless"));
							timeline.setSleepDeep(obj.getInt("fall_asleep"));

							timeline.setValueMin(obj.getInt("value_min"));
							timeline.setValueMax(obj.getInt("value_max"));
							timeline.setXinfo1(obj.getLong("xinfo_1"));
							timeline.setXinfo2(obj.getLong("xinfo_2"));
							timeline.setXinfo3(obj.getString("xinfo_3"));
							timeline.setXinfo4(obj.getString("xinfo_4"));
							// Downloaded records are tagged with the current user id.
							timeline.setUserId(CloudRequest.getUserId());

							// Nothing is saved until the loop ends; a malformed record is skipped
							// alone, so the rest of the page is still saved.
							timelines.add(timeline);
						} catch (JSONException e) {
							Logger.debug("CloudTimelineRequest", "cloud error recond id : " + id);
						}
					}

					Logger.debug("CloudTimelineRequest", "dealWithTimelineJsonResult timelines size is  = " + timelines.size());
					List<CloudTimelineData> delCloudTimelineDatas = new ArrayList<CloudTimelineData>();
					for (CloudTimelineData timeline : timelines) {
						// A cloud record is dropped when a non-dirty local record starts in the
						// same second; dirty local records are not in this list, so their cloud
						// copies are still inserted.
						if (loucalTimelineStartTime.contains(timeline.getStartTime())) {
							delCloudTimelineDatas.add(timeline);
						}
					}
					timelines.removeAll(delCloudTimelineDatas);
					Logger.debug("CloudTimelineRequest", "InsertToLocal_db timelines resize is  = " + timelines.size());
					List<Long> emotionTimelineIds = new ArrayList<Long>();
					emotionTimelineIds = TimelineDataOperations.saveTimelineDatasWithTimestamp(resolver, timelines, false);

					// Only ids whose stored row exists and is in the EmotionalPulse state are kept
					// for the emotion request.
					for (Iterator<Long> itr = emotionTimelineIds.iterator(); itr.hasNext();) {
						CloudTimelineData timeline = TimelineDataOperations.queryTimelineDataById(resolver, (long) itr.next());
						if (timeline == null) {
							itr.remove();
							continue;
						}

						if (!timeline.getState().equals("EmotionalPulse")) {
							itr.remove();
						}
					}

					CloudEmotionRequest.saveTimelinesAndBitmaps(context, resolver, emotionTimelineIds);
				} catch (JSONException e) {
					// Reached when the page itself cannot be parsed, for example with no
					// timeline_data array, and then nothing from this page is saved.
					Logger.debug("CloudTimelineRequest", "cloud error recond id : " + id);
					Logger.debug("CloudTimelineRequest", e.getMessage());
					e.printStackTrace();
				}

			}
		} catch (NullPointerException e) {
			Logger.debug("CloudTimelineRequest", e.getMessage());
			e.printStackTrace();
		}
	}

}
