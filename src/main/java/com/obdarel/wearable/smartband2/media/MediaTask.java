/*
 * Bridges media commands from a connected wearable device to playback on the phone, and reports
 * playback state back to the device. onCreate builds a MediaStateManager, registers one listener
 * per media command and registers a broadcast receiver for track changes. Track details flow from
 * the receiver through buildMediaPayload into stored slot 1 and out to the device, and onConnect
 * resends that stored payload one second after a link comes up. A Handler starts and stops
 * playback-state monitoring through message codes 1 and 2, sent by the open command, by disconnect
 * and by destroy. The playback and volume listeners act only while isControlEnabled() is true, and
 * several of them first report the play state or an in-call error byte to the device.
 */
package com.obdarel.wearable.smartband2.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.util.Logger;

import java.nio.ByteBuffer;

public class MediaTask extends Task {
    /**
     * Null until onCreate runs. The receiver and the delayed resend check it for null, but the
     * command listeners and the Handler do not, so they must not fire before onCreate.
     */
    private MediaStateManager mediaManager;

    @Override
    public void onCreate(Context context) {
        // The superclass is set up first, before any listener or receiver that could call back
        // into this task is registered.
        super.onCreate(context);

        this.context = context;
        // Read by the command listeners to detect an active call (CALL_STATE_OFFHOOK) before they
        // act.
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        mediaManager = new MediaStateManager(context);

        /* Register MEDIAPLAYER-related command callbacks */
        Command.OPEM_MEDIA_PLAYER.registerCallback(new OpenCallback());
        // Each registration binds one protocol command to the listener that handles it; the volume
        // commands map to separate listeners that call different manager setters.
        Command.PLAY_MEDIA_PLAYER.registerCallback(new PlayCallback());
        Command.PAUSE_MEDIA_PLAYER.registerCallback(new PauseCallback());
        Command.STOP_MEDIA_PLAYER.registerCallback(new StopCallback());
        Command.NEXT_MEDIA_PLAYER.registerCallback(new NextCallback());
        Command.PREVIOUS_MEDIA_PLAYER.registerCallback(new PreviousCallback());
        Command.VOLUME_UP_MEDIA_PLAYER.registerCallback(new VolumeUpCallback());
        Command.VOLUME_DOWN_MEDIA_PLAYER
                .registerCallback(new VolumeDownCallback());

        /*
         * Register MEDIAPLAYER-related Info callback
         */
        Command.SEND_MEDIA_PLAYER_INFOR.registerCallback(new MediaInfoCallback());
        // The four SEND_ commands registered here get listeners whose onData only returns true.
        Command.SEND_MEDIA_PLAYER_PLAYSTATE
                .registerCallback(new MediaPlayStateCallback());
        Command.SEND_MEDIA_VOLUME_INFOR.registerCallback(new MediaVolumeCallback());
        Command.SEND_MEDIA_PLAYER_ERROR.registerCallback(new MediaErrorCallback());
        /*
         * Register Media changed Intent to Register receiver
         */
        IntentFilter intentFilter = mediaManager.createMetaChangedFilter();
        // The receiver is registered last, after mediaManager exists. onDestroy unregisters it,
        // and on Android unregistering a receiver that was never registered throws
        // IllegalArgumentException, so onDestroy depends on onCreate having completed.
        context.registerReceiver(mediaInfoReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first, so no more track changes are stored or sent while the
        // task shuts down.
        context.unregisterReceiver(mediaInfoReceiver);
        // Code 2 stops monitoring, but the message is only queued. stopMonitoring runs later on
        // the Handler's thread, possibly after super.onDestroy has returned.
        mediaHandler.sendEmptyMessage(2);
        super.onDestroy();
    }

    @Override
    public void run() {
        // Each run of the task defers entirely to the inherited update().
        update();
    }

    @Override
    public void onConnect() {
        super.onConnect();
        // Resend the stored media info to the device shortly after connecting
        mediaHandler.postDelayed(new Runnable() {
            // Runs one second after connect on the Handler's thread, giving the new link time to
            // settle before stored media info is pushed.
            public void run() {

                // Nothing is resent while media control is disabled or before the manager exists.
                if (mediaManager != null && mediaManager.isControlEnabled()) {
                    byte[] mediaPayload;
                    mediaPayload = mediaManager.getData(1);
                    // A payload is sent only if either of its first two bytes is non-zero. For
                    // example, {0x00, 0x00, ...} is skipped and {0x00, 0x05, ...} is sent. The
                    // payload needs at least two bytes.
                    if (mediaPayload != null && (mediaPayload[0] != 0x00 || mediaPayload[1] != 0x00)) {
                        MediaStateManager.sendToDevice(CommandProtocol.Command.SEND_MEDIA_PLAYER_INFOR, mediaPayload);
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Monitoring stops on every disconnect and starts again only when another open command
        // arrives with data[0] == 1.
        mediaHandler.sendEmptyMessage(2);
    }

    private TelephonyManager telephonyManager;

    /**
     * Turns media-change broadcasts matching the manager's filter into device messages and keeps
     * the latest one for resending on connect.
     */
    private BroadcastReceiver mediaInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("MediaTask",
                    "MediaInforChangedReceiver intent:" + intent);
            Bundle bundle = intent.getExtras();
            // Intents without extras are ignored, as is every intent while control is disabled.
            if (bundle != null && mediaManager != null && mediaManager.isControlEnabled()) {
                // Unlike onConnect, this payload is not checked for null, and it must have at
                // least two bytes for the test below.
                byte[] payload = mediaManager.buildMediaPayload(intent);
                if (payload[0] != 0x00 || payload[1] != 0x00) {
                    // The payload is stored before it is sent, so a later reconnect can resend it
                    // through onConnect even if this send is lost.
                    mediaManager.putData(1, payload);
                    MediaStateManager.sendToDevice(CommandProtocol.Command.SEND_MEDIA_PLAYER_INFOR, payload);
                }
            }

        }
    };

    /**
     * Created with the no-argument constructor, so it is tied to the Looper of the thread that
     * constructs this task. All monitoring starts and stops therefore run in order on that thread.
     */
    private Handler mediaHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 comes only from an open command whose first byte is 1.
                case 1:
                    Log.i("MediaTask",
                            "startMediaPlayerRunningStateThread-----------");
                    mediaManager.startMonitoring(MediaTask.this);
                    break;
                // Code 2 comes from an open command with any other first byte, and from disconnect
                // and destroy. Other codes are ignored.
                case 2:
                    Log.i("MediaTask",
                            "stopMediaPlayerRunningStateThread----------");
                    mediaManager.stopMonitoring();
                    break;
            }
        }
    };

    /*
     * Start to open media player
     */
    class OpenCallback implements CommandProtocol.DataListener {

        /**
         * Opening reports an in-call error first, then starts or stops monitoring without checking
         * isControlEnabled().
         */
        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
            int callState = telephonyManager.getCallState();
            Logger.log("MediaTask",
                    "getCallState():" + telephonyManager.getCallState());
            // During an active call the device gets SEND_MEDIA_PLAYER_ERROR with the single byte
            // 0. The command is still carried out afterwards.
            if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                // ByteBuffer.allocate(1) followed by put((byte) 0) gives array() == {0}, a
                // one-byte payload.
                ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                byteBuffer.put((byte) 0);
                Log.i("MediaTask", "mediaPlayerError:" + 0);
                MediaStateManager.sendToDevice(
                        CommandProtocol.Command.SEND_MEDIA_PLAYER_ERROR,
                        byteBuffer.array());
            }
            // data must hold at least one byte. For example, {1} queues code 1 (start) and {0} or
            // {2} queue code 2 (stop).
            if (data[0] == 1)
                mediaHandler.sendEmptyMessage(1);
            else
                mediaHandler.sendEmptyMessage(2);
            // Every path returns true.
            return true;
        }
    }

    /*
     * Start to play media music
     */
    class PlayCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
            Logger.log("MediaTask", " PlayMediaPlayerKeyCallback----------------->begin ");
            {
                Logger.log("MediaTask", "PlayMedia Current Playstate:" + mediaManager.isPlaying());
                // If music is already playing, the device is told the state is 1 straight away,
                // before play() is called.
                if (mediaManager.isPlaying()) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 1);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_PLAYSTATE,
                            byteBuffer.array());
                }
                int callState = telephonyManager.getCallState();
                Logger.log("MediaTask",
                        "getCallState():" + telephonyManager.getCallState());
                // The call check only reports the error byte; it does not stop play() from running
                // below.
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 0);
                    Log.i("MediaTask", "mediaPlayerError:" + 0);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_ERROR,
                            byteBuffer.array());
                }
            }
            // With control disabled, the command is still acknowledged with true, but nothing is
            // played.
            if (mediaManager.isControlEnabled()) {
                mediaManager.play();
            } else {
                return true;
            }
            Logger.log("MediaTask", " PlayMediaPlayerKeyCallback----------------->end ");
            return true;
        }
    }

    /*
     * Pause the music
     */
    class PauseCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
            Logger.log("MediaTask",
                    " PauseMediaPlayerKeyCallback----------------->begin ");
            {
                Logger.log("MediaTask", "PauseMedia Current Playstate:" + mediaManager.isPlaying());
                // The mirror of the play check: if playback is already stopped, state 0 is
                // reported before pause() is called.
                if (!mediaManager.isPlaying()) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 0);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_PLAYSTATE,
                            byteBuffer.array());
                }
                int callState = telephonyManager.getCallState();
                Logger
                        .log("MediaTask", "getCallState():" + telephonyManager.getCallState());
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 0);
                    Log.i("MediaTask", "mediaPlayerError:" + 0);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_ERROR,
                            byteBuffer.array());
                }
            }
				// pause() runs only with control enabled, and both branches return true.
				if (mediaManager.isControlEnabled()) {
					mediaManager.pause();
					Logger.log("MediaTask",
							" PauseMediaPlayerKeyCallback----------------->end ");
				} else {
					return true;
				}
            return true;
        }

    }

    /*
     * Stop playing music
     */
    class StopCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
            // Stop reports no play state; it only reports an in-call error before calling stop().
            int callState = telephonyManager.getCallState();
            Logger.log("MediaTask",
                    " StopMediaPlayerKeyCallback----------------->begin ");
            {
                Logger.log("MediaTask", "getCallState():" + telephonyManager.getCallState());
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 0);
                    Log.i("MediaTask", "mediaPlayerError:" + 0);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_ERROR,
                            byteBuffer.array());
                }
            }
				// As with pause, stop() is gated on isControlEnabled() and the command is
				// acknowledged either way.
				if (mediaManager.isControlEnabled()) {
					mediaManager.stop();
					Logger.log("MediaTask",
							" StopMediaPlayerKeyCallback----------------->end ");
				} else {
					return true;
				}
            return true;
        }
    }

    /*
     * Play the next music
     */
    class NextCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
            Logger.log("MediaTask",
                    " NextMediaPlayerKeyCallback----------------->begin ");
            {
                Logger.log("MediaTask", "NextMedia Current Playstate:" + mediaManager.isPlaying());
                // While playing, state 1 is reported before skipping ahead; in-call reporting
                // works as in PlayCallback.
                if (mediaManager.isPlaying()) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 1);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_PLAYSTATE,
                            byteBuffer.array());
                }
                int callState = telephonyManager.getCallState();
                Logger.log("MediaTask",
                        "getCallState():" + telephonyManager.getCallState());
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 0);
                    Log.i("MediaTask", "mediaPlayerError:" + 0);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_ERROR,
                            byteBuffer.array());
                }
            }
            if (mediaManager.isControlEnabled()) {
                // next() runs only with control enabled.
                mediaManager.next();
            } else {
                return true;
            }
            Logger.log("MediaTask", " NextMediaPlayerKeyCallback----------------->end ");
            return true;
        }
    }

    /*
     * Play the Previous music
     */
    class PreviousCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
            Logger.log("MediaTask",
                            " PreviousMediaPlayerKeyCallback----------------->begin ");
            {
               Logger.log("MediaTask",
                       "PreviousMedia Current Playstate:" + mediaManager.isPlaying());
                // Same pattern as NextCallback: report state 1 if playing, report the in-call
                // error, then call previous() if control is enabled.
                if (mediaManager.isPlaying()) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 1);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_PLAYSTATE,
                            byteBuffer.array());
                }
                int callState = telephonyManager.getCallState();
                Logger.log("MediaTask",
                        "getCallState():" + telephonyManager.getCallState());
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    byteBuffer.put((byte) 0);
                    Log.i("MediaTask", "mediaPlayerError:" + 0);
                    MediaStateManager.sendToDevice(
                            CommandProtocol.Command.SEND_MEDIA_PLAYER_ERROR,
                            byteBuffer.array());
                }
            }
            if (mediaManager.isControlEnabled()) {
                mediaManager.previous();
            } else {
                return true;
            }
            Logger.log("MediaTask", " PreviousMediaPlayerKeyCallback----------------->end ");
            return true;
        }
    }

    /*
     * Raise the volume
     */
    class VolumeUpCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
            Logger.log("MediaTask",
                            " VolumeUP/DOWN MediaPlayerKeyCallback----------------->begin ");
            // The raw command bytes go unchanged to setVolumeAlt; this listener does not read or
            // check their length.
            if (mediaManager.isControlEnabled()) {
                mediaManager.setVolumeAlt(data);
                Logger.log("MediaTask", " VolumeUP/DOWN MediaPlayerKeyCallback----------------->end ");
            } else {
                return true;
            }
            return true;
        }
    }

    /*
     * Lower the volume
     */
    class VolumeDownCallback implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
            Logger.log("MediaTask",
                            " VolumeUP/DOWN MediaPlayerKeyCallback----------------->begin ");
            if (mediaManager.isControlEnabled()) {
                // Volume down passes its bytes to setVolumeBackup, a different setter from the one
                // volume up uses.
                mediaManager.setVolumeBackup(data);
                Logger.log("MediaTask", " VolumeUP/DOWN MediaPlayerKeyCallback----------------->end ");
            } else {
                return true;
            }
            return true;
        }
    }

    /**
     * Handles SEND_MEDIA_VOLUME_INFOR by giving its bytes to setVolume when control is enabled.
     */
    class MediaVolumeCallback implements CommandProtocol.DataListener {

        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {
			// Every path returns true, whether or not the volume was applied.
			if (mediaManager.isControlEnabled()) {
				mediaManager.setVolume(data);
			} else {
				return true;
			}
			return true;
        }
    }

    /*
     * Media Player State callback
     */
    class MediaPlayStateCallback implements CommandProtocol.DataListener {

        /**
         * Returns true without reading timestamp, seq or data.
         */
        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {

            return true;
        }

    }

    class MediaInfoCallback implements CommandProtocol.DataListener {

        /**
         * Returns true and leaves the stored slot 1 unchanged.
         */
        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {

            return true;
        }

    }

    class MediaErrorCallback implements CommandProtocol.DataListener {
        /**
         * Returns true without acting on the error payload.
         */
        @Override
        public boolean onData(long timestamp, int seq, byte[] data) {

            return true;
        }
    }
}
