/*
 * Each TaskController runs at most one Worker thread at a time, and calculateFastUrls must fill
 * mFastServers before downloadTask or resumeDownload; with an empty list no server is tried and
 * the task fails. The caller's thread and the worker share mCancel, mCurrentUrl and mFastServers.
 * Progress is kept in the task's current bytes, which are rebuilt from the lengths of the files on
 * disk at each start, so nothing else needs to survive a pause. A cancel is reported exactly once,
 * either by cancelDownload or by the worker.
 */
package com.ralsadex.fota.downloadengine;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.misc.DownloadInfo;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.misc.UpdatePackageInfo;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads one task's files over HTTP on its own thread, into the folder kept in FotaPref
 * ("path_saving_update_package"), one file after the other. A file already partly on disk is
 * continued with a Range request, so a paused or failed task resumes where it stopped. The
 * download servers are tried in the order calculateFastUrls found, fastest first. When all files
 * are there, each is checked against its SHA-1 from the update info.
 * <p>
 * Every change is reported to the engine (started or resumed, progress, paused, cancelled,
 * succeeded, failed), which stores the task and tells its listener.
 */
public class TaskController {
    private static final String TAG = TaskController.class.getSimpleName();

    /**
     * Each read and write moves at most 16 KiB, and the cancel and wifi checks run once per block.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * onDownloading fires at most once per 500 ms while bytes arrive, plus once when each file's
     * stream ends.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    private static final int PROBE_TIMEOUT_MS = 5000;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 25000;

    private final DownloadEngine mEngine;
    private final DownloadTask mTask;

    /** Download servers, fastest first; servers that did not answer the probe come last. */
    private volatile List<String> mFastServers = new ArrayList<String>();

    /**
     * The thread of the latest Worker; start checks it so that a second thread is never launched
     * while one is alive.
     */
    private volatile Thread mThread;
    /**
     * Only ever set to true in this class, so after a cancel resumeDownload does nothing.
     */
    private volatile boolean mCancel = false;
    /**
     * Guarded by this; stops the idle path in cancelDownload and the worker's path from both
     * reporting the same cancel.
     */
    private boolean mCancelReported = false;
    /**
     * Read only by status, to show which address the worker is on.
     */
    private volatile String mCurrentUrl;

    public TaskController(DownloadEngine engine, DownloadTask task) {
        mEngine = engine;
        mTask = task;
    }

    /**
     * Times a HEAD request for the first file on every download server and orders the servers by
     * the time they took. Runs off the main thread.
     */
    public void calculateFastUrls() {
        DownloadInfo info = mTask.getDownloadInfo();
        List<String> servers = new ArrayList<String>();
        // Without paths there is no file to probe, so the list is left empty.
        if (info == null || info.mPaths.isEmpty()) {
            mFastServers = servers;
            return;
        }
        final Map<String, Long> times = new HashMap<String, Long>();
        for (String server : info.mServers) {
            long start = SystemClock.elapsedRealtime();
            HttpURLConnection connection = null;
            // Stays Long.MAX_VALUE when the probe throws or answers 400 or above, which sorts the
            // server last.
            long time = Long.MAX_VALUE;
            try {
                // Only the first file is probed; its timing stands for the whole server.
                connection = (HttpURLConnection) new URL(info.getUrl(server, 0)).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(PROBE_TIMEOUT_MS);
                connection.setReadTimeout(PROBE_TIMEOUT_MS);
                int code = connection.getResponseCode();
                if (code < 400) {
                    time = SystemClock.elapsedRealtime() - start;
                }
                FotaLog.v(TAG, "probe " + server + " code " + code + " in " + time);
            } catch (IOException e) {
                FotaLog.v(TAG, "probe " + server + " failed " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            times.put(server, time);
            servers.add(server);
        }
        // Collections.sort is stable, so servers that failed keep their listed order. For example,
        // A in 300 ms, B failing and C in 120 ms gives C, A, B.
        Collections.sort(servers, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return times.get(a).compareTo(times.get(b));
            }
        });
        // The list is sorted before it is published, so the worker never iterates a list that is
        // still being reordered.
        mFastServers = servers;
        FotaLog.d(TAG, "calculateFastUrls " + servers);
    }

    public void downloadTask() {
        // Any byte already counted makes this a resume, which decides whether the engine hears
        // onDownloadResumed or onDownloadStarted.
        start(mTask.getCurrentBytes() > 0);
    }

    public void resumeDownload() {
        if (mCancel) {
            return;
        }
        start(true);
    }

    /**
     * Synchronized so that two callers can't each see no live thread and start two workers on the
     * same files.
     */
    private synchronized void start(boolean resumed) {
        if (mThread != null && mThread.isAlive()) {
            FotaLog.d(TAG, "task " + mTask.getId() + " is already downloading");
            // The caller still hears from the task, as from a started one.
            mEngine.onDownloading(mTask);
            return;
        }
        mThread = new Thread(new Worker(resumed), "FotaDownload-" + mTask.getId());
        mThread.start();
    }

