package com.lannofen.blelib;

/**
 * Turns the hex text of a frame into the bytes sent over BLE, and received bytes back into hex.
 */
public class TransUtils {

    /**
     * "AA0B" gives {0xAA, 0x0B}. Each pair of characters is one byte; an odd last character is
     * dropped.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The first len bytes of b as upper-case hex, two characters a byte: {0xF6, 0x01} gives
     * "F601".
     */
    public static String Bytes2Hex(byte[] b, int len) {
        StringBuilder hex = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            hex.append(String.format("%02X", b[i] & 0xFF));
        }
        return hex.toString();
    }
}
