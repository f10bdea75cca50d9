/*
 * Plays an alarm tone and vibrates the phone so it can be found, then reports back to the band
 * once the tone has finished. startFindMe begins both effects and stopFindMe ends them. All state
 * sits in static fields, so only one alarm is tracked at a time, and starting again replaces the
 * stored players. startRinging raises the alarm stream to its maximum and remembers the old level,
 * which stopRinging puts back. When the third chained player completes, a result command is sent,
 * everything is stopped and the calling Activity is finished.
 */
package com.obdarel.wearable.smartband2.findme;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;

import java.io.IOException;

public class FindMeAlarm {
    /**
     * Three players hold the same raw tone and are chained so it plays three times with no gap;
     * they are null before the first start and after stopRinging.
     */
    private static MediaPlayer ringPlayer1;
    private static MediaPlayer ringPlayer2;
    private static MediaPlayer ringPlayer3;
    /**
     * Alarm-stream volume saved before it is raised; -1 means nothing was saved, and stopRinging
     * restores only values of zero or more.
     */
    private static int originalVolume = -1;
    private static AudioManager audioManager;
    public static Vibrator vibrator;

    /**
     * The context must be an Activity, because the completion handler casts it in order to finish
     * it.
     */
    public static void startFindMe(Context context) {
        startRinging(context);
        startVibration(context);
    }

    public static void stopFindMe() {
        stopRinging();
        stopVibration();
    }

    private static void startRinging(Context context) {
        Log.v("FindmeRingTag", "callSystemAlarmRing start");
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ringPlayer1 = new MediaPlayer();
        ringPlayer2 = new MediaPlayer();
        ringPlayer3 = new MediaPlayer();

        // One descriptor into the app's raw resource feeds all three players; the offset and
        // length pick out the tone inside the packaged file.
        AssetFileDescriptor localAssetFileDescriptor = context.getResources()
                .openRawResourceFd(R.raw.smooth_buoy);
        try {

            ringPlayer1.setDataSource(localAssetFileDescriptor.getFileDescriptor(),
                    localAssetFileDescriptor.getStartOffset(),
                    localAssetFileDescriptor.getLength());
            ringPlayer1.setAudioStreamType(AudioManager.STREAM_ALARM);
            ringPlayer1.prepare();

            ringPlayer2.setDataSource(localAssetFileDescriptor.getFileDescriptor(),
                    localAssetFileDescriptor.getStartOffset(),
                    localAssetFileDescriptor.getLength());
            ringPlayer2.setAudioStreamType(AudioManager.STREAM_ALARM);
            ringPlayer2.prepare();

            ringPlayer3.setDataSource(localAssetFileDescriptor.getFileDescriptor(),
                    localAssetFileDescriptor.getStartOffset(),
                    localAssetFileDescriptor.getLength());
            ringPlayer3.setAudioStreamType(AudioManager.STREAM_ALARM);
            ringPlayer3.prepare();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            // The current level is read before the maximum is set, so stopRinging can put the
            // user's setting back.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    AudioManager.FLAG_ALLOW_RINGER_MODES);
            Log.v("FindmeRingTag","mMediaPlayer:" + ringPlayer1);
            if (ringPlayer1!=null) {
                // Before 5.0, player 1 is stopped and prepared again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ringPlayer1.stop();
                    ringPlayer1.prepare();
                }

                // The tone plays three times in a row; after the last one the result is reported and everything stops.
                ringPlayer1.setNextMediaPlayer(ringPlayer2);
                ringPlayer2.setNextMediaPlayer(ringPlayer3);
                ringPlayer1.start();
                // Only the last player in the chain gets a completion listener, so the handler
                // runs once, after the third play ends.
                ringPlayer3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        BleCmdManager.getInstance();

                        // The result is sent with callbacks that do nothing, so the outcome of the
                        // send is not acted on here.
                        CommandManager.getInstance().sendCommand(CommandProtocol.Command.SEND_FINE_ME_RESULT, null, new CommandManager.ResultCallback() {
                            @Override
                            public void onResult(long commandId) {

                            }

                            @Override
                            public void onResultCode(long commandId, int code) {

                            }
                        });
                        // stopFindMe releases all three players, including the one whose
                        // completion is being handled, and restores the volume before the Activity
                        // closes.
                        stopFindMe();
                        ((Activity) context).finish();
                    }
                });
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void stopRinging() {
        Log.d("FindmeRingTag", "cancelSystemAlarmRing start");
        // Players are stopped and released while one of them is playing; otherwise (the tone
        // already ran to its end) they are only released.
        if (ringPlayer1!=null && ringPlayer2!=null && ringPlayer3!=null && (ringPlayer1.isPlaying()||ringPlayer2.isPlaying()||ringPlayer3.isPlaying())) {
            Log.d("FindmeRingTag", "cancelSystemAlarmRing stop run");
            ringPlayer1.stop();
            ringPlayer1.release();
            ringPlayer2.stop();
            ringPlayer2.release();
            ringPlayer3.stop();
            ringPlayer3.release();
        } else if (ringPlayer1!=null && ringPlayer2!=null && ringPlayer3!=null) {
            ringPlayer1.release();
            ringPlayer2.release();
            ringPlayer3.release();
        }
        ringPlayer1 = null;
        ringPlayer2 = null;
        ringPlayer3 = null;

        // audioManager is set only by startRinging, so calling stop without a start leaves the
        // volume untouched.
        if (audioManager != null && originalVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,originalVolume,AudioManager.FLAG_ALLOW_RINGER_MODES);
        }
        // Clearing audioManager makes a second stopRinging skip the volume restore.
        audioManager = null;
    }


    public static void startVibration(Context context) {
        Log.d("FindmeRingTag", "callSystemDeviceVibration start");
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The first value is the delay before vibrating, then on and off times alternate: wait 600
        // ms, buzz 800, pause 600, buzz 800, pause 600; repeat index 0 loops the whole pattern
        // until cancel is called.
        vibrator.vibrate(new long[]{600, 800, 600, 800, 600}, 0);
    }

    public static void stopVibration() {
        // vibrator is null before any start, and the field is cleared afterwards whether or not
        // cancel ran.
        if (vibrator!=null&&vibrator.hasVibrator()) {
            vibrator.cancel();
        }
        vibrator = null;
    }
}
