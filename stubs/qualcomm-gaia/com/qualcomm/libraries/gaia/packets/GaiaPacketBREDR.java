// Stand-in for the Qualcomm GAIA library (not served by any registry): a GAIA packet framed for
// BR/EDR: start of frame 0xFF, version 0x01, flags, payload length, vendor id, command id, payload.
package com.qualcomm.libraries.gaia.packets;

import java.util.Arrays;

public class GaiaPacketBREDR extends GaiaPacket {
    private static final int SOF = 0xFF, VERSION = 0x01, HEADER = 8;

    public GaiaPacketBREDR(int vendor, int command, byte[] payload) {
        super(vendor, command, payload);
    }

    /** Parses a frame; IllegalArgumentException when the bytes are not one. */
    public GaiaPacketBREDR(byte[] bytes) {
        super(word(check(bytes), 4), word(bytes, 6), Arrays.copyOfRange(bytes, HEADER, HEADER + (bytes[3] & 0xFF)));
    }

    private static byte[] check(byte[] bytes) {
        if (bytes.length < HEADER || (bytes[0] & 0xFF) != SOF || bytes[1] != VERSION
                || bytes.length < HEADER + (bytes[3] & 0xFF)) {
            throw new IllegalArgumentException("Not a GAIA BR/EDR frame");
        }
        return bytes;
    }

    @Override
    public byte[] getBytes() {
        int length = getPayload().length;
        if (length > 0xFF) {
            throw new IllegalArgumentException("GAIA payload longer than 255 bytes");
        }
        byte[] bytes = new byte[HEADER + length];
        bytes[0] = (byte) SOF;
        bytes[1] = VERSION;
        bytes[3] = (byte) length;
        return write(bytes, 4);
    }
}
