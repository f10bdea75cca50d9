/*
 * Wraps the band app's friend-relation and emotion-sync calls to a cloud service. Outcomes go to a
 * caller's Android Handler as integer message codes, and results are kept in public static lists.
 * Status responses either store a single bound friend in myFriend, or pass each listed user
 * through an optional portrait download into addCurrentRequest, which counts arrivals and
 * publishes pending invites. Recommend and search fill recommendList the same way through
 * addRecommendFriend. syncEmotionInfo pages through shared emotions, stores the new ones as
 * emotion and timeline rows, then renders bitmaps and fetches the senders' profiles.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.cloud.CloudRequest.HttpMethod;
import com.obdarel.wearable.smartband2.cloud.emotion.EmotionEntity;
import com.obdarel.wearable.smartband2.cloud.emotion.EmotionOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share the same lists and counters. A caller passes a
 * Handler to learn the outcome, then reads the public lists. A new status, recommend or search
 * response resets the matching counter and buffer before it starts adding entries.
 */
public class CloudEmotionRequest {
	
    /**
     * Set on each syncEmotionInfo call. The recursive paging call and saveEmotionToTimeline read
     * it, because they have no Context parameter of their own.
     */
    private static Context appContext;

	/**
	 * Full endpoint URLs for the close-friend relation calls. Each request adds its query string
	 * through setPathSuffix and then adds auth headers.
	 */
	private static String mRecommendUrl = "https://cloud.service.example/api/v1/relation/closeFriends/recommend";
	private static String mSearchUrl = "https://cloud.service.example/api/v1/relation/closeFriends/search";
	private static String mAddFriendUrl = "https://cloud.service.example/api/v1/relation/closeFriends/add";
	private static String mAddFriendCancelUrl = "https://cloud.service.example/api/v1/relation/closeFriends/cancel";
	private static String mDeleteFriendUrl = "https://cloud.service.example/api/v1/relation/closeFriends/delete";
	private static String mAcceptFriendUrl = "https://cloud.service.example/api/v1/relation/closeFriends/accept";
	private static String mRejectFriendUrl = "https://cloud.service.example/api/v1/relation/closeFriends/reject";
	private static String mConfirmCurrentStatusUrl = "https://cloud.service.example/api/v1/relation/closeFriends/confirmCurrentStatus";
	private static String mGetCurrentStatusUrl = "https://cloud.service.example/api/v1/relation/closeFriends/getCurrentStatus";

