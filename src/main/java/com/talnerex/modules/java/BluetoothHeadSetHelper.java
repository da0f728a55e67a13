/*
 * Finds the device currently connected over A2DP and can optionally disconnect it, reporting the
 * result through a one-shot callback. A caller stores its callback and asks the adapter for an
 * A2DP profile proxy. When the proxy arrives, the listener saves it, runs the private
 * onServiceConnected and then closes the proxy. That method takes the first connected device,
 * tries a reflective disconnect if one was requested, and answers the callback once before
 * clearing it. Pending callback and disconnect flag are shared fields, so a second request made
 * before the proxy connects replaces the first caller's callback.
 */
package com.talnerex.modules.java;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.lang.reflect.Method;
import java.util.List;

public class BluetoothHeadSetHelper {

  /**
   * Shared instance; the public constructor also lets callers create separate helpers, each with
   * its own pending callback.
   */
  private static final BluetoothHeadSetHelper ourInstance = new BluetoothHeadSetHelper();
  private BluetoothHeadset mBluetoothHeadset;
  private BluetoothA2dp mBluetoothA2dp;
  private Boolean needDisconnectA2DPDevices = false;
  private SharedDataJavaModule sharedData;

  public BluetoothHeadSetCallBack callBack;

  public interface BluetoothHeadSetCallBack {
    void deviceFound(BluetoothDevice device);
  }

  public static BluetoothHeadSetHelper getInstance() {
    return ourInstance;
  }

  private BluetoothAdapter mBluetoothAdapter;

  public BluetoothHeadSetHelper() {
    this.sharedData = SharedDataJavaModule.getInstance();
    this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  private void onServiceConnected() {
    // Stays null when no proxy is held or the proxy lists no devices, and the callback then
    // receives null.
    BluetoothDevice connectedBluetoothDevice = null;
    List<BluetoothDevice> connectedDevices = null;
    // The A2DP proxy takes priority; the headset proxy is consulted only when no A2DP proxy is
    // stored.
    if(mBluetoothA2dp != null) {
      connectedDevices = mBluetoothA2dp.getConnectedDevices();
    } else if (mBluetoothHeadset != null) {
      connectedDevices = mBluetoothHeadset.getConnectedDevices();
    }

    if(connectedDevices != null && !connectedDevices.isEmpty()) {
       connectedBluetoothDevice = connectedDevices.get(0);
    }

    if(needDisconnectA2DPDevices) {
      // Cleared before the attempt, so a later plain lookup does not disconnect anything.
      needDisconnectA2DPDevices = false;
      if(connectedBluetoothDevice != null) {
        try {
          // disconnect(BluetoothDevice) is reached through reflection. If that throws, the
          // callback receives null here, once.
          Method disconnect = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
          disconnect.setAccessible(true);
          disconnect.invoke(mBluetoothA2dp, connectedBluetoothDevice);
        } catch (Exception e) {
          if(callBack != null) {
            callBack.deviceFound(null);
            callBack = null;
          }
        }
      }
    }

    // The callback is still set here only if the disconnect path did not throw, so it receives the
    // chosen device, or null when the list was empty.
    if(callBack != null) {
      callBack.deviceFound(connectedBluetoothDevice);
      callBack = null;
    }
  }

  public void getConnectedA2DPDevice(BluetoothHeadSetCallBack callBack) {
    // Without a default adapter the request is dropped and the callback is never called.
    if(mBluetoothAdapter == null) {
      return;
    }
    this.callBack = callBack;
    mBluetoothAdapter.getProfileProxy(sharedData.reactContext, mProfileListener, BluetoothProfile.A2DP);
  }

  public void disconnectA2DPDevices(BluetoothHeadSetCallBack callBack) {
    if(mBluetoothAdapter == null) {
      return;
    }
    needDisconnectA2DPDevices = true;
    this.callBack = callBack;
    mBluetoothAdapter.getProfileProxy(sharedData.reactContext, mProfileListener, BluetoothProfile.A2DP);
  }

  public void stop() {
    if (mBluetoothA2dp != null) {
      // Called after every proxy connection, so each lookup opens and closes its own proxy.
      mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
    }
  }

  private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      if (profile == BluetoothProfile.A2DP) {
        mBluetoothA2dp = (BluetoothA2dp) proxy;
      }
      else if (profile == BluetoothProfile.HEADSET) {
        mBluetoothHeadset = (BluetoothHeadset) proxy;
      }
      // Runs with the new proxy already stored, so the lookup sees it before stop closes it.
      BluetoothHeadSetHelper.this.onServiceConnected();

      stop();
    }

    public void onServiceDisconnected(int profile) {
      if (profile == BluetoothProfile.A2DP) {
        mBluetoothA2dp = null;
      }
      else if (profile == BluetoothProfile.HEADSET) {
        mBluetoothHeadset = null;
      }
    }
  };
}
