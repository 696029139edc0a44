// Stand-in for Huawei HMS HEX utility (not served by any registry): hex-encodes bytes for logging and parsing.
package com.huawei.hms.utils;

public final class HEX {
    private static final char[] LOWER = "0123456789abcdef".toCharArray();
    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

    private HEX() {
    }

    /** Two hex digits per byte, in array order; lower case when toLowerCase is true. */
    public static String encodeHexString(byte[] data, boolean toLowerCase) {
        char[] digits = toLowerCase ? LOWER : UPPER;
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            out[2 * i] = digits[b >>> 4];
            out[2 * i + 1] = digits[b & 0x0F];
        }
        return new String(out);
    }
}