	/**
	 * Holds one map per recommended or searched user, under keys KEY_FREIEND_ID, KEY_BIND,
	 * KEY_PORTRAIT, KEY_NAME and KEY_EMAIL. getRecommendFriend and searchFriend both refill it, so
	 * the latest response of either kind replaces the other.
	 */
	public static List<HashMap<String, Object>> recommendList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Taken from the response's "wholePages" value by both recommend and search.
	 */
	public static int totalPages = 0;
	/**
	 * Counts the entries added for the current page. addRecommendFriend compares it with the page
	 * length to decide when the page is complete.
	 */
	private static int recommendCount = 0;
	/**
	 * Collects "invite" entries while portrait downloads are still running. It is copied into
	 * currentRequests only after every user in the response has been counted.
	 */
	private static List<HashMap<String, Object>> currentRequestsBuffer = new ArrayList<HashMap<String, Object>>();
	/**
	 * The published pending requests, each a map with KEY_CURRENT_* keys. It is cleared when a
	 * bound friend is saved, and replaced wholesale when a status response has been fully
	 * processed.
	 */
	public static List<HashMap<String, Object>> currentRequests = new ArrayList<HashMap<String, Object>>();
	/**
	 * Counts the users of the current status response handled so far, both invites and
	 * non-invites. When it reaches the response length, the buffer is published.
	 */
	private static int currentRequestsCount = 0;
	/**
	 * After saveFriendStatus, this holds exactly one map for the bound friend. It is emptied when
	 * pending requests are published instead.
	 */
	public static List<HashMap<String, Object>> myFriend = new ArrayList<HashMap<String, Object>>(1);
	/**
	 * Filled by selectFriendForAction with at most one map taken from myFriend or currentRequests.
	 */
	public static List<HashMap<String, Object>> selectedFriends = new ArrayList<HashMap<String, Object>>(1);
	/**
	 * Only getRecommendFriend synchronizes on this lock.
	 */
	private static final Object friendsLock = new Object();
	public static boolean pendingUpdate = false;
	
	
	//获取关联着手环的用户id,并发送情绪数据 
	public static void fetchBindedFriendEmotion(final Context context, final String emotionString){
		
		// Asks the server for this user's relation status. Only when a binding is reported does it
		// forward emotionString to the bound user and refresh myFriend. No Handler is involved, so
		// the caller never learns the outcome.
		String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "getBindIdAndSendEmotionData");
		Logger.i(logTag, "CloudURL.USER_ID():" + CloudRequest.getUserId()); 
		CloudRequest getCurrentStatusRequest = new CloudRequest(HttpMethod.GET, mGetCurrentStatusUrl);
		// The query carries this user's id. Every relation request in this file also adds auth
		// headers before it is executed.
		getCurrentStatusRequest.setPathSuffix("?userId=" + CloudRequest.getUserId()); 
		getCurrentStatusRequest.addAuthHeaders(); 
		// Here and in every request below, onPostExecute only forwards to deliverResult, where all
		// the parsing happens.
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
				try {
					Logger.i(logTag, "getBindIdAndSendEmotionData:result:"
							+ result);
					// An empty or missing response ends the call silently; nothing is sent and no
					// state changes.
					if (null == result || result.isEmpty()) {
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					// Only a response with code 200 and a non-null "data" object is acted on. Any
					// other response falls through and changes nothing.
					if (200 == code && !jsonObject.isNull("data")) {
						JSONObject dataJSONObject = jsonObject.getJSONObject("data");
						boolean binded = false;
						binded = dataJSONObject.getBoolean("binded");
						Logger.i(logTag, "getCurrentStatus: binded:" + binded);
						JSONArray oppsiteUsersInfoArray = dataJSONObject.getJSONArray("oppsiteUsersInfo");
							// Only the first opposite user is read. If the array is empty,
							// getJSONObject(0) throws a JSONException, which the catch below logs,
							// so no emotion is sent.
							JSONObject item = oppsiteUsersInfoArray.getJSONObject(0);
							// Sending also requires an id on that user. An unbound result with a
							// listed user does nothing here.
							if (true == binded && !item.isNull("id")) {
								int id = item.getInt("id");
								// The emotion is sent before the friend record is refreshed. A
								// failure while reading name or timestamp afterwards therefore
								// does not undo the send.
								CloudGcmRequest.sendEmotion(context,id,emotionString);                                  
								String portraitUrl = "";
								if (!item.isNull("iconUrl"))
									portraitUrl = item.getString("iconUrl");
								String name = item.getString("name");
								long time = item.getLong("timestamp");
								// With a null handler, saveFriendStatus still replaces myFriend
								// and clears currentRequests, but posts no message.
								CloudEmotionRequest.saveFriendStatus(null,
										id, portraitUrl, name, time);
							}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					
				} catch (JSONException e1) {
					Logger.i(logTag, e1.getMessage());
					e1.printStackTrace();
					
				}
			}
		}.execute(getCurrentStatusRequest);
			
	}

	
	/**
	 * Loads the relation status and posts 1522 when a single bound friend is saved. When pending
	 * invites are published it posts 1521. It posts 1520 on every failure, and when nothing is
	 * pending or bound. Portrait downloads make the final message arrive asynchronously, after
	 * this callback has returned.
	 */
	public static void getCurrentStatus(final Handler handler, final Context context) {
		String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "getCurrentStatus:"+context);
		// The GCM registration check runs only when a context is given. With a null context the
		// request is sent regardless.
		if(null != context) {
			EmotionManager manager = new EmotionManager(context);
			String gcmRegId = manager.getGcmRegistrationId();
			if (null == gcmRegId || gcmRegId.isEmpty()) {
				Logger.i(logTag, "getCurrentStatus：GCM register failed!");
				if(null != handler)
					handler.sendEmptyMessage(1520);
				return;
			}
		}
		Logger.i(logTag, "CloudURL.USER_ID():" + CloudRequest.getUserId()); 
		CloudRequest getCurrentStatusRequest = new CloudRequest(HttpMethod.GET, mGetCurrentStatusUrl);
		getCurrentStatusRequest.setPathSuffix("?userId=" + CloudRequest.getUserId()); 
		getCurrentStatusRequest.addAuthHeaders(); 
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
				try {
					Logger.i(logTag, "result:" + result);
					// With a null handler, an empty result is not returned here. Parsing it then
					// throws, and the catch blocks below handle that.
					if ((null == result || result.isEmpty())&&(null != handler)) {
						handler.sendEmptyMessage(1520);
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (200 == code && !jsonObject.isNull("data")) {
						// Both are reset before the loop because addCurrentRequest compares the
						// counter with this response's len. Leftovers from an earlier response
						// would make that comparison wrong.
						currentRequestsBuffer.clear();
						currentRequestsCount = 0;
						JSONObject dataJSONObject = jsonObject
								.getJSONObject("data");
						boolean binded = false;
						binded = dataJSONObject.getBoolean("binded");
						Logger.i(logTag, "getCurrentStatus: binded:" + binded);
						JSONArray oppsiteUsersInfoArray = dataJSONObject
								.getJSONArray("oppsiteUsersInfo");

						int len = oppsiteUsersInfoArray.length();
						Logger.i(logTag, "getCurrentStatus: len:" + len);
						// This message covers only the unbound, empty case. If binded is true and
						// the array is empty, the loop never runs and no message is sent at all.
						if(!binded&&len==0&&null != handler )
							handler.sendEmptyMessage(1520);
						for (int i = 0; i < len; i++) {
							JSONObject item = oppsiteUsersInfoArray.getJSONObject(i);

							// Id, name and timestamp are required. A missing one throws a
							// JSONException that ends the loop and posts 1520. The other fields
							// fall back to empty strings.
							int id = item.getInt("id");
							Logger.i(logTag, "getCurrentStatus: id:" + id);

							String portraitUrl = "";
							if (!item.isNull("iconUrl")){
								portraitUrl = item.getString("iconUrl");
							}
							String name = item.getString("name");
							long time = item.getLong("timestamp");
							String role = "";
							if (!item.isNull("role"))
								role = item.getString("role");
							String currentStatus = "";
							if (!item.isNull("currentStatus"))
								currentStatus = item.getString("currentStatus");
							String email ="";
							if (!item.isNull("email"))
								email = item.getString("email");
							// A single entry with binded true is the bound friend. For example,
							// binded=true and len=1 saves that user and posts 1522. Binded=true
							// with two entries is handled like pending requests instead.
							if (true == binded && (1 == len)) {
								// The bound flag is written to EmotionManager only for
								// handler-less background calls that supplied a context.
								if((null == handler)&&(null != context)){
								EmotionManager emotionManager = new EmotionManager(context);
								emotionManager.setEmotionBound(true);
								}
								CloudEmotionRequest.saveFriendStatus(handler,
										id, portraitUrl, name, time);
								// With len equal to 1, this break does not skip any entries.
								break;
							} else {
								// Users with an icon URL reach addCurrentRequest only after their
								// portrait request finishes. The rest are added at once with a
								// null bitmap. Both paths count toward len.
								if (null != portraitUrl && !portraitUrl.isEmpty()){
									CloudEmotionRequest.loadPortraitAndAddRequest(handler, binded, len, id, portraitUrl, name,email, time, role, currentStatus);
								}else{
									CloudEmotionRequest.addCurrentRequest(handler, binded, len, id, null, name, email, time, role, currentStatus);
								}
							}
						}
					} else {
						if (null != handler)
							handler.sendEmptyMessage(1520);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					if (null != handler)
						handler.sendEmptyMessage(1520);
				} catch (JSONException e1) {
					Logger.i(logTag, e1.getMessage());
					e1.printStackTrace();
					if (null != handler)
						handler.sendEmptyMessage(1520);
				}
			}
		}.execute(getCurrentStatusRequest);

	}

	/**
	 * Replaces myFriend with a single bound-friend map and clears currentRequests, then posts
	 * 1522. When there is an icon URL, this happens only after the portrait download has finished.
	 */
	private static void saveFriendStatus(final Handler handler, final int id, final String portraitUrl, final String name,
			final Long time) {
		final String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "saveFrindStatus");
		if (null != portraitUrl && !portraitUrl.isEmpty()) {
			final CloudRequest portraitRequest = new CloudRequest(HttpMethod.GET, portraitUrl);
			portraitRequest.setResponseType(CloudRequest.RESPONSE_TYPE_IMAGE);
			// The image request runs on the shared pooled executor. The String result is ignored,
			// and the decoded image is read from portraitRequest.
			new PooledHttpRequestTask() {
				@Override
				protected void onPostExecute(String result) {
					deliverResult(result);
				}

				@Override
				protected void deliverResult(String result) {
					try {
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("KEY_CURRENT_BIND", true);
						item.put("KEY_CURRENT_FRIEND_ID", id);
						item.put("KEY_CURRENT_PORTRAIT", portraitRequest.getBitmap());
						item.put("KEY_CURRENT_NAME", name);
						item.put("KEY_CURRENT_TIME", time);

						// Clearing before adding keeps myFriend at one entry, which
						// selectFriendForAction depends on for "delete".
						myFriend.clear();
						myFriend.add(item);
						Logger.i(logTag, "mMyFriend:" + myFriend.size());

						// Once a friend is bound, pending requests are discarded so that the UI
						// does not show both.
						currentRequests.clear();

						if (null != handler)
							handler.sendEmptyMessage(1522);
                        Logger.i(logTag, "saveCurrentStatus6");
					} catch (NullPointerException e) {
						e.printStackTrace();
						if (null != handler)
							handler.sendEmptyMessage(1520);
					}
				}
			}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), portraitRequest);
		} else {
			// Without an icon the same map is built synchronously, with a null portrait, before
			// this method returns.
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("KEY_CURRENT_BIND", true);
			item.put("KEY_CURRENT_FRIEND_ID", id);
			item.put("KEY_CURRENT_PORTRAIT", null);
			item.put("KEY_CURRENT_NAME", name);
			item.put("KEY_CURRENT_TIME", time);

			myFriend.clear();
			myFriend.add(item);
			Logger.i(logTag, "mMyFriend:" + myFriend.size());

			currentRequests.clear();

			if (null != handler)
				handler.sendEmptyMessage(1522);
		}
	}

	/**
	 * Downloads one pending user's portrait on the pooled executor, then hands it to
	 * addCurrentRequest. That call still counts the user toward len even if the bitmap is null.
	 */
	private static void loadPortraitAndAddRequest(final Handler handler, final boolean binded, final int len, final int id, final String portraitUrl,
			final String name,final String email, final Long time, final String role, final String currentStatus) {
		final CloudRequest portraitRequest = new CloudRequest(HttpMethod.GET, portraitUrl);
		portraitRequest.setResponseType(CloudRequest.RESPONSE_TYPE_IMAGE);
		new PooledHttpRequestTask() {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				try {
					addCurrentRequest(handler, binded, len, id, portraitRequest.getBitmap(), name, email,
							time, role, currentStatus);
				} catch (NullPointerException e) {
					e.printStackTrace();
					// A NullPointerException from addCurrentRequest is caught inside that method,
					// so this catch sees only exceptions thrown outside it.
					if (null != handler)
						handler.sendEmptyMessage(1520);
				}
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), portraitRequest);
	}

	/**
	 * Records one user from a status response. Invites go to the buffer; any other status is
	 * confirmed to the server. Either way the user is counted, and the call that brings the count
	 * to len publishes the buffer and posts the result.
	 */
	private static void addCurrentRequest(final Handler handler, final boolean binded, final int len, final int id,
			final Bitmap portraitBitmap, final String name, final String email, final Long time, final String role,
			final String currentStatus) {
		try {
			// Only an "invite" status is kept for display. The empty default status, and any other
			// value, counts as a non-invite.
			if (currentStatus.equals("invite")) {
				Logger.i("EP_CloudEmotionRequest", "binded2:" + binded);
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("KEY_CURRENT_BIND", binded);
				item.put("KEY_CURRENT_FRIEND_ID", id);
				item.put("KEY_CURRENT_PORTRAIT", portraitBitmap);
				item.put("KEY_CURRENT_NAME", name);
				item.put("KEY_CURRENT_EMAIL", email);
				item.put("KEY_CURRENT_TIME", time);
				item.put("KEY_CURRENT_ROLE", role);
				item.put("KEY_CURRENT_STATUS", currentStatus);
				currentRequestsBuffer.add(item);
				currentRequestsCount++;
			} else {
				// With a null handler, confirmCurrentStatus's callback only logs, so this step
				// just informs the server and leaves the local lists unchanged.
				confirmCurrentStatus(null, id);
				currentRequestsCount++;
			}

			Logger.i("EP_CloudEmotionRequest", "mCurrentRequestsCount:" + currentRequestsCount);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// This is in finally so that the completion check also runs after a caught exception.
			// Example: len=3 with two invites and one other status gives counts 1, 2 and 3; at 3
			// the two invites are published and 1521 is posted.
			if (len == currentRequestsCount) {
				currentRequestsCount = 0;
				// Publishing pending requests means there is no single bound friend, so myFriend
				// is emptied.
				myFriend.clear();

				currentRequests.clear();
				currentRequests.addAll(currentRequestsBuffer);
				Logger.i("EP_CloudEmotionRequest", "mCurrentRequests:" + currentRequests.size());
				// If every user was a non-invite, the published list is empty and 1520 is posted
				// instead of 1521.
				if (0 == currentRequests.size() && (null != handler)) {
					handler.sendEmptyMessage(1520);
				} else if (0 < currentRequests.size() && (null != handler)) {
					handler.sendEmptyMessage(1521);
				}
			}
		}

	}

	/**
	 * Tells the server that the current status for friendId has been seen. With a non-null handler
	 * it then processes the returned status exactly as getCurrentStatus does, posting 1520, 1521
	 * or 1522. With a null handler only a log line results.
	 */
	public static void confirmCurrentStatus(final Handler handler, int id) {
		String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "confirmCurrentStatus");
		CloudRequest confirmCurrentStatusRequest = new CloudRequest(HttpMethod.GET, mConfirmCurrentStatusUrl); 
		// The query carries both this user's id and the friend's id.
		confirmCurrentStatusRequest.setPathSuffix("?userId=" + CloudRequest.getUserId() + "&friendId=" + id);
		confirmCurrentStatusRequest.addAuthHeaders();
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
				try {
					Logger.i(logTag, "confirmCurrentStatus:result:" + result);
					if ((result == null || result.isEmpty())
							&& (null != handler)) {
						handler.sendEmptyMessage(1520);
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					// The handler check sits inside this condition, so a null-handler call never
					// touches the lists, even when the server returns data.
					if (200 == code && !jsonObject.isNull("data")
							&& (null != handler)) {
						// The buffer and the completion counter are both reset here.
						currentRequestsBuffer.clear();
						currentRequestsCount = 0;

						JSONObject dataJSONObject = jsonObject
								.getJSONObject("data");
						boolean binded = false;
						binded = dataJSONObject.getBoolean("binded");
						Logger.i(logTag, "getCurrentStatus: binded:" + binded);
						JSONArray oppsiteUsersInfoArray = dataJSONObject
								.getJSONArray("oppsiteUsersInfo");

						int len = oppsiteUsersInfoArray.length();
						Logger.i(logTag, "getCurrentStatus: len:" + len);
						// As in getCurrentStatus, a bound status with an empty array posts
						// nothing.
						if(!binded&&len==0&&null != handler )
							handler.sendEmptyMessage(1520);
						for (int i = 0; i < len; i++) {
							JSONObject item = oppsiteUsersInfoArray
									.getJSONObject(i);
							int id = item.getInt("id");
							Logger.i(logTag, "getCurrentStatus: id:" + id);
							String portraitUrl = "";
							if (!item.isNull("iconUrl"))
								portraitUrl = item.getString("iconUrl");
							String name = item.getString("name");
							long time = item.getLong("timestamp");
							String role = "";
							if (!item.isNull("role"))
								role = item.getString("role");
							String currentStatus = "";
							if (!item.isNull("currentStatus"))
								currentStatus = item.getString("currentStatus");
							String email ="";
							if (!item.isNull("email")){
								email = item.getString("email");
							}	
							// Unlike getCurrentStatus, this branch never sets the EmotionManager
							// bound flag, because it has no context.
							if (true == binded && 1 == len) {
								CloudEmotionRequest.saveFriendStatus(handler,
										id, portraitUrl, name, time);
								break;
							} else {
								if (null != portraitUrl && !portraitUrl.isEmpty())
									CloudEmotionRequest.loadPortraitAndAddRequest(
											handler, binded, len, id,
											portraitUrl, name, email, time, role,
											currentStatus);
								else
									CloudEmotionRequest.addCurrentRequest(
											handler, binded, len, id, null,
											name, email, time, role, currentStatus);
							}
						}
					} else {
						if (null != handler)
							handler.sendEmptyMessage(1520);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					if (null != handler)
						handler.sendEmptyMessage(1520);
				} catch (JSONException e) {
					Logger.i(logTag, e.getMessage());
					e.printStackTrace();
					if (null != handler)
						handler.sendEmptyMessage(1520);
				}
			}
		}.execute(confirmCurrentStatusRequest);
	}

	/**
	 * Picks the entry an incoming action refers to and tags it with that action under
	 * KEY_ACTION_FROM_GCM. "delete" uses the single bound friend; any other action, or a "delete"
	 * without exactly one friend, searches currentRequests by id.
	 */
	public static void selectFriendForAction(int id, String action) {
		// Clearing first means that when no entry matches, the list stays empty.
		selectedFriends.clear();

		if (action.equals("delete") && null != myFriend
				&& 1 == myFriend.size()) {
			selectedFriends.add(myFriend.get(0));
			// The map is shared, not copied, so the action tag also appears on the entry in
			// myFriend.
			selectedFriends.get(0).put("KEY_ACTION_FROM_GCM", action);
		} else {
			if (null == currentRequests)
				return;
			for (int i = 0; i < currentRequests.size(); i++) {
				// KEY_CURRENT_FRIEND_ID was stored from an int and is therefore an Integer. A
				// missing key here would throw when unboxed.
				if (id == ((Integer) currentRequests.get(i).get("KEY_CURRENT_FRIEND_ID")).intValue()) {
					selectedFriends.add(currentRequests.get(i));
					// get(0) refers to the entry just added, because the list was cleared and the
					// loop breaks after the first match.
					selectedFriends.get(0).put("KEY_ACTION_FROM_GCM", action);
					break;
				}
			}
		}
	}

	/**
	 * Sends a reject for friendId. It posts 1274 for a code-200 response and 1275 for everything
	 * else, including empty or unparsable responses.
	 */
	public static void rejectFriend(final Handler handler, final Context context,final int id) {
		String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "rejectFriend");
		CloudRequest rejectFriendRequest = new CloudRequest(HttpMethod.GET, mRejectFriendUrl);
		rejectFriendRequest.setPathSuffix("?userId=" + CloudRequest.getUserId() + "&friendId=" + id);
		rejectFriendRequest.addAuthHeaders();
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
				try {
					Logger.i(logTag, "result:" + result);
					if ((null == result || result.isEmpty())
							&& (null != handler)) {
						handler.sendEmptyMessage(1275);
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					// Only the top-level code is checked; the response data is not read.
					if (200 == code) {
						if(null != handler)
							handler.sendEmptyMessage(1274);
					} else {
						if(null != handler) 
							handler.sendEmptyMessage(1275);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1275);
				} catch (JSONException e) {
					Logger.i(logTag, e.getMessage());
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1275);
				}
			}
		}.execute(rejectFriendRequest);
	}

	/**
	 * Sends an accept for friendId. It posts 1272 on code 200 and 1273 otherwise.
	 */
	public static void acceptFriend(final Handler handler, final Context context,final int id) {
		String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "acceptFriend");
		CloudRequest acceptFriendRequest = new CloudRequest(HttpMethod.GET, mAcceptFriendUrl);
		acceptFriendRequest.setPathSuffix("?userId=" + CloudRequest.getUserId() + "&friendId=" + id);
		acceptFriendRequest.addAuthHeaders();
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
				try {
					Logger.i(logTag, "result:" + result);
					if ((null == result || result.isEmpty())
							&& (null != handler)) {
						handler.sendEmptyMessage(1273);
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (200 == code) {
						if(null != handler)
							handler.sendEmptyMessage(1272);
					} else {
						if(null != handler) 
							handler.sendEmptyMessage(1273);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1273);
				} catch (JSONException e) {
					Logger.i(logTag, e.getMessage());
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1273);
				}
			}
		}.execute(acceptFriendRequest);
	}

	/**
	 * Sends a delete for friendId. It posts 1270 on code 200 and 1271 otherwise.
	 */
	public static void deleteFriend(final Handler handler, final Context context,final int id) {
		String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "deleteFriend:");
		CloudRequest deleteFriendRequest = new CloudRequest(HttpMethod.GET, mDeleteFriendUrl);
		deleteFriendRequest.setPathSuffix("?userId=" + CloudRequest.getUserId() + "&friendId=" + id);
		deleteFriendRequest.addAuthHeaders();
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
				try {
					Logger.i(logTag, "result:" + result);
					if ((null == result || result.isEmpty())
							&& (null != handler)) {
						handler.sendEmptyMessage(1271);
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (200 == code) {
						if(null != handler)
							handler.sendEmptyMessage(1270);
					} else {
						if(null != handler) 
							handler.sendEmptyMessage(1271);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1271);
				} catch (JSONException e) {
					Logger.i(logTag, e.getMessage());
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1271);
				}
			}
		}.execute(deleteFriendRequest);
	}

	/**
	 * Withdraws a sent friend request for friendId. It posts 1268 on code 200 and 1269 otherwise.
	 */
	public static void cancelAddFriend(final Handler handler, final Context context,int id) {
		String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "addFriendCancel:");
		CloudRequest addFriendCancelRequest = new CloudRequest(HttpMethod.GET, mAddFriendCancelUrl);
		addFriendCancelRequest.setPathSuffix("?userId=" + CloudRequest.getUserId() + "&friendId=" + id);
		addFriendCancelRequest.addAuthHeaders();
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
				try {
					Logger.i(logTag, "result:" + result);
					if ((null == result || result.isEmpty())
							&& (null != handler)) {
						handler.sendEmptyMessage(1269);
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (200 == code) {
						if(null != handler)
							handler.sendEmptyMessage(1268);
					} else {
						if(null != handler) 
							handler.sendEmptyMessage(1269);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1269);
				} catch (JSONException e) {
					Logger.i(logTag, e.getMessage());
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1269);
				}
			}
		}.execute(addFriendCancelRequest);
	}

	/**
	 * Sends a friend request to id. It posts 1266 on code 200 and 1267 otherwise.
	 */
	public static void addFriend(final Handler handler,
			final Context context, int id) {
		String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "addFriend:");
		CloudRequest addFriendRequest = new CloudRequest(HttpMethod.GET,
				mAddFriendUrl);
		addFriendRequest.setPathSuffix("?userId=" + CloudRequest.getUserId() + "&friendId="
				+ id);
		addFriendRequest.addAuthHeaders();
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
				try {
					Logger.i(logTag, "result:" + result);
					if ((null == result || result.isEmpty())
							&& (null != handler)) {
						handler.sendEmptyMessage(1267);
						return;
					}

					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (200 == code) {
						if(null != handler)
							handler.sendEmptyMessage(1266);
					} else {
						if(null != handler) 
							handler.sendEmptyMessage(1267);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1267);
				} catch (JSONException e) {
					Logger.i(logTag, e.getMessage());
					e.printStackTrace();
					if(null != handler) 
						handler.sendEmptyMessage(1267);
				}
			}
		}.execute(addFriendRequest);
	}

	/**
	 * Loads one page of recommended users into recommendList and posts 1264 once every entry,
	 * including its portrait, has been added. It posts 1278 when GCM is not registered, the page
	 * is empty, or the request fails.
	 */
	public static void getRecommendFriend(final Handler handler,
			final Context context,int pageNo, final int pageSize) {
		final String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "getRecommendFriend:"+context);
		// As in getCurrentStatus, the registration check is skipped when no context is passed.
		if(null != context) {
			EmotionManager manager = new EmotionManager(context);
			String gcmRegId = manager.getGcmRegistrationId();
			if (null == gcmRegId || gcmRegId.isEmpty()) {
				Logger.i(logTag, "getRecommendFriend：GCM register failed!");
				if(null != handler)
					handler.sendEmptyMessage(1278);
				return;
			}
		}

		final CloudRequest recommendRequest = new CloudRequest(HttpMethod.GET, mRecommendUrl);
		// The query carries only paging values; this user's id is not added here.
		recommendRequest.setPathSuffix("?pageNo=" + pageNo + "&pageSize=" + pageSize);
		recommendRequest.addAuthHeaders();
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				String logTag = "EP_CloudEmotionRequest";
                // The lock covers parsing and resetting the list. Entries whose portraits load
                // later are added by callbacks that run after this block has exited.
                synchronized(friendsLock){
                    try {
                        Logger.i(logTag, "result:" + result);
                        if ((result == null || result.isEmpty()) && (null != handler)) {
                            handler.sendEmptyMessage(1278);
                            return;
                        }

                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        // A response without a "data" object throws here. The JSONException catch
                        // then posts 1278.
                        if (200 == code && !jsonObject.getJSONObject("data").isNull("friends")) {
                            JSONArray friendsJsonArray = jsonObject.getJSONObject("data").getJSONArray("friends");
                            totalPages = jsonObject.getJSONObject("data").getInt("wholePages");

                            int jsonLen = friendsJsonArray.length();
                            Logger.i(logTag, "jsonLen:" + jsonLen);

                            // An empty page leaves recommendList and totalPages' page content from
                            // the previous load in place. totalPages itself has already been
                            // overwritten above.
                            if (0 == jsonLen && null != handler) {
                                handler.sendEmptyMessage(1278);
                                Logger.d(logTag,"getRecommendFriend error");
                            } else {
                                // The reset happens before any entry is added, so recommendCount
                                // counts only this page toward jsonLen.
                                recommendList.clear();
                                recommendCount = 0;
                                for (int i = 0; i < jsonLen; i++) {
                                    boolean binded = false;
                                    if (!friendsJsonArray.getJSONObject(i).isNull("binded"))
                                        binded = friendsJsonArray.getJSONObject(i).getBoolean("binded");
                                    int id = friendsJsonArray.getJSONObject(i).getInt("id");
                                    String name = friendsJsonArray.getJSONObject(i)
                                            .getString("name");

                                    String email = "";
                                    if (!friendsJsonArray.getJSONObject(i).isNull("email"))
                                        email = friendsJsonArray.getJSONObject(i)
                                                .getString("email");

                                    String portraitUrl = "";
                                    if (!friendsJsonArray.getJSONObject(i).isNull("iconUrl"))
                                        portraitUrl = friendsJsonArray.getJSONObject(i).getString("iconUrl");
                                    // Each entry goes either through a portrait download or
                                    // straight to addRecommendFriend. jsonLen is passed along so
                                    // that the last one to arrive posts 1264.
                                    if (null != portraitUrl && !portraitUrl.isEmpty())
                                        CloudEmotionRequest.loadPortraitAndAddRecommend(handler,
                                                id, binded, name, email, jsonLen, portraitUrl);
                                    else
                                        CloudEmotionRequest.addRecommendFriend(handler, id,
                                                binded, name, email, null, jsonLen);
                                }
                            }
                        } else {
                            if (null != handler) {
                                Logger.d(logTag,"getRecommendFriend none");
                                handler.sendEmptyMessage(1278);
                            }
                        }
                    } catch (NullPointerException e) {
                        Logger.d(logTag,"getRecommendFriend NullPointerException ", e);
                        if (null != handler)
                            handler.sendEmptyMessage(1278);
                    } catch (JSONException e) {
                        Logger.d(logTag,"getRecommendFriend JSONException " + e.getMessage(), e);
                        if (null != handler)
                            handler.sendEmptyMessage(1278);
                    }
                }
			}
		}.execute(recommendRequest);
	}

	/**
	 * Searches users by keyword and fills recommendList the same way getRecommendFriend does. It
	 * posts 1264 when the page is complete and 1265 on any failure or empty result.
	 */
	public static void searchFriend(final Handler handler,
			final Context context,int pageNo,int pageSize, final String key) {
		final String logTag = "EP_CloudEmotionRequest";
		Logger.i(logTag, "getSearchFriend:"+context);
		if(null != context) {
			EmotionManager manager = new EmotionManager(context);
			String gcmRegId = manager.getGcmRegistrationId();
			if (null == gcmRegId || gcmRegId.isEmpty()) {
				Logger.i(logTag, "getSearchFriend：GCM register failed!");
				if(null != handler)
					handler.sendEmptyMessage(1265);
				return;
			}
		}
		
		final CloudRequest searchRequest = new CloudRequest(HttpMethod.POST, 
				mSearchUrl);
		// A null or empty key sends no request and posts no message, so the caller gets no reply
		// at all.
		if (key == null || key.isEmpty()) {
		} else {
			// The page values and keyword go in the POST body rather than the query string. The
			// map's string form becomes the body.
			JsonMap jsonMap = new JsonMap();
			jsonMap.put("pageNo",pageNo);
			jsonMap.put("keyWord", key);
			jsonMap.put("pageSize",pageSize);
			searchRequest.setRequestBody(jsonMap.toString());
			searchRequest.addAuthHeaders();
			new HttpRequestTask(null) {
				@Override
				protected void onPostExecute(String result) {
					deliverResult(result);
				}

				@Override
				protected void deliverResult(String result) {
					String logTag = "EP_CloudEmotionRequest";
					try {
						Logger.i(logTag, "result1:" + result);
						if ((null == result || result.isEmpty())
								&& (null != handler)) {
							handler.sendEmptyMessage(1265);
							return;
						}

						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if (200 == code && !jsonObject.getJSONObject("data").isNull("friends")) {
							totalPages = jsonObject.getJSONObject("data").getInt("wholePages");
							// Unlike getRecommendFriend, the list is cleared before the length is
							// checked, so an empty search leaves recommendList empty.
							recommendList.clear();
							recommendCount = 0;
							JSONArray friendsJsonArray = jsonObject
									.getJSONObject("data")
									.getJSONArray("friends");

							int jsonLen = friendsJsonArray.length();
							// For an empty result the loop below does not run, so 1265 is the only
							// message posted.
							if (0 == jsonLen && (null != handler))
								handler.sendEmptyMessage(1265);
							for (int i = 0; i < friendsJsonArray.length(); i++) {
								boolean binded = false;
								if (!friendsJsonArray.getJSONObject(i).isNull(
										"binded"))
									binded = friendsJsonArray.getJSONObject(i)
											.getBoolean("binded");
								int id = friendsJsonArray.getJSONObject(i)
										.getInt("id");
								String name = friendsJsonArray.getJSONObject(i)
										.getString("name");
								String email = "";
								if (!friendsJsonArray.getJSONObject(i).isNull(
										"email")) {
									email = friendsJsonArray.getJSONObject(i)
											.getString("email");
								}
								String portraitUrl = "";
								if (!friendsJsonArray.getJSONObject(i).isNull(
										"iconUrl")) {
									portraitUrl = friendsJsonArray.getJSONObject(
											i).getString("iconUrl");
								}
								if (null != portraitUrl && !portraitUrl.isEmpty())
									CloudEmotionRequest
											.loadPortraitAndAddRecommend(handler,
													id, binded, name, email, jsonLen,
													portraitUrl);
								else
									CloudEmotionRequest.addRecommendFriend(
											handler, id, binded, name, email,
											null, jsonLen);
							}
						} else {
							if (null != handler)
								handler.sendEmptyMessage(1265);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						if (null != handler)
							handler.sendEmptyMessage(1265);
					} catch (JSONException e) {
						Logger.i(logTag, e.getMessage());
						e.printStackTrace();
						if (null != handler)
							handler.sendEmptyMessage(1265);
					}
				}
			}.execute(searchRequest);
		}
	}

	/**
	 * Downloads a portrait on the pooled executor, then adds the recommended user with the
	 * resulting bitmap.
	 */
	private static void loadPortraitAndAddRecommend(final Handler handler, final int id, final boolean binded, final String name, final String email, final int jsonLen,
			final String portraitUrl) {
		final CloudRequest portraitRequest = new CloudRequest(HttpMethod.GET, portraitUrl);
		portraitRequest.setResponseType(CloudRequest.RESPONSE_TYPE_IMAGE);
		new PooledHttpRequestTask() {
			@Override
			protected void onPostExecute(String result) {
				deliverResult(result);
			}

			@Override
			protected void deliverResult(String result) {
				try {
					Logger.i("EP_CloudEmotionRequest", "name:" + name);
					addRecommendFriend(handler, id, binded, name, email, portraitRequest.getBitmap(), jsonLen);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), portraitRequest);
	}

	/**
	 * Appends one user to recommendList and counts it. When the count reaches jsonLen, the page is
	 * complete and 1264 is posted. For example, with jsonLen=2, an entry without an icon makes the
	 * count 1 immediately, and the other entry's portrait callback makes it 2 and posts.
	 */
	private static void addRecommendFriend(final Handler handler, final int id, final boolean binded, final String name,
			final String email, final Bitmap portraitBitmap, final int jsonLen) {
		try {
			HashMap<String, Object> item = new HashMap<String, Object>();
			// Readers of recommendList must use these exact key strings.
			item.put("KEY_FREIEND_ID", id);
			item.put("KEY_BIND", binded);
			item.put("KEY_PORTRAIT", portraitBitmap);
			item.put("KEY_NAME", name);
			item.put("KEY_EMAIL", email);
			recommendList.add(item);
			recommendCount++;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// The counter is reset only when a handler is present. Both callers reset it anyway
			// before adding a new page.
			if (jsonLen == recommendCount && null != handler) {
				recommendCount = 0;
				handler.sendEmptyMessage(1264);
			}
		}

	}
	
	/**
     *  query add to timeLine
     */

    public static void syncEmotionInfo(Context context, final Handler handler,
            final ContentResolver resolver, long start, long end, String lastEmotionNo) {
        // Fetches the emotions shared with this user between start and end, 100 per page. Each
        // page is stored on a separate thread while this callback decides whether to request the
        // next page, which repeats until moreData is not "Y".
        Logger.i("EP_CloudEmotionRequest", "checkCloudEmotionInfoByStartEnd lastEmotionNo = "
                + lastEmotionNo);
        Logger.i("EP_CloudEmotionRequest", "TimeUtil.getDayStartTimestamp() = "
                + DateTimeUtil.currentDayStart());
        // Saved for the recursive call and for saveEmotionToTimeline, which run without the
        // caller's context.
        appContext = context;

        // This request uses a relative path, unlike the full URLs of the relation calls above.
        final CloudRequest request = new CloudRequest(HttpMethod.GET,
                "/api/v1/relation/closeFriends/queryEmotionList");

        // lastEmotionNo continues paging from the previous page. A null value starts from the
        // beginning of the range.
        if (lastEmotionNo != null) {
            // The times arrive in milliseconds and are sent in seconds. For example, start=90500
            // becomes startTimestamp=90.
            request.setPathSuffix("?userId=" + CloudRequest.getUserId()
                    + "&pageSize=100" + "&startTimestamp=" + start / 1000 + "&endTimestamp="
                    + end / 1000 + "&lastEmotionNo=" + lastEmotionNo);
        } else {
            request.setPathSuffix("?userId=" + CloudRequest.getUserId()
                    + "&pageSize=100" + "&startTimestamp=" + start / 1000 + "&endTimestamp=" + end
                    / 1000);
        }
        request.addAuthHeaders();
        new PooledHttpRequestTask(null) {
            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            }

            @Override
            protected void deliverResult(final String result) {
                // Storing runs on its own thread with the same result, so database work does not
                // hold up the request for the next page.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        CloudEmotionRequest.dealWithEmotionJsonResult(resolver, request, result,
                                start, end);
                    }
                }).start();
                try {
                    JSONObject jsonObject = null;

                    // The code is read through the request object, not parsed from result, and
                    // compared as a string.
                    if (request.getJsonString("code").equals("200")) {
                        jsonObject = new JSONObject(result).getJSONObject("data");
                        String resState = jsonObject.getString("moreData");
                        Logger.i("EP_CloudEmotionRequest", "moreData = " + resState);
                        // A "Y" fetches the next page with the same range and this page's
                        // lastEmotionNo. Any other value ends the chain.
                        if (resState.equals("Y")) {
                            Logger.i("EP_CloudEmotionRequest", "moreData = " + resState
                                    + "need get more data!");
                            String lastNo = jsonObject.getString("lastEmotionNo");
                            syncEmotionInfo(appContext, handler, resolver, start, end, lastNo);
                        } else {
                            // The handler only selects a log line here; no message is posted to it
                            // on any path.
                            if (handler != null) {
                                Logger.i("EP_CloudEmotionRequest", "send msg complete");
                            }
                            Logger.i("EP_CloudEmotionRequest", "return ok");
                        }
                    } else {
                        if (handler != null) {
                            Logger.i("EP_CloudEmotionRequest", "send msg complete");
                        }
                        Logger.i("EP_CloudEmotionRequest",
                                "checkCloudEmotionInfoByStartEnd return = " + result);
                    }

                } catch (NullPointerException e) {
                    if (handler != null) {
                        Logger.i("EP_CloudEmotionRequest", "send msg complete");
                    }
                    Logger.i("EP_CloudEmotionRequest", e.getMessage());
                    e.printStackTrace();
                } catch (JSONException e1) {
                    if (handler != null) {
                        Logger.i("EP_CloudEmotionRequest", "send msg complete");
                    }
                    Logger.i("EP_CloudEmotionRequest", e1.getMessage());
                    e1.printStackTrace();
                }
            }
        }.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
    }
    
    /**
     * Parses one emotion page, drops the entries already stored locally, and inserts the rest.
     * Only the inserted entries are turned into timeline rows.
     */
    private static void dealWithEmotionJsonResult(ContentResolver resolver, CloudRequest request,
            String result, long start, long end) {
        List<EmotionEntity> emotionInfos = new ArrayList<EmotionEntity>();
        // Only emotions already stored in this time range are considered when deduplicating; the
        // rows keep the server's timestamps, in seconds.
        List<EmotionEntity> emotionInfo_local = EmotionOperations.selectUndirty(resolver, start / 1000,
                end / 1000);
        // Local emotion numbers serve as the deduplication key.
        List<String> emotionNo_local = new ArrayList<String>();
        for (EmotionEntity emotion : emotionInfo_local) {
            emotionNo_local.add(emotion.getEmotionNo());
        }
        try {
            // If the code is not "200", nothing is stored and no timeline rows are created.
            if (request.getJsonString("code").equals("200")) {
                Logger.i("EP_CloudEmotionRequest", "dealWithEmotionJsonResult success");
                try {
                    JSONArray itemlist = new JSONObject(result).getJSONObject("data").getJSONArray(
                            "emotionList");
                    for (int i = 0; i < itemlist.length(); i++) {
                        EmotionEntity itemInfo = new EmotionEntity();
                        // the row belongs to this user (queries select by usr_id); userId is the sender
                        itemInfo.setUsrId(CloudRequest.getUserId());
                        // The sender's id is later stored in the timeline row as xinfo1, where
                        // fetchCloudUserInfo reads it.
                        itemInfo.setShareFromUserId(itemlist.getJSONObject(i).getLong("userId"));
                        itemInfo.setEmotionNo(itemlist.getJSONObject(i).getString("emotionNo"));
                        itemInfo.setEmotionData(itemlist.getJSONObject(i).getString("emotion"));
                        itemInfo.setTimestamp(itemlist.getJSONObject(i).getLong("timestamp"));
                        emotionInfos.add(itemInfo);
                    }
                    Logger.i("EP_CloudEmotionRequest",
                            "dealWithEmotionJsonResult emotionInfos size is  = "
                                    + emotionInfos.size());
                    // For example, if the page holds three emotions and one of their numbers is
                    // already stored locally, only the other two are inserted and turned into
                    // timeline rows.
                    List<EmotionEntity> remove_EmotionEntities = new ArrayList<EmotionEntity>();
                    for (EmotionEntity emotionEntity : emotionInfos) {
                        if (emotionNo_local.contains(emotionEntity.getEmotionNo())) {
                            remove_EmotionEntities.add(emotionEntity);
                        }
                    }
                    emotionInfos.removeAll(remove_EmotionEntities);
                    Logger.i("EP_CloudEmotionRequest",
                            "InsertToLocal_db emotionInfos resize is  = " + emotionInfos.size());
                    EmotionOperations.bulkInsert(resolver, emotionInfos, false);
                    // Only the newly inserted emotions reach the timeline, so repeated syncs of
                    // the same range add no duplicate timeline rows.
                    saveEmotionToTimeline(resolver, emotionInfos);
                } catch (JSONException e1) {
                    Logger.i("EP_CloudEmotionRequest", e1.getMessage());
                    e1.printStackTrace();
                }

            }
        } catch (NullPointerException e) {
            Logger.i("EP_CloudEmotionRequest", e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Builds one EmotionalPulse timeline row per emotion, saves them all, and then starts bitmap
     * rendering and profile lookups for the returned row ids.
     */
    private static void saveEmotionToTimeline(ContentResolver resolver,
            List<EmotionEntity> emotions) {
        List<CloudTimelineData> cloudDatas = new ArrayList<CloudTimelineData>();
        for (EmotionEntity emotion : emotions) {
            CloudTimelineData cloudData = new CloudTimelineData();
            cloudData.setWatchType(BleStateManager.getInstance().getCurrentWatchType());
            cloudData.setUserId(CloudRequest.getUserId());
            cloudData.setTimezone(DateTimeUtil.timezoneHours());
            cloudData.setState("EmotionalPulse");
            Logger.i("EP_CloudEmotionRequest", "emotion.getEmotionData() = "
                    + emotion.getEmotionData());
            String realEmotion = "";

            // Each character is parsed as a decimal digit and written as two uppercase hex digits,
            // so digit d becomes "0d". For example, "305" becomes "030005".
            for (int i = 0; i < emotion.getEmotionData().length(); i++) {
                String strtmp = emotion.getEmotionData().substring(i, i + 1).toString();
                // A character that is not a decimal digit makes parseInt throw a
                // NumberFormatException. None of the catch blocks in this chain handle that
                // exception.
                int idata = Integer.parseInt(strtmp);

                strtmp = String.format(Locale.ENGLISH, "%02X", Integer.valueOf(idata));

                realEmotion += strtmp;
            }
            Logger.i("EP_CloudEmotionRequest", "emotionData = " + realEmotion);
            cloudData.setXinfo3(realEmotion);
            // The server timestamp in seconds becomes milliseconds, and the row spans exactly one
            // millisecond.
            cloudData.setStartTime(emotion.getTimestamp() * 1000);
            cloudData.setEndTime(emotion.getTimestamp() * 1000 + 1);
            // Holds the sender's id. Zero is treated later as an emotion recorded on the watch.
            cloudData.setXinfo1(emotion.getShareFromUserId());
            cloudDatas.add(cloudData);
        }
        List<Long> backList = new ArrayList<Long>();
        backList = TimelineDataOperations.saveTimelineDatas(resolver, cloudDatas, true);
        // Uses the context saved by syncEmotionInfo, because this method receives none.
        saveTimelinesAndBitmaps(appContext, resolver, backList);
    }

    /**
     * For a non-empty id list, starts bitmap rendering on a background thread and then a profile
     * request for each id. Null or empty lists do nothing.
     */
    public static void saveTimelinesAndBitmaps(Context context, ContentResolver resolver,
            List<Long> timelineIds) {

        if (timelineIds != null && timelineIds.size() > 0) {
            saveTimelineBitmaps(context, resolver, timelineIds);

            for (Long id : timelineIds) {
                fetchCloudUserInfo(context, resolver, id);
            }
        }
    }

    /**
     * Renders a bitmap for each saved timeline row from its hex emotion string in xinfo3, on one
     * new thread.
     */
    private static void saveTimelineBitmaps(final Context context, final ContentResolver resolver,
            final List<Long> timelineIds) {

        // The manager is created on the calling thread and then used inside the worker thread.
        final EmotionManager emotionManager = new EmotionManager(context);

        // create the timeline bitmaps on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception is logged and stops the loop, so the remaining ids get no bitmap.
                try {
                    long timelineId = 0;
                    for (Long id : timelineIds) {
                        timelineId = id;
                        CloudTimelineData itemData = TimelineDataOperations
                                .queryTimelineDataById(resolver, timelineId);
                        // Ids with no matching row are skipped.
                        if (itemData != null) {
                            String emotionData = itemData.getXinfo3();
                            Log.d("EP_CloudEmotionRequest", "saveTimelineBitmap ! " + emotionData);
                            emotionManager.createTimelineBitmap(emotionData);
                        }
                    }
                    Log.d("EP_CloudEmotionRequest", "getEmotionBitmap End ! ");
                } catch (Exception e) {
                    Log.w("EP_CloudEmotionRequest", "get EmotionBitmap error!" + e);
                }
            }
        }).start();
    }

    /**
     * Looks up the sender of one timeline row. It downloads the sender's avatar and records the
     * nickname in the emotion user list stored in settings.
     */
    public static void fetchCloudUserInfo(final Context context, final ContentResolver resolver,
            final long timelineId) {
        final CloudTimelineData itemData = TimelineDataOperations.queryTimelineDataById(resolver,
                timelineId);
        // A missing row is only logged; nothing is fetched.
        if (itemData == null) {
            Log.d("EP_CloudEmotionRequest", "getCloudUserInfo error ! " + timelineId);
        } else {
            final long cloudUserId = itemData.getXinfo1();
            if (cloudUserId == 0) // emotion recorded on the watch
            {
                Log.d("EP_CloudEmotionRequest", "Emotion from watch! ");
            } else {
                // The profile path ends with the sender's cloud user id.
                String muRl = "/api/profile/"
                        + Long.toString(cloudUserId);

                Log.d("EP_CloudEmotionRequest", "getCloudUserInfo get muRl : " + muRl);
                final CloudRequest request = new CloudRequest(HttpMethod.GET,
                        muRl);
                request.addAuthHeaders();

                new PooledHttpRequestTask(null) {
                    @Override
                    protected void onPostExecute(String result) {
                        deliverResult(result);
                    }

                    @Override
                    protected void deliverResult(String result) {
                        Logger.i("EP_CloudEmotionRequest", "getCloudUserInfo get result : "
                                + result);
                        try {
                            // This endpoint signals success with status "success" rather than a
                            // numeric code.
                            if (request.getJsonString("status").equals("success")) {
                                JSONObject jsonObject = null;
                                jsonObject = new JSONObject(result).getJSONObject("profile");
                                // The avatar download also requires avatar_timestamp. If it is
                                // missing, getLong throws and the nickname update below is skipped
                                // as well.
                                if (jsonObject != null && !jsonObject.isNull("avatar_url")
                                        && !jsonObject.getString("avatar_url").isEmpty())
                                    AvatarSync.downloadAvatarFile(
                                            jsonObject.getString("avatar_url"),
                                            cloudUserId,
                                            Long.toString(jsonObject.getLong("avatar_timestamp")));
                                if (jsonObject != null && !jsonObject.isNull("nick_name")
                                        && !jsonObject.getString("nick_name").isEmpty()) {
                                    String cloudUserName = new String();
                                    // The nickname is HTML-unescaped before it is stored.
                                    cloudUserName = StringUtil.unescapeHtml(jsonObject.getString("nick_name"));
                                    Set<String> emotionUserEntries = WearableSettings.getInstance(
											context).getEmotionUserList();
									// A null stored set is replaced with an empty one, so the loop
									// below can run safely.
									if (emotionUserEntries == null)
										emotionUserEntries = new HashSet<String>();
									if (emotionUserEntries.size() > 0) {
										Iterator<String> itrator = emotionUserEntries
												.iterator();
										while (itrator.hasNext()) {
											// Entries have the form "id_name". Matching "id_"
											// removes only this sender's old entry: prefix "4_"
											// does not match "42_x".
											if (itrator.next().toString()
													.startsWith(Long.toString(cloudUserId) + "_")) {
												itrator.remove();
												break;
											}
										}
									}
									// Adding after the removal leaves exactly one entry per sender
									// id.
									emotionUserEntries.add(Long
											.toString(cloudUserId) + "_"
											+ cloudUserName);
									// The updated set is written back, so the new name replaces
									// the old one in settings.
									WearableSettings.getInstance(context)
											.setEmotionUserList(
													emotionUserEntries);
                                }
                                Logger.i("EP_CloudEmotionRequest", "getCloudUserInfo return success");

                            } else {
                                Logger.i("EP_CloudEmotionRequest", "getCloudUserInfo return "
                                        + result);
                            }
                        } catch (NullPointerException e) {
                            Logger.i("EP_CloudEmotionRequest", e.getMessage());
                            e.printStackTrace();
                        } catch (JSONException e1) {
                            Logger.i("EP_CloudEmotionRequest", e1.getMessage());
                            e1.printStackTrace();
                        }
                    }
                }.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
            }
        }
    }
}
