/*
 * Runs an unbound Android service that drives one update-package download through the shared
 * DownloadEngine and reports each stage as a broadcast. onStartCommand first re-resolves
 * mCurrentTask from the id stored under "download_id" in FotaPref. It then dispatches on the
 * action: start (choosing and recording a save folder first), resume (gated on network policy),
 * reset (run on its own thread), or a state check that may lead to a resume. The engine reports
 * back through mDownloadListener, which updates mCurrentTask and mProgress and turns each event
 * into a broadcast. The static bPrepare flag is raised while a start or resume is handed to the
 * engine and is lowered by the callbacks; while it is raised, every action except reset is
 * dropped.
 */
package com.ralsadex.fota.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadListener;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;

public class DownloadService extends Service {

	private static final String TAG = DownloadService.class.getSimpleName();

	private static final String ACTION = DownloadService.class.getName();
	/**
	 * Unlike every other action constant here, this one has no prefix; each other constant is the
	 * class's full name joined directly to its suffix with no separator, so receivers must match
	 * on these constants and not on the bare suffix.
	 */
	public static final String ACTION_ERROR_HAPPENED = "com.ralsadex.fota.action.ERROR_HAPPENED";
	public static final String ACTION_DOWNLOAD_STARTED = ACTION
			+ "com.ralsadex.fota.action.DOWNLOAD_STARTED";
	public static final String ACTION_STATUS_RESET = ACTION
			+ "com.ralsadex.fota.action.STATUS_RESET";
	public static final String ACTION_TASK_MISSING = ACTION
			+ "com.ralsadex.fota.action.TASK_MISSING";
	public static final String ACTION_PUBLISH_PROGRESS = ACTION
			+ "com.ralsadex.fota.action.PUBLISH_PROGRESS";
	public static final String ACTION_DOWNLOAD_PAUSED = ACTION
			+ "com.ralsadex.fota.action.DOWNLOAD_PAUSED";
	public static final String ACTION_DOWNLOAD_COMPLETE = ACTION
			+ "com.ralsadex.fota.action.DOWNLOAD_COMPLETE";

	public static final String ACTION_PACKAGE_VERIFIED = ACTION
			+ "com.ralsadex.fota.action.PACKAGE_PACKAGE_VERIFIED";
	public static final String ACTION_PACKAGE_VERIFY_FAILED = ACTION
			+ "com.ralsadex.fota.action.PACKAGE_VERIFY_FAILED";

	public static final String ACTION_STORAGE_NOT_ENOUGH = ACTION
			+ "com.ralsadex.fota.action.STORAGE_NOT_ENOUGH";
	public static final String ACTION_STORAGE_NOT_FOUND = ACTION
			+ "com.ralsadex.fota.action.STORAGE_NOT_FOUND";

	public static final String ACTION_DOWNLOAD_FAILED = ACTION
			+ "com.ralsadex.fota.action.DOWNLOAD_FAILED";
	public static final String ACTION_DOWNLOAD_FAILED_NETWORK_KO = ACTION
			+ "com.ralsadex.fota.action.DOWNLOAD_FAILED_NETWORK_KO";

	public static final String EXTRA_DOWNLOAD_TASK_ID = "download_task_id";
	public static final String EXTRA_DOWNLOAD_PROGRESS = "download_progress";
	public static final String EXTRA_DOWNLOAD_SIZE = "download_size";
	public static final String EXTRA_DOWNLOAD_TOTAL_SIZE = "download_total_size";

	public static final String EXTRA_CHECK_NEED_RESUME_FROM_BOOT = "from_boot";

	// Action
	public static final String ACTION_START_DOWNLOAD = ACTION
			+ "com.ralsadex.fota.action.START_DOWNLOAD";
	public static final String ACTION_RESUME_DOWNLOAD = ACTION
			+ "com.ralsadex.fota.action.RESUME_DOWNLOAD";
	public static final String ACTION_VERIFY_PACKAGE = ACTION
			+ "com.ralsadex.fota.action.VERIFY_PACKAGE";
	public static final String ACTION_RESET_STATUS = ACTION
			+ "com.ralsadex.fota.action.RESET_STATUS";
	public static final String ACTION_CHECK_NEED_RESUME = ACTION
			+ "com.ralsadex.fota.action.CHECK_NEED_RESUME";
	public static final String ACTION_NOTIFICATION_PAUSE_DOWNLOAD = ACTION
			+ "com.ralsadex.fota.action.NOTIFICATION_PAUSE_DOWNLOAD";

