// Stand-in for the Qualcomm GAIA library (not served by any registry): a GAIA packet as carried
// over BLE: vendor id, command id, payload.
package com.qualcomm.libraries.gaia.packets;

import java.util.Arrays;

public class GaiaPacketBLE extends GaiaPacket {
    private static final int HEADER = 4;

    public GaiaPacketBLE(int vendor, int command, byte[] payload) {
        super(vendor, command, payload);
    }

    /** Parses a packet; IllegalArgumentException when the bytes are too short to be one. */
    public GaiaPacketBLE(byte[] bytes) {
        super(word(check(bytes), 0), word(bytes, 2), Arrays.copyOfRange(bytes, HEADER, bytes.length));
    }

    private static byte[] check(byte[] bytes) {
        if (bytes.length < HEADER) {
            throw new IllegalArgumentException("Not a GAIA BLE packet");
        }
        return bytes;
    }

    @Override
    public byte[] getBytes() {
        return write(new byte[HEADER + getPayload().length], 0);
    }
}
