/*
 * Encrypts text by XOR-ing its bytes with a repeating constant key and returning lowercase hex,
 * and decrypts that hex back to a string. encrypt(String) turns the text into hex first. decrypt
 * feeds the already-hex input through the same private XOR pass and decodes the resulting bytes as
 * UTF-8. XOR with the same key undoes itself, so decrypt recovers the text plus any trailing
 * padding spaces.
 */
package com.evlavo.deviceutils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class CryptographyClass {
    private static final String KEY = "84566";

    private static String toHex(String txt) {
        // BigInteger with signum 1 treats the bytes as one unsigned number, so "abc" becomes
        // "616263"; getBytes uses the platform default charset.
        return String.format("%x", new BigInteger(1, txt.getBytes()));
    }

    public static String encrypt(String txt) {
        return encrypt(txt, true);
    }

    private static String encrypt(String txt, boolean toHex) {
        if (toHex)
            txt = toHex(txt);

        // The five key characters become ten hex digits, so text is handled in blocks of five
        // bytes.
        String key = toHex(KEY);

        // Pad with hex-encoded spaces until the text is a multiple of the key length
        while (txt.length() % key.length() != 0)
            txt = txt + "20";

        // XOR every byte of the text with the matching byte of the key
        StringBuilder res = new StringBuilder();
        int ki = 0;
        for (int ti = 0; ti < txt.length(); ) {
            for (ki = 0; ki < key.length(); ) {
                // The inner loop also advances ti, so each pass of the outer loop consumes one
                // key-length block; for example 0x61 ('a') XOR 0x38 ('8') gives 0x59.
                int tmp = Integer.valueOf(txt.substring(ti, ti += 2), 16) ^ Integer.valueOf(key.substring(ki, ki += 2), 16);
                res.append(String.format("%02x", tmp));
            }
        }
        return res.toString();
    }

    public static String decrypt(String txt) throws UnsupportedEncodingException {
        txt = encrypt(txt, false);
        byte[] converted = new byte[txt.length() / 2];
        for (int ti = 0; ti < txt.length(); ) {
            int tmp = Integer.valueOf(txt.substring(ti, ti += 2), 16);
            // ti has already moved past the pair, so (ti - 2) / 2 is the byte index of the pair
            // just read.
            converted[(ti - 2) / 2] = (byte) tmp;
        }
        return new String(converted, "UTF-8");
    }
}
