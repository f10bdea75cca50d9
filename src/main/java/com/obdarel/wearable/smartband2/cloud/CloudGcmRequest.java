/*
 * Sends the current user id paired with a stored registration id to bind and unbind endpoints, and
 * posts an emotion for a friend. The bindUser reply triggers a status refresh through
 * CloudEmotionRequest. unbindUser clears the stored registration id once any reply arrives.
 * sendEmotion retries a failed post once through sendEmotionOrStore, which saves the emotion in
 * EmotionManager if the retry also fails.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;

import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.util.Logger;

public class CloudGcmRequest {

    private static final String TAG = "EP_CloudGcmRequest";
    /**
     * Set by each bindUser call and read when its reply arrives, so overlapping calls all refresh
     * with the latest context.
     */
    private static Context appContext;

    public static void bindUser(final String regId, final Context context) {
        Logger.debug(TAG, "bindUserIdWithGcmRegId");

        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET,
                "https://cloud.example/api/v1/relation/bindUserPushMapping");
        request.setPathSuffix(buildBindQuery(regId));
        request.addAuthHeaders();

        appContext = context;

        HttpRequestTask task = new HttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object response) {
                deliverResult((String) response);
            }

            @Override
            protected void deliverResult(String result) {
                Logger.debug(TAG, "Bind UserId with RegisterId response is: " + result);
                // Runs on every reply, including a null or error body, because the result is only
                // logged.
                CloudEmotionRequest.getCurrentStatus(null, appContext);
            }
        };
        task.execute(request);
    }

    public static void unbindUser(final Context context) {
        Logger.debug(TAG, "unBindUserIdWithGcmRegId:" + context);
        final EmotionManager manager = new EmotionManager(context);
        String regId = manager.getGcmRegistrationId();
        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET,
                "https://cloud.example/api/v1/relation/unBindUserPushMapping");
        // Nothing is sent when no registration id is stored.
        if (regId != null && regId.isEmpty() == false) {
            request.setPathSuffix(buildUnbindQuery(regId));
            request.addAuthHeaders();
            HttpRequestTask task = new HttpRequestTask(null) {
                @Override
                protected void onPostExecute(Object response) {
                    deliverResult((String) response);
                }

                @Override
                protected void deliverResult(String result) {
                    Logger.debug(TAG, "UnBind UserId with RegisterId response is: " + result);
                    // Cleared whatever the reply says, so even a failed unbind forgets the id.
                    manager.clearGcmRegistrationId();

                }
            };
            task.execute(request);
        } else {
            Logger.debug(TAG, "Gcm Id is not registered!");
        }

    }

    public static void sendEmotion(final Context context, final int friendId, final String emotion) {
        Logger.debug(TAG, "sendEmotionData");

        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST,
                "https://cloud.example/api/v1/relation/closeFriends/sendEmotion");
        request.setRequestBody(buildEmotionParams(friendId, emotion).toString());
        request.addAuthHeaders();

        HttpRequestTask task = new HttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object response) {
                deliverResult((String) response);
            }

            @Override
            protected void deliverResult(String result) {
                try {

                    Logger.debug(TAG, "sendEmotionData: result: " + result);
                    // retry once; the retry stores the emotion if it fails again
                    if (result == null || result.isEmpty() || !result.contains("200")) {
                        // A reply counts as success if "200" appears anywhere in its text. A null,
                        // empty or any other reply takes this path.
                        sendEmotionOrStore(context, friendId, emotion);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        };
        task.execute(request);
    }

    public static JsonMap buildEmotionParams(final int friendId, final String emotion) {
        JsonMap params = new JsonMap();
        params.put("userId", CloudRequest.getUserId());
        params.put("friendId", friendId);
        params.put("emotion", emotion);
        return params;
    }

    /**
     * Example: user id 42 and regId "abc" give "?userId=42&regId=abc", with regId appended as it
     * is. buildUnbindQuery builds the same string.
     */
    public static String buildBindQuery(final String regId) {
        return "?" + "userId="
                + String.valueOf(CloudRequest.getUserId())
                + "&" + "regId="
                + regId;
    }

    public static String buildUnbindQuery(final String regId) {
        return "?" + "userId="
                + String.valueOf(CloudRequest.getUserId())
                + "&" + "regId="
                + regId;
    }

    private static void sendEmotionOrStore(final Context context, final int friendId, final String emotion) {
        CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST,
                "https://cloud.example/api/v1/relation/closeFriends/sendEmotion");
        request.setRequestBody(buildEmotionParams(friendId, emotion).toString());
        request.addAuthHeaders();

        HttpRequestTask task = new HttpRequestTask(null) {
            @Override
            protected void onPostExecute(Object response) {
                deliverResult((String) response);
            }

            @Override
            protected void deliverResult(String result) {
                try {
                    Logger.debug(TAG, "sendEmotionOrStoreIt: result: " + result);
                    // Only the emotion text is stored; the friendId is not kept with it.
                    if (result == null || result.isEmpty() || !result.contains("200")) {
                        EmotionManager manager = new EmotionManager(context);
                        manager.addFailedEmotion(emotion);
                        Logger.debug(TAG, "emotion data: " + manager.getFailedEmotionsRaw());
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        };
        task.execute(request);
    }
}
