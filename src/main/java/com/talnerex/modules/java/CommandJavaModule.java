/*
 * Converts commands from the React side into GAIA packets and device replies into React events.
 * init builds a MainGaiaManager for the connecting device's transport and stores it in shared
 * data; resetDevice, handleMessage and sendCommand all use that manager, so init must come first.
 * sendCommand wraps vendor, command and payload in a BLE packet for transport 0, or a BR/EDR
 * packet otherwise, and passes it to the manager. The manager writes bytes back through
 * sendGAIAPacket, which goes through the shared Bluetooth service. Incoming data messages are
 * parsed and sent to JavaScript as a "receiveCommand" event.
 */
package com.talnerex.modules.java;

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
import java.util.List;

public class CommandJavaModule extends BaseJavaModule implements MainGaiaManager.MainGaiaManagerListener {

  private String TAG = "CommandJavaModule";

  public interface CommandModuleCallback {
    void receiveCommandResponse(CommandResponse response);
  }

  public CommandModuleCallback callback;

  public void init() {
    // Uses the transport of the device chosen at connect time, so the manager matches the service
    // bound for it.
    int transport = sharedData.GaiaTransportFromDevice(sharedData.connectingDevice);
    sharedData.gaiaManager = new MainGaiaManager(this, transport);
  }

  public void resetDevice() {
    sharedData.gaiaManager.reset();
  }

  public void handleMessage(Message msg) {
    // Only message code 3 is handled; every other code is ignored.
    switch (msg.what) {
      // Data read from the device
      case 3:
        byte[] rawPacket = (byte[]) msg.obj;

        // Get the command from the packet.
        GaiaPacket packet = sharedData.gaiaManager.packetFromBytes(rawPacket);
        int command = packet.getCommand();

        CommandResponse response = new CommandResponse();

        response.vendor = packet.getVendorId();
        response.command = command;

        // Get the payload
        byte[] partial_payload = packet.getPayload();

        // Create and return a WritableMap
        WritableMap payload = Arguments.createMap();

        // Convert the byte array to a list of ints
        List<Integer> values = new ArrayList<>();
        for (byte b : partial_payload) {
          // Java bytes are signed, so masking gives the unsigned value: byte 0xF0 is -16, and -16
          // & 0xFF is 240.
          values.add(Integer.valueOf(b) & 0xFF);
        }

        WritableArray jsPayload = Arguments.fromList(values);

        payload.putInt("commandId", command);
        payload.putArray("payload", jsPayload);

        // Pass payload on to the react application
        sharedData.sendEvent("receiveCommand", payload);

        break;
    }
  }

  public void sendCommand(int vendorId, int command, byte[] payload) {
    // Returning early also avoids looking up a transport for a null device.
    if (sharedData.connectingDevice == null) return;

    GaiaPacket packet;
    int transport = sharedData.GaiaTransportFromDevice(sharedData.connectingDevice);

    // Determine which packet to use based upon which gaiaTransport is used.
    if (transport == 0) {
      packet = new GaiaPacketBLE(vendorId, command, payload);
    } else {
      packet = new GaiaPacketBREDR(vendorId, command, payload);
    }
    
    sharedData.gaiaManager.createRequest(packet);
  }

  // GAIA LIBRARY CALLBACKS -----------------------------------------------------------------

  @Override
  public boolean sendGAIAPacket(byte[] data) {
    // Short-circuits to false without a call when no service is bound.
    Boolean result = sharedData.bluetoothService != null && sharedData.bluetoothService.sendGAIAPacket(data);
    Log.i(TAG, "sendGAIAPacket: " + result);
    if (!result) {
      // The second log shows the service reference, which is null when the failure comes from
      // there being no bound service.
      Log.i(TAG, "sendGAIAPacket: " + sharedData.bluetoothService);
    }

    return result;
  }

  @Override
  public void onChargerConnected(boolean connected) {

  }

  @Override
  public void onGetRSSILevel(int level) {
    Log.i(TAG, "onGetRSSILevel: " +level);
  }

  @Override
  public void onGetLedControl(boolean enable) {

  }

  @Override
  public void onGetBatteryLevel(int level) {
    Log.i(TAG, "onGetBatteryLevel: " +level);
  }

  @Override
  public void onGetAPIVersion(int major, int minor, int patch) {

  }

  @Override
  public void onInformationNotSupported(int command) {
    Log.i(TAG, "onInformationNotSupported: " + command);
  }

  @Override
  public void onFeatureSupported(int feature) {
    Log.i(TAG, "onFeatureSupported: " + feature);
  }

  public void receivedPacket(GaiaPacket packet) {
    Log.i(TAG, "receivedPacket: " + packet);
  }

  // Inner Classes -----------------------------------------------------------------

  public class CommandResponse {
    /**
     * -1 marks fields that were never set from a packet.
     */
    public int command = -1;
    public int vendor = -1;
    public int payload_0 = -1;
    public int payload_1 = -1;
    public int success = 0;

    public WritableMap response;
  }
}
