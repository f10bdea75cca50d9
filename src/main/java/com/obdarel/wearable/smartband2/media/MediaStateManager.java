/*
 * Connects phone media playback to a paired device. Commands from the device become media key
 * presses for the active player, and a received byte sets the music-stream volume. Track
 * broadcasts are turned into a length-prefixed artist/title payload. startMonitoring starts a
 * thread that polls play state and music volume every two seconds. That thread sends only changes
 * through sendToDevice, and only while control is enabled and the MediaTask is connected;
 * wasPlaying, lastVolume and monitoring are the state it shares with callers.
 */
package com.obdarel.wearable.smartband2.media;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class MediaStateManager{  
	  Context context;
	  AudioManager audioManager;
	  ActivityManager activityManager;
	  /**
	   * In-memory byte arrays keyed by int, reached only through putData and getData, with nothing
	   * ever evicted.
	   */
	  private HashMap<Integer, byte[]> cachedData=new HashMap<Integer, byte[]>();

	  
	public MediaStateManager(Context context) {
		  this.context=context;
		  audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		  activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * On API 19+ a down then an up event go through AudioManager so the current media receiver
	 * sees a complete press; older versions fall back to ordered MEDIA_BUTTON broadcasts via
	 * sendKeyPress.
	 */
	public void play(){
		if (android.os.Build.VERSION.SDK_INT >= 19) {
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
		}
		else {
			sendKeyPress(KeyEvent.KEYCODE_MEDIA_PLAY);
		}
	}
	
	/**
	 * Follows the same down-then-up pattern as play, with the pause key code.
	 */
	public void pause(){
		if (android.os.Build.VERSION.SDK_INT >= 19) {
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
		}
		else {
			sendKeyPress(KeyEvent.KEYCODE_MEDIA_PAUSE);
		}
	}
	
	public void stop(){
		if (android.os.Build.VERSION.SDK_INT >= 19) {
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
		}
		else {
			sendKeyPress(KeyEvent.KEYCODE_MEDIA_STOP);
		}
	}
	
	public void next(){
		if (android.os.Build.VERSION.SDK_INT >= 19) {
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		}
		else {
			sendKeyPress(KeyEvent.KEYCODE_MEDIA_NEXT);
		}
	}
	
	public void previous(){
		if (android.os.Build.VERSION.SDK_INT >= 19) {
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		    audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		}
		else {
			sendKeyPress(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		}
	}

	/**
	 * Wraps the key event under EXTRA_KEY_EVENT in an ACTION_MEDIA_BUTTON intent and sends it
	 * ordered with no required permission, so receivers get it one at a time by priority and any
	 * of them can abort it.
	 */
	private void sendKeyDown(int keyCode)  
	{  
	    Intent downIntent=new Intent(Intent.ACTION_MEDIA_BUTTON);  
	    KeyEvent downEvent=new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);  
	    Bundle downBundle=new Bundle();  
	    downBundle.putParcelable(Intent.EXTRA_KEY_EVENT, downEvent);  
	    downIntent.putExtras(downBundle);  
	    context.sendOrderedBroadcast(downIntent, null);  
	}  
	  
	private void sendKeyUp(int keyCode)  
	{  
	    Intent upIntent=new Intent(Intent.ACTION_MEDIA_BUTTON);  
	    KeyEvent upEvent=new KeyEvent(KeyEvent.ACTION_UP, keyCode);  
	    Bundle upBundle=new Bundle();  
	    upBundle.putParcelable(Intent.EXTRA_KEY_EVENT, upEvent);  
	    upIntent.putExtras(upBundle);  
	    context.sendOrderedBroadcast(upIntent, null);  
	}  

	/**
	 * Sends down before up because receivers typically act on a finished press, not on a lone down
	 * event.
	 */
	private void sendKeyPress(int keyCode){  
	    sendKeyDown(keyCode);  
	    sendKeyUp(keyCode);  
	}  
	

	/**
	 * Only value[0] is read, so the array must hold at least one element. As a Java byte it covers
	 * levels 0..127. FLAG_SHOW_UI shows the system volume panel.
	 */
	public void setVolume(byte [] value) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value[0], AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Does exactly what setVolume does.
	 */
	public void setVolumeAlt(byte [] value) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value[0], AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Does exactly what setVolume does.
	 */
	public void setVolumeBackup(byte [] value) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value[0], AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Layout is [artistLen][artist bytes][titleLen][title bytes], and a missing field is written
	 * as a lone zero length. For example, artist "AB" and title "XYZ" give 7 bytes:
	 * 2,'A','B',3,'X','Y','Z'; title only "XYZ" gives 0,3,'X','Y','Z'; neither gives {0,0}.
	 */
	public byte[] buildMediaPayload(Intent intent) {
		String artist = getArtist(intent);
		String title = getTitle(intent);
		byte[] data=null;
		if (artist != null && title != null) {
			byte[] artistBytes = fieldBytes(artist);
			// fieldBytes caps the length at 255, so the cast keeps the unsigned value in the bit
			// pattern (255 becomes 0xFF) even though Java reads it as negative.
			byte artistLength = (byte) artistBytes.length;
			byte[] titleBytes = fieldBytes(title);
			byte titleLength = (byte) titleBytes.length;
			ByteBuffer bb = ByteBuffer.allocate(artistBytes.length + titleBytes.length + 2);
			bb.put(artistLength);
			bb.put(artistBytes);
			bb.put(titleLength);
			bb.put(titleBytes);
			data = bb.array();
		} else if (artist == null && title != null) {
			byte[] titleBytes = fieldBytes(title);
			byte titleLength = (byte) titleBytes.length;
			ByteBuffer bb = ByteBuffer.allocate(titleBytes.length + 2);
			bb.put((byte) 0);
			bb.put(titleLength);
			bb.put(titleBytes);
			data = bb.array();
		} else if (artist != null && title == null) {
			byte[] artistBytes = fieldBytes(artist);
			byte artistLength = (byte) artistBytes.length;
			ByteBuffer bb = ByteBuffer.allocate(artistBytes.length + 2);
			bb.put(artistLength);
			bb.put(artistBytes);
			bb.put((byte) 0);
			data = bb.array();
		} else {
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.put((byte) 0);
			bb.put((byte) 0);
			data = bb.array();
		}
		return data;
	}

	/**
	 * Encodes with the platform default charset and truncates to 255 bytes so the length fits in
	 * one unsigned byte; the cut can split a multi-byte character.
	 */
	private static byte[] fieldBytes(String s) {
		byte[] b = s.getBytes();
		return b.length > 255 ? Arrays.copyOf(b, 255) : b;
	}
	
	/**
	 * Tries the extra keys in order and the first non-null string wins, with "song_title" among
	 * the fallbacks. An intent without extras makes getString throw on the null bundle, which is
	 * caught and yields null.
	 */
	private String getArtist(Intent intent) {
		String artistInfor = null;
		Log.i("MediaStateManagerClient", "intentmediaPlayerInfor getAction:" + intent.getAction());
		Bundle bundle = intent.getExtras();
		try {
			artistInfor = bundle.getString("artist");
			if (artistInfor == null) {
				artistInfor = bundle.getString("MUSIC_ARTISI");
			}
			if (artistInfor == null) {
				artistInfor = bundle.getString("artist");
			}
			if (artistInfor == null) {
				artistInfor = bundle.getString("notify_artistname");
			}
			if (artistInfor == null) {
				artistInfor = bundle.getString("song_title");
			}
			if (artistInfor == null) {
				artistInfor = bundle.getString("ARTIST_NAME");
			}
		} catch (Exception e) {
			artistInfor = null;
			Log.i("MediaStateManagerClient", "getMediaArtistInfor failed.");
		}
		Log.i("MediaStateManagerClient", "artistInfor:" + artistInfor);
		return artistInfor;

	}
	
	/**
	 * Same first-non-null lookup as getArtist over its own key order; "track" is tried first and
	 * "TRACK_NAME" last.
	 */
	private String getTitle(Intent intent) {
		String titleInfor = null;
		Bundle bundle = intent.getExtras();
		try {
			titleInfor = bundle.getString("track");
			if (titleInfor == null) {
				titleInfor = bundle.getString("title");
			}
			if (titleInfor == null) {
				titleInfor = bundle.getString("MUSIC_TITLE");
			}
			if (titleInfor == null) {
				titleInfor = bundle.getString("song_name");
			}
			if (titleInfor == null) {
				titleInfor = bundle.getString("notify_audioname");
			}
			if (titleInfor == null) {
				titleInfor = bundle.getString("song_title");
			}
			if (titleInfor == null) {
				titleInfor = bundle.getString("TRACK_NAME");
			}
		} catch (Exception e) {
			titleInfor = null;
			Log.i("MediaStateManagerClient", "getMediaTitleInfor failed.");
		}
		Log.i("MediaStateManagerClient", "titleInfor:" + titleInfor);
		return titleInfor;

	}
	   /**
     * 判断控制是否可用
     */
    public boolean isControlEnabled() {
       // Returns whatever WearableSettings.isSportSupported reports; the monitoring loop checks it
       // on every pass.
       return WearableSettings.getInstance(context).isSportSupported();
    }
    /**
     * 数据发送至设备
     */
    public static void sendToDevice(CommandProtocol.Command cmd, byte[] payload) {
        BleCmdManager.getInstance();
        CommandManager bc = CommandManager.getInstance();
        // Both callbacks are empty, so result codes are dropped and the caller never learns
        // whether the send succeeded.
        bc.sendCommand(cmd, payload, new CommandManager.ResultCallback() {
            
            @Override
            public void onResultCode(long index, int code) {
                
            }
            
            @Override
            public void onResult(long index) {
                
            }
        });
    }
    /**
     * 构建音乐播放状态信息
     */
    private byte[] buildPlayStateData() {
        byte[] data = null;
        // Single byte: 1 while music is active, 0 otherwise.
        byte p = (byte) (isPlaying() ? 1 : 0);
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put(p);
        data = bb.array();
        return data;
    }
    /**
     * 构建音量信息
     */
    private byte[] buildVolumeData() {
        byte[] data = null;
        // Two bytes, [max, current], each narrowed to a byte.
        byte max = (byte) getMaxVolume();
        byte current = (byte) getCurrentVolume();
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put(max);
        bb.put(current);
        data = bb.array();
        return data;
    }
    /**
     * <p>
     * Title: isPlaying
     * </p>
     * <p>
     * Description: 检测是否在播放音乐
     * </p>
     *
     * @return 播放状态
     */
    public boolean isPlaying() {
    	// AudioManager.isMusicActive reports whether any music is playing, not which app is
    	// playing it.
    	return audioManager.isMusicActive();
	}
    
    /**
     * <p>
     * Title: getMaxVolume
     * </p>
     * <p>
     * Description: 获取最大音量
     * </p>
     *
     * @return 最大音量
     */
    private int getMaxVolume() {
        return audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    /**
     * <p>
     * Title: getCurrentVolume
     * </p>
     * <p>
     * Description: 获取当前音量
     * </p>
     *
     * @return 当前音量
     */
    private int getCurrentVolume() {
        return audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
	 /**
	  * Holds the last play state the loop treated as sent; the loop compares it with isPlaying to
	  * detect changes.
	  */
	 boolean wasPlaying=false;
  	 /**
  	  * volatile so the polling thread sees the false written by stopMonitoring.
  	  */
  	 volatile boolean monitoring = true;
     /**
      * -1 can never equal a real volume, so the first connected pass always sends volume.
      */
     int lastVolume = -1; 
    /**
     * 启动更新媒体播放信息
     */
    public void startMonitoring(final MediaTask mediaTask) {
      
        // Starts as the opposite of the current state so the first connected pass counts as a
        // change and sends the play state.
        wasPlaying=!isPlaying();
        lastVolume=-1;
        monitoring = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (monitoring) {
                    if ((isControlEnabled()&&mediaTask.isConnected()) && (wasPlaying != isPlaying())) {
                        Log.i("MediaStateManagerClient", "mOldPlayState:" + wasPlaying + "mNewPlayState:" + isPlaying());
                        byte[] data = buildPlayStateData();
                        sendToDevice(CommandProtocol.Command.SEND_MEDIA_PLAYER_PLAYSTATE, data);
                    	// Records the state that was actually encoded, which can differ from a
                    	// fresh isPlaying call made after the send.
                    	wasPlaying= data[0] == 1;
                    }else if((!isControlEnabled()||!mediaTask.isConnected())){
                    	if(isPlaying()){
                    		wasPlaying=false;
                    	}else{
                    		wasPlaying=true;
                    	}
                    }
                    
                    if ((isControlEnabled()&&mediaTask.isConnected()) && (lastVolume != getCurrentVolume())) {
                        Log.i("MediaStateManagerClient", "mOldVolumeInfor:" + lastVolume + "mNewmVolumeInfor:" + getCurrentVolume());
                        byte[] data = buildVolumeData();
                        sendToDevice(CommandProtocol.Command.SEND_MEDIA_VOLUME_INFOR, data);
                        // & 0xFF undoes the byte sign, so for volumes 0..127 this equals
                        // getCurrentVolume and stops repeat sends.
                        lastVolume = data[1] & 0xFF;
                    }else if(!isControlEnabled()||!mediaTask.isConnected()){
                    	// Resetting to -1 forces a volume send on the next connected pass.
                    	lastVolume=-1;
                    }
                    try {
                        // Polls every two seconds; an interrupt only cuts the sleep short and the
                        // loop goes on while monitoring is true.
                        Thread.sleep(1000 * 2);
                    } catch (InterruptedException e) {
                        // do nothing here
                    }
                }
            }
        }).start();
    }

    /**
     * 停止更新媒体播放信息
     */
    public void stopMonitoring() {
        // The thread sees the flag only between passes, so it can run up to one more sleep and
        // pass before it exits.
        this.monitoring = false;
    }

	/**
	 * Gathers the track-change actions from various players whose intents buildMediaPayload can
	 * read for artist and title extras.
	 */
	public IntentFilter createMetaChangedFilter() {
        final IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.obdarel.music.metachanged");
        iF.addAction("com.alcatel.music5.TRACK_HAS_CHANGED");
        iF.addAction("com.kugou.android.music.notificationavatarchanged");
        iF.addAction("com.tencent.qqmusic.ACTION_META_CHANGED.QQMusicPhone");
        iF.addAction("ACTION_WIDGET_UPDATE");
        iF.addAction("fm.xiami.golauncher.notify");
        iF.addAction("com.ting.mp3.playinfo_changed");
        iF.addAction("com.sds.android.ttpod.framework.base.Action.play_media_changed");
        iF.addAction("com.android.mediacenter.metachanged");
        iF.addAction("com.lge.music.metachanged");
        iF.addAction("com.htc.music.metachanged");
        iF.addAction("com.miui.player.metachanged");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        iF.addAction("com.lewa.player.metachanged");
        iF.addAction("com.deezer.playerservice.action.TOGGLE_PLAYBACK");
        iF.addAction("com.spotify.music.metadatachanged");
        return iF;
    }

    
    /**
     * Replaces any earlier array under the same key.
     */
    public void putData(int key, byte [] data) {
        cachedData.put(key, data);
    }
    
    /**
     * Returns null for a key that was never stored.
     */
    public byte [] getData(int key) {
        return cachedData.get(key);
    }

	
}
