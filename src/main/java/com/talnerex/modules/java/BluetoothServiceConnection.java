/*
 * Passes a bound GAIABREDRService to a BluetoothThread. On connection it stores the service on the
 * thread and notifies the thread; on disconnection it notifies the thread's callback, if one is
 * set.
 */
package com.talnerex.modules.java;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qualcomm.gaiacontrol.services.GAIABREDRService;

class BluetoothServiceConnection implements ServiceConnection {

  private BluetoothThread thread;

  BluetoothServiceConnection(BluetoothThread thread) {
    this.thread = thread;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    if (thread != null) {
      // The cast assumes the bound service is GAIABREDRService; any other binder type throws
      // ClassCastException here.
      GAIABREDRService.LocalBinder binder = (GAIABREDRService.LocalBinder) service;
      thread.service = binder.getService();
      thread.onServiceConnected();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    if (thread != null && thread.callback != null) {
      thread.callback.onServiceDisconnected();
    }
  }
}
