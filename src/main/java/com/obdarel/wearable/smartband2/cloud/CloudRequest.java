package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the cloud, run synchronously by execute() on a task's background thread, plus the
 * login state every request shares. A url starting with "/" is a path on the data cloud
 * (BASE_URL); any other url is used as given. The reply's JSON object is kept for getJsonInt and
 * getJsonString, which throw NullPointerException when there was no JSON reply (callers catch it).
 */
public class CloudRequest {
    private static final String TAG = "CloudRequest";

    public enum HttpMethod {
        GET, POST, PUT, DELETE, HTTPSGET, HTTPSPOST
    }

    /** Host of the data calls given as relative paths (/api/...). */
    public static final String BASE_URL = "https://cloud.example";

    /** The account center. */
    private static final String ACCOUNT_URL = "https://login.cloudaccount.example";

    public static final String LOGIN_URL = ACCOUNT_URL + "/account/login";
    public static final String AUTH_URL = ACCOUNT_URL + "/account/auth";
    public static final String THIRD_PARTY_LOGIN_URL = ACCOUNT_URL + "/account/thirdParty/login";

    // GoogleLoginActivity waits for its callback page on this host
    public static final String thirdPartyLoginUrl = "https://login.vendor.example/account/thirdParty/login";
    public static final String registerUrl = ACCOUNT_URL + "/account/register";
    public static final String activationUrl = ACCOUNT_URL + "/account/activate";
    public static final String sendActCodeUrl = ACCOUNT_URL + "/account/sendActCode";
    public static final String findPwdBackUrl = ACCOUNT_URL + "/account/findPwdBack";
    public static final String updatePwdBySafeCodeUrl = ACCOUNT_URL + "/account/updatePwdBySafeCode";
    public static final String updatePwdUrl = ACCOUNT_URL + "/account/updatePwd";
    public static final String logoutUrl = ACCOUNT_URL + "/account/logout";
    public static final String refreshTokenUrl = ACCOUNT_URL + "/account/refreshToken";
    public static final String captchaUrl = ACCOUNT_URL + "/account/captcha";
    public static final String captchaPicUrl = ACCOUNT_URL + "/account/captcha/pic";

    /** Response type of an image reply, read through getBitmap. */
    public static final int RESPONSE_TYPE_IMAGE = 1;

    // login state, shared by every request
    private static boolean loggedIn = false;
    private static int userId = -1;
    private static String userName = "";
    private static String token = "";
    /** The refresh token. */
    private static String refreshToken = "";
    /** The last request_id from /api/request_id. */
    public static String requestId = null;
    /** The captcha key from captchaUrl. */
    public static String captchaKey = null;
    /** The cloud's latest upload times in ms: heart rate, dashboard and timeline. */
    public static long lastHeartRateUploadTime = 0L;
    public static long lastDashboardUploadTime = 0L;
    public static long lastTimelineUploadTime = 0L;

    private static final CloudHttpClientFactory clientFactory = new CloudHttpClientFactory();

    private final HttpMethod method;
    private final String url;
    private String pathSuffix = "";
    private HttpEntity body = null;
    private int responseType = 0;
    private boolean authHeaders = false;
    private JSONObject json = null;
    private Bitmap bitmap = null;

    public CloudRequest(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
    }

    public void setPathSuffix(String pathSuffix) {
        this.pathSuffix = pathSuffix;
    }

