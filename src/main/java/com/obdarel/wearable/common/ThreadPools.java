/*
 * Creates process-wide executors lazily on first request; the getters are synchronized, so
 * concurrent first callers share one pool.
 */
package com.obdarel.wearable.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadPools {
    private static ExecutorService executor = null;
    private static ScheduledExecutorService scheduledExecutor = null;
    private static ExecutorService workerExecutor = null;
    private static ExecutorService fixedExecutor = null;

    /**
     * A cached pool adds threads as needed and reuses idle ones, so task runs and connects are not
     * queued behind each other.
     */
    public synchronized static ExecutorService getExecutor() {
        if(executor == null){
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * Keeps five core threads.
     */
    public synchronized static ScheduledExecutorService getScheduledExecutor() {
        if(scheduledExecutor == null) {
            scheduledExecutor = Executors.newScheduledThreadPool(5);
        }
        return scheduledExecutor;
    }
}
