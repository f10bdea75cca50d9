/*
 * Small string helpers: trimming spaces, replacing four HTML entities, escaping double quotes,
 * hex-encoding bytes and converting dp to pixels with display metrics cached on first use.
 */
package com.obdarel.wearable.smartband2.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.obdarel.wearable.smartband2.WearableApplication;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    /**
     * Filled on the first dpToPx call from the application context and reused afterwards.
     */
    private static DisplayMetrics displayMetrics = null;

    /**
     * Removes only the U+0020 space, not tabs or newlines. Trailing spaces are stripped by
     * reversing the string and matching at its start; leading spaces are stripped afterwards. The
     * pattern can match zero characters, so lookingAt succeeds even with no spaces. "  ab "
     * becomes "ab", and an all-space string becomes "".
     */
    public static String trimSpaces(String str) {
        String destStr = str;
        if (str == null || str.length() == 0) {
            return destStr;
        }

        final Pattern pattern = Pattern.compile("[ ]*+", Pattern.CASE_INSENSITIVE);
        StringBuffer reverse = new StringBuffer(str).reverse();
        Matcher matcher = pattern.matcher(reverse);
        if (matcher.lookingAt()) {
            int end = matcher.end();
            String substring = reverse.substring(end);
            StringBuffer backReverse = new StringBuffer(substring).reverse();
            destStr = backReverse.toString();
        }
        matcher = pattern.matcher(destStr);
        if (matcher.lookingAt()) {
            int end = matcher.end();
            String substring = destStr.substring(end);
            destStr = substring;
        }
        return destStr;
    }

    /**
     * Handles only these four entities; numeric or other named entities are left as they are.
     */
    public static String unescapeHtml(String str) {
        String destStr = str;
        if (str == null || str.length() == 0) {
            return destStr;
        }
        destStr = destStr.replaceAll("&amp;", "&");
        destStr = destStr.replaceAll("&lt;", "<");
        destStr = destStr.replaceAll("&gt;", ">");
        destStr = destStr.replaceAll("&quot;", "\"");
        return destStr;
    }

    public static String escapeQuotes(String str) {
        String destStr = str;
        if (str == null || str.length() == 0) {
            return destStr;
        }
        // The regex matches a double quote, and the replacement writes a backslash before it, so
        // a"b becomes a\"b.
        destStr = str.replaceAll("\\\"", "\\\\\"");
        Logger.debug("StringUtil", "destStream : " + destStr);
        return destStr;
    }

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte with no separators, so {0x0A, (byte)0xFF} gives
     * "0AFF". Masking with 0xFF stops negative bytes from sign-extending. length must not exceed
     * data.length.
     */
    public static String toHexString(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < length; ++i) {
            sb.append(hexDigits[(int) (data[i] & 0xFF) >> 4]);
            sb.append(hexDigits[(int) (data[i] & 0x0F)]);
        }
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    /**
     * Scales by the screen density, so 10 dp at density 2.0 returns 20.0. The raw dp value is
     * returned if the metrics are unavailable.
     */
    public static float dpToPx(int dp) {
        if (displayMetrics == null) {
            displayMetrics = WearableApplication.getInstance().getApplicationContext().getResources()
                    .getDisplayMetrics();
        }

        if (displayMetrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    displayMetrics);
        } else {
            return dp;
        }
    }
}
