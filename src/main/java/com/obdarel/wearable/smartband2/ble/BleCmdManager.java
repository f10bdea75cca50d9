/*
 * Drives one Bluetooth LE GATT link to a band: it connects, finds the command receive and transmit
 * characteristics, and turns outgoing command frames into 20-byte writes. Each next packet is
 * written only after the stack reports the previous write, through a dedicated write thread. Sent
 * commands wait in a sid-keyed queue with timers that resend up to twice or fail them. Incoming
 * notifications are reassembled into frames: acks settle queued commands and other frames go to a
 * separate thread for parsing. The current command field is shared across threads under one lock,
 * and the listener queues commands and receives idle and error events.
 */
package com.obdarel.wearable.smartband2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.obdarel.wearable.smartband2.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Reached through getInstance, which caches one instance until destroy clears it; the constructor
 * is public, so extra instances each start their own handler thread.
 */
public class BleCmdManager {

    private static final String TAG = "ST/" + BleCmdManager.class.getSimpleName();

    /**
     * Vendor command service; handleServicesDiscovered takes FFF4 as the notifying receive
     * characteristic and FFF1 as the written transmit characteristic.
     */
    public static final UUID UUID_SERVICE_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Second vendor command service, used the same way: E9A2 receives notifications and E9A1 is
     * written. If a device exposes both services, the one listed later by the stack wins.
     */
    public static final UUID UUID_SERVICE_E9A0 = UUID.fromString("bfcce9a0-e479-11e3-ac10-0800200c9a66");
    public static final UUID UUID_CHAR_E9A1 = UUID.fromString("bfcce9a1-e479-11e3-ac10-0800200c9a66");
    public static final UUID UUID_CHAR_E9A2 = UUID.fromString("bfcce9a2-e479-11e3-ac10-0800200c9a66");

    /**
     * Standard heart rate service with its measurement, body sensor location and control point
     * characteristics; finding the service sets servicesFound, which gates message 5.
     */
    public static final UUID UUID_SERVICE_HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_BODY_SENSOR_LOCATION = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHAR_HEART_RATE_CONTROL = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Client Characteristic Configuration Descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peripheral send notifications.
     */
    public static final UUID UUID_DESCRIPTOR_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_SERVICE_GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_CHAR_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * Subtracted from the current sid before the 16-bit mask in hasPendingCommands; nothing in the
     * shown code assigns it, so it keeps its initial 0.
     */
    private int sidOffset = 0;
    /**
     * Must be true, together with a logged-in listener, before sendCommand queues any command
     * whose isEnabled is true.
     */
    private boolean versionChecked = false;

    private final boolean enabled = true;
    /**
     * Filled from a Generic Access device name read and returned by getDeviceName when the system
     * device name is null or empty.
     */
    private String deviceNameCache = null;

    /**
     * Guards currentCmd and resendCmd, which are touched by the write thread, GATT callbacks,
     * timer threads and runnables run by the listener.
     */
    private Object lock = new Object();
    /**
     * Count of consecutive failed characteristic writes, reset on any success; onError is raised
     * from the fifth consecutive failure onward, because the check reads the value before
     * incrementing (0,1,2,3 pass silently, 4 reports).
     */
    private int writeFailCount = 0;
    /**
     * Service rediscovery attempts; the post-increment check lets values 0 to 3 through, so four
     * rediscoveries run before onError is reported. Reset on every new connection.
     */
    private int discoverRetries = 0;
    /**
     * Makes the post-notification sequence in onDescriptorWrite run once per discovery;
     * handleServicesDiscovered resets it.
     */
    private boolean notifyEnabled = false;
    private int lastStatus = 0;
    private BluetoothGatt gatt;
    private String address;
    private BluetoothDevice device;
    /**
     * Holds BluetoothProfile STATE_* values; disconnect and onConnectionStateChange read it to
     * decide whether to call disconnect or to refuse a new link.
     */
    private int connectState;
    /**
     * True only when the heart rate service was seen in the last discovery.
     */
    private boolean servicesFound = false;

    /**
     * onSuccess fires when the device acks the command; onFailure status values used here are 1
     * for a failed write, 2 for retries used up, 3 for an oversized frame, 4 for missing login or
     * version check and 5 for a cleared queue or missing listener.
     */
    public static interface CmdCallback {
        public void onSuccess(long sid);

        public void onFailure(long sid, int status);
    }

    /**
     * Frame currently being reassembled from receive notifications; replaced when null or
     * complete, otherwise each new packet is appended to it.
     */
    private NtfContext ntfContext;

    /**
     * One outgoing frame: its 20-byte packets, write progress, retry count, a write-phase watchdog
     * timer, an ack-wait resend timer and an optional callback notified at most once.
     */
    private class CmdContext {

        private long startTime;
        private List<byte[]> packets;
        private List<Long> sendTimes;
        /**
         * Index of the next packet nextPacket returns; set to packet count + 1 once every packet
         * is out, which is what getSendState reports as 2.
         */
        int packetIndex = 0;
        private int retryCount;
        private int sid;
        private long sendStart;
        private long writeEnd;
        private long speed;

        /**
         * Separate monitors for the two timers so cancelling one never waits on the other.
         */
        private Object timerLock = new Object();
        private Object resendLock = new Object();

        private Timer sendTimer;
        private TimerTask sendTask;

        private Timer resendTimer;
        private TimerTask resendTask;

        private CmdCallback callback;
        private byte[] data;

        public CmdContext(int sid, byte[] data) {
            setup(sid, data);
        }

        public CmdContext(int sid, byte[] data, CmdCallback callback) {
            setup(sid, data);
            this.callback = callback;
        }

        /**
         * Splits the frame into 20-byte packets with a shorter tail. Example: 45 bytes gives 45 /
         * 20 = 2 plus a remainder of 5, so three packets of 20, 20 and 5 bytes. A zero-length
         * frame yields no packets, and nextPacket then returns null on its first call.
         */
        public void setup(int sid, byte[] data) {
            startTime = System.currentTimeMillis();
            this.data = data;
            retryCount = 0;
            this.sid = sid;
            packetIndex = 0;
            sendTimes = new ArrayList<Long>();
            packets = new ArrayList<byte[]>();
            int size = this.data.length / 20;
            if (this.data.length % 20 != 0)
                size += 1;
            for (int i = 0; i < size; i++) {
                byte[] pkt = null;
                if (i * 20 + 20 <= this.data.length) {
                    pkt = new byte[20];
                } else {
                    pkt = new byte[this.data.length - i * 20];
                }
                System.arraycopy(this.data, i * 20, pkt, 0, pkt.length);
                packets.add(pkt);
            }
            // Only multi-packet frames are passed to BleProtocol.logPacket.
            if (this.data.length > 20) {
                BleProtocol.logPacket(data);
            }

            // The ack-to-write figure measures how long after the last freed channel this command
            // was built; frames of exactly 18 bytes leave it out.
            Logger.debug(
                    TAG,
                    "[SpeedTrace]" + BleProtocol.currentTimeString()
                            + " newCmdContext time: " + (System.currentTimeMillis() - startTime)
                            + (this.data.length == 18 ? "" : " ack_to_write time: " + (startTime - lastAckTime))
                            + " sid =" + sid
                            + " len = " + data.length);
        }

        /**
         * Cancels both timers, removes the sid from cmdQueue and reports the status; the callback
         * is nulled so a later fail or succeed on the same context reports nothing.
         */
        public void fail(int status) {
            cancelResendTimer();
            cancelSendTimer();

            cmdQueue.remove(getSid());
            if (callback != null) {
                callback.onFailure(sid, status);
                callback = null;
            }
            Logger.info(TAG, "sid=" + getSid() + " onFailure:" + status);
        }

        /**
         * Ack path counterpart of fail: stops timers, drops the queue entry and reports success
         * once.
         */
        public void succeed() {
            cancelResendTimer();
            cancelSendTimer();

            cmdQueue.remove(getSid());
            if (callback != null) {
                callback.onSuccess(sid);
                callback = null;
            }
        }

