package com.ralsadex.fota.downloadengine;

/**
 * Callbacks from DownloadEngine for one task's lifecycle. Success, failure and cancel are
 * terminal: the engine drops the task and its listener after reporting them.
 */
public interface DownloadListener {

    /**
     * called when the task is updated
     *
     * @param task
     */
    void onDownloadUpdated(DownloadTask task);

    /**
     * called when the download task will be executed
     *
     * @param task
     */
    void onDownloadStart(DownloadTask task);

    /**
     * called when the download task is paused
     *
     * @param task
     */
    void onDownloadPaused(DownloadTask task);

    /**
     * called when download task has resumed from a pause
     */
    void onDownloadResumed(DownloadTask task);

    /**
     * called when download task is cancelled
     */
    void onDownloadCanceled(DownloadTask task);

    /**
     * called when the download task successfully download the whole file
     *
     * @param task
     */
    void onDownloadSuccessed(DownloadTask task);

    /**
     * called when the download task fails
     *
     * @param task
     */
    void onDownloadFailed(DownloadTask task);

}
