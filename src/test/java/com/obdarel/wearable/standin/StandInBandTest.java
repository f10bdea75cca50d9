package com.obdarel.wearable.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.obdarel.wearable.smartband2.ble.Crc16;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Drives the stand-in band with raw frames, as a phone would, without the app's link code. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class StandInBandTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private StandInBand band;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic write;
    private final Phone phone = new Phone();

    /** The phone's end: reassembles the band's notifications into frames by their length. */
    static class Phone extends BluetoothGattCallback {
        final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
        volatile int state = -1;
        private ByteArrayOutputStream partial;
        private int expected;

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            state = newState;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] chunk = c.getValue();
            if (partial == null) {
                partial = new ByteArrayOutputStream();
                expected = 18 + Math.max(0, ((chunk[2] & 0xFF) | (chunk[3] & 0xFF) << 8) - 8);
            }
            partial.write(chunk, 0, chunk.length);
            if (partial.size() >= expected) {
                frames.add(partial.toByteArray());
                partial = null;
            }
        }
    }

    @Before
    public void connect() {
        band = StandInBand.install("SMARTBAND2", ADDRESS);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        gatt = device.connectGatt(RuntimeEnvironment.getApplication(), false, phone);
        band.awaitIdle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, phone.state);
        assertTrue(gatt.discoverServices());
        write = gatt.getService(StandInBand.SERVICE_FFF0).getCharacteristic(StandInBand.CHAR_FFF1);
        BluetoothGattCharacteristic notify =
                gatt.getService(StandInBand.SERVICE_FFF0).getCharacteristic(StandInBand.CHAR_FFF4);
        assertNotNull(write);
        assertTrue(gatt.setCharacteristicNotification(notify, true));
        BluetoothGattDescriptor cccd = notify.getDescriptor(StandInBand.DESCRIPTOR_2902);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertTrue(gatt.writeDescriptor(cccd));
    }

    @Test
    public void adapterIsEnabledAndTheBandIsBonded() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        assertNotNull(adapter.getName());
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        BluetoothDevice bonded = adapter.getBondedDevices().iterator().next();
        assertEquals("SMARTBAND2", bonded.getName());
        assertEquals(ADDRESS, bonded.getAddress());
    }

    @Test
    public void versionIsAckedAndAnsweredFromManyChunks() {
        send(frame(7, false, command('@', 0x02, new byte[] {2, 0, 0, 0})));
        assertEquals(2, band.receivedChunks().size());
        assertEquals(1, band.receivedFrames().size());
        assertEquals(2, phone.frames.size());
        assertAck(phone.frames.get(0), 7, false);
        assertItem(phone.frames.get(1), '@', 0x02, new byte[] {2, 0, 0, 0});
    }

    @Test
    public void badCrcGetsAnErrorAckAndNoAnswer() {
        byte[] bad = frame(9, false, command('@', 0x02, new byte[] {2, 0, 0, 0}));
        bad[14] ^= 0x55;
        send(bad);
        assertEquals(1, phone.frames.size());
        assertAck(phone.frames.get(0), 9, true);
        assertFalse(band.receivedFrames().get(0).crcOk);
    }

    @Test
    public void loginSucceedsOnlyAfterBind() {
        send(frame(1, false, command('V', 0x02, auth("alice", 33))));
        assertItem(phone.frames.get(1), 'V', 0x02, new byte[] {2});
        band.setCuref("CU1");
        send(frame(2, false, command('V', 0x01, auth("alice", 65))));
        assertItem(phone.frames.get(3), 'V', 0x01, new byte[] {0, 'C', 'U', '1'});
        assertEquals("alice", band.getBoundUser());
        send(frame(3, false, command('V', 0x02, auth("alice", 33))));
        assertItem(phone.frames.get(5), 'V', 0x02, new byte[] {0});
    }

    @Test
    public void answersComeFromTheTestAndOtherCommandsAreOnlyAcked() {
        band.answer('W', 0x08, new byte[] {3});
        send(frame(4, false, command('W', 0x08, null)));
        assertItem(phone.frames.get(1), 'W', 0x08, new byte[] {3});
        send(frame(5, false, command('W', 0x72, null)));
        assertEquals(3, phone.frames.size());
        assertAck(phone.frames.get(2), 5, false);
        send(frame(6, true, null));
        assertEquals("an ack from the phone is not acked", 3, phone.frames.size());
        assertEquals(1, band.received('W', 0x72).size());
    }

    @Test
    public void syncSendsEachRecordPacketAfterTheEcho() {
        band.addRecords(0, new byte[] {1, 2, 3}, new byte[] {4, 5});
        send(frame(10, false, command('M', 0x20, new byte[] {0, 0})));
        assertEquals(3, phone.frames.size());
        assertItem(phone.frames.get(1), 'M', 0x20, new byte[] {2, 0});
        assertItem(phone.frames.get(2), 'M', 0x21, new byte[] {0, 0, 1, 2, 3});
        send(frame(11, false, command('M', 0x21, new byte[] {0, 0})));
        assertItem(phone.frames.get(4), 'M', 0x21, new byte[] {0, 0, 4, 5});
        send(frame(12, false, command('M', 0x21, new byte[] {0, 0})));
        assertItem(phone.frames.get(6), 'M', 0x22, new byte[] {2, 0});
        assertEquals(0, band.pendingRecords());
    }

    @Test
    public void advertisesToScansAndComesBackAfterADrop() {
        final List<BluetoothDevice> seen = new CopyOnWriteArrayList<BluetoothDevice>();
        BluetoothAdapter.LeScanCallback scan = (device, rssi, record) -> seen.add(device);
        assertTrue(BluetoothAdapter.getDefaultAdapter().startLeScan(scan));
        band.advertise(-50);
        assertEquals("SMARTBAND2", seen.get(0).getName());

        band.drop();
        assertTrue(StandInBand.runUntil(() -> phone.state == BluetoothProfile.STATE_DISCONNECTED, 1000));
        assertFalse(band.isConnected());
        assertTrue(gatt.connect());
        band.awaitIdle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, phone.state);
        BluetoothGattDescriptor cccd = gatt.getService(StandInBand.SERVICE_FFF0)
                .getCharacteristic(StandInBand.CHAR_FFF4).getDescriptor(StandInBand.DESCRIPTOR_2902);
        assertTrue(gatt.writeDescriptor(cccd));
        send(frame(20, false, command('@', 0x02, new byte[] {2, 0, 0, 0})));
        assertItem(phone.frames.get(1), '@', 0x02, new byte[] {2, 0, 0, 0});
    }

    private void send(byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            write.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            assertTrue(gatt.writeCharacteristic(write));
        }
        band.awaitIdle();
    }

    private static byte[] auth(String user, int length) {
        byte[] data = new byte[length];
        System.arraycopy(user.getBytes(), 0, data, 0, user.length());
        data[length - 1] = 1;
        return data;
    }

    /** Payload of one command: two zero bytes, the group, then the item. */
    private static byte[] command(int group, int code, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] payload = new byte[6 + n];
        payload[2] = (byte) group;
        payload[3] = (byte) code;
        payload[4] = (byte) n;
        payload[5] = (byte) (n >> 8);
        if (n > 0) {
            System.arraycopy(data, 0, payload, 6, n);
        }
        return payload;
    }

    /** A frame laid out as the app's BleProtocol.buildFrame does. */
    private static byte[] frame(int sid, boolean ack, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        byte[] f = new byte[18 + n];
        f[0] = (byte) 0xBA;
        f[1] = (byte) 0xAB;
        f[2] = (byte) (8 + n);
        f[3] = (byte) ((8 + n) >> 8);
        f[8] = 1;
        f[12] = (byte) (ack ? 1 : 0);
        int crc = Crc16.checksum(payload);
        f[14] = (byte) crc;
        f[15] = (byte) (crc >> 8);
        f[16] = (byte) sid;
        f[17] = (byte) (sid >> 8);
        if (n > 0) {
            System.arraycopy(payload, 0, f, 18, n);
        }
        return f;
    }

    private static void assertAck(byte[] f, int sid, boolean error) {
        assertEquals(18, f.length);
        assertEquals(1, f[12]);
        assertEquals(error ? 1 : 0, f[13]);
        assertEquals(sid, (f[16] & 0xFF) | (f[17] & 0xFF) << 8);
    }

    private static void assertItem(byte[] f, int group, int code, byte[] data) {
        byte[] payload = Arrays.copyOfRange(f, 18, f.length);
        assertEquals(0, f[12]);
        assertEquals("length field", 8 + payload.length, (f[2] & 0xFF) | (f[3] & 0xFF) << 8);
        assertEquals("crc", Crc16.checksum(payload), (f[14] & 0xFF) | (f[15] & 0xFF) << 8);
        assertEquals(group, payload[2] & 0xFF);
        assertEquals(code, payload[3] & 0xFF);
        assertEquals(data.length, (payload[4] & 0xFF) | (payload[5] & 0xFF) << 8);
        assertArrayEquals(data, Arrays.copyOfRange(payload, 6, payload.length));
    }
}