    public void setFormParams(List<NameValuePair> params) {
        try {
            body = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setRequestBody(String requestBody) {
        StringEntity entity = new StringEntity(requestBody, "UTF-8");
        entity.setContentType("application/json; charset=UTF-8");
        body = entity;
    }

    public void setMultipartBody(MultipartEntity entity) {
        body = entity;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    /** Sends the user's token with this request. */
    public void addAuthHeaders() {
        authHeaders = true;
    }

    private String getUrl() {
        String base = url.startsWith("/") ? BASE_URL + url : url;
        return pathSuffix != null ? base + pathSuffix : base;
    }

    /**
     * Runs the request and returns the reply text ("" for an image reply), or null when it could
     * not be sent or read.
     */
    public String execute() {
        json = null;
        bitmap = null;
        String requestUrl = getUrl();
        // an https URL takes the client whose scheme registry holds the TLS socket factory
        HttpClient client = (method == HttpMethod.HTTPSGET || method == HttpMethod.HTTPSPOST
                || requestUrl.startsWith("https:"))
                ? clientFactory.newHttpsClient() : clientFactory.newHttpClient();
        try {
            HttpRequestBase request;
            switch (method) {
                case POST:
                case HTTPSPOST:
                    request = new HttpPost(requestUrl);
                    break;
                case PUT:
                    request = new HttpPut(requestUrl);
                    break;
                case DELETE:
                    request = new DeleteHttpRequest(requestUrl);
                    break;
                default:
                    request = new HttpGet(requestUrl);
                    break;
            }
            if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(body);
            }
            if (authHeaders) {
                request.addHeader("Authorization", "Bearer " + token);
            }
            Logger.debug(TAG, method + " " + requestUrl);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            Logger.debug(TAG, "status line " + response.getStatusLine());
            if (responseType == RESPONSE_TYPE_IMAGE) {
                if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                    InputStream in = entity.getContent();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
                return bitmap != null ? "" : null;
            }
            String result = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
            parseJson(result);
            return result;
        } catch (IOException e) {
            Logger.warn(TAG, "request failed: " + requestUrl, e);
            return null;
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "bad url: " + requestUrl, e);
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private void parseJson(String result) {
        if (result == null) {
            return;
        }
        String text = result.trim();
        if (text.startsWith("{")) {
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                Logger.warn(TAG, "reply is not JSON: " + text);
            }
        }
    }

    /** 0 when the key is missing. Throws NullPointerException when there was no JSON reply. */
    public int getJsonInt(String key) {
        return json.optInt(key);
    }

    /** null when the key is missing. Throws NullPointerException when there was no JSON reply. */
    public String getJsonString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * True when the reply's status is the given one ("invalid_request": the request id was used
     * before, so the batch already reached the cloud).
     */
    public boolean hasInvalidRequestId(String result, String invalidStatus) {
        if (result == null) {
            return false;
        }
        try {
            JSONObject reply = new JSONObject(result);
            return invalidStatus.equals(reply.optString("status", null));
        } catch (JSONException e) {
            return false;
        }
    }

    public static void loadLoginState(Context context) {
        loadLoginState(context, true);
    }

    /**
     * Reloads the login state from CloudLoginPrefs; log writes it to the log. A visitor gets user
     * id -1.
     */
    public static void loadLoginState(Context context, boolean log) {
        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(context);
        loggedIn = prefs.isLoggedIn();
        if (loggedIn) {
            userId = prefs.getUserId();
            userName = prefs.getUserName();
            token = prefs.getAccessToken();
            refreshToken = prefs.getRefreshToken();
        } else {
            userId = -1;
            userName = "";
        }
        lastHeartRateUploadTime = prefs.getHeartrateLastTime();
        lastDashboardUploadTime = prefs.getDashboardLastTime();
        lastTimelineUploadTime = prefs.getTimelineLastTime();
        if (log) {
            Logger.debug(TAG, "loadLoginState loggedIn=" + loggedIn + " userId=" + userId + " userName=" + userName);
        }
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    public static int getUserId() {
        return userId;
    }

    public static void setUserId(int id) {
        userId = id;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String value) {
        token = value;
    }

    public static String getRefreshToken() {
        return refreshToken;
    }

    public static void setRefreshToken(String value) {
        refreshToken = value;
    }

    public static void setRequestId(String id) {
        requestId = id;
    }

    public static void setLastHeartRateUploadTime(long time) {
        lastHeartRateUploadTime = time;
    }

    public static void setLastDashboardUploadTime(long time) {
        lastDashboardUploadTime = time;
    }

    public static void setLastTimelineUploadTime(long time) {
        lastTimelineUploadTime = time;
    }

    /**
     * Sends what to handler once stored has ended, so the completion of a paged pull comes after
     * its last page's rows are in the database.
     */
    public static void sendWhenStored(final Thread stored, final Handler handler, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    stored.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                handler.sendEmptyMessage(what);
            }
        }).start();
    }
}
