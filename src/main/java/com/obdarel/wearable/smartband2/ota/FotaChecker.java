/*
 * Drives the user-facing update flow on top of ApkOtaManager. At most once per calendar day it
 * runs a background version check, then shows a dialog describing the update state. On
 * confirmation it either starts a download or opens the installer for an apk already downloaded. A
 * main-looper handler aborts the check request ten seconds after it starts and starts downloads,
 * asking first when not on Wi-Fi. The dialog appears only while the caller has marked the checker
 * as running with setStateRunning, so results that arrive after setStateIdle are dropped.
 */
package com.obdarel.wearable.smartband2.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.io.File;
import java.util.Arrays;

public class FotaChecker {
    private Activity activity;
    /**
     * Gates showUpdateDialog; only STATE_OPEN_CHECKING allows the dialog to appear.
     */
    private int state = STATE_OPEN_IDLE;

    /**
     * Written by the background task and read in onPostExecute on the main thread.
     */
    private Boolean hasUpdate;

    private static final int STATE_OPEN_IDLE = 0;
    private static final int STATE_OPEN_CHECKING = 1;

    private static final String TAG = "CheckFota";
    private static final int MSG_CANCEL_CHECK = 1;
    private static final int MSG_DOWNLOAD_NOW = 2;

    private static FotaChecker instance;

    /**
     * One shared checker; each call swaps in the caller's activity so dialogs attach to the
     * current screen, while the handler stays bound to the first activity's main looper.
     */
    public static synchronized FotaChecker getInstance(Activity activity) {
        if (instance == null) {
            instance = new FotaChecker(activity);
        } else {
            instance.activity = activity;
        }
        return instance;
    }

