/*
 * Runs cloud session requests in the background and reports each outcome to an optional caller
 * Handler as a fixed message code. Each method builds a CloudRequest, hands it to an HTTP task,
 * and in deliverResult reads the parsed reply back from that same request object. Results are also
 * kept in static CloudRequest state: the request id, the access token, the captcha key and the
 * last upload times. Captcha loading is a two-step chain in which fetchCaptchaKey stores a key and
 * then fetchCaptchaBitmap sends it. A null handler is accepted everywhere, and then results are
 * only stored.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.os.Handler;
import android.util.Log;

import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSessionUtil {
	/**
	 * refreshAccessToken sends 8738 only when the reply status equals this value; nothing in this
	 * class changes it from -1.
	 */
	private static int forceCloseStatus = -1;

	/**
	 * The handler gets msgId with the id on success, or with an empty string on any other status.
	 * The id is also stored with setRequestId.
	 */
	public static void fetchRequestId(final Handler handler, final int msgId) {
		Log.d("CloudUtil", "getRequestId");
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/request_id");
		// Unlike the other methods, this request runs through execute rather than the shared
		// executor pool.
		new HttpRequestTask(null) {
			@Override
			protected void onPostExecute(Object o) {
				deliverResult((String) o);
			}

			@Override
			protected void deliverResult(String recvDatas) {
				try {
					// Status and id are read from request, not from the text passed in; a
					// NullPointerException, for example from a missing status, is handled by the
					// catch below as a failure.
					if (request.getJsonString("status").equals("success")) {
						String id = request.getJsonString("request_id");
						CloudRequest.setRequestId(id);
						Log.d("CloudUtil", "request_id: " + id);
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage(msgId, id));
						}
					} else {
						if (handler != null) {
							handler.sendMessage(handler.obtainMessage(msgId, ""));
						}
					}
				} catch (NullPointerException e) {
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(msgId, ""));
					}
					e.printStackTrace();
				}
			}
		}.execute(request);
	}

	public static void refreshAccessToken(final Handler handler) {
		Logger.debug("CloudUtil", "sendRefreshToken");
		// Posts the username and refresh token as form fields over HTTPS.
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSPOST, CloudRequest.refreshTokenUrl);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("username", CloudRequest.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("refreshtoken", CloudRequest.getRefreshToken()));
		request.setFormParams(nameValuePairs);

		new PooledHttpRequestTask() {
			@Override
			protected void onPostExecute(Object o) {
				deliverResult((String) o);
			}

			@Override
			protected void deliverResult(String recvDatas) {

				try {
					// Status 1 stores the new token and sends 26214.
					if (request.getJsonInt("status") == 1) {
						CloudRequest.setToken(request.getJsonString("token"));
						Logger.debug("CloudUtil", "token refreshed");
						if (handler != null) {
							handler.sendEmptyMessage(26214);
						}
					} else {
						Logger.debug("CloudUtil", "force close : " + recvDatas);
						// Any other status is only logged unless it equals forceCloseStatus; a
						// NullPointerException likewise sends nothing, so the caller gets no
						// message on those paths.
						if (request.getJsonInt("status") == forceCloseStatus) {
							if (handler != null) {
								Logger.debug("CloudUtil", "send account force close msg");
								handler.sendEmptyMessage(8738);
							}
						}
					}

				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
	}

	public static void fetchCaptchaKey(final Handler handler) {
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSGET, CloudRequest.captchaUrl);
		new PooledHttpRequestTask(handler) {
			@Override
			protected void onPostExecute(Object o) {
				deliverResult((String) o);
			}

			@Override
			protected void deliverResult(String recvDatas) {
				try {
					if (request.getJsonInt("status") == 1) {
						// The key is kept in captchaKey because fetchCaptchaBitmap sends it as
						// its query parameter.
						CloudRequest.captchaKey = request.getJsonString("key");
						Log.d("CloudUtil", "getCaptchaUrl()=>check key:" + CloudRequest.captchaKey);
						fetchCaptchaBitmap(handler);

					} else {
						if (handler != null) {
							// 13107 reports that no key was obtained, either from a non-1 status
							// or from the catch below.
							handler.sendEmptyMessage(13107);
						}
					}
				} catch (NullPointerException e) {
					if (handler != null) {
						handler.sendEmptyMessage(13107);
					}
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);

		// Posted right after the request starts, whatever its outcome; a successful key fetch
		// later queues a second 17476 from fetchCaptchaBitmap, 5 seconds after the image request.
		if (handler != null) {
			handler.sendEmptyMessageDelayed(17476, 60000L);
		}
	}

	private static void fetchCaptchaBitmap(final Handler handler) {
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSGET, CloudRequest.captchaPicUrl);
		request.setPathSuffix("?key=" + CloudRequest.captchaKey);
		// The image response type makes the bitmap, not the text, available through getBitmap.
		request.setResponseType(CloudRequest.RESPONSE_TYPE_IMAGE);
		new PooledHttpRequestTask(handler) {
			@Override
			protected void onPostExecute(Object o) {
				deliverResult((String) o);
			}

			@Override
			protected void deliverResult(String recvDatas) {
				if (handler != null) {
					// Sent with whatever getBitmap returns, without checking the reply status.
					handler.sendMessage(handler.obtainMessage(4369, request.getBitmap()));
				}
				Log.d("CloudUtil", "getBitmap");
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);

		if (handler != null) {
			handler.sendEmptyMessageDelayed(17476, 5000L);
		}

	}

	public static void fetchLatestUploadTimestamps(final Handler handler) {
		CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, "/api/latest_upload_timestamp");
		// Unlike the request id and captcha calls, this one carries the auth headers.
		request.addAuthHeaders();
		request.setPathSuffix("?type=all");

		new PooledHttpRequestTask() {
			@Override
			protected void onPostExecute(Object o) {
				deliverResult((String) o);
			}

			@Override
			protected void deliverResult(String recvDatas) {
				try {
					JSONObject obj;
					if (request.getJsonString("status").equals("success")) {
						obj = new JSONObject(recvDatas);
						// The server gives seconds and the setters take milliseconds, e.g.
						// 1500000000 becomes 1500000000000; if a later key is missing, the
						// JSONException leaves the earlier setters' values in place.
						CloudRequest.setLastDashboardUploadTime(obj.getLong("dashboard_data_latest_upload_timestamp") * 1000);
						CloudRequest.setLastTimelineUploadTime(obj.getLong("timeline_data_latest_upload_timestamp") * 1000);
						CloudRequest.setLastHeartRateUploadTime(obj.getLong("health_latest_upload_timestamp") * 1000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} finally {
					// Runs in finally, so 21845 is sent after success, a non-success status or a
					// parse error alike.
					if (handler != null) {
						handler.sendEmptyMessage(21845);
					}
				}

			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), request);
	}
}
