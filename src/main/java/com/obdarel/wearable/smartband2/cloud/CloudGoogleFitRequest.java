/*
 * Sends the Google Fit account linking calls to the cloud service and copies the server's answer
 * into a GoogleAccountStore. Each public call builds a CloudRequest with the stored user id and
 * auth headers, then runs it on a background HTTP task. The task's result callback reads the
 * response code back through the same request object, updates the account and posts an empty
 * message to the handler if one was given. Binding uploads the local tokens. Disconnecting and
 * status checks can wipe them through clearAccount, and a status check may instead overwrite them
 * with the server's copy.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obdarel.wearable.smartband2.googleFit.GoogleAccountStore;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudGoogleFitRequest {
    private static final String TAG = "CloudGoogleFitRequest";

    /**
     * Posts the user id with the account's refresh token, access token and email. Code 200 marks
     * the tokens as uploaded and sends message 6, code 1801 sends message 9, and any other code
     * sends message 7. A null account or context returns before any request is built.
     */
    public static void bindGoogleAccount(final GoogleAccountStore account, Context context, final Handler handler) {

        if (account == null || context == null) {
            return;
        }
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/v1/googlefit/bind/user");
        JsonMap json = new JsonMap();
        CloudLoginPrefs loginPrefs = CloudLoginPrefs.getInstance(context);
        int userId = loginPrefs.getUserId();
        json.put("userId", userId);
        json.put("refreshToken", account.getRefreshToken());
        json.put("accessToken", account.getAccessToken());
        json.put("accountName", account.getAccountEmail());
        Logger.debug(TAG, "json.toString()" + json.toString());
        request.setRequestBody(json.toString());
        request.addAuthHeaders();

        new HttpRequestTask(null) {
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            protected void deliverResult(String result) {
                try {
                    // The code is read from the request object, not from result. If it comes back
                    // null, equals throws, the catch below swallows the exception, and the handler
                    // gets no message at all.
                    if (request.getJsonString("code").equals("200")) {
                        Logger.debug(TAG, "send User google account info success");
                        account.setTokenIsUpload(true);
                        if(handler != null) {
                            handler.sendEmptyMessage(6);
                        }
                    } else {
                        Logger.debug(TAG, "send User google account info return error , error code = "
                                + request.getJsonString("code"));
                        // 1801: the google account is already bound to another user
                        if (request.getJsonString("code").equals("1801")) {
                            Logger.info(TAG, "the google account has been used");
                            if(handler != null) {
                                handler.sendEmptyMessage(9);
                            }

                        }  else if(handler != null) {
                            handler.sendEmptyMessage(7);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }.execute(new CloudRequest[]{request});
    }

    /**
     * Asks the server to stop syncing for the stored user id. The body carries only the user id,
     * with no tokens. Only a 200 reply clears the local account and sends message 1. Any other
     * code sends message 2 and leaves the account as it was.
     */
    public static void disconnectGoogleFitSync(final GoogleAccountStore account, Context context, final Handler handler) {
        if (account == null && context == null) {
            return;
        }
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.POST, "/api/v1/googlefit/shutdown/sync");
        JsonMap json = new JsonMap();
        CloudLoginPrefs loginPrefs = CloudLoginPrefs.getInstance(context);
        int userId = loginPrefs.getUserId();
        json.put("userId", userId);
        Logger.debug(TAG, "json.toString()" + json.toString());
        request.setRequestBody(json.toString());
        request.addAuthHeaders();
        new HttpRequestTask(null) {
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            protected void deliverResult(String result) {
                try {
                    Logger.info(TAG, "postDisconnectData result = " + result);
                    if (request.getJsonString("code").equals("200")) {
                        Logger.debug(TAG, "disconnect google fit sync data success");
                        clearAccount(account);
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }

                    } else {
                        Logger.debug(TAG, "disconnect google fit sync data return error , error code = "
                                + request.getJsonString("code"));
                        if (handler != null) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }.execute(new CloudRequest[]{request});
    }

    /**
     * Fetches the server's record for the stored user id and reconciles the local account with its
     * authStatus and syncStatus flags. This request runs on the pooled task's shared executor. It
     * is built from an absolute URL with the user id in the query string, while the POST calls
     * pass only a path.
     */
    public static void getUserGoogleAccountStatus(final GoogleAccountStore account, final Context context, final Handler handler) {
        if (account == null || context == null) {
            return;
        }

        StringBuffer urlbuffer = new StringBuffer();
        urlbuffer.append("https://cloud.example").append("/api/v1/googlefit/token/detail");
        urlbuffer.append("?userId=" + CloudLoginPrefs.getInstance(context).getUserId());
        String finalURL = urlbuffer.toString();
        urlbuffer.setLength(0);
        final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, finalURL);
        request.addAuthHeaders();

        new PooledHttpRequestTask(null) {
            protected void onPostExecute(Object result) {
                deliverResult((String) result);
            }

            protected void deliverResult(String result) {
                Logger.debug(TAG, "get Account States result = " + result);
                try {
                    if (request.getJsonString("code").equals("200")) {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.d(TAG, "isNull(data) = " + jsonObject.isNull("data"));
                        // A 200 reply whose data field is null changes nothing and sends no
                        // message.
                        if (!jsonObject.isNull("data")) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            String authStatus = jsonData.getString("authStatus");
                            String syncStatus = jsonData.getString("syncStatus");
                            // Worked cases: syncStatus N clears the account here and then,
                            // whatever authStatus is, falls into the else branch below and still
                            // sends message 1. authStatus N with syncStatus Y clears the account
                            // and shows the reconnect dialog, with no message. Both Y copies the
                            // server's account name and tokens into the store and sends message 1.
                            if (syncStatus.equals("N")) {
                                Log.d(TAG, "syncStatus = N");
                                clearAccount(account);
                            }
                            if (authStatus.equals("N") && syncStatus.equals("Y")) {
                                Log.d(TAG, "token error");
                                clearAccount(account);
                                account.showReconnectDialog(context);
                            } else {
                                if (syncStatus.equals("Y") && authStatus.equals("Y")) {
                                    // getString throws JSONException if any of these three keys is
                                    // missing. That happens before any setter runs, so the store
                                    // keeps its old values and no message is sent.
                                    String accountName = jsonData.getString("accountName");
                                    String refreshToken = jsonData.getString("refreshToken");
                                    String accessToken = jsonData.getString("accessToken");
                                    Log.d(TAG, "accountName = " + accountName);
                                    account.setTokenIsUpload(true);
                                    account.setAccountEmail(accountName);
                                    account.setRefreshToken(refreshToken);
                                    account.setAccessToken(accessToken);
                                }
                                if (handler != null) {
                                    handler.sendEmptyMessage(1);
                                }
                                Log.d(TAG, "getUserGoogleAccountStatus return success");
                            }

                        }
                    } else {
                        Logger.info(TAG, "getUserGoogleAccountStatus return error , error code = "
                                + request.getJsonString("code"));
                        // 1802: no google account record for this user
                        if (request.getJsonString("code").equals("1802")) {
                            Logger.info(TAG, "getUserGoogleAccountStatus no record");
                            clearAccount(account);
                            if (handler != null) {
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(), new CloudRequest[]{request});

    }

    /**
     * Resets the account to the unbound state, with the upload flag false and the token and email
     * fields null. It dereferences account without a null check, so callers must pass a non-null
     * store.
     */
    public static void clearAccount(GoogleAccountStore account) {
        account.setTokenIsUpload(false);
        account.setRefreshToken(null);
        account.setAccessToken(null);
        account.setAccountEmail(null);
    }

}