    public FotaChecker(Activity activity) {
        this.activity = activity;
        // Runs on the main thread, so dialogs shown from here are on the UI thread; any exception
        // is logged rather than crashing the app.
        handler = new Handler(this.activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "handleMessage " + msg.what);
                try {
                    switch (msg.what) {
                        case MSG_CANCEL_CHECK:
                            if (FotaChecker.this.activity != null) {
                                ApkOtaManager.getInstance(FotaChecker.this.activity).cancelRequest();
                            }
                            break;
                        case MSG_DOWNLOAD_NOW:
                            // Sent from a worker thread in the dialog's OK handler; the
                            // mobile-data dialog that may follow needs the main thread.
                            startDownloadIfWifi();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "", e);
                }
            }
        };
    }


    private final Handler handler;

    public void setStateIdle() {
        state = STATE_OPEN_IDLE;
    }

    public void setStateRunning() {
        state = STATE_OPEN_CHECKING;
    }

    /**
     * Checks when no check was ever stamped or the last stamp falls on an earlier day. The stamp
     * is written as soon as the task starts, so a failed check still counts for that day. Without
     * network nothing is stamped, and the next call tries again.
     */
    public void checkForUpdate() {
        SharedPreferences prefs = activity.getSharedPreferences("apk_update_info", Context.MODE_PRIVATE);

        long lastupdatetime = prefs.getLong("key_cash_apk_lastupdate", 0);
        long currtime = System.currentTimeMillis();
        Log.d(TAG, "FOTA APK check => lastUpdateTime:" + lastupdatetime + ",currTime:" + currtime);
        boolean checkflag = false;
        if (lastupdatetime == 0 || (DateTimeUtil.startOfDay(lastupdatetime) < DateTimeUtil.startOfDay(currtime))) {
            checkflag = true;
        }
        if (checkflag && NetworkUtil.isNetworkConnected(activity)) {
            Log.d(TAG, "FOTA APK check on network");
            new FotaChecker.VersionCheckTask(activity).execute();
            prefs.edit().putLong("key_cash_apk_lastupdate", currtime).commit();
        }
    }

    /**
     * Dropped unless setStateRunning was called, for example when setStateIdle ran before the
     * check finished.
     */
    private void showUpdateDialog() {
        if (state != STATE_OPEN_CHECKING) {
            Logger.info(TAG, "showDialog mState!=RUNNING " + state);
            return;
        }
        try {
            String message = getUpdateMessage(activity);
            AlertDialog.Builder updateDialog = new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.version_update_msg_title)).
                    setMessage(message).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getUpdateState reads files and the package manager, so it runs off the UI
                    // thread; a positive state goes back to the main thread through the handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int updateState = ApkOtaManager.getInstance(activity).getUpdateState();
                            Logger.debug(TAG, "para:" + updateState);
                            if (updateState > 0) {
                                handler.sendEmptyMessage(MSG_DOWNLOAD_NOW);
                            } else if (updateState == 0) {
                                File file = ApkOtaManager.getInstance(activity).getApkFile();
                                // The local apk opens in the installer only if it declares this
                                // package and carries the same signatures as the installed app.
                                if (file == null || !isSignedAsInstalled(activity, file.getAbsolutePath())) {
                                    return;
                                }
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                activity.startActivity(intent);
                            }

                        }
                    }).start();
                }
            }).
                    setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            AlertDialog dialog = updateDialog.create();
            dialog.show();
        } catch (Exception e) {
            Logger.warn(TAG, "", e);
        }
    }

    /**
     * Same rule as the check in ApkOtaManager; the path passed here comes from an existing File
     * object.
     */
    private static boolean isSignedAsInstalled(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps 1 to the new-version text and 0 to the local-copy text; any other value keeps the
     * already-newest text.
     */
    private String getUpdateMessage(Context mContext) {
        String message = mContext.getResources().getString(
                R.string.apk_versoin_already_newest);
        switch (ApkOtaManager.getInstance(mContext).getUpdateState()) {
            case 1:
                message = mContext.getResources().getString(
                        R.string.version_messsage);
                break;
            case 0:
                message = mContext.getResources().getString(
                        R.string.apk_new_version_exist_onlocal);
                break;
            case -1:
                message = mContext.getResources().getString(
                        R.string.apk_versoin_already_newest);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * On Wi-Fi the download starts at once on a worker thread, since startDownload queries
     * DownloadManager and probes the URL over the network; otherwise the user is asked first.
     */
    private void startDownloadIfWifi() {
        if (NetworkUtil.isWifiConnected(activity)) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    ApkOtaManager.getInstance(activity).startDownload();
                }
            }).start();
        } else {
            showMobileDataDialog();
        }
    }

    /**
     * Must be called on the main thread; the positive button starts the download on a worker
     * thread, and the negative one does nothing.
     */
    public void showMobileDataDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.str_download_without_wifi)
                .setMessage(R.string.str_download_without_wifi_content)
                .setPositiveButton(R.string.str_apk_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                ApkOtaManager.getInstance(activity).startDownload();
                            }
                        }).start();
                    }
                })
                .setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create()
                .show();
    }

    class VersionCheckTask extends AsyncTask<Void, Void, String> {
        Context context;

        public VersionCheckTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on the main thread before the check. Any earlier pending cancel is removed, so only
         * one 10,000 ms timer is active, and when it fires it aborts the request through
         * cancelRequest.
         */
        protected void onPreExecute() {
            handler.removeMessages(MSG_CANCEL_CHECK);
            handler.sendEmptyMessageDelayed(MSG_CANCEL_CHECK, 1000 * 10);
        }

        @Override
        protected String doInBackground(Void... params) {
            Logger.debug(TAG, "doInBackground");
            // True whenever the server answered HTTP 200, even if no newer version was found; the
            // update state below decides whether the dialog appears.
            hasUpdate = ApkOtaManager.getInstance(context).checkUpdate();
            return null;
        }

        protected void onPostExecute(String result) {
            onCheckFinished(result);
        }

        protected void onCheckFinished(String result) {
            int updateState = ApkOtaManager.getInstance(context).getUpdateState();
            // The dialog appears for state 1 or 0, meaning there is something to download or a
            // local apk to install.
            if (hasUpdate && updateState >= 0) {
                showUpdateDialog();
            }

            super.onPostExecute(result);
        }
    }
}
