package com.ralsadex.fota.downloadengine;

/**
 * Told by DownloadEngine whenever a stored task's state changes.
 */
public interface DownloadObserver {

    void onDownloadTaskStatusChanged(DownloadTask task);
}
