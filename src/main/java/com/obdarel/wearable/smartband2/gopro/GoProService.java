/*
 * Runs a bound service that takes integer commands from clients through a Messenger, turns them
 * into HTTP requests to a camera on Wi‑Fi, and reports the results to every registered client.
 * CommandHandler edits the client list, starts a Wi‑Fi check, or passes any other code to
 * handleGoProCommand. That method runs a CommandTask on a single-thread executor, waits up to
 * TIME_OUT ms, and sends its own replies on timeout. WifiStateReceiver keeps networkState and
 * isWifiConnected current from broadcasts. outOfControlMode links the two kinds of task: a state
 * query with mode 0–2 clears it and each sent command sets it, so a command is only sent after
 * such a query.
 */
package com.obdarel.wearable.smartband2.gopro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obdarel.wearable.smartband2.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GoProService extends Service {

	public static final String TAG = "GoProService";
	public static final String PREFS_NAME = "MyPrefsFile";
	//goPro command
	static final int MSG_TURN_ON_CAMERA = 1;
	/**
	 * Codes 1 and 0 fall under the same split as the codes below: both use prefix index 0, with
	 * postfix index 1 or 0.
	 */
	static final int MSG_TURN_OFF_CAMERA = 0;
	//goPro state
	static final int MSG_CAMERA_BASIC_STATES=0xFE00;
	

	
	//goPro network state
	static final int MSG_WIFI_CONNECTING=0xFE02;
	static final int MSG_WIFI_CONNECTED=0xFE04;
	static final int MSG_WIFI_DISCONNECTING=0xFE03;
	static final int MSG_WIFI_DISCONNECTED=0xFE05;
	
    /**
     * A command code picks its URL parts as code/256 for the prefix index and code%256 for the
     * postfix index, so 0x201 (513) gives prefix 2 and postfix 1.
     */
    static final int MSG_STOP_SHUTTER = 0x200; 
    static final int MSG_TRIGGER_SHUTTER = 0x201;
    static final int MSG_SET_TO_VIDEO_MODE = 0x100;
    static final int MSG_SET_TO_PHOTO_MODE = 0x101;
    static final int MSG_SET_TO_BURST_MODE = 0x102;
    static final int MSG_SET_TO_TIME_LAPSE_MODE = 0x103;
    
    
    //register or unregister client
	static final int MSG_REGISTER_CLIENT = 0xff00;
	static final int MSG_UNREGISTER_CLIENT = 0xff01;
	//error message
	static final byte ERROR_MODE=-1;
	/**
	 * ERROR_MODE goes out as arg2 of a 0xFE02 message when the queried camera mode is outside 0–2.
	 */
	static final byte SUCCESS=0;
	static final byte FAIL=1;
	//the device sta is busy.
	private int goProIsbusy = -1;
	/**
	 * Only read when a state query times out: the first timeout reports 0xFE02 and every later one
	 * 0xFE07.
	 */
	private boolean isFirstTime = true;
	private WifiStateReceiver wifiReceiver;
	/**
	 * Set from Wi‑Fi broadcasts and read by checkWifiConnection and handleGoProCommand; onCreate
	 * starts it at DISCONNECTED.
	 */
	private volatile NetworkInfo.State  networkState;
	private String wifiSSID;
	private String wifiPass;
	private WifiManager wifiManager;
	/**
	 * Guarded by synchronizing on the list itself when clients are added, removed or sent numeric
	 * messages.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
	private CommandHandler mHandler = new CommandHandler();
	private Messenger mMessenger = new Messenger(mHandler);
	/**
	 * One worker thread, so command tasks run strictly one at a time in submit order.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private volatile boolean isWifiConnected = false;
	/**
	 * Created during construction, so the Wi‑Fi timeout runs on the thread that built the service.
	 */
	private Handler mHandlerDelay = new Handler();
	


	private static final int TIME_OUT_WIFI = 4000;
	/**
	 * Both timeouts are in milliseconds; TIME_OUT bounds the wait on each command task.
	 */
	private static final int TIME_OUT = 2000;;
	private static final String GoPro_Url_Prefix[] = {"http://10.5.5.9/bacpac/PW?t=","http://10.5.5.9/camera/CM?t=","http://10.5.5.9/bacpac/SH?t=",
		                        "http://10.5.5.9/camera/PV?t=", "http://10.5.5.9/camera/UP?t=","http://10.5.5.9/camera/PT?t=",
		                        "http://10.5.5.9/camera/WB?t=","http://10.5.5.9/camera/TI?t=","http://10.5.5.9/camera/VV?t=",
		                        "http://10.5.5.9/camera/CV?t=","http://10.5.5.9/camera/SE?t="
		                        };
	
	/**
	 * Only four postfixes, so code%256 must be 0–3 or runCommand rejects the command.
	 */
	private static final String GoPro_Url_Postfix[] = { "&p=%00", "&p=%01", "&p=%02", "&p=%03"};
	
	
	 CameraState goProCamera;
	 /**
	  * While true, runCommand skips every command except the state query.
	  */
	 private volatile boolean outOfControlMode = false;
	 /**
	  * Posted by checkWifiConnection and removed when a CONNECTED broadcast arrives, so it runs
	  * only if no connection comes within TIME_OUT_WIFI.
	  */
	 private WifiTimeoutTask mRunnableWifi = new WifiTimeoutTask();
	// Handler of incoming messages from clients.
	class CommandHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	Logger.log(TAG, "handle incoming message");
        	Logger.log(TAG, "command is " + msg.what);
        	switch (msg.what) { 
  		  		// add does not check for duplicates, so a client that registers twice gets each
  		  		// message twice, and remove drops only one entry per unregister.
  		  		case MSG_REGISTER_CLIENT:
  		  			synchronized (mClients) { mClients.add(msg.replyTo); }
  		  			break; 
  		  		case MSG_UNREGISTER_CLIENT: 
  		  			synchronized (mClients) { mClients.remove(msg.replyTo); }
  		  			break; 
  		  		case MSG_WIFI_CONNECTING:
  		  			checkWifiConnection();
  		  		break;
            	// Every other code, including the state query and the mode and shutter codes,
            	// becomes a camera command.
            	default:
            		 Logger.log(TAG, "default command");
            	    handleGoProCommand(msg.what);
            		break;
        	}
        }
    }
	
	private class WifiTimeoutTask implements Runnable {

		@Override
		public void run() {
			   Logger.log(TAG, "checkWifiConnection time out");
	            // Reports the Wi‑Fi timeout to clients as what 0xFE02 with arg1 1 and arg2 1.
	            sendMessage(1, 1, 0xFE02);
		}
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.log(TAG, "MessengerService.onBind()...");
		return mMessenger.getBinder();
	}

	@Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate");
        // Starting at DISCONNECTED makes the first Wi‑Fi check open the system picker unless a
        // broadcast has already arrived.
        networkState = NetworkInfo.State.DISCONNECTED;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        if (wifiManager.getWifiState()==WifiManager.WIFI_STATE_DISABLED) {
            Logger.log(TAG, "Disconnected");
            wifiManager.setWifiEnabled(true);
        }
        // The camera's network name and password are stored under PREFS_NAME.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        wifiSSID = prefs.getString("wifiSSID", null);
        wifiPass = prefs.getString("wifiPass", "WIFIPASS");
        if (wifiSSID != null) {
            WifiConfiguration conf = new WifiConfiguration();
            // WifiManager expects a quoted SSID and passphrase for text values; the network is
            // only added when an SSID was stored.
            conf.SSID = "\"" + wifiSSID + "\"";
            conf.preSharedKey = "\"" + wifiPass + "\"";
            wifiManager.addNetwork(conf);
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(TAG, "onDestroy");
		// shutdownNow interrupts a task still running, so a pending camera request is abandoned.
		executorService.shutdownNow();
		if (wifiReceiver != null)
			unregisterReceiver(wifiReceiver);
	} 
   
	  
	// The broadcast receiver to get wifi state.
	class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo mWifiNetworkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			  
			try {
				networkState = mWifiNetworkInfo.getState();
				Logger.log(TAG, "mWifiNetworkInfo: " + mWifiNetworkInfo.toString());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (mWifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				Logger.log(TAG, "GoPRo Connected " );
				// Clients receive the code MSG_UNREGISTER_CLIENT with arg1 0 as a notice that the
				// network is connected.
				sendMessage(0, MSG_UNREGISTER_CLIENT);
				isWifiConnected = true;
				// Cancels the pending Wi‑Fi timeout so it cannot report after the connection
				// succeeded.
				mHandlerDelay.removeCallbacks(mRunnableWifi);
			} else if(mWifiNetworkInfo.getState() == NetworkInfo.State.CONNECTING) {
				Logger.log(TAG, "Connecting...");
				isWifiConnected = false;
			} else if (mWifiNetworkInfo.getState() == NetworkInfo.State.DISCONNECTING) {
    		    Logger.log(TAG, "Disconnecting...");
    		    isWifiConnected = false;
    		} else if (mWifiNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED ) {
    		    Logger.log(TAG, "Disconnected");
    		    isWifiConnected = false;
            }
		}
	}

	 //display the wifi setting interface for users.
	private void displaySystemWifiConnection() {
		Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
		// NEW_TASK is needed to start an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	void checkWifiConnection() {
		// Only DISCONNECTED and CONNECTED act; during CONNECTING or DISCONNECTING the call does
		// nothing.
		if (networkState == NetworkInfo.State.DISCONNECTED) {
			 displaySystemWifiConnection();
			 // Each call posts another timeout; removeCallbacks on CONNECTED clears all pending
			 // copies.
			 mHandlerDelay.postDelayed(mRunnableWifi, TIME_OUT_WIFI);
			 RefreshWifi();
		} else if (networkState == NetworkInfo.State.CONNECTED) {
			sendMessage(0, MSG_UNREGISTER_CLIENT);
		}
	}

	private class CommandTask implements Callable{
		
		private int command;
        @Override
        public Object call() {
			return runCommand();
		}
        
		public CommandTask(int command) {
			this.command = command;
		}

		public Boolean runCommand() {
			HttpURLConnection connection = null;
			// The state query reads the camera's status bytes; every other code sends a plain
			// command URL.
			if (command == MSG_CAMERA_BASIC_STATES) {
				try {
					connection = (HttpURLConnection) new URL("http://10.5.5.9:80/camera/se?t=" + wifiPass).openConnection();
					if (isResponseCodeOk(connection)) {
					    Logger.log(TAG, "response code ok");
						InputStream inputStream = connection.getInputStream();
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[16484];
						int length = buffer.length;
						int index;
						while ((index = inputStream.read(buffer, 0, length)) != -1) {
							byteArrayOutputStream.write(buffer, 0, index);
						}
						byteArrayOutputStream.flush();
						byte[] states = byteArrayOutputStream.toByteArray();
						// Byte 30 is read below, so a response of 30 bytes or fewer leaves
						// goProCamera unchanged.
						if (states.length <= 30) {
							inputStream.close();
							Logger.log(TAG, "unexpected states length " + states.length);
							return true;
						}
						Logger.log(TAG, "states1 = " + states[1]);
						// Builds the camera state from fixed offsets in the response: bytes 1, 13,
						// 14 and 30.
						goProCamera = CameraState.create(states[1]).setSettings(states[13]).setOption(states[14]).setBusy(states[30]).build();
						inputStream.close();
						if(goProCamera.mode>=0 && goProCamera.mode<3){
							// Reports the mode to clients as arg2 of a 0xFE02 message.
							sendMessage(0,goProCamera.mode,0xFE02);
							Logger.log(TAG, "goProIsbusy = " + goProIsbusy );
							// goProIsbusy starts at -1, so the first successful query always sends
							// 0xFE03 (busy 1) or 0xFE05 (busy 0); later queries report only
							// changes, and other busy values are stored silently.
							if (goProCamera.busy != goProIsbusy) {
								if (goProCamera.busy == 1) {
									sendMessage(0,0xFE03);
								} else if (goProCamera.busy == 0) {
									sendMessage(0,0xFE05);
								}
								goProIsbusy = goProCamera.busy;
								}
							outOfControlMode = false;
						}else{
							outOfControlMode = true;
							Logger.log(TAG, " error mode "); 
							sendMessage(0,ERROR_MODE,0xFE02);
						}
					}else{
						Logger.log(TAG, "url connection fail");
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (connection != null)
						connection.disconnect();
				}
			} else {
				if(!outOfControlMode){
					// Rejects codes with no URL pair, e.g. 0x104 (260) gives postfix index 4,
					// which is out of range.
					if (command < 0 || command / 256 >= GoPro_Url_Prefix.length
							|| command % 256 >= GoPro_Url_Postfix.length) {
						Logger.log(TAG, "unknown command " + command);
						return true;
					}
					try {
						connection = (HttpURLConnection) new URL(GoPro_Url_Prefix[command / 256] + wifiPass + GoPro_Url_Postfix[command % 256])
								.openConnection();
						// The response body is not read; the stream is only opened and closed.
						if (isResponseCodeOk(connection)) {
							InputStream inputStream = connection.getInputStream();
							inputStream.close();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (connection != null)
							connection.disconnect();
					}
					
					// Mode commands echo their postfix index as arg2, so 0x102 reports 2 under
					// 0xFE04, whether or not the request succeeded.
					if (command == MSG_SET_TO_VIDEO_MODE || command == MSG_SET_TO_PHOTO_MODE || command == MSG_SET_TO_BURST_MODE
							|| command == MSG_SET_TO_TIME_LAPSE_MODE) {
						sendMessage(0, command % 256,0xFE04);
					} else if (command == MSG_TRIGGER_SHUTTER) {
					} else if (command == MSG_STOP_SHUTTER) {
						Logger.log(TAG, "stop video");
					}
					// Locks further commands until the next state query finds a mode of 0–2.
					outOfControlMode = true;
				}
				return true;
			}
			return true;
		}
	}
	
	void handleGoProCommand(int command) {
		// Without a connection the command is dropped and clients get the code MSG_REGISTER_CLIENT
		// with arg1 1.
		if(!isWifiConnected){
			Logger.log(TAG, "network is connecting! Not connected");
			sendMessage(1, MSG_REGISTER_CLIENT);
		}else{ 
			if(networkState == NetworkInfo.State.CONNECTED){
				 Logger.log(TAG, "NetworkInfo.State.CONNECTED");
				sendMessage(0, MSG_UNREGISTER_CLIENT);
			}
			Logger.log(TAG, "handle go Pro command");
			// get blocks the handler's thread for up to TIME_OUT ms, so no other client message is
			// handled meanwhile.
			FutureTask task =  (FutureTask)executorService.submit(new CommandTask(command));
				try {
					task.get(TIME_OUT, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					task.cancel(true);
				} catch (ExecutionException e) {
					task.cancel(true);
				} catch (TimeoutException e) {
					Logger.log(TAG, "handleGoProCommand time out");
					// On timeout each kind of command sends its own reply with arg1 1, mirroring
					// what runCommand sends on completion.
					if(command == MSG_CAMERA_BASIC_STATES){
						if(isFirstTime){
							sendMessage(1, 2, 0xFE02);
							isFirstTime = false;
						}else
							sendMessage(1, 2, 0xFE07);
					}else if(command == MSG_TRIGGER_SHUTTER){
						sendMessage(1, 0xFE03);
					}else if(command == MSG_SET_TO_VIDEO_MODE || command == MSG_SET_TO_PHOTO_MODE 
							|| command == MSG_SET_TO_BURST_MODE || command == MSG_SET_TO_TIME_LAPSE_MODE){
						sendMessage(1, command%256,0xFE04);
					}else if(command == MSG_STOP_SHUTTER){
						Logger.log(TAG, "stop video");
						sendMessage(1, 0xFE05);
					}
					// cancel(true) interrupts the worker so the next queued task can run.
					task.cancel(true);
				}
		}
	}

	boolean isResponseCodeOk(HttpURLConnection connection) {
		try {
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				return true;
			case HttpURLConnection.HTTP_FORBIDDEN:
				// A 403 opens the system Wi‑Fi picker; any other non-200 code or an IOException
				// returns false.
				displaySystemWifiConnection();
				return false;
			default:
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	 
	/**
	 * The overloads fill in defaults: what becomes MSG_CAMERA_BASIC_STATES and option becomes 0;
	 * state goes to arg1 and option to arg2.
	 */
	void sendMessage(int state) {
		sendMessage(state, MSG_CAMERA_BASIC_STATES);
	}

	void sendMessage(int state,int msg) {
		sendMessage(state,0,msg);
	}
	
	void sendMessage(int state, int option,int msg) {
		synchronized (mClients) {
		Logger.log(TAG, "send message to task"+mClients.size());
		// Iterating from the end lets remove(i) drop a dead client without skipping the next one.
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Logger.log(TAG, "send message to task " + i);
				mClients.get(i).send(Message.obtain(null, msg, state, option));
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
		}
	}

	void sendMessage(String stateString, int msg) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Bundle b = new Bundle();
				// The string is stored under the decimal form of msg, e.g. key "65024" for
				// MSG_CAMERA_BASIC_STATES.
				b.putString(String.valueOf(msg), stateString);
				Message message = Message.obtain(null, msg);
				message.setData(b);
				mClients.get(i).send(message);
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}
	
	void sendMessage(String stateString) {
		sendMessage(stateString, MSG_CAMERA_BASIC_STATES);
	}
	
	private void RefreshWifi() {
		// Only turns Wi‑Fi on when it is fully disabled; in any other state it does nothing.
		if (wifiManager.getWifiState()==WifiManager.WIFI_STATE_DISABLED) {
            wifiManager.setWifiEnabled(true);
        }
	}
}