	public static final String ACTION_NOTIFICATION_RESUME_DOWNLOAD = ACTION
			+ "com.ralsadex.fota.action.NOTIFICATION_RESUME_DOWNLOAD";

	/**
	 * Static, so it is shared by every instance. It is set by handleRealDownload and
	 * resumeDownload and cleared by most listener callbacks, by mResetTask, and when
	 * resumeDownload finds no task; onDownloadCanceled leaves it as is.
	 */
	public static boolean bPrepare = false;

	/**
	 * Written from onStartCommand, from the listener callbacks and, through mMainHandler, by the
	 * reset task; null means no download is known.
	 */
	DownloadTask mCurrentTask;

	/**
	 * Lets the reset thread hand its clearing of mCurrentTask back to the main thread, where
	 * onStartCommand reads the field.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Always started on a new Thread, so the file deletion and preference clearing stay off the
	 * main thread.
	 */
	private Runnable mResetTask = new Runnable() {
		@Override
		public void run() {
			FotaLog.i(TAG, "mResetTask");
			DownloadEngine downloadEngine = DownloadEngine.getInstance();
			downloadEngine.init(DownloadService.this);

			// The id must be read before the preferences are cleared below, or the engine lookup
			// further down would have nothing to search for.
			String taskId = FotaPref.getInstance(DownloadService.this)
					.getString("download_id", "");
			// delete files
			FotaUtil.clearUpdateFolder();
			FotaUtil.clearLogFolder();
			FotaPref.getInstance(getApplicationContext()).clear();
			FotaPref.getInstance(getApplicationContext()).setString(
					"download_id", "");

			// The in-memory task is only a fallback: when a stored id exists, the engine's task
			// for that id replaces it, and that lookup may give null.
			DownloadTask task = mCurrentTask;
			if (!TextUtils.isEmpty(taskId)) {
				task = downloadEngine.findDownloadTaskByTaskId(taskId);
			}

			// With a task, the engine is asked to cancel it and the ACTION_STATUS_RESET broadcast
			// comes from onDownloadCanceled; with no task, this thread sends that broadcast itself
			// and stops the service.
			if (task != null) {
				downloadEngine.cancelDownloadTask(task,
						mDownloadListener);
			} else {
				sendLocalBroadCast(ACTION_STATUS_RESET);
				stopSelf();
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mCurrentTask = null;
				}
			});
			FotaUtil.cancelNotification(getApplicationContext());