        /**
         * Restarts the resend timer; when it fires and the command is still in mCmdQueue,
         * the command is handed back for resending.
         */
        public void scheduleResend() {
            // A frame that is itself an ack, or has no data, gets no reply, so no resend timer is
            // armed for it.
            if (!needsAck()) {
                return;
            }

            // Any earlier resend timer is cancelled first, so one context never has two pending
            // resends.
            synchronized (resendLock) {
                if (resendTimer != null) {

                    resendTimer.cancel();
                    resendTimer.purge();

                }

                resendTask = new TimerTask() {
                    // The sid is captured when the task is built and used for the queue lookup
                    // when it fires.
                    int sid = getSid();

                    @Override
                    public void run() {
                        try {
                            // Acts only if the command is still queued, meaning no ack settled it;
                            // the listener is given the sid for its resend queue and told the send
                            // channel is free.
                            if (cmdQueue.get(sid) != null) {
                                if (listener != null) {
                                    listener.addReSendQueue(sid);
                                    listener.onSendCommandChannelIdle();
                                }

                                synchronized (lock) {
                                    // The listener is also told the command channel is idle when
                                    // nothing is writing or the current command has written all
                                    // its packets (send state 2).
                                    if (currentCmd == null || (currentCmd.getSendState() == 2)) { // can send data
                                        if (listener != null) {
                                            listener.onCommandChannelIdle();
                                        }
                                    }
                                }
                            }
                            // One-shot: the task cancels its own timer after running, whether or
                            // not it found the command.
                            cancelResendTimer();
                        } catch (Exception e) {
                           Logger.warn(TAG,"",e);
                        }
                    }
                };

                resendTimer = new Timer("resend timer " + sid);
                // The ack wait depends on frame size: a 45-byte frame waits 5000 ms, a 300-byte
                // frame waits 10000 ms.
                resendTimer.schedule(resendTask, (data.length < 100 ? 5000 : 10000));
                // Once a command has its own ack timeout, the 20-second queue-clearing timer
                // started by hasPendingCommands is cancelled.
                if (queueTimer != null) {
                    queueTimer.cancel();
                    queueTimer.purge();
                    queueTimer = null;
                }
            }
        }

        public long getStartTime() {
            return startTime;
        }

        public long getWriteEndTime() {
            return writeEnd;
        }

        /**
         * False for a null frame or one BleProtocol marks as an ack; every other frame expects an
         * ack from the device.
         */
        public boolean needsAck() {
            return data == null || BleProtocol.isAck(data) ? false : true;
        }

        public int getSid() {
            return sid;
        }

        public void cancelSendTimer() {

            synchronized (timerLock) {
                if (sendTimer != null) {
                    sendTimer.cancel();
                    sendTimer.purge();
                    sendTimer = null;
                }
            }
        }

        public void cancelResendTimer() {

            synchronized (resendLock) {
                if (resendTimer != null) {
                    resendTimer.cancel();
                    resendTimer.purge();
                    resendTimer = null;
                    resendTask = null;
                }
            }
        }

        /**
         * canSendCommand uses this to arm the watchdog only when none is running.
         */
        public boolean isSendTimerActive() {
            synchronized (timerLock) {
                return sendTimer != null;
            }
        }

        /**
         * Write-phase watchdog, started by the first nextPacket call, with the same 5000/10000 ms
         * split as the resend timer. If the packets are not all written in time, it asks
         * resendCommand to start over; when that declines, the packets are cleared so later
         * retries fail at once.
         */
        public void startSendTimer() {
            synchronized (timerLock) {
                if (sendTimer == null) {
                    sendTimer = new Timer("CmdContext");
                    sendTask = new TimerTask() {

                        @Override
                        public void run() {
                            try {
                                // The timer is released first so that the nextPacket call inside
                                // resendCommand can start a new watchdog for the fresh attempt.
                                cancelSendTimer();
                                if (!resendCommand(sid)) {
                                    clearPackets();
                                }
                                Logger.verbose(TAG, "send timeout");
                            } catch (Exception e) {
                                Logger.warn(TAG,"",e);
                            }
                        }
                    };

                    sendTimer.schedule(sendTask, (data.length < 100 ? 5000 : 10000));

                }
            }

        }

        /**
         * Returns 2 once every packet has been written, otherwise 1.
         *
         * @return
         */
        public int getSendState() {
            // For three packets, packetIndex values 0 through 3 all give 1, and only the value 4
            // set after the last packet gives 2.
            return packetIndex <= packets.size() ? 1 : (packetIndex == 0 ? 0 : 2);
        }

        /**
         * With no packets, retry returns false and nextPacket returns null immediately.
         */
        public void clearPackets() {
            if (packets != null)
                packets.clear();
        }

        /**
         * Returns true while fewer than 3 attempts were made and packets remain.
         *
         * @return
         */
        public boolean retry() {
            // Rewinds to the first packet and counts attempts: the first retry makes retryCount 1
            // and the second makes it 2, both allowed; the third makes it 3 and is refused. A
            // command is therefore sent at most three times in total.
            cancelSendTimer();
            retryCount += 1;
            packetIndex = 0;
            return retryCount < 3 && packets != null && packets.size() > 0;
        }

        /**
         * bytes/second speed=data.length*1000/(writeEnd-sendStart)
         *
         * @return
         */
        public long calcSpeed() {
            // Recomputed only when the end time is after the start; otherwise the last stored
            // value (initially 0) is returned. Example: 300 bytes written over 150 ms gives 300 *
            // 1000 / 150 = 2000 B/s.
            if (writeEnd > sendStart) {
                speed = writeEnd == sendStart ? 0 : (data.length * 1000 / (writeEnd - sendStart));
            }
            return speed;

        }

        /**
         * Returns packets in order and null once all are out; the null tells WriteHandler the
         * frame is fully written. The first call records the send start and starts the watchdog.
         */
        public byte[] nextPacket() {
            byte[] result = null;
            if (packetIndex == 0) {
                sendStart = System.currentTimeMillis();
                startSendTimer();
            }
            if (packetIndex < packets.size()) {
                sendTimes.add(System.currentTimeMillis());
                result = packets.get(packetIndex++);
            } else {
                // The end branch stops the watchdog, marks the context finished with packetIndex =
                // size + 1 and stamps the write end time used by calcSpeed and the ack trace.
                cancelSendTimer();

                packetIndex = packets.size() + 1;
                writeEnd = System.currentTimeMillis();
                long speed = calcSpeed();
                // Multi-packet writes slower than 2000 B/s get a per-packet gap trace. The first
                // gap is measured from context creation and each later one from the previous
                // packet; frames over 200 bytes log at info, others at debug.
                if (speed < 2000) {
                    if (packets.size() > 1) {
                        String speedTrace = "[SpeedTrace]" + BleProtocol.formatTime(writeEnd)
                                + " sid= " + sid
                                + " Write a Pkt "
                                + " speed: " + speed
                                + " ,length = " + data.length + "\r\n";
                        Long last = startTime;
                        int i = 0;
                        for (Long time : sendTimes) {
                            speedTrace += "\n [" + i++ + "] = " + (time - last);
                            last = time;
                        }
                        // The trailer shows total write duration and the delay from building the
                        // context to writing its first packet.
                        speedTrace += "\n "
                                + (writeEnd - sendStart) + ","
                                + (sendStart - startTime);
                        if (data != null && data.length > 200) {
                            Logger.info(TAG, speedTrace);
                        } else {
                            Logger.debug(TAG, speedTrace);
                        }
                    }
                } else {
                    Logger.debug(TAG
                            , "[SpeedTrace] sid= " + sid
                                    + " Write a Pkt "
                                    + " speed: " + speed);

                }

            }
            return result;
        }

