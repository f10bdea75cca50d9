/*
 * Relays watch commands to a bound GoProService and sends the service's replies back to the watch.
 * onCreate registers four command listeners. Starting binds the service; once it connects, the
 * task registers replyMessenger as the reply target and asks for a wifi connection. Replies land
 * in GoProHandler, which keeps the camera mode in mode (255 until a sync reports one) and packs
 * each result into a byte array sent through CommandManager. Commands to the service are dropped
 * while unbound, so with no messenger the shutter and set-mode listeners post a local reply
 * carrying status 1 instead.
 */
package com.obdarel.wearable.smartband2.gopro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.Arrays;

public class GoProTask extends Task {
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this task; replyMessenger wraps it so service replies reach handleMessage.
     */
    final GoProHandler handler = new GoProHandler();
    final Messenger replyMessenger = new Messenger(handler);
    /**
     * bound is true from onServiceConnected until onServiceDisconnected or unbindFromService;
     * bindRequested is true from a bindService call until unbindService, so each bind is matched
     * by one unbind.
     */
    private volatile boolean bound;
    private volatile boolean bindRequested;
    private Messenger serviceMessenger = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The messenger is assigned before the volatile bound is written, so a thread that
            // sees bound true also sees this messenger.
            serviceMessenger = new Messenger(service);
            bound = true;
            try {
                Logger.debug("GoProTask", "onServiceConnected");
                // Registers this task as the reply target of the service
                Message message = Message.obtain(null, GoProService.MSG_REGISTER_CLIENT);
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
            } catch (RemoteException e) {
            }
            // Sent after the register message, so replies to it can reach replyMessenger.
            sendCommand(GoProService.MSG_WIFI_CONNECTING);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only local state is cleared; bindRequested stays true so a later unbindFromService
            // still releases the binding.
            serviceMessenger = null;
            bound = false;
        }
    };

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        this.context = context;
        Logger.debug("GoProTask", "onCreate");

        // Each listener reads bytes[0], so every payload needs at least one byte, and each returns
        // true after handling.
        CommandProtocol.Command.START_GOPRO_SERVICE.registerCallback(new StartServiceListener());
        CommandProtocol.Command.TRIGGER_SHUTTER.registerCallback(new TriggerShutterListener());
        CommandProtocol.Command.STOP_SHUTTER.registerCallback(new StopShutterListener());
        CommandProtocol.Command.SET_MODE.registerCallback(new SetModeListener());
    }

    @Override
    public void onConnect() {
        super.onConnect();
        Logger.debug("GoProTask", "onConnect");
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Safe to run twice: unbinding is skipped once the binding has been released.
        unbindFromService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindFromService();
    }

    @Override
    public void run() {
        update();
    }

    /**
     * Does nothing when no bind was requested. bound is cleared before the unregister message is sent, a
     * RemoteException there is ignored, and the messenger is dropped last.
     */
    private void unbindFromService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag gates the call and is cleared right after it.
        if (bindRequested) {
            context.unbindService(serviceConnection);
            bindRequested = false;
        }
        if (bound) {
            bound = false;
            try {
                // Unregisters this task from the service
                Message message = Message.obtain(null, GoProService.MSG_UNREGISTER_CLIENT);
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
            } catch (RemoteException e) {
            }
            serviceMessenger = null;
        }
    }

    private void bindToService() {
        Logger.info("GoProTask", "begin to bind");
        // No new bind is made while bound; bindRequested is set once the request is sent, so
        // unbindFromService can release it even before onServiceConnected runs.
        if (!bound) {
            context.bindService(new Intent(context, GoProService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        }
    }

    private void sendCommand(int command) {
        // Commands are silently dropped while unbound; arg1 and arg2 are zero and no replyTo is
        // set on these messages.
        if (bound) {
            Message message = Message.obtain(null, command, 0, 0);
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void resetState() {
        // Goes through the handler instead of writing mode directly, so the reset is ordered after
        // replies already queued and runs on the handler's thread; case 64768 sets mode back to
        // 255.
        handler.sendEmptyMessage(64768);
    }

    public class StopShutterListener implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long l, int i, byte[] bytes) {
            Logger.debug("GoProTask", "stopShutter");
            // Dropped when unbound, and unlike the shutter and mode listeners no local reply is
            // posted here.
            sendCommand(GoProService.MSG_STOP_SHUTTER);
            return true;
        }
    }

    public class TriggerShutterListener implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long l, int i, byte[] bytes) {
            Logger.debug("GoProTask", "TriggerShutter");
            // With no service, a local 65027 with status 1 is reported as the shutter result for
            // the current mode. sendCommand below then does nothing.
            if (serviceMessenger == null) {
                handler.sendMessage(Message.obtain(null, 65027, 1, 0));
            }
            // mode is an int and bytes[0] a signed byte, so while mode is 255 after a reset no
            // payload can match and the trigger is not forwarded; a value that differs from the
            // synced mode is ignored too.
            if (bytes[0] == handler.mode) {
                sendCommand(GoProService.MSG_TRIGGER_SHUTTER);
            }
            return true;
        }
    }

    public class SetModeListener implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long l, int i, byte[] bytes) {
            Logger.debug("GoProTask", "setMode");
            if (serviceMessenger == null) {
                // The local reply carries status 1 in arg1 and the requested mode in arg2, so case
                // 65028 sends [bytes[0], 1, 0] to the watch.
                handler.sendMessage(Message.obtain(null, 65028, 1, bytes[0]));
            }
            // Only 0 to 3 map to a service command; any other value sends nothing to the service.
            switch (bytes[0]) {
                case 0:
                    sendCommand(GoProService.MSG_SET_TO_VIDEO_MODE);
                    break;
                case 1:
                    sendCommand(GoProService.MSG_SET_TO_PHOTO_MODE);
                    break;
                case 2:
                    sendCommand(GoProService.MSG_SET_TO_BURST_MODE);
                    break;
                case 3:
                    sendCommand(GoProService.MSG_SET_TO_TIME_LAPSE_MODE);
                    break;
            }
            return true;
        }
    }

    public class StartServiceListener implements CommandProtocol.DataListener {
        @Override
        public boolean onData(long l, int i, byte[] bytes) {
            Logger.debug("GoProTask", "StartGoProServicevalue " + bytes[0]);
            // With 0, mode is reset first so the next sync reply is reported as
            // START_GOPRO_SERVICE_RESULT, and if a messenger already exists only the wifi request
            // is repeated. With 1 the service is unbound; other values are ignored.
            if (bytes[0] == 0) {
                resetState();
                if (serviceMessenger == null) {
                    Logger.debug("GoProTask", "service is not start");
                    bindToService();
                } else {
                    Logger.debug("GoProTask", "service is start");
                    sendCommand(GoProService.MSG_WIFI_CONNECTING);
                }
            } else if (bytes[0] == 1) {
                unbindFromService();
            }
            return true;
        }
    }

    // Handles replies from the service and forwards the results to the watch
    class GoProHandler extends Handler {
        /**
         * 255 means no mode is known yet; 0 to 3 are the mode numbers SetModeListener maps to
         * video, photo, burst and time lapse.
         */
        private int mode = 255;

        @Override
        public void handleMessage(Message msg) {

            // Fresh zeroed arrays for each message, so any slot not written is sent as 0.
            byte[] value2 = new byte[2];
            byte[] value3 = new byte[3];
            byte[] stop = new byte[3];
            byte[] setModeValue = new byte[3];
            switch (msg.what) {
                case 64768:
                    Logger.debug("GoProTask", "reset watch");
                    mode = 0xFF;
                    break;
                case 65281:
                    Logger.debug("GoProTask", "wifi connection success");
                    // Qualified with GoProTask.this because the handler's own sendCommand
                    // overloads hide the outer int version.
                    GoProTask.this.sendCommand(GoProService.MSG_CAMERA_BASIC_STATES);
                    break;
                case 65280:
                    Logger.debug("GoProTask", "wifi connection fail");
                    // Reported on SYNC_MODE as [arg1, 1].
                    value2[0] = (byte) msg.arg1;
                    value2[1] = (byte) 1;
                    sendCommand(CommandProtocol.Command.SYNC_MODE, value2);
                    break;
                case GoProService.MSG_CAMERA_BASIC_STATES:
                    Logger.debug("GoProTask", "basic states " + msg.arg1);
                    break;
                case 65027:
                    Logger.debug("GoProTask", "trigger shutter success");
                    // Example: mode 1 and arg1 5 give value3 [0, 5, 0]; photo and burst send only
                    // bytes 1..2, that is [5, 0], while video and time lapse send all three. With
                    // mode 255 nothing is sent.
                    value3[1] = (byte) msg.arg1;
                    switch (mode) {
                        case 0:
                            value3[0] = 0;
                            sendCommand(CommandProtocol.Command.SEND_VIDEO_RESULT, value3);
                            break;
                        case 1:
                            sendCommand(CommandProtocol.Command.SEND_PHOTO_RESULT, value3, 1, 2);
                            break;
                        case 2:
                            sendCommand(CommandProtocol.Command.SEND_BURST_RESULT, value3, 1, 2);
                            break;
                        case 3:
                            sendCommand(CommandProtocol.Command.SEND_TIMELAPSE_RESULT, value3);
                            break;
                        default:
                            break;
                    }
                    break;
                case 65026:
                    Logger.debug("GoProTask", "sync mode success");
                    Logger.debug("GoProTask", "msg.arg2 = " + msg.arg2);
                    // The first sync after a reset always reports START_GOPRO_SERVICE_RESULT and
                    // adopts the mode; later syncs report SYNC_MODE only when the mode changed and
                    // arg1 is 0, so repeated identical syncs send nothing.
                    if (mode == 0xFF) {
                        value2[0] = (byte) msg.arg1;
                        value2[1] = (byte) msg.arg2;
                        sendCommand(CommandProtocol.Command.START_GOPRO_SERVICE_RESULT, value2);
                        mode = msg.arg2;
                    } else if (mode != msg.arg2 && msg.arg1 == 0) {
                        value2[0] = (byte) msg.arg1;
                        value2[1] = (byte) msg.arg2;
                        sendCommand(CommandProtocol.Command.SYNC_MODE, value2);
                        mode = msg.arg2;
                    }

                    break;
                case 65031:
                    Logger.debug("GoProTask", " sync error");
                    value2[0] = (byte) msg.arg1;
                    value2[1] = (byte) msg.arg2;
                    sendCommand(CommandProtocol.Command.SYNC_MODE, value2);
                    break;
                case 65029:
                    // Video and time lapse send [1, arg1, 0]; photo and burst set the third byte
                    // to 1 and send bytes 1..2, so arg1 0 gives [0, 1].
                    stop[0] = 1;
                    stop[1] = (byte) msg.arg1;
                    stop[2] = 0;
                    switch (mode) {
                        case 0:
                            Logger.debug("GoProTask", "stop video");
                            sendCommand(CommandProtocol.Command.SEND_VIDEO_RESULT, stop);
                            break;
                        case 1:
                            Logger.debug("GoProTask", "make photo stop");
                            stop[1] = (byte) msg.arg1;
                            stop[2] = 1;
                            sendCommand(CommandProtocol.Command.SEND_PHOTO_RESULT, stop, 1, 2);
                            break;
                        case 2:
                            Logger.debug("GoProTask", "make burst stop");
                            stop[1] = (byte) msg.arg1;
                            stop[2] = 1;
                            sendCommand(CommandProtocol.Command.SEND_BURST_RESULT, stop, 1, 2);
                            break;
                        case 3:
                            Logger.debug("GoProTask", "stop time lapse");
                            sendCommand(CommandProtocol.Command.SEND_TIMELAPSE_RESULT, stop);
                            break;
                        default:
                            break;
                    }
                    break;
                case 65028:
                    Logger.debug("GoProTask", "set mode result " + msg.arg1);
                    // Layout is [mode, status, 0], with the mode taken from arg2 and the status
                    // from arg1.
                    setModeValue[0] = (byte) msg.arg2;
                    setModeValue[1] = (byte) msg.arg1;
                    setModeValue[2] = 0;
                    sendCommand(CommandProtocol.Command.SEND_SET_MODE_RESULT, setModeValue);
                    break;
                case 65030:
                    Logger.debug("GoProTask", "camera no response");
                    break;
            }
        }

        public void sendCommand(CommandProtocol.Command command, byte[] value) {
            // Sends the whole array.
            sendCommand(command, value, 0, value.length);
        }

        public void sendCommand(CommandProtocol.Command command, byte[] value, int offset, int length) {
            if (value == null) {
                Logger.info("GoProTask", "Value is null");
            }
            // copyOfRange throws if offset exceeds the array length and zero-pads a range that
            // runs past the end; callers here use offset 0 with the full length, or offset 1 with
            // length 2 on 3-byte arrays.
            byte[] data = Arrays.copyOfRange(value, offset, offset + length);
            Logger.debug("GoProTask", "send command to watch " + command.toString() + " value " + Arrays.toString(data));
            CommandManager.getInstance().sendCommand(command, data);
        }
    }
}
