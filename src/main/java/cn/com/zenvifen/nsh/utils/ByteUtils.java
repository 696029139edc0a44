/*
 * Decodes a zero-terminated string from part of a byte array with a named charset, returning an
 * empty string for any unusable input.
 */
package cn.com.zenvifen.nsh.utils;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    public static String readString(byte[] data, int start, int end, String charsetName) {
        if (data == null || start < 0 || start >= end || end > data.length) {
            return "";
        }
        int stringEnd = start;
        // Stops at the first 0 byte, so {'A','B',0,'C'} over [0,4) decodes only "AB".
        while (stringEnd < end && data[stringEnd] != 0) {
            stringEnd++;
        }
        if (stringEnd <= start) {
            return "";
        }

        try {
            return new String(data, start, stringEnd - start, charsetName);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
