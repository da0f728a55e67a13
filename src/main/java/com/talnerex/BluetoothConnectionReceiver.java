/*
 * Listens for Bluetooth audio connection-state broadcasts, both classic A2DP and LE Audio. It logs
 * each transition with the device name and address. When a device reaches the connected state, it
 * hands the address to MainForegroundService.notifyA2dpConnectionEvent, which can start that
 * service in the foreground.
 */
package com.talnerex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnerex.modules.Utils;

public class BluetoothConnectionReceiver extends BroadcastReceiver {
  private static final String TAG = "BluetoothConnectionReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        || intent.getAction()
            .equals("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED")) {
      // A missing extra reads as -1, which matches no BluetoothProfile state, so such an intent is
      // logged but never forwarded.
      int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
      int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      Utils.logDebug(
          TAG,
          String.format(
              "state=%d prevState=%d name=%s address=%s",
              state, prevState, device.getName(), device.getAddress()));
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      NotificationChannel channel =
          manager.getNotificationChannel(MainForegroundService.NOTIFICATION_CH_ID);
      // Without the foreground-service channel, the event is only logged and not forwarded.
      if (channel == null) return;
      if (state == BluetoothProfile.STATE_CONNECTED) {
        MainForegroundService.notifyA2dpConnectionEvent(context, device.getAddress());
      }
    }
  }
}