			bPrepare = false;
		}
	};

	private DownloadListener mDownloadListener = new DownloadListener() {

		// Last published percentage, 0 to 100. Once it reaches 100, onDownloadUpdated ignores all
		// later updates.
		private volatile int mProgress = 0;

		@Override
		public void onDownloadUpdated(DownloadTask downloadTask) {
			bPrepare = false;
			FotaLog.i(TAG, "onDownloadUpdated mProgress:" + mProgress
					+ ", FotaClientActivity.mState: ");

			if (mProgress == 100) {
				return;
			}
			mCurrentTask = downloadTask;

			FotaLog.v(TAG,
					"onDownloadUpdated current bytes:"
							+ downloadTask.getCurrentBytes());
			FotaLog.v(TAG, "TotalSize:" + downloadTask.getTotalBytes());

			// Integer percentage, multiplied before dividing so truncation happens once: 2,500,000
			// of 10,000,000 bytes gives 25. The total must not be zero here, because long division
			// by zero throws.
			int progress = (int) (downloadTask.getCurrentBytes() * 100 / downloadTask
					.getTotalBytes());

			// A broadcast goes out only when the computed value differs from the last one. The max
			// keeps the reported value from going down: with mProgress at 40 and a computed 38, 40
			// is broadcast again.
			if (progress == mProgress) {
				return;
			}
			mProgress = (mProgress > progress) ? mProgress : progress;
			Intent intent = new Intent(ACTION_PUBLISH_PROGRESS);
			intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, mProgress);
			intent.putExtra(EXTRA_DOWNLOAD_SIZE,
					downloadTask.getCurrentBytes());
			intent.putExtra(EXTRA_DOWNLOAD_TOTAL_SIZE,
					downloadTask.getTotalBytes());

			sendLocalBroadCast(intent);

			// Bytes are flowing again, so any earlier pause reason is cleared and a later failure
			// is classed by its own reason.
			downloadTask.setPausedReason(0);
			
		}

		@Override
		public void onDownloadSuccessed(DownloadTask downloadTask) {
			FotaLog.i(TAG,
					"onDownloadSuccessed " + downloadTask.hashCode());
			bPrepare = false;

			mCurrentTask = downloadTask;
			sendLocalBroadCast(DownloadService.ACTION_DOWNLOAD_COMPLETE);
			ReportUtil.sendUserOperation(getApplicationContext(),
					"1000",
					"999");
		}
		
		@Override
		public void onDownloadStart(DownloadTask downloadTask) {
			bPrepare = false;
			mCurrentTask = downloadTask;
			// Seeds mProgress from the bytes already downloaded, so update comparisons start from
			// the resumed point: 3,000,000 of 12,000,000 bytes gives 25.
			mProgress = (int) (downloadTask.getCurrentBytes() * 100 / downloadTask
					.getTotalBytes());
			Intent intent = new Intent(DownloadService.ACTION_DOWNLOAD_STARTED);
			intent.putExtra(DownloadService.EXTRA_DOWNLOAD_SIZE,
					downloadTask.getCurrentBytes());
			intent.putExtra(DownloadService.EXTRA_DOWNLOAD_TOTAL_SIZE,
					downloadTask.getTotalBytes());
			sendLocalBroadCast(intent);
			
			downloadTask.setPausedReason(0);
		}

		@Override
		public void onDownloadResumed(DownloadTask downloadTask) {
			bPrepare = false;
			mProgress = (int) (downloadTask.getCurrentBytes() * 100 / downloadTask
					.getTotalBytes());
			mCurrentTask = downloadTask;
			FotaLog.v(TAG, "onDownloadResumed");
			Intent intent = new Intent(DownloadService.ACTION_DOWNLOAD_STARTED);
			intent.putExtra(DownloadService.EXTRA_DOWNLOAD_SIZE,
					downloadTask.getCurrentBytes());
			intent.putExtra(DownloadService.EXTRA_DOWNLOAD_TOTAL_SIZE,
					downloadTask.getTotalBytes());
			sendLocalBroadCast(intent);
			
			downloadTask.setPausedReason(0);
		}

		@Override
		public void onDownloadPaused(DownloadTask downloadTask) {
			bPrepare = false;
			mCurrentTask = downloadTask;
			mProgress = (int) (downloadTask.getCurrentBytes() * 100 / downloadTask
					.getTotalBytes());

			FotaLog.d(TAG, "onDownloadPaused");
			sendLocalBroadCast(ACTION_DOWNLOAD_PAUSED);
			showDownloadingNotification(ACTION_RESUME_DOWNLOAD, mProgress);
		}

		@Override
		public void onDownloadFailed(DownloadTask downloadTask) {
			bPrepare = false;
			mCurrentTask = downloadTask;
			FotaLog.i(TAG, "onDownloadFailed "
					+ downloadTask.getPausedReason());
			// Reasons 1 and 2 only broadcast the network failure and keep the task and its files
			// for a later resume. Any other reason also starts mResetTask, which deletes the
			// update folder and clears all preferences.
			if ((downloadTask.getPausedReason() == 1 || downloadTask
					.getPausedReason() == 2)) {
				sendLocalBroadCast(ACTION_DOWNLOAD_FAILED_NETWORK_KO);
			} else {
				sendLocalBroadCast(ACTION_DOWNLOAD_FAILED);
				new Thread(mResetTask).start();
			}
		}

		@Override
		public void onDownloadCanceled(DownloadTask downloadTask) {
			mCurrentTask = downloadTask;
			sendLocalBroadCast(ACTION_STATUS_RESET);
		}
	};

	private void sendLocalBroadCast(String action) {
		sendLocalBroadCast(new Intent(action));
	}

	/**
	 * Uses Context.sendBroadcast, so despite the name this is an ordinary broadcast that any
	 * receiver registered for the action gets, not a LocalBroadcastManager one.
	 */
	private void sendLocalBroadCast(Intent intent) {
		getApplicationContext().sendBroadcast(intent);
	}

	private void showDownloadingNotification(String action, int progress) {
	}

	private void showDownloadCompleteNotification(int progress) {
	}

	private void checkAutoInstall(DownloadTask downloadTask) {
	}

	private void showInstallUpdateDialog(DownloadTask downloadTask) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The engine is initialised before any command arrives, since each action path calls into
		// it.
		DownloadEngine.getInstance().init(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The task still says DOWNLOADING but the engine has no running thread for it. The restart
		// intent carries no action, so onStartCommand only re-resolves the task and then returns
		// at its null-action check.
		if (mCurrentTask != null) {
			State state = State.valueOf(mCurrentTask.getState());
			if (state == State.DOWNLOADING
					&& DownloadEngine.getInstance().checkAllThreadsPaused(
							mCurrentTask)) {
				FotaLog.d(TAG, "restart download when service killed while low memory");
				Intent restartIntent = new Intent(this, DownloadService.class);
				startService(restartIntent);
			}
		}
	}

	private void findCurrentDownloadTask() {
		// An empty stored id means no download is recorded, so the task is cleared rather than
		// looked up.
		String taskId = FotaPref.getInstance(this).getString(
				"download_id", "");
		if (TextUtils.isEmpty(taskId)) {
			mCurrentTask = null;
		} else {
			DownloadEngine engine = DownloadEngine.getInstance();
			engine.init(this);
			mCurrentTask = engine.findDownloadTaskByTaskId(taskId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String id = FotaPref.getInstance(this).getString(
				"download_id", "");
		// The task is looked up again only when there is none or the stored id has changed. After
		// a reset stores "", a cached task with id "X" no longer matches, so the lookup runs and
		// clears it.
		if (mCurrentTask == null || !TextUtils.equals(mCurrentTask.getId(), id)) {
			findCurrentDownloadTask();
		}
		
		// A null intent comes from the system restarting the service after it was killed. A start
		// is only rebuilt when the task claims DOWNLOADING while all of its engine threads are
		// paused.
		if (null == intent) {
			if (mCurrentTask == null)
				return START_NOT_STICKY;
			State state = State.valueOf(mCurrentTask.getState());
			if (state == State.DOWNLOADING
					&& DownloadEngine.getInstance().checkAllThreadsPaused(mCurrentTask)) {
				FotaLog.d(TAG, "onStartCommand reschedule start download ");
				intent = new Intent(this, DownloadService.class);
				intent.setAction(DownloadService.ACTION_START_DOWNLOAD);
				intent.putExtra(DownloadService.EXTRA_DOWNLOAD_TASK_ID, id);
			} else {
				return START_NOT_STICKY;
			}
		}
		
		String action = intent.getAction();
		FotaLog.d(TAG, "onStartCommand action :" + action);
		if (action == null) {
			return START_NOT_STICKY;
		}

		// reset is handled even in prepare stage
		if (action.equals(ACTION_RESET_STATUS)) {
			// Reset runs even while bPrepare is set, so a stuck preparation can always be cleared.
			new Thread(mResetTask).start();
			return START_NOT_STICKY;
		}
		
		//if in prepare stage ,skip action
		if (  DownloadService.bPrepare  ) {
			return START_NOT_STICKY;
		}

		if (action.equals(ACTION_START_DOWNLOAD)) {
			// With no task, the service broadcasts that it is missing, asks FotaCheckService for a
			// check with type "2", and turns on auto download before returning.
			if (mCurrentTask == null) {
				FotaLog.w(TAG, "Download task is not exist , go check ");
				sendLocalBroadCast(ACTION_TASK_MISSING);

				Intent intentCheck = new Intent(this, FotaCheckService.class);
				intentCheck.setAction(FotaCheckService.ACTION_CHECK);
				intentCheck.putExtra("check_type", "2");

				startService(intentCheck);
				FotaUtil.setAutoDownload(this, true);
				return START_NOT_STICKY;
			}
			String path = FotaPref.getInstance(getApplicationContext())
					.getString("path_saving_update_package", "");
			
			// A save location is chosen only once. After a real path has been stored, later starts
			// reuse it and skip the storage checks.
			if (TextUtils.isEmpty(path)) {
				String saveLocation = FotaUtil.chooseSaveLocation(
						getApplicationContext(), mCurrentTask);

				// chooseSaveLocation returns either a sentinel string or a usable path. Two
				// sentinels are reported as storage not found, one as not enough space, and
				// anything else is taken as the folder to create and store.
				if (saveLocation.equals("no_available_storage")) {

					sendLocalBroadCast(ACTION_STORAGE_NOT_FOUND);
					return START_NOT_STICKY;

				} else if ("storage_not_available"
						.equals(saveLocation)) {
					sendLocalBroadCast(ACTION_STORAGE_NOT_FOUND);
					return START_NOT_STICKY;
				} else if ("storage_space_not_enough"
						.equals(saveLocation)) {
					sendLocalBroadCast(ACTION_STORAGE_NOT_ENOUGH);
					return START_NOT_STICKY;
				} else {
					// The path is available and the space is enough, do
					// update
					long mFileSize = mCurrentTask.getUpdateInfo().mFiles.get(0).mFileSize;
					FotaUtil.makeUpdateFolder(saveLocation);
					FotaPref.getInstance(getApplicationContext()).setString(
							"path_saving_update_package",
							saveLocation);
				}
			}
			// The explicit start clears any earlier pause reason before the task is handed to the
			// engine.
			mCurrentTask.setPausedReason(0);
			
			handleRealDownload(mCurrentTask);
		}

		else if (action.equals(ACTION_RESUME_DOWNLOAD)) {
			if (mCurrentTask != null) {
				mCurrentTask.setPausedReason(0);
			}
			resumeDownload();
		} else if (action.equals(ACTION_RESET_STATUS)) {
			new Thread(mResetTask).start();
		}else if (action.equals(ACTION_CHECK_NEED_RESUME)){
			intent.getBooleanExtra(EXTRA_CHECK_NEED_RESUME_FROM_BOOT, false);
			// The order matters here: checkTaskState rewrites the task's state first, so a
			// DOWNLOADING task whose threads have all stopped can become PAUSED and then be
			// resumed by checkNeedResume.
			checkTaskState();
			checkNeedResume();
		}
		// Falls back to the Service default, which asks the system to restart the service with a
		// null intent if it is killed; the null-intent branch above handles that restart.
		return super.onStartCommand(intent, flags, startId);
	}

	private void handleRealDownload(DownloadTask downloadTask) {
		// The flag is raised before the engine call, so commands that arrive before the first
		// listener callback are dropped.
		bPrepare = true;
		DownloadEngine engine = DownloadEngine.getInstance();
		engine.addDownloadTask(downloadTask, mDownloadListener);
	}

	/**
	 * When wifi-only, returns off wifi. Otherwise returns while offline. It also returns off wifi
	 * when a non-zero wifi size limit is below the package size, e.g. a limit of 100 against a
	 * package of 150. A limit of 0 means no cap. With no task found, it returns too.
	 */
	private void resumeDownload() {
		if (FotaUtil.isDownloadWifiOnly(this)) {
			if (!FotaUtil.isWifiOnline(getApplicationContext())) {
				return;
			}
		} else if (!FotaUtil.isOnline(this)) {
			return;
		} else if (!FotaUtil.isWifiOnline(this)
				&& FotaUtil.getMaxWifiDownloadSize() != 0
				&& FotaUtil.getMaxWifiDownloadSize() < FotaUtil
						.getPackageSize()) {
			return;
		}
		
		// The flag is raised before resuming. Only the no-task path below lowers it itself,
		// because no callback will come to do so.
		bPrepare = true;
		if (mCurrentTask != null) {

			FotaLog.d(TAG, "resume download");
			DownloadEngine.getInstance().resumeDownloadTask(mCurrentTask,
					mDownloadListener);
		} else {
			String id = FotaPref.getInstance(this).getString(
					"download_id", "");
			mCurrentTask = DownloadEngine.getInstance()
					.findDownloadTaskByTaskId(id);
			if (mCurrentTask == null) {
				bPrepare = false;
				return;
			}
			DownloadEngine.getInstance().resumeDownloadTask(mCurrentTask,
					mDownloadListener);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Maps the stored state to a consistent one before a resume decision is made. A task the
	 * engine has no running threads for is set to PAUSED unless mAlive keeps it DOWNLOADING.
	 */
	private void checkTaskState() {
		if (mCurrentTask == null) {
			return;
		}

		boolean allThreadsPaused = DownloadEngine.getInstance()
				.checkAllThreadsPaused(mCurrentTask);
		// The state is read before the PAUSED write above, so the switch acts on the original
		// value. For a DOWNLOADING task with all threads paused and mAlive true, the task is first
		// set to PAUSED and then set back to DOWNLOADING.
		State state = State.valueOf(mCurrentTask.getState());

		if (allThreadsPaused && state == State.DOWNLOADING) {
			mCurrentTask.setState(State.PAUSED.name());
		}
		
		long mTotalSize = mCurrentTask.getTotalBytes();
		long mDownloadSize = mCurrentTask.getCurrentBytes();
		FotaLog.v(TAG, "onResume action, mTotalSize:" + mTotalSize
				+ " , mDownloadSize :" + mDownloadSize);
		
		switch (state) {
			case IDLE:
				break;
			case DOWNLOADED:
				mCurrentTask.setState(State.VERIFIED.name());
				break;
			case VERIFIED:
				mCurrentTask.setState(State.VERIFIED.name());
				break;
			case DOWNLOADING:
				if(mCurrentTask.mAlive){
					mCurrentTask.setState(State.DOWNLOADING.name());
				}else{
					mCurrentTask.setState(State.PAUSED.name());
				}
				break;
			case PAUSED:
				mCurrentTask.setState(State.PAUSED.name());
				break;
			case CHECKED:
				// A CHECKED task that already has bytes on disk is treated as PAUSED, so
				// checkNeedResume will consider it for a resume.
				if (mDownloadSize > 0) {
					mCurrentTask.setState(State.PAUSED.name());
				}else{
					mCurrentTask.setState(State.CHECKED.name());
				}
				break;
			default:
				// Any other state becomes CHECKED when nothing has been downloaded, and IDLE
				// otherwise.
				if (mDownloadSize == 0) {
					mCurrentTask.setState(State.CHECKED.name());
				}else{
					mCurrentTask.setState(State.IDLE.name());
				}
				break;
		}
	}
	
	private void checkNeedResume() {
		if (mCurrentTask == null) {
			return;
		}

		// The state is read once, and every branch below uses this snapshot.
		String current_state = mCurrentTask.getState();
		if (!State.DOWNLOADING.name().equals(current_state)
				&& !State.PAUSED.name().equals(current_state)) {
			FotaLog.d(TAG, "Fota state is : " + current_state + " , return");
			// Do not do resume , if the state is not DOWNLOADING OR PAUSED
			return;
		}
		
		int paused_reason = mCurrentTask.getPausedReason();
		// paused by user
		if (paused_reason == 3) {
			FotaLog.d(TAG, "User paused the task ,do not resume.");
			return;
		}
		
		FotaLog.d(TAG, "Fota paused reason is : "+paused_reason);
		
		// getSystemService may return null, and with no connectivity service nothing is resumed.
		android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (null == connectivityManager) {
			if (State.DOWNLOADING.name().equals(current_state)) {
				FotaLog.d(TAG, "no active network , pause download");
			}
			return;
		}
		
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		// With no active network there is nothing to resume on, so the method returns.
		if (null == activeNetInfo) {
			return;
		}

		int type = activeNetInfo.getType();
		NetworkInfo.State networkState = activeNetInfo.getState();
		
		// Only a CONNECTED network acts; any other network state leaves the task as it is.
		if (networkState == NetworkInfo.State.CONNECTED) {
			FotaLog.d(TAG, "[NetworkReceiver]->state == CONNECTED");

			// When mobile data is allowed, a paused task resumes on a non-roaming mobile link or
			// on Wi-Fi. The Wi-Fi case returns at once so the Wi-Fi branch below does not call
			// resumeDownload a second time. resumeDownload still applies its own network checks.
			if (!FotaUtil.isDownloadWifiOnly(this)) {
				if (type == ConnectivityManager.TYPE_MOBILE && !FotaUtil.isRoaming(this)) {
					// 3/4G网络连接
					if (State.PAUSED.name().equals(current_state)) {

						FotaLog.d(
										TAG,
										"current  in mobile network. if status is pause ,we should resume");
						resumeDownload();
					}
				} else if (type == ConnectivityManager.TYPE_WIFI) {
					// WIfi网络连接
					
					if (State.PAUSED.name().equals(current_state)) {
						FotaLog.d(
										TAG,
										"[WIFI only][mNetworkIntentReceiver] current in wifi. if status is pause ,we should resume");
						resumeDownload();
						return;
					}
				}
			}


			// Reached in wifi-only mode, on roaming mobile, and after a mobile resume. On mobile
			// it only logs for a downloading task, and on Wi-Fi a paused task is resumed.
			if (type == ConnectivityManager.TYPE_MOBILE) {
				// 3/4G网络连接
				if (State.DOWNLOADING.name().equals(current_state)) {
					FotaLog.d(
									TAG,
									"[WIFI only][mNetworkIntentReceiver] current  in mobile network. if status is downloading ,we should pause");
				}
			} else if (type == ConnectivityManager.TYPE_WIFI) {
				// WIfi网络连接
				
				if (State.PAUSED.name().equals(current_state)) {
					FotaLog.d(
									TAG,
									"[WIFI only][mNetworkIntentReceiver] current in wifi. if status is pause ,we should resume");
					resumeDownload();
				}
			} else {
				// 其它不明网络连接
				FotaLog.w(TAG, "[ERROR] invalid network type:" + type
						+ "." + activeNetInfo.getTypeName());
			}
		}
	}
}