        /**
         * Runs a pending resend immediately on the calling thread instead of waiting for the
         * timer; it does nothing unless the resend timer is armed, which happens only after all
         * packets are written.
         */
        public void runResendNow() {
            synchronized (resendLock) {
                if (resendTimer != null && resendTask != null) {
                    resendTask.run();
                }
            }
        }
    }

    /**
     * Reassembles one incoming frame. The first notification carries an 18-byte header with magic,
     * ack and error flags, payload length, CRC and sid. The buffer is sized to payload + 18 and
     * later packets fill it; a 1100 ms gap between packets discards the partial frame.
     */
    private class NtfContext {
        private int offset;
        private byte[] data;
        private boolean errorFlag;
        private boolean ackFlag;
        private int dataLength;
        private int crc;
        private int sid;
        private Timer timer;
        private TimerTask timerTask;
        private final int TIMEOUT_MS = 1100;
        private long startTime;
        private long lastTime;
        private long timestamp;

        public NtfContext(byte[] data) {
            // A packet too short for the header, or with a wrong magic, leaves data null; the
            // caller treats that as an invalid frame and drops the context.
            if (data.length < 18) {
                Logger.warn(TAG,"pkt length is less than HEARD_LEN at new NtfContext() " + data.length);
                Logger.infoHex(TAG, data);
            } else if (BleProtocol.readMagic(data) != 43962) {
                Logger.warn(TAG,"magic is not match at new NtfContext()");
            } else {
                this.ackFlag = BleProtocol.isAck(data);
                this.errorFlag = BleProtocol.isError(data);
                this.dataLength = BleProtocol.readPayloadLength(data);
                this.crc = BleProtocol.readCrc(data);
                this.sid = BleProtocol.readParam(data);
                // Example: a payload length of 10 gives a 28-byte buffer; a 20-byte first packet
                // fills offset 20, and the next 20-byte packet adds only 8 bytes, completing the
                // frame.
                this.data = new byte[dataLength + 18];
                // A first packet longer than the whole frame is truncated to the buffer size.
                int size = data.length > this.data.length ? this.data.length : data.length;
                System.arraycopy(data, 0, this.data, 0, size);
                String traceString = "[SpeedTrace]"
                        + BleProtocol.currentTimeString()
                        + " NtfContext sid : " + sid + " len =" + this.data.length + "\r\n";

                // Offset counts the received bytes, which can exceed the buffer when the first
                // packet was truncated; isComplete still reads that as complete.
                offset = data.length;
                startTime = System.currentTimeMillis();
                lastTime = 0L;
                startTimer();
                Logger.debug(TAG, traceString);
            }
        }

