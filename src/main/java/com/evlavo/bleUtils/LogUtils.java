/*
 * Turns byte arrays into comma-separated two-digit hex text, either returned as a string or
 * written to the Android debug log.
 */
package com.evlavo.bleUtils;

import android.util.Log;

/**
 * Logs byte arrays as comma-separated hex, e.g. {0x35, 0x0a} gives "35,0a".
 */
public class LogUtils {

    public static void logByteArray(String tag, byte[] data) {
        Log.d(tag, stringByteArray(data));
    }

    public static String stringByteArray(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(",");
            // For a byte argument %02x prints the unsigned 8-bit value, so -1 gives ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
