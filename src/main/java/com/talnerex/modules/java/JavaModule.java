/*
 * Serves as the single front for the Bluetooth features, wiring scan, connect, command and upgrade
 * modules to one JavaModuleCallback. initModules builds the scan module and asks for permissions.
 * Only when they are granted does _initModules create the connect module and a fresh command
 * module and link their callbacks. Before then connectJavaModule is null, so connect must wait for
 * the grant. A first connected event sets up the GAIA manager and marks sharedData.connected. A
 * disconnected event while connected runs disconnect(). Device messages flow through the connect
 * module into commandJavaModule.handleMessage.
 */
package com.talnerex.modules.java;

import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Callback;

public class JavaModule {

  private String TAG = "JavaModule";

  public interface JavaModuleCallback {
    void deviceFound();

    void connectionStateChange(Boolean connected);

    void receiveCommandResponse(CommandJavaModule.CommandResponse response);

    void upgradeProgressChanged(double percentage, long bytesLeft);

    void upgradeConfirmationNotified(int bytesLeft);

    void upgradeFinished();

    void upgradeAborted(int state, String reason);
  }

  // Shared data instance
  SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();

  public JavaModuleCallback callback;

  public ScanJavaModule scanJavaModule;
  public ConnectJavaModule connectJavaModule;
  public CommandJavaModule commandJavaModule;
  public UpgradeJavaModule upgradeJavaModule;

  private BluetoothThread bluetoothThread;

  private BluetoothHeadSetHelper bluetoothHeadSetHelper;

  public void getConnectingDevice(Callback callback) {
    // Uses a new helper rather than the shared instance, so this lookup's callback cannot be
    // replaced by a disconnect request on the singleton.
    new BluetoothHeadSetHelper().getConnectedA2DPDevice(new BluetoothHeadSetHelper.BluetoothHeadSetCallBack() {
      @Override
      public void deviceFound(BluetoothDevice device) {
        if (device == null){
          // Invoked with no arguments when no device was found or the lookup failed.
          callback.invoke();
        } else {
          callback.invoke(sharedData.reactInfoForDevice(device));
        }
        Log.i(TAG, "getConnectingDevice: " + device);
      }
    });
  }

  public void disconnectA2DPDevices(Callback callback) {
    BluetoothHeadSetHelper.BluetoothHeadSetCallBack bluetoothHeadSetCallBack = new BluetoothHeadSetHelper.BluetoothHeadSetCallBack() {
          @Override
          public void deviceFound(BluetoothDevice device) {
            if (device == null){
                callback.invoke();
            } else {
                callback.invoke(sharedData.reactInfoForDevice(device));
            }
            Log.i(TAG, "disconnectA2DPConnectionStateChangedDevices: " + device);
          }
      };

      // Goes through the shared helper, whose disconnect flag and pending callback are kept across
      // calls.
      bluetoothHeadSetHelper.disconnectA2DPDevices(bluetoothHeadSetCallBack);
  }

  public JavaModule() {
    // Replaced in _initModules once permissions are granted, while the upgrade module keeps its
    // back-reference to this object.
    this.commandJavaModule = new CommandJavaModule();
    this.upgradeJavaModule = new UpgradeJavaModule();
    this.upgradeJavaModule.javaModule = this;

    // Create objects we are using.
    this.bluetoothThread = new BluetoothThread();

    this.bluetoothHeadSetHelper = BluetoothHeadSetHelper.getInstance();
  }

  private void _initModules() {
    this.scanJavaModule.callback = new ScanJavaModule.ScanModuleCallback() {
      @Override
      public void deviceFound() {
        callback.deviceFound();
      }
    };

    this.connectJavaModule = new ConnectJavaModule();
    this.connectJavaModule.callback = new ConnectJavaModule.ConnectModuleCallback() {
      @Override
      public void connectionStateChange(Boolean connected) {
        if (connected) {
          // Guards against repeated connected events building a second GAIA manager.
          if (sharedData.connected == false) {
            commandJavaModule.init();
            sharedData.connected = true;
            callback.connectionStateChange(connected);
          }
        } else {
          Log.d(TAG, "deviceDisconnected");

          if (sharedData.connected) {
            disconnect();
          } else {
            // Reached when the link drops before it was ever reported as connected, so a failed
            // attempt is still reported as false.
            callback.connectionStateChange(connected);
          }
        }
      }

      @Override
      public void onServiceConnected() { }

      @Override
      public void onReceivedMessage(Message message) {
        Log.i(TAG, "onReceivedMessage: " + message);
        // Reads the commandJavaModule field at call time, so it reaches the instance created below
        // rather than the constructor's one.
        commandJavaModule.handleMessage(message);
      }
    };

    this.commandJavaModule = new CommandJavaModule();
    this.commandJavaModule.callback = new CommandJavaModule.CommandModuleCallback() {
      @Override
      public void receiveCommandResponse(CommandJavaModule.CommandResponse response) {
        callback.receiveCommandResponse(response);
      }
    };
  }

  public void initModules(ScanJavaModule.PermissionCallback permissionCallback) {
    this.scanJavaModule = new ScanJavaModule();
    this.scanJavaModule.init(new ScanJavaModule.PermissionCallback() {
      @Override
      public void permissionsGranted(boolean granted) {
        // The caller is told the result whether or not permission was granted; modules are wired
        // only on a grant.
        if (granted) _initModules();
        permissionCallback.permissionsGranted(granted);
      }
    });
  }

  public void sendCommand(int vendor, int command, byte[] payload) {
    commandJavaModule.sendCommand(vendor ,command, payload);
  }

  public void scan(boolean enable, boolean lowPowerScan) {
    if (scanJavaModule != null) {
      scanJavaModule.scan(enable, lowPowerScan);
    }
  }

  public void disconnect() {
    // Cleared first, so a later disconnected event from the service reports false instead of
    // calling disconnect() again.
    sharedData.connected = false;

    if (sharedData.bluetoothService != null && sharedData.bluetoothService.getDevice() != null) {
      sharedData.bluetoothService.disconnectDevice();
    }

    if (connectJavaModule != null) {
      connectJavaModule.stopServices();
    }

    callback.connectionStateChange(false);
    // Cleared after the callback, so listeners can still read the device while handling the
    // disconnect.
    sharedData.connectingDevice = null;
  }

  public void refresh() {
    this.scanJavaModule.refresh();
  }

  public void connect(String address) {
    // Requires _initModules to have run; connectJavaModule is null until permissions are granted.
    this.connectJavaModule.connect(address);
  }
}