        /**
         * Synchronized so the timer thread and the notification thread cannot cancel and replace
         * the timer at the same moment.
         */
        public synchronized void stopTimer() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
                timerTask = null;
            }
        }

        public synchronized void cancelTimer() {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
                timerTask = null;
            }
        }

        /**
         * Called for every appended packet, so the 1100 ms timeout measures the gap between
         * packets rather than the total reception time.
         */
        public void restartTimer() {
            cancelTimer();
            startTimer();
        }

        public synchronized void startTimer() {
            if (timer == null) {

                timer = new Timer("NtfContextTimer " + getSid());

                timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // On timeout the buffer is dropped, so getData returns null and isComplete
                        // returns true; the next notification then starts a new frame instead of
                        // appending to a stale one.
                        clearOnTimeout();
                        stopTimer();
                    }
                };

                timer.schedule(timerTask, TIMEOUT_MS);
            }
        }

        public boolean isError() {
            return errorFlag;
        }

        /**
         * mOffset >= dataLength + HEAD_LEN
         *
         * @return
         */
        public boolean isComplete() {
            // A context without data counts as complete, so a cleared or invalid context is always
            // replaced. Reaching full length also stops the inactivity timer.
            boolean isComplete = true;
            if (data != null) {
                isComplete = offset >= dataLength + 18;
                if (isComplete) {
                    stopTimer();
                }
            }
            return isComplete;
        }

        /**
         * Resets every header field, including sid, to zero; toString and the ack lookup then see
         * an empty context.
         */
        public void clearOnTimeout() {
            Logger.warn(TAG,"time out clear NtfContext sid = " + sid + " ,mOffset=" + offset);
            Logger.infoHex(TAG, data);
            data = null;
            offset = 0;
            ackFlag = false;
            errorFlag = false;
            dataLength = 0;
            crc = 0;
            sid = 0;
            startTime = System.currentTimeMillis();
            lastTime = 0;
            timestamp = 0;
        }

        public boolean isAck() {
            return ackFlag;
        }

        /**
         * The timer restarts even when the packet is ignored because the frame already timed out
         * or the packet is null.
         */
        public void appendData(byte[] data) {
            restartTimer();
            if (this.data == null || data == null)
                return;
            // Bytes past the expected frame length are dropped, so offset never passes the buffer
            // length here.
            int len = data.length + offset <= this.data.length ? data.length : this.data.length - offset;
            System.arraycopy(data, 0, this.data, offset, len);
            offset += len;
            lastTime = System.currentTimeMillis();
        }

        public byte[] getData() {
            return data;
        }

        public int getSid() {
            return sid;
        }

        @Override
        public String toString() {
            String result = "mAck=" + ackFlag;
            result += ", mErr=" + errorFlag;
            result += ", mLen=" + dataLength;
            result += ", mCrc=" + crc;
            result += ", mSid=" + sid;
            return result;
        }
    }

    /**
     * Thread and handler for the connection-level messages 1 to 5; created in the constructor and
     * quit only by destroy.
     */
    private final HandlerThread handlerThread;
    private final Handler cmdHandler;
    /**
     * Sid to command contexts that are waiting for an ack. Each new connection replaces it with a
     * fresh array; it stays null until the first connection.
     */
    private SparseArray<CmdContext> cmdQueue;

    /**
     * Safety timer armed by hasPendingCommands that clears cmdQueue after 20 seconds; an ack or a
     * new resend timer cancels it.
     */
    private Timer queueTimer;
    private TimerTask queueTimerTask;
    /**
     * currentCmd is the command whose packets are being written, and null means the channel is
     * free. resendCmd is the last command sent or resent and serves as a fallback when an ack's
     * sid is not in the queue.
     */
    private CmdContext currentCmd;
    private CmdContext resendCmd;
    /**
     * Bytes written and the window start used for the throughput reported to onSendSuccess; reset
     * on connect and after 60-second windows.
     */
    private int bytesSent;
    private BluetoothGattCallback gattCallback;
    /**
     * Receive characteristic (notified by the device) and transmit characteristic (written by the
     * phone) of the command channel.
     */
    private BluetoothGattCharacteristic cmdRxChar;
    private BluetoothGattCharacteristic cmdTxChar;
    private BleCallback listener;
    private long speedStartTime;
    /**
     * When the command channel last became free; only used in the newCmdContext trace.
     */
    private long lastAckTime;

    private static BleCmdManager instance;

    /**
     * Per-connection threads: the write thread advances packets after each write callback, and the
     * change thread dispatches complete non-ack frames. Both are rebuilt on every connection.
     */
    private HandlerThread writeThread;
    private HandlerThread changeThread;
    private Handler writeHandler;
    private Handler ackHandler;

    /**
     * Tears down only when called with the registered listener, and returns false otherwise. It
     * closes the GATT link, quits the command thread and clears the singleton, so the next
     * getInstance builds a new manager.
     */
    public boolean destroy(BleCallback listener) {
        synchronized (BleCmdManager.class) {
            if (this.listener != null && this.listener.equals(listener)) {
                Logger.debug(TAG,"==>destroy");
                close();
                handlerThread.quit();
                this.listener = null;
                this.device = null;
                this.address = null;
                this.cmdRxChar = null;
                this.cmdTxChar = null;
                instance = null;
                return true;
            }
            return false;
        }
    }

    /**
     * New threads are created on each call; onConnectionStateChange stops the previous ones before
     * calling this.
     */
    private synchronized void startThreads() {
        writeThread = new HandlerThread("mChWriteThread");
        writeThread.start();
        changeThread = new HandlerThread("mChChangeThread");
        changeThread.start();
        writeHandler = new WriteHandler(writeThread.getLooper());
        ackHandler = new AckHandler(changeThread.getLooper());

    }

    /**
     * Once ackHandler is null, postNtfContext silently drops frames until startThreads runs again.
     */
    private synchronized void stopThreads() {
        if (writeThread != null) {
            writeThread.quit();
        }
        if (changeThread != null) {
            changeThread.quit();
        }

        writeThread = null;
        changeThread = null;
        changeThread = null;
        ackHandler = null;
    }

    /**
     * Moves frame parsing and listener dispatch off the GATT callback thread; the message keeps
     * the completed context object, and a later frame builds a new context rather than overwriting
     * it.
     */
    private void postNtfContext(int what, NtfContext obj) {
        if (ackHandler != null) {
            Message msg = ackHandler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            ackHandler.sendMessageDelayed(msg, 0);
        }
    }

    /**
     * WriteHandler ignores the message code; each message means the previous packet finished and
     * the next one may go.
     */
    private void postWriteMessage(int what) {
        if (writeHandler != null) {
            writeHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Hands each complete non-ack frame to BleProtocol.dispatchPacket; exceptions are caught so
     * one bad frame does not stop the thread.
     */
    class AckHandler extends Handler {
        AckHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                NtfContext ntfContext = (NtfContext) msg.obj;
                BleProtocol.dispatchPacket(listener, 0L, ntfContext.getData());
            } catch (Exception e) {
                Logger.error(TAG,"",e);
            }

        }

    }

    /**
     * Writes the next packet of the current command after each successful characteristic write.
     */
    class WriteHandler extends Handler {

        WriteHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each message writes the next packet of currentCmd; a null packet means all packets are
         * out, and the command then moves from the write phase to waiting for its ack.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                synchronized (lock) {
                    // With no command in progress, the message only tells the listener the channel
                    // is idle.
                    if (currentCmd == null) {
                        if (listener != null) {
                            listener.onCommandChannelIdle();
                        }
                        return;
                    }
                    byte[] data = currentCmd.nextPacket();
                    if (data != null) {
                        boolean result = writeCommand(data);
                        // A write the stack refuses immediately fails the command with status 1
                        // and frees the channel.
                        if (result == false) {
                            currentCmd.fail(1);
                            currentCmd = null;
                        }
                    } else {
                        int sid = currentCmd.getSid();
                        int pktLen = currentCmd.data.length;
                        bytesSent += currentCmd.data.length;
                        long sendTime = System.currentTimeMillis();
                        long period = sendTime - speedStartTime;
                        // Arms the ack timeout for the just-written command before the channel is
                        // released to the next one.
                        currentCmd.scheduleResend();

                        currentCmd = null;
                        // hasPendingCommands also arms the 20-second queue timer; lastAckTime
                        // moves only when the newest sid is no longer waiting for an ack.
                        if(hasPendingCommands()){
                            Logger.verbose(TAG,"should wait ack,can't send next cmd pkt");
                        }else {
                            lastAckTime = sendTime;
                        }
                        int speed = 0;
                        // Example: 1040 bytes over 520 ms gives 1040 * 1000 / 520 = 2000 B/s; a
                        // zero-length window leaves the speed at 0.
                        if (period > 0) {
                            speed = (int) (bytesSent * 1000 / period);
                        }
                        if (listener != null) {  // ChannelIdle
                            listener.onCommandChannelIdle();
                            listener.onSendSuccess(speed, period, bytesSent);
                        }
                        String info = "[SpeedTrace]" + String.format(BleProtocol.currentTimeString() + " (%d) speed:%d B/s,Size: %d B,Time: %d ms", sid, speed,
                                bytesSent, period);
                        if (pktLen > 200 && speed < 2000) {
                            Logger.info(TAG, info);

                        } else {
                            Logger.debug(TAG, info);
                        }

                        // After a window longer than 60 seconds the counters restart, so later
                        // speeds reflect recent traffic.
                        if (period > 60000) {
                            resetSpeedCounter();
                        }
                    }
                }
            } catch (Exception e) {
               Logger.error(TAG,"",e);
            }
        }

    }

    public static BleCmdManager getInstance() {
        synchronized (BleCmdManager.class) {
            if (instance == null)
                instance = new BleCmdManager();
            return instance;
        }
    }

    /**
     * Only the connection-level handler starts here; the write and ack threads start when a link
     * comes up.
     */
    public BleCmdManager() {
        handlerThread = new HandlerThread("BleCmdManager-Hand");
        handlerThread.start();
        cmdHandler = new CmdHandler(handlerThread.getLooper());

    }

    public void setListener(BleCallback listener) {
        this.listener = listener;
    }

    private boolean hasCharacteristics() {
        if (cmdRxChar == null || cmdTxChar == null) {
            Logger.error(TAG, "mCmdRxChar or mCmdTxChar  is null");
            return false;
        } else {
            return true;
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns gatt.connect's result on the reconnect path and the autoConnect flag on a fresh
     * connectGatt, not whether a link exists; with Bluetooth off it returns false. An existing
     * GATT is reused only for autoConnect to the same address; otherwise it is closed first.
     */
    public synchronized boolean connect(Context context, BluetoothDevice device, boolean aotoConnect) {
        boolean result = false;
        this.device = device;
        this.address = this.device.getAddress();

        // The state is set before anything else so disconnect can cancel an attempt that is still
        // in progress.
        connectState = BluetoothProfile.STATE_CONNECTING;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            if (gatt != null) {
                if (aotoConnect && gatt.getDevice().getAddress().equals(device.getAddress())) {
                    Logger.info(TAG, "[MSG] ====> BLE CMD MNG:mBluetoothGatt reconnect " + aotoConnect + ", " + gatt.getDevice().getAddress());
                    result = gatt.connect();
                    // When reconnecting the old object fails, a new GATT is opened, but the method
                    // still returns false.
                    if (!result) {
                        Logger.info(TAG, "[MSG] mBluetoothGatt.connect() false ,do connectGatt()");
                        gatt.disconnect();
                        gatt.close();
                        gatt = null;
                        gattCallback = new GattCallback();
                        gatt = this.device.connectGatt(context, aotoConnect, gattCallback);
                    }
                    return result;
                } else {
                    gatt.close();
                    gatt = null;
                }
            }

            gattCallback = new GattCallback();
            gatt = this.device.connectGatt(context, aotoConnect, gattCallback);
            Logger.info(TAG, "[MSG] ====> BLE CMD MNG:connect ..." + aotoConnect + " " + this.device.getAddress());
            result = aotoConnect;
        } else {
            Logger.debug(TAG, "connectGatt but Bluetooth is disable");
            result = false;
        }
        return result;

    }

    /**
     * Stops the threads, fails all queued commands with status 5 and forgets the device, so a late
     * CONNECTED callback is disconnected. The GATT object is not closed here; close does that.
     */
    public synchronized void disconnect() {
        stopThreads();
        clearCmdQueue();
        device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() == false) {
            Logger.debug(TAG, " Bluetooth is disable ");

        } else if (gatt != null && (connectState == BluetoothProfile.STATE_CONNECTED || connectState == BluetoothProfile.STATE_CONNECTING)) {
            Logger.info(TAG, "====> BLE CMD MNG: disconnect");
            // DISCONNECTING makes onConnectionStateChange refuse a connection that completes after
            // this call.
            connectState = BluetoothProfile.STATE_DISCONNECTING;
            gatt.disconnect();

        } else {
            Logger.debug(TAG, "do disconnect but mBluetoothGatt is null or mConnectState=" + connectState);
        }
    }

    /**
     * Releases the GATT object after failing queued commands; a null pointer along the way is
     * logged rather than thrown.
     */
    public synchronized void close() {
        try {
            stopThreads();
            clearCmdQueue();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                Logger.debug(TAG, " Bluetooth is disable ");

            } else if (gatt != null) {
                Logger.info(TAG, "====> BLE CMD MNG: close");
                gatt.close();
                gatt = null;
                gattCallback = null;

            } else {
                Logger.debug(TAG, "do closeBluetoothGatt but mBluetoothGatt is null");
            }
        } catch (NullPointerException e) {
           Logger.warn(TAG,"",e);
        }
    }

    public int getLastStatus() {
        return this.lastStatus;
    }

    /**
     * The value arrives in onCharacteristicRead, which caches it; a missing GATT or Generic Access
     * service ends in a caught NullPointerException.
     */
    public void readDeviceName() {
        BluetoothGattCharacteristic nameC = null;
        try {
            BluetoothGattService gas = gatt.getService(UUID_SERVICE_GENERIC_ACCESS);
            nameC = gas.getCharacteristic(UUID_CHAR_DEVICE_NAME);
            if (nameC != null) {
                gatt.readCharacteristic(nameC);
            }
        } catch (NullPointerException e) {
            Logger.warn(TAG,"",e);
        }
    }

    public void setNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean enabled) {
        if (gatt == null) {
            Logger.warn(TAG,"BluetoothAdapter not initialized");
            return;
        }
        // 0x10 is the Android PROPERTY_NOTIFY bit; characteristics without it are skipped.
        int CHAR_PROP = 0x10;
        if ((bluetoothGattCharacteristic.getProperties() & CHAR_PROP) > 0) {
            Logger.debug(TAG, "==>setCharacteristicNotification " + bluetoothGattCharacteristic.getUuid() + " " + enabled);
            gatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled);
            UUID cccdUuid = UUID_DESCRIPTOR_CCCD;
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(cccdUuid);
            if (descriptor == null) {
                Logger.warn(TAG,"Failed to get descriptor");
            } else if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                Logger.warn(TAG,"Failed to set notification value");
            } else {
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    public boolean hasServices() {
        return servicesFound;
    }

    /**
     * Tries to enable notifications on every heart rate service characteristic; setNotification
     * filters out those without the notify property. Returns true even when the service is missing
     * and the lookup throws.
     */
    public boolean enableHeartRateNotifications() {
        try {
            BluetoothGattService heartRateService = gatt.getService(UUID_SERVICE_HEART_RATE);
            for (BluetoothGattCharacteristic gc : heartRateService.getCharacteristics()) {
                Logger.verbose(TAG, "BluetoothGattCharacteristic.getUuid: " + gc.getUuid().toString());
                setNotification(gc, true);
            }
        } catch (NullPointerException e) {
           Logger.warn(TAG,"",e);
        }
        return true;
    }

    /**
     * Runs from onServicesDiscovered and from the 15-second watchdog message. It needs both
     * command characteristics; success reports onDeviceFound and cancels the watchdog.
     */
    private void handleServicesDiscovered() {
        List<BluetoothGattService> services = gatt.getServices();
        notifyEnabled = false;

        for (BluetoothGattService service : services) {
            Logger.verbose(TAG, "service.getUuid: " + service.getUuid().toString());
            if (service.getUuid().equals(UUID_SERVICE_HEART_RATE)) {
                servicesFound = true;
            } else if (service.getUuid().equals(UUID_SERVICE_E9A0)) {
                cmdRxChar = service.getCharacteristic(UUID_CHAR_E9A2);
                cmdTxChar = service.getCharacteristic(UUID_CHAR_E9A1);
            } else if (service.getUuid().equals(UUID_SERVICE_FFF0)) {
                cmdRxChar = service.getCharacteristic(UUID_CHAR_FFF4);
                cmdTxChar = service.getCharacteristic(UUID_CHAR_FFF1);
            }
        }

        if (this.hasCharacteristics()) {
            if (listener != null)
                listener.onDeviceFound();
            if (cmdHandler != null) {
                cmdHandler.removeMessages(2);
            }
        } else {
            // clear the cached services through the hidden refresh() before discovering again
            try {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    localMethod.invoke(gatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With discoverRetries at 0, 1, 2 and 3 discovery runs again; the fifth failure
            // reports onError instead.
            if (discoverRetries++ <= 3) {
                gatt.discoverServices();
                Logger.warn(TAG,"DiscoverServices again");
            } else {
                if (listener != null)
                    listener.onError("Error on discovering services found nothing",
                            0);
            }
        }
    }

    public void readRssi() {
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    /**
     * Message 1 cleans up after a disconnect, 2 is the discovery watchdog, 3 reads the device
     * name, 4 reads RSSI and 5 enables heart rate notifications.
     */
    private class CmdHandler extends Handler {

        public CmdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Logger.info(TAG, "handleMessage " + msg.what);
                switch (msg.what) {
                    case 1:
                        // clearCmdQueue fails each queued command with status 5 before clear()
                        // empties the array; the characteristics are dropped so hasCharacteristics
                        // fails until the next discovery.
                        connectState = BluetoothProfile.STATE_DISCONNECTED;
                        clearCmdQueue();
                        if (cmdQueue != null) {
                            cmdQueue.clear();
                            Logger.info(TAG, "mCmdQueue.clear() at STATE_DISCONNECTED");
                        }
                        cmdRxChar = null;
                        cmdTxChar = null;

                        if (listener != null)
                            listener.onDeviceDisconnected();
                        stopThreads();
                        break;
                    case 2:
                        // Posted 15 seconds after discoverServices; it runs the same scan in case
                        // the discovery callback never arrives.
                        handleServicesDiscovered();
                        break;
                    case 3:
                        readDeviceName();
                        break;
                    case 4:
                        readRssi();
                        break;
                    case 5:
                        if (hasServices()) {
                            enableHeartRateNotifications();
                        }
                        break;
                }
            } catch (Exception e) {

               Logger.warn(TAG,"", e);
            }

        }

    }

    class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            super.onConnectionStateChange(bluetoothGatt, status, newState);
            try {
                Logger.info(TAG, "onConnectionStateChange: " + status + "," + newState);
                lastStatus = status;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A link is refused when a disconnect was requested, no device is selected or
                    // the address differs from the selected device.
                    if (connectState == BluetoothProfile.STATE_DISCONNECTING
                            || device == null
                            || !bluetoothGatt.getDevice().getAddress().equals(device.getAddress())) {
                        Logger.info(TAG, "disconnect current device: " + bluetoothGatt.getDevice().getAddress() + ", mDevice="
                                + (device != null ? device.getAddress() : "") + " mConnectState=" + connectState);
                        bluetoothGatt.disconnect();
                        return;
                    }
                    // Cancels a pending delayed disconnect message, so a link that drops and
                    // returns within the 2-second delay is not torn down.
                    removeHandlerMessages(1);

                    connectState = BluetoothProfile.STATE_CONNECTED;
                    // Old commands are failed with the old threads stopped, then new threads and a
                    // fresh queue are created, so nothing from the previous link is resent on this
                    // one.
                    stopThreads();
                    clearCmdQueue();
                    startThreads();
                    cmdRxChar = null;
                    cmdTxChar = null;
                    currentCmd = null;
                    ntfContext = null;
                    if (cmdQueue != null) {
                        cmdQueue.clear();
                        cmdQueue = null;
                    }
                    cmdQueue = new SparseArray<CmdContext>();

                    resetSpeedCounter();
                    discoverRetries = 0;
                    if (bluetoothGatt != null) {
                        servicesFound = false;
                        bluetoothGatt.discoverServices();
                        // Watchdog in case onServicesDiscovered never fires;
                        // handleServicesDiscovered removes it once the characteristics are found.
                        if (cmdHandler != null)
                            cmdHandler.sendEmptyMessageDelayed(
                                    2,
                                    15000);
                    } else {
                       Logger.error(TAG,"mBluetoothGatt is null ,cant to discoverServices");
                    }
                    if (listener != null)
                        listener.onDeviceConnected();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A clean disconnect of the selected device, and any failed-status disconnect,
                    // are handled after 2000 ms, leaving room for a reconnect to cancel them. A
                    // clean disconnect when no device is selected or the address differs is
                    // handled at once.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (device == null || !bluetoothGatt.getDevice().getAddress().equalsIgnoreCase(device.getAddress())) {
                            sendDelayedMessage(1, 0);

                        } else {
                            sendDelayedMessage(1, 2000);
                        }

                    } else {
                        sendDelayedMessage(1, 2000);

                    }
                } else {

                    // Intermediate states (connecting, disconnecting) are only recorded.
                    connectState = newState;
                }
            } catch (Exception e) {
                Logger.warn(TAG, "Unhandled exception in onConnectionStateChange", e);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            super.onServicesDiscovered(bluetoothGatt, status);
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handleServicesDiscovered();
                } else if (listener != null) {
                    listener.onError("Error on discovering services", status);
                }
            } catch (Exception e) {
                Logger.error(TAG, "onServicesDiscovered", e);
            }

        }

        /**
         * The device name is decoded with the platform default charset. The listener is told the
         * characteristic channel is idle even when the read failed.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(bluetoothGatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID charUUID = characteristic.getUuid();
                byte[] data = characteristic.getValue();
                Logger.infoHex(TAG + "/" + charUUID, data);
                if (charUUID.equals(UUID_CHAR_DEVICE_NAME)) {
                    deviceNameCache = new String(data);
                }
            }
            if (listener != null) {
                listener.onCharChannelIdle();
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(bluetoothGatt, characteristic, status);
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only writes on the transmit characteristic advance the packet sequence; a
                    // null transmit characteristic throws and is logged by the catch.
                    if (characteristic.getUuid().equals(cmdTxChar.getUuid())) {
                        postWriteMessage(0);
                    } else {
                        Logger.verbose(TAG, characteristic.getUuid().toString());
                    }
                    writeFailCount = 0;
                } else {
                    // A failed write fails the whole command with status 1 rather than retrying
                    // the packet.
                    synchronized (lock) {
                        if (currentCmd != null) {
                            currentCmd.fail(1);
                            currentCmd = null;
                        }
                    }
                    if (writeFailCount++ > 3 && listener != null)
                        listener.onError("Error on writing characteristic", status);
                }
            } catch (Exception e) {
                Logger.error(TAG, "onCharacteristicWrite", e);
            }

        }

        /**
         * Reassembles receive-channel notifications into frames. When a frame is complete, an ack
         * settles or resends the matching command; any other frame goes to the ack thread.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(bluetoothGatt, characteristic);
            try {
                if (cmdRxChar != null && characteristic.getUuid().equals(cmdRxChar.getUuid())) {
                    byte[] pkt = characteristic.getValue();
                    if (listener != null) {
                        // Any receive notification is reported to the listener, even a fragment.
                        listener.setBtOk();
                    }
                    if (pkt != null) {
                        // A packet starts a new frame when no frame is open or the previous one is
                        // complete; a packet with a bad header is dropped.
                        if (ntfContext == null || ntfContext.isComplete()) {
                            ntfContext = new NtfContext(pkt);
                            if (ntfContext.getData() == null) {
                                ntfContext = null;
                                return;
                            }
                        } else {
                            ntfContext.appendData(pkt);
                        }

                        if (ntfContext.isComplete() && ntfContext.getData() != null) {
                            if (ntfContext.isAck()) {

                                int sid = ntfContext.getSid();
                                // Acks are matched by sid in the queue first, then against the
                                // command being written, then against the last sent or resent
                                // command.
                                CmdContext cmdContext = cmdQueue.get(sid);
                                if (cmdContext == null) {
                                    Logger.info(TAG, "get cmdCtx from mCmdQueue not found sid =" + sid
                                            + " in mCmdQueue " + cmdQueue.size());
                                    if (currentCmd != null && currentCmd.getSid() == sid) {
                                        cmdContext = currentCmd;
                                    } else if (resendCmd != null && resendCmd.getSid() == sid) {
                                        cmdContext = resendCmd;
                                    }
                                }
                                // The success path settles the command, cancels the queue timer
                                // and frees the send channel; lastAckTime moves only if no other
                                // command is writing.
                                if (!ntfContext.isError()) {
                                    if (cmdContext != null) {
                                        long writeEndTime = cmdContext.getWriteEndTime();
                                        long cmdStartTime = cmdContext.getStartTime();
                                        cmdContext.succeed();
                                        if (listener != null) {
                                            listener.onCommandWriteSuccess();
                                        }

                                        if (queueTimer != null) {
                                            queueTimer.cancel();
                                            queueTimer.purge();
                                            queueTimer = null;
                                        }
                                        long now = System.currentTimeMillis();
                                        if (currentCmd == null) {  // can send
                                            lastAckTime = now;
                                        } else {
                                            Logger.verbose(TAG, "mCmdContext is sending... ,can't send next pkt");
                                        }
                                        if (listener != null) {
                                            listener.onSendCommandChannelIdle();
                                        }
                                        Logger.verbose(TAG, "[SpeedTrace]" + BleProtocol.formatTime(now)
                                                + " ,mCmdQueue.remove() sid = " + sid
                                                + " ,mCmdQueue.size()" + cmdQueue.size()
                                                + " ,write time: " + (writeEndTime - cmdStartTime)
                                                + "  ,wait ack time(write_to_ack): " + (now - writeEndTime));
                                    } else {
                                        Logger.warn(TAG, "not found sid =" + sid
                                                + " in mCmdQueue " + cmdQueue.size());
                                    }
                                } else {
                                    Logger.verbose(TAG, "AckPkt Error : sid = " + sid);
                                    if (cmdContext != null) {
                                        cmdContext.runResendNow();
                                    }
                                    if (cmdContext != null) {
                                        Logger.verbose(TAG, "dumpHex TX:");
                                        Logger.verboseHex(TAG, cmdContext.data, cmdContext.data.length);
                                        Logger.verbose(TAG, "dumpHex RX:");
                                        Logger.verboseHex(TAG, ntfContext.getData(), ntfContext.getData().length);
                                    }
                                    if (listener != null) {
                                        listener.onSendCommandChannelIdle();
                                    }
                                }
                            } else {
                                // Complete non-ack frames are parsed on the ack thread.
                                postNtfContext(0, ntfContext);
                            }
                        }

                    }
                } else {
                    if (UUID_CHAR_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                        Logger.infoHex(TAG + "/HEART_RATE", characteristic.getValue());
                    } else {
                        Logger.warn(TAG,"unknown CharacteristicChanged uuid: "+ characteristic.getUuid());
                        byte[] data = characteristic.getValue();
                        Logger.infoHex(TAG,data);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "onCharacteristicChanged Exception", e);
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt bluetoothGatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(bluetoothGatt, descriptor, status);
        }

        /**
         * Only the first successful descriptor write after discovery runs this sequence; the
         * receive characteristic's CCCD must exist or the lookup throws.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(bluetoothGatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS && !notifyEnabled) {
                notifyEnabled = true;
                UUID descr = descriptor.getUuid();
                UUID cccd = cmdRxChar.getDescriptor(UUID_DESCRIPTOR_CCCD).getUuid();
                if (cccd.equals(descr)) {
                    // 通道接收使能
                    try {
                        if (listener != null)
                            listener.onNotificationEnabled();
                    } catch (NullPointerException e) {
                       Logger.warn(TAG,"", e);
                    }

                }
                // Name read, heart rate notifications and RSSI read are spaced 0, 100 and 200 ms
                // apart, since the Android GATT client handles one outstanding operation at a
                // time.
                cmdHandler.sendEmptyMessage(3);
                cmdHandler.sendEmptyMessageDelayed(5, 100);
                cmdHandler.sendEmptyMessageDelayed(4, 200);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt bluetoothGatt,
                                             int status) {
            super.onReliableWriteCompleted(bluetoothGatt, status);
        }

        /**
         * Forwards the RSSI whatever the status.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi,
                                     int status) {
            super.onReadRemoteRssi(bluetoothGatt, rssi, status);
            Logger.info(TAG, "Rssi " + rssi);
            if (listener != null) {
                listener.onRssiChange(rssi);
            }
        }

    }

    private void removeHandlerMessages(int what) {
        if (this.cmdHandler != null)
            this.cmdHandler.removeMessages(what);
        else {
            Logger.warn(TAG,"removeMessages mHandler is null " + what);
        }

    }

    /**
     * Without the handler the message is only logged, so a disconnect event could go unhandled.
     */
    private void sendDelayedMessage(int what, long delay) {
        if (cmdHandler != null) {
            Message message = cmdHandler.obtainMessage();
            message.what = what;
            message.obj = null;
            cmdHandler.sendMessageDelayed(message, delay);
        } else {
            Logger.warn(TAG,"sendEmptyMessageDelayed mHandler is null " + what);
        }
    }

    /**
     * Writes one packet without response and returns false if a characteristic or GATT is missing,
     * setValue fails, writeCharacteristic refuses or a NullPointerException occurs. The next
     * packet must wait for onCharacteristicWrite.
     */
    private boolean writeCommand(byte[] command) {
        boolean result = true;
        try {
            if (cmdTxChar != null && gatt != null) {
                cmdTxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                result = cmdTxChar.setValue(command);
                if (result == false) {
                   Logger.debug(TAG,"Failed to set mCmdTxChar value");
                    if (listener != null)
                        listener.onError("Failed to set mCmdTxChar value", 1048576);
                } else {
                    result = gatt.writeCharacteristic(cmdTxChar);
                    if (result == false) {
                        Logger.debug(TAG, "Failed to write mCmdTxChar " + cmdTxChar.getUuid());
                        if (listener != null)
                            listener.onError("Failed to write mCmdTxChar", 1048576);
                    } else {
                        result = true;
                    }
                }
            } else {
                result = false;
                Logger.debug(TAG, "Failed to sendDataToTarget " + cmdTxChar);
            }

        } catch (NullPointerException e) {
           Logger.debug(TAG,"Failed to write mCmdTxChar,NullPointerException", e);
            if (listener != null)
                listener.onError("Failed to write mCmdTxChar,NullPointerException", 1048576);
            result = false;
        }

        return result;
    }

    /**
     * Resends the command with the given sid while retries remain; otherwise removes it from
     * the command queue and fails it.
     *
     * @param sid sid of the command to resend
     */
    public synchronized boolean resendCommand(int sid) {
        CmdContext cmdContext = cmdQueue.get(sid);
        boolean willResend = false;

        if (cmdContext != null) {
            willResend = cmdContext.retry();
            if (willResend) {
                byte[] reSendData = null;
                synchronized (lock) {
                    currentCmd = cmdContext;
                    resendCmd = currentCmd;
                    reSendData = currentCmd.nextPacket();
                    if (listener != null) {
                        listener.setCommandChannelBusy("mCommandReSendQueue");
                    }
                    writeCommand(reSendData);
                }
                Logger.verbose(TAG, "[resend]CmdHandler resend : " + sid);

            } else {
                synchronized (lock) {
                    cmdQueue.remove(sid);
                    cmdContext.fail(2);
                    currentCmd = null;
                }
                Logger.verbose(TAG, "[resend]try 3 times mCmdQueue.remove sid =  " + sid);
                if (listener != null) {
                    listener.onSendCommandChannelIdle();
                }

            }
        }
        return willResend;
    }

    public void setVersionChecked(boolean checked) {
        this.versionChecked = checked;
    }

    public boolean isVersionChecked() {
        return this.versionChecked;
    }

    public void resetSpeedCounter() {
        bytesSent = 0;
        speedStartTime = System.currentTimeMillis();
    }

    /**
     * Fails the last sent command and every queued one with status 5. The loop runs backwards
     * because fail removes the entry from the SparseArray, which shifts later indices; a command
     * that is both resendCmd and queued is reported only once, since fail nulls its callback.
     */
    private void clearCmdQueue() {

        synchronized (lock) {
            try {
                if (resendCmd != null) {
                    resendCmd.fail(5);
                    resendCmd = null;
                }

                int len = cmdQueue != null ? cmdQueue.size() : 0;
                if (len > 0) {
                    for (int i = len - 1; i >= 0; i--) {
                        CmdContext ctx = cmdQueue.get(cmdQueue.keyAt(i));
                        if (ctx != null) {
                            ctx.fail(5);
                        }

                    }
                }
            } catch (Exception e) {
                Logger.warn(TAG,"",e);
            }

        }
    }

    public void clearCurrentCmd() {
        synchronized (lock) {
            currentCmd = null;
        }
    }

    /**
     * While a command is writing this returns false, and it arms that command's watchdog if none
     * is running, so a stalled write is eventually retried or dropped.
     */
    public boolean canSendCommand() {
        synchronized (lock) {
            boolean canSend = true;
            if (currentCmd != null) {
                canSend = false;
                if (!currentCmd.isSendTimerActive()) {
                    currentCmd.startSendTimer();
                }
                Logger.debug(TAG, "isCanSend false");
            }
            return canSend;
        }

    }

    /**
     * Queued through the listener with the given delay. The ack frame becomes the current command
     * but is not put in cmdQueue, and needsAck is false for it, so it is written once and never
     * resent. Always returns true.
     */
    public boolean sendAck(final int target, final int sid, final int cmd, int delay) {
        if (listener != null) {
            listener.appendCommand(new Runnable() {

                @Override
                public void run() {
                    Logger.debug(TAG, "doAck: sid =   " + sid + " target:" + target);
                    byte[] data = BleProtocol.buildPacket(target, sid, cmd);


                    synchronized (lock) {
                        currentCmd = new CmdContext(sid, data);
                        writeCommand(currentCmd.nextPacket());
                    }
                }
            }, delay, 1);
        }
        return true;
    }

    /**
     * Enables notifications locally, then writes the CCCD; a successful write leads to
     * onDescriptorWrite. A missing receive characteristic, an exception or a refused descriptor
     * write disconnects and closes the GATT; a local failure or a refused setValue only reports
     * onError and returns.
     */
    public void enableCmdNotification() {
        boolean result = false;
        Logger.debug(TAG, "---------------------- Enable Notification ----------------------");
        try {
            if (cmdRxChar == null && listener != null) {
                listener.onError("Failed to set mCmdRxChar notification mCmdRxChar is null", 393216);
            }
            Logger.debug(TAG, cmdRxChar.getUuid().toString());
            result = gatt.setCharacteristicNotification(cmdRxChar, true);
            if (!result) {
                Logger.debug(TAG, "Failed to set mCmdRxChar notification");
                if (listener != null) {
                    listener.onError("Failed to set mCmdRxChar notification",
                            393216);
                }
                return;
            } else {
                UUID cccdUuid = UUID_DESCRIPTOR_CCCD;
                BluetoothGattDescriptor descriptor = cmdRxChar.getDescriptor(cccdUuid);
                if (descriptor == null) {
                    Logger.info(TAG, "Failed to get descriptor");
                    return;
                } else if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    Logger.debug(TAG, "Failed to set notification value");
                    if (listener != null)
                        listener.onError("Failed to set notification value",
                                393216);
                    return;
                } else {
                    result = gatt.writeDescriptor(descriptor);
                }
            }
        } catch (Exception e) {
            result = false;
            Logger.error(TAG, "", e);
        }

        if (!result) {
            Logger.debug(TAG, "Failed to write command channel rx descriptor");
            gatt.disconnect();
            gatt.close();
            gatt = null;
            if (listener != null)
                listener.onError("Failed to write command channel rx descriptor",
                        393216);

        }
    }

    /**
     * Skips the listener's queue and the login checks and writes the first packet at once with
     * priority 4; the command is queued for ack matching. Returns the context's creation time.
     */
    public long requestNfcBind(String account, String token) {
        Logger.debug(TAG, "----------------------NFC  Request Bind ----------------------");

        int sid = BleProtocol.nextSid();
        byte[] data = BleProtocol.buildQuickBindCommand(account, token);
        byte[] frame = BleProtocol.buildFramePayload(4, sid, data);
        long startTime = 0;
        synchronized (lock) {
            currentCmd = new CmdContext(sid, frame);
            cmdQueue.put(sid, currentCmd);
            startTime = currentCmd.getStartTime();
            writeCommand(currentCmd.nextPacket());
        }
        return startTime;
    }

    /**
     * Same direct path as requestNfcBind, carrying a login command; it has to work before the
     * login check in sendCommand can pass.
     */
    public long requestLogin(String token) {
        Logger.debug(TAG, "---------------------- Request Login ----------------------");

        int sid = BleProtocol.nextSid();
        byte[] data = BleProtocol.buildLoginCommand(token);
        byte[] frame = BleProtocol.buildFramePayload(4, sid, data);
        long startTime = 0;
        synchronized (lock) {
            currentCmd = new CmdContext(sid, frame);
            cmdQueue.put(sid, currentCmd);
            startTime = currentCmd.getStartTime();
            writeCommand(currentCmd.nextPacket());
        }
        return startTime;
    }

    /**
     * When commands await acks, it arms a one-time 20-second timer that empties cmdQueue; entries
     * are removed without fail being called on them.
     */
    public boolean hasPendingCommands() {
        if (cmdQueue != null && cmdQueue.size() > 0) {
            if (queueTimer == null) {
                queueTimer = new Timer("mCmdQueueTimer");
                queueTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        if (cmdQueue != null) {
                            cmdQueue.clear();
                            Logger.info(TAG, "mCmdQueue.clear() at isNeedResend");
                        }
                        if (queueTimer != null) {
                            queueTimer.cancel();
                            queueTimer.purge();
                            queueTimer = null;
                        }
                        Logger.verbose(TAG, "mCmdQueueTimer reset mCmdQueue");
                    }
                };
                queueTimer.schedule(queueTimerTask, 20000);
            }
            int sid = BleProtocol.currentSid();
            // Checks only the most recently allocated sid, masked to 16 bits; for example, a
            // current sid of 70000 looks up key 4464.
            CmdContext ctx = cmdQueue.get((sid - sidOffset) & 0xFFFF);
            return ctx != null;

        }
        return false;
    }

    /**
     * Returns the callback's hashCode (0 without a callback) as an identifier, not the protocol
     * sid, which is allocated only when the queued runnable runs. Oversized payloads fail with 3,
     * a missing listener with 5, and enabled commands need login and a version check (4); a failed
     * login check also requests login.
     */
    public long sendCommand(final BleCommand command, final byte[] data, final CmdCallback callback) {
        int sid = callback == null ? 0 : callback.hashCode();
        try {
            Logger.verbose(TAG, "sendCommand Event ID:" + command.getName()
                    + " length = " + (data != null ? data.length : 0));

            if (data != null && data.length > BleProtocol.maxPayloadLength()) {
                Logger.warn(TAG,"Send failure  ,length = " + data.length
                        + ">" + BleProtocol.maxPayloadLength());
                if (callback != null) {
                    callback.onFailure(0L, 3);
                }
                Logger.verboseHex(TAG, data, data.length);
                return sid;
            }

            if (this.listener == null) {
                if (callback != null) {
                    callback.onFailure(0, 5);
                }
                Logger.warn(TAG,"Send failure  mCallback is null");
                return sid;
            }

            if (command.isEnabled()) {
                if (!listener.isLogin()) {
                    if (callback != null) {
                        callback.onFailure(0L, 4);
                    }
                    listener.requestLogin();
                    Logger.warn(TAG,"sendCommand: " + command.getName()
                            + " need login");
                    return sid;
                }

                if (!isVersionChecked()) {
                    Logger.warn(TAG,"sendCommand: " + command.getName()
                            + " need Version check ok. now is not true");
                    if (callback != null) {
                        callback.onFailure(0L, 4);
                    }
                    return sid;
                }
            }

            // Ack-type commands ask the listener for high-speed mode before queueing.
            if (command.isAck()) {
                this.listener.setHighSpeed();
            }

            this.listener.appendCommand(new Runnable() {
                        BleCommand cmd = command;
                        byte[] payload = data;
                        CmdCallback cb = callback;

                        @Override
                        public void run() {
                            String result = "";
                            try {
                                Long time = System.currentTimeMillis();
                                result = String.format(Locale.getDefault(), "[ %d , %3d ] ",
                                        time / 1000, time % 1000);

                                // The sid is taken when the runnable runs, so sids follow the
                                // order in which the listener runs queued commands.
                                int sid = BleProtocol.nextSid();

                                Logger.debug(TAG, String.format(result + "sendCommand sid : %d", sid));
                                byte[] frame = BleProtocol.encodeCommand(cmd, payload);
                                byte[] data = BleProtocol.buildFramePayload(
                                        cmd.getPriority(), sid, frame);

                                // The framed size limit of 520 bytes is at most 26 packets of 20
                                // bytes.
                                if (data.length > 520) {
                                    if (cb != null) {
                                        cb.onFailure(sid,
                                                3);
                                    }
                                    Logger.warn(TAG,"Send failure  ,length = "
                                        + data.length + ">520");
                                } else {

                                    synchronized (lock) {
                                        // The context is queued before its first write, so an ack
                                        // that arrives quickly still finds it.
                                        currentCmd = new CmdContext(sid, data, cb);
                                        resendCmd = currentCmd;
                                        if (cmdQueue != null) {
                                            cmdQueue.put(sid, currentCmd);
                                            Logger.debug(TAG, "mCmdQueue.put sid = " + sid);
                                        }

                                        byte[] pkt = currentCmd.nextPacket();
                                        // Only the first packet is written here; WriteHandler
                                        // writes the rest as write callbacks arrive.
                                        if (writeCommand(pkt)) {

                                            if (listener != null) {
                                                listener.showToast(String
                                                        .format("Send(0x%x):(0x%x) "
                                                                        + cmd
                                                                        .getName()
                                                                        + " len = %d ",
                                                                currentCmd.getSid(),
                                                                cmd.subId,
                                                                payload != null ? payload
                                                                        .length
                                                                        : 0));
                                            }

                                        } else {
                                            if (listener != null) {
                                                listener.showToast(String
                                                        .format("Fail send(0x%x):(0x%x) "
                                                                        + cmd
                                                                        .getName()
                                                                        + " len = %d ",
                                                                currentCmd.getSid(),
                                                                cmd.subId,
                                                                payload != null ? payload
                                                                        .length
                                                                        : 0));
                                            }
                                            // A refused first write fails the command with status
                                            // 1, which also removes it from cmdQueue.
                                            currentCmd.fail(1);
                                            currentCmd = null;
                                        }
                                    }
                                }

                            } catch (Exception e) {
                               Logger.error(TAG,"sendCommand:" + e.toString(),e);
                            }

                        }
                    },
                    command.getPayloadLength(),
                    0);

        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return sid;
    }

    /**
     * Prefers the system's device name and falls back to the GATT-read name, which stays null if
     * the read never completed; returns null when no device is selected.
     */
    public String getDeviceName() {
        if (device != null) {
            String name = device.getName();
            if (name == null || "".equals(name)) {
                name = deviceNameCache;
            }
            return name;
        }
        return null;
    }


}
