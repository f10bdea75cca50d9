/*
 * Two static numeric helpers: one rounds to a number of decimals without letting a non-zero value
 * round to zero, and one builds an int from four little-endian bytes.
 */
package com.obdarel.wearable.smartband2.util;

public class MathUtil {
    public static double roundTo(double num, int digits) {
        int factor = (int) Math.pow(10, digits);
        double floorNum = Math.round(num * factor);
        double minDiff = Math.pow(0.1, digits);
        double result = floorNum / factor;
        // Example: roundTo(0.004, 2) rounds 0.4 to 0, giving 0.0. Because the input was non-zero,
        // the result becomes 0.01 with the input's sign.
        if (num != 0.0 && Math.abs(result) < minDiff) {
            result = Math.copySign(minDiff, num);
        }
        return result;
    }

    /**
     * bytes to int (little endian)
     */
    public static int readLittleEndianInt(byte[] bs, int start) {
        int result = 0;
        // bs[start..start+3] must exist. For example, {0x01,0x02,0x03,0x04} gives 0x04030201;
        // masking stops sign extension of each byte.
        result = bs[start] & 0x000000ff | bs[start + 1] << 8 & 0x0000ff00;
        result = result | bs[start + 2] << 16 & 0x00ff0000 | bs[start + 3] << 24 & 0xff000000;
        return result;
    }
}
