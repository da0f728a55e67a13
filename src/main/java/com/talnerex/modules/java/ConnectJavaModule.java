/*
 * Connects to a chosen device by binding the matching GAIA background service and relays that
 * service's messages as callbacks. connect looks up the device by address, records it as
 * connectingDevice and binds GATTBLEService for transport 0 or GAIABREDRService otherwise. When
 * the bind completes, GAIAConnectionService stores the service in shared data and calls
 * initService. initService registers the handler and asks the service to connect, first dropping
 * any device it still holds. ConnectHandler turns service messages into connected, disconnected or
 * raw-message callbacks, and stopServices undoes the registration, the shared reference and the
 * binding.
 */
package com.talnerex.modules.java;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.qualcomm.gaiacontrol.services.GAIABREDRService;
import com.qualcomm.gaiacontrol.services.GATTBLEService;

public class ConnectJavaModule extends BaseJavaModule {

  private String TAG = "ConnectJavaModule";

  public interface ConnectModuleCallback {
    void connectionStateChange(Boolean connected);
    void onReceivedMessage(Message msg);
    void onServiceConnected();
  }

  class ConnectHandler extends Handler {
    public ConnectModuleCallback callback;

    public ConnectHandler() {
      super();
    }

    @Override
    public void handleMessage(Message msg) {
      // While the shared interrupt flag is set, every message is dropped, including connection
      // changes and device data.
      if (sharedData.interupting) return;
      Log.i(TAG, "handleMessage: " + msg);
      switch (msg.what) {
        // Connection state change
        case 0:
          // The cast unboxes an Integer payload; a payload of any other type throws
          // ClassCastException.
          int state = (int)msg.obj;
          // State 2 is only logged; the connected report comes from message 4. States other than 0
          // and 2 are ignored.
          if (state == 2) {
            Log.i(TAG, "handleMessage: BluetoothService.State.CONNECTED");
          } else if (state == 0) {
            callback.connectionStateChange(false);
          }
          break;

        // Bluetooth adapter state change
        case 1:
          // Adapter state messages end here, so they never reach onReceivedMessage.
          int readyToConnect = (int)msg.obj;
          if (readyToConnect == BluetoothAdapter.STATE_ON) {
          }
          break;

        // Connected to the device
        case 4:
          callback.connectionStateChange(true);
          break;

        default:
          // Everything else, including device data, is forwarded unchanged; JavaModule routes it
          // to CommandJavaModule.handleMessage.
          callback.onReceivedMessage(msg);
          break;
      }
    }
  }

  private ConnectHandler mHandler;
  public ConnectModuleCallback callback;
  private BroadcastReceiver deviceStateReceiver;
  private GAIAConnectionService connectionService = new GAIAConnectionService(this);

  public ConnectJavaModule() {
    mHandler = new ConnectHandler();

    // Forwards to the module's public callback, which must be set before the service posts
    // messages.
    mHandler.callback = new ConnectJavaModule.ConnectModuleCallback() {
      @Override
      public void connectionStateChange(Boolean connected) {
        Log.i(TAG, "connectionStateChange: " + connected);
        callback.connectionStateChange(connected);
      }

      @Override
      public void onReceivedMessage(Message msg) {
       callback.onReceivedMessage(msg);
      }

      @Override
      public void onServiceConnected() {
      }
    };
   }

  public void initService() {
    // Dereferences sharedData.bluetoothService without a null check; the only caller shown is
    // GAIAConnectionService, after it has checked for null.
    if (sharedData.connectingDevice == null) return;
    if (sharedData.bluetoothService.getDevice() != null) {
        // The service is still connected to a device: disconnect it first
        sharedData.bluetoothService.disconnectDevice();

        // and continue with the connection after a short delay
        sharedData.setTimeOut(2000, () -> _initService());
    } else {
        // With no device attached, the connection starts at once, without the 2000 ms wait used
        // after a disconnect.
        _initService();
    }
  }

