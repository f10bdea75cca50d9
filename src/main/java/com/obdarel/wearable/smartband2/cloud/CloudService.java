/*
 * A background Service that periodically pushes local data to the cloud on its own HandlerThread.
 * onCreate clears the auto-sync flag, starts the thread and schedules a StartSyncTask 15 minutes
 * later. When the sync conditions hold, StartSyncTask sets the flag, counts pending items and
 * starts a batch through CloudSyncDataUtil, arming a 60 second timeout. It then sends
 * WHAT_SYNC_DATA_HANDLER_MSG, which schedules the next check. Message 63744 runs ContinueSyncTask
 * for the next batch. A timeout, a network error or completion each clear the flag, and only
 * completion saves the sync time and broadcasts it.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.obdarel.wearable.smartband2.ble.BleDaemonService;
import com.obdarel.wearable.smartband2.ble.DaemonService;
import com.obdarel.wearable.smartband2.preference.CloudSyncPreferences;
import com.obdarel.wearable.smartband2.gcm.GcmRegistrationReceiver;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.ui.activities.CloudSyncDataSettingActivity;

public class CloudService extends Service {
	private static final String TAG = "CloudServiceTag";
	/**
	 * 60 * 1000 * 15 = 900000 ms, that is 15 minutes between automatic sync attempts.
	 */
	private static final long ONCE_SYNC_DATA_TIME_SPACING = 60 * 1000 * 15;
	
	/**
	 * 60000 ms per batch; if no continue or completion arrives in that time, MSG_OUT_TIME_WHAT
	 * ends the run.
	 */
	private static final long ONCE_SYNC_DATA_TIME_OUT = 60 * 1000 ;
	public static final int SYNC_LIMIT_ITEM = 50;
	private CloudSyncDataUtil syncDataInstance;
	private static final int MSG_OUT_TIME_WHAT = 0xf011;
	private static final int MSG_NETWORK_ERROR_WHAT = 0xf010;
	/**
	 * Filled by controlSyncData; zero means the run finishes at once as complete.
	 */
	private int mTotalSyncDataItems = 0;
	private static final int MSG_SYNC_DATA_MANNUAL_COMPLETE_WHAT = 0xf0f0;
	private static final int WHAT_SYNC_DATA_HANDLER_MSG = 0x8801;
	private Context mContext;
	private BleServiceConnection mConnection;
	private GcmRegistrationReceiver mGcmRegistrationReceiver;
	private Handler mCloudHandler;
	private HandlerThread mHandlerThread;
	private static boolean tryOpenMAC(WifiManager wifiManager) {	
		
		Log.i("maclog","---tryOpenMAC---");
		
		
        boolean needSleep = false;
        int state = wifiManager.getWifiState();
        if ((state == WifiManager.WIFI_STATE_ENABLED) ||(state == WifiManager.WIFI_STATE_ENABLING)) {
        	needSleep = false;
        }else{
        	needSleep = true;
        	wifiManager.setWifiEnabled(true);
        }
        
        Log.i("maclog","---tryOpenMAC = ---" + needSleep);
        
        return needSleep;

         }

		private static void tryCloseMAC(WifiManager wifiManager) {
		wifiManager.setWifiEnabled(false);
         }
		
		private static String tryGetMAC(WifiManager wifiManager) {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				 return info.getMacAddress();
			} else {
				return null;
			}
		}
		public static boolean  getCloudAutoSyncDataFlag(){
			
			return CloudSyncPreferences.getInstance(null).isAutoSyncData();
		}
		@Override
		public IBinder onBind(Intent arg0) {
			return null;
		}
		private void saveSyncDataTime(Context context){
			CloudSyncPreferences.getInstance(context).setLastSyncTime(System.currentTimeMillis());
		}
	
	private boolean getIsExecuseSyncDataOpration(){
		CloudSyncPreferences cloudPref = CloudSyncPreferences.getInstance(mContext);
		 // True only when logged in, no sync from the settings screen is running, master control
		 // is on, and either Wi-Fi is connected or some network is connected with Wi-Fi-only off.
		 // Mobile data alone with Wi-Fi control on gives false.
		 return CloudRequest.isLoggedIn() == true
				 && CloudSyncDataSettingActivity.isSyncRunning() == false
				 && cloudPref.isMasterControl()
				 && (NetworkUtil.isWifiConnected(mContext) 
				 ||  (NetworkUtil.isNetworkConnected(mContext) && !cloudPref.isWifiControl()));
		
	}
	@Override
	public void onCreate() {
		Logger.d(TAG, "onCreate");
		super.onCreate();
		CloudRequest.loadLoginState(this);
		mContext = this.getApplicationContext();
		// The auto-sync flag starts false and is set true only while a StartSyncTask run is under
		// way.
		CloudSyncPreferences.getInstance(null).setAutoSyncData(false);
		
		
		mHandlerThread = new HandlerThread("Cloud-Server");  
		mHandlerThread.start();
		// The handler uses the background looper, so tasks and messages run off the main thread.
		mCloudHandler = new CloudHandler(mHandlerThread.getLooper());

		
		// The first attempt comes 15 minutes after creation, not at once.
		mCloudHandler.postDelayed(new StartSyncTask(), ONCE_SYNC_DATA_TIME_SPACING);
		
		new EmotionManager(mContext).setEmotionBound(false);
		
		mGcmRegistrationReceiver = new GcmRegistrationReceiver(mContext);
		this.registerReceiver(mGcmRegistrationReceiver, mGcmRegistrationReceiver.getIntentFilter());
	}

	
	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
       unbindService();
		this.unregisterReceiver(mGcmRegistrationReceiver);
		// Pending callbacks and messages are removed before the looper quits, so no delayed
		// StartSyncTask runs after destroy.
		mCloudHandler.removeCallbacksAndMessages(null);
		mHandlerThread.quit();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
	   Logger.d(TAG, "onStartCommand");
	   return super.onStartCommand(intent, START_STICKY, startId);
	}
	

	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	private void unbindService() {
	       if (mConnection != null) {
	                mConnection.unbindDaemon();
	                unbindService(mConnection);
	                mConnection = null;
	       }
	}
	private void bindService() {
	        Intent daemon_intent = new Intent(this, DaemonService.class);
	        mConnection = new BleServiceConnection();
	        Logger.i(TAG, "BleServiceConnection bindService :" + daemon_intent);
	        bindService(daemon_intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Sets the daemon's enabled state to true on connect and to false on unbindDaemon; daemon
	 * stays null until connected and after a disconnect.
	 */
	class BleServiceConnection implements ServiceConnection {
		BleDaemonService daemon;
		boolean enabled = true;
		
		public void unbindDaemon() {
		        try {
		                enabled = false;
		                if (daemon != null)
		                	daemon.setDaemonEnabled(enabled);
		        } catch (RemoteException e) {
		                e.printStackTrace();
		        }
		}
		
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
		        Logger.i(TAG, "BleServiceConnection onServiceConnected");
		        daemon = BleDaemonService.BleDaemonServiceStub.asInterface(binder);
		        try {
		        	daemon.setDaemonEnabled(true);
		        } catch (RemoteException e) {
		                e.printStackTrace();
		        }
		}
		
		@Override
		public void onServiceDisconnected(ComponentName component) {
		        Logger.i(TAG, "BleServiceConnection onServiceDisconnected");
		        daemon = null;
		}
		
	}
	private class StartSyncTask implements Runnable{
		@Override
		public void run() {
			Logger.i(TAG, this.getClass().getName());
			if(null != mContext 
					&& getIsExecuseSyncDataOpration()){
				Logger.i(TAG, this.getClass().getName() +" start sync data to Cloud");
			
				CloudSyncPreferences.getInstance(null).setAutoSyncData(true);
				
				controlSyncData(mContext,mCloudHandler);
			}
			Logger.i(TAG, this.getClass().getName() +" END");
			
			// The reschedule message is sent whether or not a sync started, so the checks repeat
			// every 15 minutes.
			mCloudHandler.sendEmptyMessage( WHAT_SYNC_DATA_HANDLER_MSG);
			
		}
		
	}
	private class ContinueSyncTask implements Runnable{
		@Override
		public void run() {
			Logger.i(TAG, this.getClass().getName());
			
				
			if(null != mContext 
					&& getIsExecuseSyncDataOpration()){
				Logger.i(TAG, this.getClass().getName() + " continue sync data to Cloud");
			
				continueSyncData(mContext,mCloudHandler);
			}
			Logger.i(TAG, this.getClass().getName() +" END");
			
		}
		
	}
	private void controlSyncData(Context context, Handler mHandler){
		if(null == context){
			CloudSyncPreferences.getInstance(null).setAutoSyncData(false);
			
		}else{
			Logger.d(TAG,"controlSyncData");
			if(syncDataInstance  != null){
				syncDataInstance = null;
			}
			// A fresh CloudSyncDataUtil is made for each run, and continueSyncData relies on it.
			syncDataInstance = new CloudSyncDataUtil();
			mTotalSyncDataItems = syncDataInstance.getTotalSyncDataItems(mContext, true);
			// Any earlier timeout is cleared before a new batch, so an old timer cannot end this
			// one early.
			mHandler.removeMessages(MSG_OUT_TIME_WHAT);
			if(mTotalSyncDataItems > 0){
				syncDataInstance.syncDataTcloud(mHandler,context);
				// count time !
				mHandler.sendEmptyMessageDelayed(MSG_OUT_TIME_WHAT, ONCE_SYNC_DATA_TIME_OUT);
			}else{
				// With zero items the completion message still saves the sync time and sends the
				// broadcast.
				mHandler.sendEmptyMessage(MSG_SYNC_DATA_MANNUAL_COMPLETE_WHAT);
			}
			
		}
	}
	
	private void continueSyncData(Context context, Handler mHandler){
		if(null != context){
			Logger.d(TAG,"ContinueSyncData");
			mHandler.removeMessages(MSG_OUT_TIME_WHAT);
			// syncDataInstance is assigned only in controlSyncData, so this path expects a run
			// started there.
			if(syncDataInstance.isHaveDataToSyncToCloud() ){
				syncDataInstance.syncDataTcloud(mHandler,context);
				// count time !
				mHandler.sendEmptyMessageDelayed(MSG_OUT_TIME_WHAT, ONCE_SYNC_DATA_TIME_OUT);
			}else{
				mHandler.sendEmptyMessage(MSG_SYNC_DATA_MANNUAL_COMPLETE_WHAT);
			}
			
		}
	}
	
	private static void sendSyncDataSuccess(Context context){
		Logger.i(TAG, "send msg sync success");
		Intent intent = new Intent();
		intent.setAction(CloudSyncDataSettingActivity.SYNC_LAST_TIME_ACTION);
		context.sendBroadcast(intent);	 
	}
	private class CloudHandler extends Handler{
		public CloudHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			Logger.i(TAG, this.getClass().getName() + msg.what);
			switch (msg.what) {
			case WHAT_SYNC_DATA_HANDLER_MSG:
			{
				// Removing queued copies first keeps just one reschedule message pending.
				mCloudHandler.removeMessages(WHAT_SYNC_DATA_HANDLER_MSG);
				mCloudHandler.postDelayed(new StartSyncTask(), ONCE_SYNC_DATA_TIME_SPACING);
			}
				break;
			case MSG_OUT_TIME_WHAT:
			case MSG_NETWORK_ERROR_WHAT:
			case MSG_SYNC_DATA_MANNUAL_COMPLETE_WHAT://sync DATA END
				Logger.i(TAG, "sync data return;");
				// All three end cases clear the flag; only the completion case records the time
				// and notifies listeners.
				CloudSyncPreferences.getInstance(null).setAutoSyncData(false);
				if(msg.what == MSG_SYNC_DATA_MANNUAL_COMPLETE_WHAT){
					saveSyncDataTime(mContext);
					sendSyncDataSuccess(mContext);
				}
				// The return skips super.handleMessage for these cases.
				return;
			case 63744:// an upload step finished, continue syncing
			{
				// ContinueSyncTask checks the conditions again; if they no longer hold, no batch
				// starts and the previous timeout ends the run within 60 seconds.
				mCloudHandler.post(new ContinueSyncTask());
			}
				break;
			default:
				Logger.i(TAG, "return;");
				return;
			}
			super.handleMessage(msg);
		}
	}
}
