// Stand-in for the Qualcomm GAIA library (not served by any registry): a GAIA packet, that is a
// vendor id, a command id and a payload, framed by its transport's subclass.
package com.qualcomm.libraries.gaia.packets;

public abstract class GaiaPacket {
    private final int vendorId;
    private final int command;
    private final byte[] payload;

    GaiaPacket(int vendorId, int command, byte[] payload) {
        this.vendorId = vendorId;
        this.command = command;
        this.payload = payload;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** The packet as sent over its transport. */
    public abstract byte[] getBytes();

    /** Big-endian 16-bit value at index. */
    static int word(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) << 8 | bytes[index + 1] & 0xFF;
    }

    /** Writes vendor id, command id and payload from index on. */
    byte[] write(byte[] bytes, int index) {
        bytes[index] = (byte) (vendorId >> 8);
        bytes[index + 1] = (byte) vendorId;
        bytes[index + 2] = (byte) (command >> 8);
        bytes[index + 3] = (byte) command;
        System.arraycopy(payload, 0, bytes, index + 4, payload.length);
        return bytes;
    }
}
