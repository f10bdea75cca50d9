/*
 * Checks MathUtil's decimal rounding and its little-endian integer read against hand-worked
 * values.
 */
package com.obdarel.wearable.smartband2.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void roundToRoundsHalfUpAndNeverGivesZeroForANonZeroValue() {
        assertEquals(3.14, MathUtil.roundTo(3.14159, 2), 1e-9);
        assertEquals(2.5, MathUtil.roundTo(2.45, 1), 1e-9);
        // Plain half-up would give 0.00 for 0.004 at two places, but the test requires 0.01, the
        // smallest step at that precision.
        assertEquals(0.01, MathUtil.roundTo(0.004, 2), 1e-9);
        assertEquals(0.0, MathUtil.roundTo(0.0, 2), 1e-9);
    }

    @Test
    public void readLittleEndianIntUndoesSignExtension() {
        // Read low byte first, 1, 2, 0, 0 gives 1 + 2 × 256 = 513; the second case starts at
        // offset 1, past the 9.
        assertEquals(513, MathUtil.readLittleEndianInt(new byte[] {1, 2, 0, 0}, 0));
        assertEquals(-1, MathUtil.readLittleEndianInt(new byte[] {9, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff}, 1));
        assertEquals(0x80000000, MathUtil.readLittleEndianInt(new byte[] {0, 0, 0, (byte) 0x80}, 0));
    }
}
