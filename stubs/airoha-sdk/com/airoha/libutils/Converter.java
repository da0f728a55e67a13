// Stand-in for the Airoha SDK (not served by any registry): byte helpers.
package com.airoha.libutils;

public class Converter {
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
