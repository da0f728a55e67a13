// Stand-in for the Qualcomm GAIA library (not served by any registry): sends GAIA requests through
// its listener and parses packets with its transport's framing.
package com.qualcomm.gaiacontrol.gaia;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

public class MainGaiaManager {
    /** Transport codes: 0 for BLE, anything else BR/EDR. */
    public static final int TRANSPORT_BLE = 0;

    private final MainGaiaManagerListener listener;
    private final int transport;

    public MainGaiaManager(MainGaiaManagerListener listener, int transport) {
        this.listener = listener;
        this.transport = transport;
    }

    public void createRequest(GaiaPacket packet) {
        listener.sendGAIAPacket(packet.getBytes());
    }

    public GaiaPacket packetFromBytes(byte[] bytes) {
        return transport == TRANSPORT_BLE ? new GaiaPacketBLE(bytes) : new GaiaPacketBREDR(bytes);
    }

    public interface MainGaiaManagerListener {
        /** Sends a packet's bytes to the device; false when it could not be sent. */
        boolean sendGAIAPacket(byte[] packet);
    }
}
