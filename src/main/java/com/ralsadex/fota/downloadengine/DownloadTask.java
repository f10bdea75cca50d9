package com.ralsadex.fota.downloadengine;

import com.ralsadex.fota.misc.DownloadInfo;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.misc.UpdatePackageInfo;

/**
 * One download of an update package: its id, its state (a State name), the bytes in all and the
 * bytes already on disk, why it was last paused, and the update and download info as JSON.
 * mAlive is set while a controller thread is downloading it.
 * <p>
 * Paused reasons: 0 none, 1 no network, 2 the servers could not be reached, 3 paused by the user,
 * 4 waiting for wifi.
 */
public class DownloadTask {

    private String id;
    private String state = State.IDLE.name();
    private long totalBytes;
    private long currentBytes;
    private int pausedReason;
    private String updateInfoJson;
    private String downloadInfoJson;

    public volatile boolean mAlive = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public int getPausedReason() {
        return pausedReason;
    }

    public void setPausedReason(int pausedReason) {
        this.pausedReason = pausedReason;
    }

    public String getUpdateInfoJson() {
        return updateInfoJson;
    }

    public void setUpdateInfoJson(String updateInfoJson) {
        this.updateInfoJson = updateInfoJson;
    }

    public String getDownloadInfoJson() {
        return downloadInfoJson;
    }

    public void setDownlaodInfoJson(String downloadInfoJson) {
        this.downloadInfoJson = downloadInfoJson;
    }

    /**
     * A fresh copy read from the JSON on every call; null when there is none.
     */
    public UpdatePackageInfo getUpdateInfo() {
        return UpdatePackageInfo.fromJson(updateInfoJson);
    }

    public DownloadInfo getDownloadInfo() {
        return DownloadInfo.fromJson(downloadInfoJson);
    }

    @Override
    public String toString() {
        return "DownloadTask[" + id + " " + state + " " + currentBytes + "/" + totalBytes
                + " paused=" + pausedReason + " alive=" + mAlive + "]";
    }
}
