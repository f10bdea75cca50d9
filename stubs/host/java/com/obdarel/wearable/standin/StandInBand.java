/*
 * Stand-in for the band/watch, for runs and tests. These machines have no band, so this plain
 * stand-in sits behind Robolectric's Bluetooth shadows and answers the frame protocol the app's
 * link code speaks (ble/BleProtocol, ble/BleCmdManager, common/CommandProtocol). It is not a model
 * of the device: it only acks, answers the link commands (version, bind, login, speed) and the
 * sync exchange, and otherwise answers with what the test gave it.
 *
 * Frames (both ways): 18-byte header (0-1 BA AB, 2-3 8 + payload length, 8-9 type 1, 12 ack flag,
 * 13 error flag, 14-15 CRC-16 of the payload, 16-17 sid), then the payload
 * (0, 0, group, then items of code, 16-bit length, data). All numbers little-endian. A frame goes
 * over the air in chunks of at most 20 bytes: the phone writes them to FFF1, the band notifies
 * them on FFF4.
 *
 * Use: StandInBand band = StandInBand.install("SMARTBAND2", "C0:FF:EE:00:00:01");
 *      band.answer('W', 0x08, new byte[] {3});            // battery, held until changed
 *      band.addRecords(0, sleepRecords);                   // 'M'21 packets of type 0
 *      ... run the app ...
 *      band.awaitIdle(); band.receivedFrames(); band.received('W', 0x05);
 */