    /**
     * A running download stops at its next block and reports the cancel; otherwise it is reported
     * at once.
     */
    public void cancelDownload() {
        mCancel = true;
        Thread thread = mThread;
        // With no running worker nobody else will report, so the cancel is reported here. A
        // running worker reports it after its current block.
        if (thread == null || !thread.isAlive()) {
            reportCanceled();
        }
    }

    private void reportCanceled() {
        // The lock covers only the flag, so the state change and the engine callback run outside
        // it.
        synchronized (this) {
            if (mCancelReported) {
                return;
            }
            mCancelReported = true;
        }
        mTask.setState(State.IDLE.name());
        mEngine.onDownloadCanceled(mTask);
    }

    public String status() {
        Thread thread = mThread;
        return mTask + " thread=" + (thread != null && thread.isAlive() ? "running" : "stopped")
                + " cancel=" + mCancel + " url=" + mCurrentUrl + " servers=" + mFastServers;
    }

    /**
     * True when no download thread of this task is running.
     */
    public boolean checkAllThreadsPaused() {
        Thread thread = mThread;
        return thread == null || !thread.isAlive();
    }

    /**
     * FotaUtil.SHA1 builds its hex through BigInteger, which drops leading zeros, so both sides
     * are normalised the same way. For example, "00AB12 " becomes "ab12". A null checksum from an
     * unreadable file becomes "" and so fails against any non-empty expected value.
     */
    private static String stripZeros(String checksum) {
        String result = checksum == null ? "" : checksum.trim().toLowerCase();
        while (result.startsWith("0")) {
            result = result.substring(1);
        }
        return result;
    }

    private class Worker implements Runnable {
        private final boolean mResumed;
        private long mLastProgress = 0;
        /**
         * Set by downloadFile when wifi-only is on and wifi is gone; download then pauses the task
         * instead of trying the next server.
         */
        private boolean mWaitingForWifi = false;

        Worker(boolean resumed) {
            mResumed = resumed;
        }

        @Override
        public void run() {
            mTask.mAlive = true;
            try {
                download();
            } catch (RuntimeException e) {
                FotaLog.w(TAG, "download error " + e);
                fail(0);
            } finally {
                mTask.mAlive = false;
            }
        }

        /**
         * Reason 0 gives ERROR and any other reason gives PAUSED. Both are sent through
         * onDownloadFailed.
         */
        private void fail(int reason) {
            mTask.setPausedReason(reason);
            mTask.setState(reason == 0 ? State.ERROR.name() : State.PAUSED.name());
            mEngine.onDownloadFailed(mTask);
        }

