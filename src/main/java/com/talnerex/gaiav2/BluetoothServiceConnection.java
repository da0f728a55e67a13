/*
 * Connects Android service binding to a BluetoothThread. On connection it unwraps the
 * GAIABREDRService local binder into the thread's service field and then calls the thread's
 * onServiceConnected. On disconnection it passes the event to the thread's callback, if one is
 * set.
 */
package com.talnerex.gaiav2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qualcomm.gaiacontrol.services.GAIABREDRService;

class BluetoothServiceConnection implements ServiceConnection {
    private BluetoothThread thread;

    BluetoothServiceConnection(BluetoothThread thread) {
        this.thread = thread;
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (thread != null) {
            thread.service = ((GAIABREDRService.LocalBinder) binder).getService();
            thread.onServiceConnected();
        }

    }

    public void onServiceDisconnected(ComponentName name) {

        if (thread != null && thread.callback != null) {
            thread.callback.onServiceDisconnected();
        }

    }
}
