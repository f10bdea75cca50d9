package com.obdarel.wearable.smartband2.ble;

/**
 * The CRC-16 of a frame's payload (BleProtocol writes it into bytes 14-15 and checks it on
 * receive): reflected polynomial 0xA001 (0x8005), initial value 0, no final xor. A null or empty
 * payload gives 0, which is what BleProtocol.verifyCrc expects of a frame with no payload.
 */
public class Crc16 {

    public static int checksum(byte[] data) {
        if (data == null) {
            return 0;
        }
        return checksum(data, 0, data.length);
    }

    public static int checksum(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF);
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }
}