        private void download() {
            Context context = FotaApp.getApp();
            UpdatePackageInfo update = mTask.getUpdateInfo();
            DownloadInfo info = mTask.getDownloadInfo();
            // getUrl indexes mPaths by file position, so every file needs a path.
            if (update == null || info == null || info.mPaths.size() < update.mFiles.size()) {
                FotaLog.w(TAG, "task " + mTask.getId() + " has no usable update or download info");
                fail(0);
                return;
            }

            FotaPref pref = FotaPref.getInstance(context);
            String path = pref.getString("path_saving_update_package", "");
            if (TextUtils.isEmpty(path)) {
                path = FotaUtil.chooseSaveLocation(context, mTask);
                if ("no_available_storage".equals(path) || "storage_not_available".equals(path)
                        || "storage_space_not_enough".equals(path)) {
                    FotaLog.w(TAG, "no folder for the package: " + path);
                    fail(0);
                    return;
                }
                // The chosen folder is saved, so a later resume looks for the partial files in the
                // same place.
                pref.setString("path_saving_update_package", path);
            }
            FotaUtil.makeUpdateFolder(path);
            File folder = new File(path);

            // Each file counts at most its expected size. For example, files of 100 and 50 bytes
            // with 100 and 70 on disk give 150.
            long onDisk = 0;
            for (UpdatePackageInfo.UpdateFile file : update.mFiles) {
                onDisk += Math.min(new File(folder, file.mFileName).length(), file.mFileSize);
            }
            mTask.setCurrentBytes(onDisk);
            mTask.setPausedReason(0);
            mTask.setState(State.DOWNLOADING.name());
            if (mResumed) {
                mEngine.onDownloadResumed(mTask);
            } else {
                mEngine.onDownloadStarted(mTask);
            }

            for (int i = 0; i < update.mFiles.size(); i++) {
                UpdatePackageInfo.UpdateFile file = update.mFiles.get(i);
                File local = new File(folder, file.mFileName);
                // An oversized file can't be resumed. Its capped count, which equals the full
                // size, is taken back before it is deleted.
                if (local.length() > file.mFileSize) {
                    mTask.setCurrentBytes(mTask.getCurrentBytes() - file.mFileSize);
                    local.delete();
                }
                // A complete file is skipped on length alone; its content is checked only in the
                // verify pass below.
                if (local.length() == file.mFileSize) {
                    continue;
                }
                boolean done = false;
                // Each server attempt resumes from whatever length the previous attempt left on
                // disk.
                for (String server : mFastServers) {
                    if (mCancel || mWaitingForWifi) {
                        break;
                    }
                    mCurrentUrl = info.getUrl(server, i);
                    try {
                        done = downloadFile(context, mCurrentUrl, local, file.mFileSize);
                    } catch (IOException e) {
                        FotaLog.w(TAG, "download " + mCurrentUrl + " failed " + e);
                    }
                    if (done) {
                        break;
                    }
                }
                // Cancel takes precedence over a wifi pause, which takes precedence over failure.
                if (mCancel) {
                    reportCanceled();
                    return;
                }
                if (mWaitingForWifi) {
                    mTask.setPausedReason(4);
                    mTask.setState(State.PAUSED.name());
                    mEngine.onDownloadPaused(mTask);
                    return;
                }
                if (!done) {
                    // Reason 1 means no network; reason 2 means online but no server delivered the
                    // file.
                    fail(FotaUtil.isOnline(context) ? 2 : 1);
                    return;
                }
            }

            mTask.setState(State.VERIFYING.name());
            for (UpdatePackageInfo.UpdateFile file : update.mFiles) {
                File local = new File(folder, file.mFileName);
                String checksum = FotaUtil.SHA1(local);
                // A file with an empty expected checksum passes unchecked.
                if (!TextUtils.isEmpty(file.mCheckSum)
                        && !stripZeros(file.mCheckSum).equals(stripZeros(checksum))) {
                    FotaLog.w(TAG, "checksum of " + local + " is " + checksum + ", expected "
                            + file.mCheckSum);
                    local.delete();
                    // The deleted file had its full size counted, so that size is removed from the
                    // progress.
                    mTask.setCurrentBytes(mTask.getCurrentBytes() - file.mFileSize);
                    fail(0);
                    return;
                }
            }
            mTask.setCurrentBytes(mTask.getTotalBytes());
            mTask.setState(State.DOWNLOADED.name());
            FotaLog.d(TAG, "task " + mTask.getId() + " downloaded to " + folder);
            mEngine.onDownloadSuccessed(mTask);
        }

        /**
         * Continues local from its length. True once the file has its full size; false when the
         * server would not give it, the download was cancelled or must wait for wifi.
         */
        private boolean downloadFile(Context context, String url, File local, long size)
                throws IOException {
            // The length on disk is both the Range start and this file's share of the task's
            // current bytes.
            long offset = local.length();
            // Bytes of the other files. For example, 150 counted with 70 of this file on disk
            // gives 80.
            long before = mTask.getCurrentBytes() - offset;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = null;
            OutputStream out = null;
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", FotaUtil.getUserAgentString(context));
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = connection.getResponseCode();
                boolean append;
                // 206 means the Range was honoured; 200 means the server sends the whole file, so
                // it is rewritten from byte 0. Any other code moves on to the next server.
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    append = true;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    offset = 0;
                } else {
                    FotaLog.w(TAG, "download " + url + " answered " + code);
                    return false;
                }
                mTask.setCurrentBytes(before + offset);
                in = connection.getInputStream();
                out = new FileOutputStream(local, append);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // More data than the expected size discards the file. For example, with size
                    // 100, offset 90 and 16 bytes read, the file is deleted and the progress is
                    // set back to before.
                    if (offset + count > size) {
                        FotaLog.w(TAG, url + " is longer than " + size);
                        // The stream is closed before delete so that the file isn't held open, and
                        // it is nulled so finally doesn't close it twice.
                        out.close();
                        out = null;
                        local.delete();
                        mTask.setCurrentBytes(before);
                        return false;
                    }
                    out.write(buffer, 0, count);
                    offset += count;
                    mTask.setCurrentBytes(before + offset);
                    long now = SystemClock.elapsedRealtime();
                    if (now - mLastProgress >= PROGRESS_INTERVAL_MS) {
                        mLastProgress = now;
                        mEngine.onDownloading(mTask);
                    }
                    // Returning here keeps the bytes written, so a later start resumes from them.
                    if (mCancel) {
                        return false;
                    }
                    if (FotaUtil.isDownloadWifiOnly(context) && !FotaUtil.isWifiOnline(context)) {
                        mWaitingForWifi = true;
                        return false;
                    }
                }
                out.flush();
                mEngine.onDownloading(mTask);
                // A stream that ends short returns false, and the next server continues from the
                // new length.
                return offset == size;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                connection.disconnect();
            }
        }
    }
}
