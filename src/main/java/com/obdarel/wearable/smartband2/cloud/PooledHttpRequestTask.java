/*
 * Works like HttpRequestTask, running a single request and delivering its text on the main thread.
 * It also owns a static fixed pool of ten threads that callers pass to executeOnExecutor, so tasks
 * started that way run concurrently instead of one after another on AsyncTask's default executor.
 * The pool is shared by every instance.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PooledHttpRequestTask extends AsyncTask {
    /**
     * Created once when the class loads. At most ten pooled requests run at a time, and further
     * ones wait in the pool's queue until a thread is free.
     */
    private static ExecutorService executorPool = Executors.newFixedThreadPool(10);
    private Handler handler = null;
    private String result;

    protected Object doInBackground(Object[] crequest) {
        // execute(request) hands over an Object[], so the requests are copied into a CloudRequest[]
        return fetchResponse(Arrays.copyOf(crequest, crequest.length, CloudRequest[].class));
    }

    protected void onProgressUpdate(Object[] progress) {
        handleProgress((String[]) progress);
    }

    protected void onPostExecute(Object result) {
        onPostExecute((String) result);
    }

    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    public PooledHttpRequestTask() {
        super();
        this.handler = null;
    }

    public PooledHttpRequestTask(Handler handler) {
        super();
        this.handler = handler;
    }

    /**
     * Executes only the first request; a null first entry returns an empty string without any
     * network call.
     */
    protected String fetchResponse(final CloudRequest... crequest) {
        result = "";
        if (crequest[0] != null) {
            String ret = crequest[0].execute();
            result += ret;
        }
        Log.i("CloudHttpRequestTask", "doInBackground");
        return result;
    }

    protected void handleProgress(String... progress) {

    }

    /**
     * A null or empty result reaches no handler; otherwise it is sent as message 0 with the text
     * as obj.
     */
    protected void deliverResult(String result) {

        if (handler != null && result != null && !result.equals("")) {
            Log.i("CloudHttpRequestTask", "onPostExecute send result");
            handler.sendMessage(handler.obtainMessage(0, result));
        }
        Log.i("CloudHttpRequestTask", "onPostExecute");
        super.onPostExecute(result);
    }

    /**
     * Callers hand this pool to executeOnExecutor to get concurrent execution; plain execute does
     * not use it.
     */
    public static ExecutorService getExecutorPool() {
        return executorPool;
    }
}
