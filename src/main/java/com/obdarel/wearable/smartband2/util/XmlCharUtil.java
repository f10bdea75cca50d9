package com.obdarel.wearable.smartband2.util;

public class XmlCharUtil {
    
    /**
     * Returns true for characters outside the XML 1.0 character range,
     * except for the NUL character.
     */
    public static boolean isInvalidXmlChar(char ch) {
        // Returns false for NUL, tab, LF and CR. A char never exceeds 0xFFFF, so the last range
        // test is always true.
        return (ch != 0x0) &&
               (ch != 0x9) &&
               (ch != 0xA) &&
               (ch != 0xD) &&
               ((ch < 0x20) || (ch > 0xDFFF)) &&
               ((ch < 0xE000) || (ch > 0xFFFD)) &&
               ((ch < 0x10000) || (ch > 0x10FFFF));
    }
}