package com.obdarel.wearable.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.obdarel.wearable.smartband2.ble.Crc16;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class StandInBand implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final String TAG = "StandInBand";

    public static final UUID SERVICE_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_2902 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int HEADER_LEN = 18;
    private static final int CHUNK_LEN = 20;

    /** One item of a frame's payload: group and code name the command, data may be empty. */
    public static final class Item {
        public final int group;
        public final int code;
        public final byte[] data;

        Item(int group, int code, byte[] data) {
            this.group = group;
            this.code = code;
            this.data = data;
        }

        @Override
        public String toString() {
            return (group >= 0x20 ? "'" + (char) group + "'" : String.format("0x%02X/", group))
                    + String.format("%02X %s", code, Arrays.toString(data));
        }
    }

    /** A whole frame as the band received or sent it. */
    public static final class Frame {
        public final byte[] bytes;
        public final int sid;
        public final boolean ack;
        public final boolean error;
        public final boolean crcOk;
        public final List<Item> items;

        Frame(byte[] bytes) {
            this.bytes = bytes;
            sid = u16(bytes, 16);
            ack = bytes[12] == 1;
            error = bytes[13] == 1;
            byte[] payload = Arrays.copyOfRange(bytes, HEADER_LEN, bytes.length);
            crcOk = u16(bytes, 14) == Crc16.checksum(payload);
            items = new ArrayList<Item>();
            if (payload.length >= 3) {
                int group = payload[2] & 0xFF;
                int pos = 3;
                while (pos + 3 <= payload.length) {
                    int len = Math.min(u16(payload, pos + 1), payload.length - pos - 3);
                    items.add(new Item(group, payload[pos] & 0xFF,
                            Arrays.copyOfRange(payload, pos + 3, pos + 3 + len)));
                    pos += 3 + len;
                }
            }
        }

        @Override
        public String toString() {
            return "sid=" + sid + (ack ? " ack" : "") + (error ? " error" : "")
                    + (crcOk ? "" : " bad-crc") + " " + items;
        }
    }

    private final BluetoothDevice device;
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in band");
        t.setDaemon(true);
        return t;
    });
    /** Work queued on every band's thread and not yet handed to the app. */
    private static final AtomicInteger queued = new AtomicInteger();

    private final List<byte[]> chunks = new ArrayList<byte[]>();
    private final List<Frame> received = new ArrayList<Frame>();
    private final List<Frame> sent = new ArrayList<Frame>();
    private final Map<Integer, byte[]> answers = new HashMap<Integer, byte[]>();
    private final List<byte[]> records = new ArrayList<byte[]>();

    private BluetoothGatt gatt;
    private Tap tap;
    private BluetoothGattCharacteristic notifyChar;
    private boolean connected;
    private boolean notifying;
    private ByteArrayOutputStream partial;
    private int partialLength;
    private int sid;
    private int protocolVersion = 2;
    private String boundUser;
    private String curef = "";
    private int loginRefusal = 2;
    private boolean speedAccepted = true;
    private byte[] profile;
    private byte[] syncOutstanding;
    private int syncSent;

    private StandInBand(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Puts a band behind the shadows: gives the phone Bluetooth LE, enables the default adapter
     * (named "Stand-in phone" unless it has a name), and makes the device at address a bonded LE
     * device with the given name whose connectGatt leads to this band. Call it in the test (the
     * shadows are reset for each test) before the app looks for the band.
     */
    public static StandInBand install(String name, String address) {
        ShadowPackageManager packageManager =
                Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        if (adapter.getName() == null) {
            adapter.setName("Stand-in phone");
        }
        // getRemoteDevice keeps one device per address, so the app's own look-ups get this one
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        StandInBand band = new StandInBand(device);
        shadowDevice.setGattConnectionInterceptor(band);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        return band;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    // ---- what the band holds (set by the test) ----

    /** The band answers command (group, code) with these bytes from now on; null stops it. */
    public synchronized StandInBand answer(int group, int code, byte[] data) {
        if (data == null) {
            answers.remove(key(group, code));
        } else {
            answers.put(key(group, code), data.clone());
        }
        return this;
    }

    /** answer() with the ASCII bytes of text, as the band reports its versions. */
    public StandInBand answerText(int group, int code, String text) {
        return answer(group, code, text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** Adds one 'M'21 packet per array: the 16-bit type, then the records as given. */
    public synchronized StandInBand addRecords(int type, byte[]... packets) {
        for (byte[] packet : packets) {
            byte[] data = new byte[2 + packet.length];
            data[0] = (byte) type;
            data[1] = (byte) (type >> 8);
            System.arraycopy(packet, 0, data, 2, packet.length);
            records.add(data);
        }
        return this;
    }

    /** The protocol version the band reports for '@'02 (2 is the one the app accepts). */
    public synchronized StandInBand setProtocolVersion(int version) {
        protocolVersion = version;
        return this;
    }

    /** The user the band is bound to (null: not bound); 'V'01 sets it, 'V'04 clears it. */
    public synchronized StandInBand setBoundUser(String user) {
        boundUser = user;
        return this;
    }

    public synchronized String getBoundUser() {
        return boundUser;
    }

    /** The text the band sends after the result byte of a bind. */
    public synchronized StandInBand setCuref(String text) {
        curef = text;
        return this;
    }

    /** The code a login of another user than the bound one gets (2 asks the app to bind). */
    public synchronized StandInBand setLoginRefusal(int code) {
        loginRefusal = code;
        return this;
    }

    public synchronized StandInBand setSpeedAccepted(boolean accepted) {
        speedAccepted = accepted;
        return this;
    }

    public synchronized byte[] getProfile() {
        return profile;
    }

    public synchronized int pendingRecords() {
        return records.size();
    }

    // ---- what the band received and sent ----

    /** Every chunk the phone wrote to FFF1, in order. */
    public synchronized List<byte[]> receivedChunks() {
        return new ArrayList<byte[]>(chunks);
    }

    /** Every whole frame the phone wrote, acks included, in order. */
    public synchronized List<Frame> receivedFrames() {
        return new ArrayList<Frame>(received);
    }

    /** The data of every item (group, code) the phone sent in a command frame, in order. */
    public synchronized List<byte[]> received(int group, int code) {
        List<byte[]> result = new ArrayList<byte[]>();
        for (Frame frame : received) {
            for (Item item : frame.items) {
                if (!frame.ack && item.group == group && item.code == code) {
                    result.add(item.data);
                }
            }
        }
        return result;
    }

    /** Every frame the band notified to the phone, acks included, in order. */
    public synchronized List<Frame> sentFrames() {
        return new ArrayList<Frame>(sent);
    }

    /** Whether the link is up: connected, and the phone has not closed its GATT client. */
    public synchronized boolean isConnected() {
        return connected && !((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed();
    }

    // ---- acts of the band ----

    /** Sends an item the phone did not ask for, e.g. a find-me or camera key. */
    public void send(int group, int code, byte[] data) {
        synchronized (this) {
            reply(group, code, data);
        }
    }

    /** Delivers one advertisement to every LE scan the app has running. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        byte[] name = device.getName().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] record = new byte[2 + name.length];
        record[0] = (byte) (1 + name.length);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** The link drops (out of range): the app's GATT callback gets STATE_DISCONNECTED. */
    public void drop() {
        later(() -> {
            BluetoothGatt current;
            synchronized (StandInBand.this) {
                current = gatt;
            }
            if (current != null) {
                ((ShadowBluetoothGatt) Shadow.extract(current)).notifyDisconnection(device.getAddress());
            }
        });
    }

    /** Waits (5 s at most) until everything the bands have queued has reached the app's callback. */
    public void awaitIdle() {
        for (int i = 0; queued.get() > 0; i++) {
            if (i > 2500) {
                throw new IllegalStateException("stand-in band still busy");
            }
            sleep(2);
        }
    }

    /** Runs task on the band's thread, after what is queued there, as a phone's stack would. */
    private void later(final Runnable task) {
        queued.incrementAndGet();
        air.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "", e);
            } finally {
                queued.decrementAndGet();
            }
        });
    }

    /**
     * Lets the app run until condition holds: advances Robolectric's clock in 100 ms steps (main
     * looper and the timed messages of background loopers) and gives real threads 20 ms each
     * step. Call it on the test thread. Returns whether condition held within maxMillis.
     */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long waited = 0; waited <= maxMillis; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // the clock moves on only once the bands have handed on what they hold (2 s at most)
            // and the app's background loopers have run what is due (200 ms at most), however
            // slowly the machine runs their threads
            for (int i = 0; queued.get() > 0 && i < 1000; i++) {
                sleep(2);
            }
            for (int i = 0; !backgroundIdle() && i < 100; i++) {
                sleep(2);
            }
            ShadowLooper shadowLooper = Shadow.extract(Looper.getMainLooper());
            shadowLooper.idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    private static boolean backgroundIdle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            try {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()
                        && !((ShadowLooper) Shadow.extract(looper)).isIdle()) {
                    return false;
                }
            } catch (NullPointerException e) {
                // a looper Robolectric has not taken up yet (no control service): nothing due there
            }
        }
        return true;
    }

    // ---- the link ----

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_FFF0,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(CHAR_FFF1,
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(CHAR_FFF4,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_2902,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        // Robolectric's GATT keeps only the last written value; every write passes through the
        // callback's onCharacteristicWrite, so the band listens there.
        Tap newTap = new Tap(shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(newTap);
        synchronized (this) {
            gatt = newGatt;
            tap = newTap;
            notifyChar = notify;
        }
        // connectGatt returns before the link comes up, as on a phone
        later(() -> {
            sleep(50);
            shadowGatt.notifyConnection(device.getAddress());
        });
    }

    private synchronized void onLink(boolean up) {
        connected = up;
        notifying = false;
        partial = null;
        syncOutstanding = null;
    }

    private synchronized void onChunk(byte[] chunk) {
        chunks.add(chunk);
        if (!connected) {
            return;
        }
        if (partial == null) {
            if (chunk.length < 4 || (chunk[0] & 0xFF) != 0xBA || (chunk[1] & 0xFF) != 0xAB) {
                Log.w(TAG, "chunk outside a frame dropped: " + Arrays.toString(chunk));
                return;
            }
            partial = new ByteArrayOutputStream();
            partialLength = HEADER_LEN + Math.max(0, u16(chunk, 2) - 8);
        }
        partial.write(chunk, 0, chunk.length);
        if (partial.size() >= partialLength) {
            byte[] bytes = Arrays.copyOf(partial.toByteArray(), partialLength);
            partial = null;
            if (bytes.length >= HEADER_LEN) {
                onFrame(new Frame(bytes));
            }
        }
    }

    private void onFrame(Frame frame) {
        received.add(frame);
        Log.i(TAG, "received " + frame);
        if (frame.ack) {
            return;
        }
        transmit(frame(frame.sid, true, !frame.crcOk, null));
        if (frame.crcOk) {
            for (Item item : frame.items) {
                onItem(item);
            }
        }
    }

    private void onItem(Item item) {
        byte[] held = answers.get(key(item.group, item.code));
        if (held != null) {
            reply(item.group, item.code, held);
        } else if (item.group == '@' && item.code == 0x02) {
            reply('@', 0x02, new byte[] {(byte) protocolVersion, (byte) (protocolVersion >> 8),
                    (byte) (protocolVersion >> 16), (byte) (protocolVersion >> 24)});
        } else if (item.group == 'V' && (item.code == 0x01 || item.code == 0x03)) {
            // a bind, or the quick bind of an NFC pairing ('V'03): same reply
            boundUser = user(item.data);
            byte[] text = curef.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            byte[] data = new byte[1 + text.length];
            System.arraycopy(text, 0, data, 1, text.length);
            reply('V', item.code, data);
        } else if (item.group == 'V' && item.code == 0x02) {
            boolean known = boundUser != null && boundUser.equals(user(item.data));
            reply('V', 0x02, new byte[] {(byte) (known ? 0 : loginRefusal)});
        } else if (item.group == 'V' && item.code == 0x04) {
            boundUser = null;
        } else if (item.group == 0x03 && item.code == 0x01) {
            reply(0x03, 0x02, new byte[] {(byte) (speedAccepted ? 1 : 0)});
        } else if (item.group == 'W' && item.code == 0x05) {
            profile = item.data;
            reply('W', 0x05, profile);
        } else if (item.group == 'M' && item.code == 0x20) {
            syncSent = 0;
            reply('M', 0x20, new byte[] {(byte) records.size(), (byte) (records.size() >> 8)});
            sendNextRecord();
        } else if (item.group == 'M' && item.code == 0x21) {
            // the phone echoes the type of the packet it stored; then the next one goes out
            if (syncOutstanding != null && item.data.length >= 2
                    && item.data[0] == syncOutstanding[0] && item.data[1] == syncOutstanding[1]) {
                records.remove(0);
                syncSent++;
                sendNextRecord();
            }
        }
    }

    private void sendNextRecord() {
        if (records.isEmpty()) {
            syncOutstanding = null;
            reply('M', 0x22, new byte[] {(byte) syncSent, (byte) (syncSent >> 8)});
        } else {
            syncOutstanding = records.get(0);
            reply('M', 0x21, syncOutstanding);
        }
    }

    private void reply(int group, int code, byte[] data) {
        byte[] payload = new byte[6 + data.length];
        payload[2] = (byte) group;
        payload[3] = (byte) code;
        payload[4] = (byte) data.length;
        payload[5] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, payload, 6, data.length);
        sid = (sid + 1) & 0xFFFF;
        transmit(frame(sid, false, false, payload));
    }

    /** Queues a frame for notification on FFF4, in chunks of 20 bytes, on the band's thread. */
    private void transmit(final byte[] bytes) {
        sent.add(new Frame(bytes));
        later(() -> {
            // an answer comes a connection interval after the write at the earliest: by then the
            // phone has handled its write's completion (100 ms at most here)
            for (int i = 0; !backgroundIdle() && i < 50; i++) {
                sleep(2);
            }
            BluetoothGatt target;
            BluetoothGattCallback app;
            BluetoothGattCharacteristic characteristic;
            synchronized (StandInBand.this) {
                if (!connected || !notifying) {
                    Log.w(TAG, "not notifying, frame dropped: " + new Frame(bytes));
                    return;
                }
                target = gatt;
                app = tap.app;
                characteristic = notifyChar;
            }
            for (int i = 0; i < bytes.length; i += CHUNK_LEN) {
                byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK_LEN));
                characteristic.setValue(chunk);
                app.onCharacteristicChanged(target, characteristic, chunk);
            }
        });
    }

    /** A whole frame: header as ble/BleProtocol lays it out, then the payload (null for an ack). */
    public static byte[] frame(int sid, boolean ack, boolean error, byte[] payload) {
        int length = payload == null ? 0 : payload.length;
        byte[] bytes = new byte[HEADER_LEN + length];
        bytes[0] = (byte) 0xBA;
        bytes[1] = (byte) 0xAB;
        put16(bytes, 2, 8 + length);
        put16(bytes, 8, 1);
        bytes[12] = (byte) (ack ? 1 : 0);
        bytes[13] = (byte) (error ? 1 : 0);
        put16(bytes, 14, Crc16.checksum(payload));
        put16(bytes, 16, sid);
        if (length > 0) {
            System.arraycopy(payload, 0, bytes, HEADER_LEN, length);
        }
        return bytes;
    }

    private static String user(byte[] data) {
        int end = 0;
        while (end < Math.min(32, data.length) && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static int key(int group, int code) {
        return (group & 0xFF) << 8 | (code & 0xFF);
    }

    private static int u16(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8;
    }

    private static void put16(byte[] bytes, int at, int value) {
        bytes[at] = (byte) value;
        bytes[at + 1] = (byte) (value >> 8);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Passes every GATT event on to the app's callback. Robolectric's GATT calls back at once, in
     * the caller's thread; a phone's stack calls back later, on its own thread, so the tap hands
     * the events to the band's thread. On the way it notes what the band needs: every chunk
     * written to FFF1 (Robolectric's GATT keeps only the last one), the link state and whether
     * FFF4 notifies. The newer callbacks with a value argument fall back to the ones below.
     */
    private class Tap extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Tap(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onLink(newState == BluetoothProfile.STATE_CONNECTED);
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] chunk = c.getValue() == null ? null : c.getValue().clone();
            // the phone hears its write is done before the band can answer what it wrote
            later(() -> app.onCharacteristicWrite(g, c, status));
            if (CHAR_FFF1.equals(c.getUuid()) && chunk != null) {
                onChunk(chunk);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (DESCRIPTOR_2902.equals(d.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (StandInBand.this) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            later(() -> app.onCharacteristicChanged(g, c));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> app.onDescriptorRead(g, d, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            later(() -> app.onReliableWriteCompleted(g, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            later(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> app.onMtuChanged(g, mtu, status));
        }
    }
}
