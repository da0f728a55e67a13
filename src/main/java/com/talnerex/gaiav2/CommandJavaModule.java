/*
 * Builds outgoing GAIA commands and turns incoming packet bytes into React Native events. init
 * picks the transport of the connecting device and creates the shared MainGaiaManager, with this
 * object as its listener. sendCommand wraps a vendor, command and payload in a BLE or BR/EDR
 * packet and hands it to that manager, and sendGAIAPacket writes bytes through the shared
 * Bluetooth service. handleMessage decodes received bytes through the same manager, so init must
 * run before either path is used.
 */
package com.talnerex.gaiav2;

import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.qualcomm.gaiacontrol.gaia.MainGaiaManager;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

import java.util.ArrayList;

public class CommandJavaModule extends BaseJavaModule implements MainGaiaManager.MainGaiaManagerListener {
    public CommandModuleCallback callback;
    private String TAG = "CommandJavaModule";

    public void init() {
        int transport = sharedData.GaiaTransportFromDevice(sharedData.connectingDevice);
        sharedData.gaiaManager = new MainGaiaManager(this, transport);
    }

    public void handleMessage(Message msg) {

        switch (msg.what) {
            // message carrying the raw bytes of a GAIA packet
            case 3: {
                CommandResponse response = new CommandResponse();

                byte[] packetBytes = (byte[]) msg.obj;
                // Relies on the gaiaManager built by init.
                GaiaPacket packet = sharedData.gaiaManager.packetFromBytes(packetBytes);

                int command = packet.getCommand();
                response.vendor = packet.getVendorId();
                response.command = command;

                byte[] payload = packet.getPayload();

                WritableMap responseMap = Arguments.createMap();

                ArrayList<Integer> list = new ArrayList<Integer>();

                for (byte item: payload) {
                    // Java bytes are signed, so masking with 0xFF gives 0..255; a byte of -1
                    // becomes 255 in the JavaScript array.
                    list.add(Integer.valueOf(item) & 0xFF);
                }

                WritableArray writableArray = Arguments.fromList(list);

                responseMap.putInt("commandId", command);
                responseMap.putArray("payload", writableArray);

                sharedData.sendEvent("receiveCommand", responseMap);

                break;

            }
        }

    }

    public void sendCommand(int vendor, int commandID, byte[] payload) {
        // With no target device nothing is sent and no error is reported.
        if (sharedData.connectingDevice == null) {
            return;
        }

        GaiaPacket packet;

        int transport = sharedData.GaiaTransportFromDevice(sharedData.connectingDevice);
        // Transport 0 means an LE device; any other value, including -1 for an unknown type,
        // builds a BR/EDR packet.
        if (transport == 0) {
            packet = new GaiaPacketBLE(vendor, commandID, payload);
        } else {
            packet = new GaiaPacketBREDR(vendor, commandID, payload);
        }

        sharedData.gaiaManager.createRequest(packet);
    }

    public boolean sendGAIAPacket(byte[] packet) {
        // Returns false when no Bluetooth service is bound, without trying to send.
        Boolean sended = sharedData.bluetoothService != null && sharedData.bluetoothService.sendGAIAPacket(packet);
        Log.i(TAG, "sendGAIAPacket: " + sended);

        if (!sended) {
            Log.i(TAG, "sendGAIAPacket: " + sharedData.bluetoothService);
        }

        return sended;
    }

    /**
     * These listener callbacks only log their values or ignore them.
     */
    public void onFeatureSupported(int vendor) {
        Log.i(TAG, "onFeatureSupported: " + vendor);
    }

    public void onInformationNotSupported(int vendor) {
        Log.i(TAG, "onInformationNotSupported: " + vendor);
    }

    public void onChargerConnected(boolean connected) {

    }

    public void onGetBatteryLevel(int level) {
        Log.i(TAG, "onGetBatteryLevel: " + level);
    }

    public void onGetAPIVersion(int major, int minor, int patch) {
    }

    public void onGetLedControl(boolean status) {
    }

    public void onGetRSSILevel(int level) {
        Log.i(TAG, "onGetRSSILevel: " + level);
    }

    public void receivedPacket(GaiaPacket packet) {
        Log.i(TAG, "receivedPacket: " + packet);
    }

    /**
     * Defaults of -1 mark fields not filled from a packet; success starts at 0.
     */
    public class CommandResponse{
        public WritableMap response;
        public int command;
        public int vendor;
        public int payload_0;
        public int payload_1;
        public int success;

        public CommandResponse() {
            this.command = -1;
            this.vendor = -1;
            this.payload_0 = -1;
            this.payload_1 = -1;
            this.success = 0;
        }
    }

    public interface CommandModuleCallback {
        void receiveCommandResponse(CommandResponse response);
    }
}
