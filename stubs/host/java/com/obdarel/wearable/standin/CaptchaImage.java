package com.obdarel.wearable.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Test-side helper of the stand-in cloud server (CloudServer): draws a captcha code (digits) as
 * seven-segment figures and encodes the picture as a grey-scale PNG, with the JDK alone (no AWT,
 * no fonts).
 */
final class CaptchaImage {
    private static final int DIGIT_W = 16;
    private static final int DIGIT_H = 28;
    private static final int GAP = 6;
    private static final int MARGIN = 6;
    private static final int STROKE = 3;

    // segments a b c d e f g for 0-9
    private static final String[] SEGMENTS = {
        "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"
    };

    private CaptchaImage() {
    }

    static byte[] png(String code) {
        int width = MARGIN * 2 + code.length() * (DIGIT_W + GAP) - GAP;
        int height = MARGIN * 2 + DIGIT_H;
        byte[][] pixels = new byte[height][width];
        for (byte[] row : pixels) {
            java.util.Arrays.fill(row, (byte) 0xff);
        }
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c < '0' || c > '9') {
                continue;
            }
            int x0 = MARGIN + i * (DIGIT_W + GAP);
            String segs = SEGMENTS[c - '0'];
            int mid = MARGIN + DIGIT_H / 2;
            for (char s : segs.toCharArray()) {
                switch (s) {
                    case 'a': fill(pixels, x0, MARGIN, DIGIT_W, STROKE); break;
                    case 'b': fill(pixels, x0 + DIGIT_W - STROKE, MARGIN, STROKE, DIGIT_H / 2); break;
                    case 'c': fill(pixels, x0 + DIGIT_W - STROKE, mid, STROKE, DIGIT_H / 2); break;
                    case 'd': fill(pixels, x0, MARGIN + DIGIT_H - STROKE, DIGIT_W, STROKE); break;
                    case 'e': fill(pixels, x0, mid, STROKE, DIGIT_H / 2); break;
                    case 'f': fill(pixels, x0, MARGIN, STROKE, DIGIT_H / 2); break;
                    case 'g': fill(pixels, x0, mid - STROKE / 2, DIGIT_W, STROKE); break;
                    default: break;
                }
            }
        }
        return encode(pixels, width, height);
    }

    private static void fill(byte[][] pixels, int x, int y, int w, int h) {
        for (int j = y; j < y + h && j < pixels.length; j++) {
            for (int i = x; i < x + w && i < pixels[j].length; i++) {
                pixels[j][i] = 0;
            }
        }
    }

    private static byte[] encode(byte[][] pixels, int width, int height) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            for (byte[] row : pixels) {
                deflater.write(0); // filter: none
                deflater.write(row);
            }
            deflater.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.writeByte(8); // bit depth
            h.writeByte(0); // grey scale
            h.writeByte(0);
            h.writeByte(0);
            h.writeByte(0);
            chunk(data, "IHDR", header.toByteArray());
            chunk(data, "IDAT", raw.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.writeInt(body.length);
        out.write(typeBytes);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }
}
