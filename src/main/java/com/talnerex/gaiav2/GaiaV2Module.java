/*
 * Exposes the GAIA features to JavaScript as the GaiaV2Module native module. Each @ReactMethod
 * forwards to a single JavaModule. The callback set in the constructor turns JavaModule's upgrade
 * and connection notifications into device events sent through shared data. A connect call keeps
 * its JavaScript callback until the next connection-state change, which invokes it once; later
 * disconnections are reported as deviceDisconnected events.
 */
package com.talnerex.gaiav2;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.util.Hashtable;

public class GaiaV2Module extends ReactContextBaseJavaModule {
  private String TAG = "GaiaV2Module";
  /**
   * Pending per-command JavaScript callbacks keyed by callbackKeyWithCommand; each entry is used
   * once and then removed.
   */
  private Hashtable<String, Callback> callbacks =  new Hashtable<String, Callback>();
  private JavaModule javaModule;
  public SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();
  private Callback deviceConnectionCallback;

  public GaiaV2Module(ReactApplicationContext reactContext) {
    super(reactContext);

    this.javaModule = new JavaModule();

    this.javaModule.callback = new JavaModule.JavaModuleCallback() {

      public void upgradeProgressChanged(double percentage, long timeRemainingSeconds) {
        WritableMap params = Arguments.createMap();
        params.putDouble("progress", percentage);
        // WritableMap has no method for a long, so the seconds are widened to a double.
        params.putDouble("estimateSecond", timeRemainingSeconds);

        sharedData.sendEvent("upgradeProgress", params);
      }

      public void upgradeConfirmationNotified(int confirmationType) {
        WritableMap params = Arguments.createMap();
        params.putInt("confirmationType", confirmationType);

        sharedData.sendEvent("upgradeConfirmation", params);
      }

      public void upgradeFinished() {
        WritableMap params = Arguments.createMap();
        sharedData.sendEvent("upgradeCompleted", params);
      }

      public void upgradeAborted(int errorCode, String message) {
        WritableMap params = Arguments.createMap();
        params.putInt("errorCode", errorCode);
        params.putString("errorMessage", message);

        sharedData.sendEvent("upgradeFailed", params);
      }

      public void connectionStateChange(Boolean connected) {
//      Check if it is the connect callback

        if (sharedData.connectingDevice != null && deviceConnectionCallback != null) {
          deviceConnectionCallback.invoke(connected);
          // Cleared so the same JavaScript callback is not invoked twice, which React Native
          // forbids.
          deviceConnectionCallback = null;
        } else {
          if (!connected) {
            sharedData.sendEvent("deviceDisconnected", Arguments.createMap());
          }
        }
      }

      @Override
      public void receiveCommandResponse(CommandJavaModule.CommandResponse commandResponse) {
        Log.i(TAG, "receiveCommandResponse: " + commandResponse);
        int commandId = commandResponse.command;
        // pageId comes from payload_1, which stays -1 unless filled, and that gives a key of just
        // the command id.
        int pageId = commandResponse.payload_1;

        String key = callbackKeyWithCommand(commandId, pageId);

        if (callbacks.containsKey(key)) {
          callbacks.get(key).invoke(commandResponse.response);

          callbacks.remove(key);
        }

      }
    };
  }

  @ReactMethod
  public void startUpgrading(String path) {
    File file = new File(path);

    // A missing file is only logged; no event tells JavaScript that the upgrade did not start.
    if (file.exists()) {
      this.javaModule.upgradeJavaModule.startUpgrading(file);
    }
    else {
      Utils.logDebug(TAG, "startUpgrading: File not found: " + path);
    }
  }

  @ReactMethod
  public void sendUpdateConfirmation(int confirmationType, boolean confirm) {
    this.javaModule.upgradeJavaModule.sendUpdateConfirmation(confirmationType, confirm);
  }

  @ReactMethod
  public void cancelUpgrading() {
    this.javaModule.upgradeJavaModule.cancel();
  }

  @ReactMethod
  public void initalize() {
    this.javaModule.initModules();
  }

  @ReactMethod
  public void isConnected(String address, final Promise promise) {
    // Answers from the shared connected flag; the address argument is not compared.
    promise.resolve(sharedData.connected);
  }

  @ReactMethod
  public void connect(String address, Callback callback) {
    this.deviceConnectionCallback = callback;

    this.javaModule.connect(address);
  }

  @ReactMethod
  public void disconnect() {
    this.javaModule.disconnect();
  }

  @ReactMethod
  public void sendCommand(int commandId, ReadableArray data) {
    // While the service reports an upgrade in progress, commands are dropped without any reply.
    if (sharedData.bluetoothService != null) {
      if (sharedData.bluetoothService.isUpgrading()) {
        Utils.logDebug(TAG, "AT_DEV: UPDATING !!!!");
        return;
      }
    }

    byte[] payload = new byte[]{};
    if (data != null) {
      payload = new byte[data.size()];

      for (int i = 0; i < data.size(); i++) {
        // Each JavaScript number is cut to its low 8 bits, so 255 and -1 both become the byte
        // 0xFF.
        payload[i] = (byte) data.getInt(i);
      }

    }

    // vendor id 10
    this.javaModule.sendCommand(10, commandId, payload);
  }

  @ReactMethod
  public void addListener(String info) {
    com.talnerex.rtk.Utils.logDebug(TAG, "addListener: " + info);
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    com.talnerex.rtk.Utils.logDebug(TAG, "removeListeners: " + count);
  }

  @Override
  public String getName() {
    return "GaiaV2Module";
  }

  /**
   * Example: command 5 with page 3 gives "5_3"; with page 0 or -1 it gives "5".
   */
  private String callbackKeyWithCommand(int commandId, int pageId) {
    String key = String.format("%d", commandId);

    if (pageId != 0 && pageId != -1) {
      key = String.format("%d_%d", commandId, pageId);

    }

    return key;
  }

}
