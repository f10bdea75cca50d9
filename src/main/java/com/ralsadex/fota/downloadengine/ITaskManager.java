package com.ralsadex.fota.downloadengine;

/**
 * The store of download task records, keyed by task id.
 */
public interface ITaskManager {

    /**
     * @return the stored task with this id, or null
     */
    DownloadTask findDownloadTaskById(String id);

    void saveDownloadTask(DownloadTask task);

    void updateDownloadTask(DownloadTask task);

    void deleteDownloadTask(DownloadTask task);
}