  private void _initService() {
    // Needed because the delayed run can happen after stopServices has cleared the shared service.
    if (sharedData.bluetoothService == null) return;
    // Monitor the connection of the peer device
    sharedData.bluetoothService.addHandler(mHandler);

    Utils.logDebug(TAG, "sharedData.bluetoothService.connectToDevice");
    // A failed request is only logged; no callback reports it.
    if (!sharedData.bluetoothService.connectToDevice(sharedData.connectingDevice.getAddress())) {
      Log.w(TAG,"connection failed");
    }
  }

  public void onServiceConnected() {
    callback.onServiceConnected();
  }

  public void connect(String address) {
    if (sharedData.bluetoothService != null) {
      BluetoothDevice device = sharedData.bluetoothService.getDevice();

      // Asking to connect to the device that is already attached disconnects it instead, so the
      // call toggles; the address comparison is an exact string match.
      if (device != null && device.getAddress().equals(address)) {
        sharedData.bluetoothService.disconnectDevice();
        return;
      }
    }

    BluetoothDevice selectedDevice = sharedData.getDeviceByAddress(address);

    // An unknown address leaves the previous connectingDevice and does nothing else.
    if (selectedDevice == null) return;

    sharedData.connectingDevice = selectedDevice;

    // The result is ignored, so an unsupported transport or a failed bind is not reported.
    startServices();

  }

  private Boolean startServices() {
    int serviceTransport = sharedData.GaiaTransportFromDevice(sharedData.connectingDevice);

    // -1 marks a device with no usable GAIA transport; nothing is bound.
    if (serviceTransport == -1) {
        return false;
    }

    Class classBGService = serviceTransport == 0 ? GATTBLEService.class : GAIABREDRService.class;

    Intent serviceIntent = new Intent(sharedData.reactContext, classBGService);
    serviceIntent.putExtra("Device Bluetooth address", sharedData.connectingDevice.getAddress());

    // BIND_AUTO_CREATE starts the service if needed, and the binder arrives later in
    // GAIAConnectionService.onServiceConnected.
    return sharedData.reactContext.bindService(serviceIntent, connectionService, Context.BIND_AUTO_CREATE);
  }

  public void stopServices() {
    if (sharedData.bluetoothService != null) {
        sharedData.bluetoothService.disconnectDevice();
        sharedData.bluetoothService.removeHandler(mHandler);

        sharedData.bluetoothService = null;

        // Unbinds only if at least one onServiceConnected call has set binded.
        if (connectionService != null && connectionService.binded) {
            sharedData.reactContext.unbindService(connectionService);
        }
    }
  }

  private static class GAIAConnectionService implements ServiceConnection {
    ConnectJavaModule module;
    private SharedDataJavaModule sharedData;
    Boolean binded = false;

    public GAIAConnectionService(ConnectJavaModule module) {
      this.sharedData = SharedDataJavaModule.getInstance();
      this.module = module;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Utils.logDebug("GAIAConnectionService", "onServiceConnected");
      binded = true;
      // The class name decides which LocalBinder type the binder is cast to.
      if (className.getClassName().equals(GATTBLEService.class.getName())) {
        GATTBLEService.LocalBinder binder = (GATTBLEService.LocalBinder) service;
        sharedData.bluetoothService = binder.getService();

      } else if (className.getClassName().equals(GAIABREDRService.class.getName())) {
        GAIABREDRService.LocalBinder binder = (GAIABREDRService.LocalBinder) service;
        sharedData.bluetoothService = binder.getService();
      }

      if (sharedData.bluetoothService != null) {
        // initService runs before the module's onServiceConnected callback, so the connect request
        // has already been sent when listeners hear of the service.
        module.initService();
        module.onServiceConnected();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the BLE service losing its connection triggers cleanup here; a BR/EDR disconnection
      // is ignored.
      if (className.getClassName().equals(GATTBLEService.class.getName())) {
        module.stopServices();
      }
    }
  }
}
