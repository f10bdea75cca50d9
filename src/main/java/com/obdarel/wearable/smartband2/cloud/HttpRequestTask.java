/*
 * Runs one CloudRequest off the main thread on AsyncTask's default executor and passes the
 * response text to deliverResult on the main thread. Subclasses override deliverResult to act on
 * the reply. The base version forwards a non-empty result to the optional Handler as message 0.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

public class HttpRequestTask extends AsyncTask {

    private Handler handler = null;
    private String result;

    protected Object doInBackground(Object[] request) {
        // execute(request) hands over an Object[], so the requests are copied into a CloudRequest[]
        return fetchResponse(Arrays.copyOf(request, request.length, CloudRequest[].class));
    }

    protected void onProgressUpdate(Object[] progress) {
        handleProgress((String[]) progress);
    }

    /**
     * The untyped AsyncTask calls this Object overload; it casts the result and forwards it to the
     * String overload.
     */
    protected void onPostExecute(Object result) {
        onPostExecute((String) result);
    }

    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    public HttpRequestTask() {
        super();
        this.handler = null;
    }

    public HttpRequestTask(Handler handler) {
        super();
        this.handler = handler;
    }

    /**
     * Only the first request in the array is executed, and any others are ignored. A null first
     * entry yields an empty string.
     */
    protected String fetchResponse(final CloudRequest... request) {
        result = "";
        if (request[0] != null) {
            String ret = request[0].execute();
            result += ret;
        }
        Log.i("CloudHttpRequestTask", "doInBackground");
        return result;
    }

    protected void handleProgress(String... progress) {

    }

    /**
     * Null or empty results are not sent. A non-empty one goes out as message 0, with the response
     * text as its obj.
     */
    protected void deliverResult(String result) {

        if (handler != null && result != null && !result.equals("")) {
            Log.i("CloudHttpRequestTask", "onPostExecute send result");
            handler.sendMessage(handler.obtainMessage(0, result));
        }
        Log.i("CloudHttpRequestTask", "onPostExecute");
        super.onPostExecute(result);
    }

}
