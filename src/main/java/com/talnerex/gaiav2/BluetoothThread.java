/*
 * Binds GAIABREDRService through the shared React context and relays the service's messages to a
 * BluetoothThreadCallBack on the main activity's UI thread. start drops any earlier binding first.
 * Then BluetoothServiceConnection fills service and calls onServiceConnected, which registers a
 * Handler with the service and hands the service to the callback. stop reverses this: it removes
 * the handler, clears the service and unbinds.
 */
package com.talnerex.gaiav2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.qualcomm.gaiacontrol.services.BluetoothService;
import com.qualcomm.gaiacontrol.services.GAIABREDRService;

public class BluetoothThread {
    private BluetoothServiceConnection mServiceConnection;
    public BluetoothService service;
    private SharedDataJavaModule sharedData;
    private Handler mHandler;
    public BluetoothThreadCallBack callback;


    public BluetoothThread() {
        sharedData = SharedDataJavaModule.getInstance();
    }

    public void start() {

        // Calling stop first means a repeated start does not leave the earlier connection bound.
        this.stop();

        this.mServiceConnection = new BluetoothServiceConnection(this);
        Intent intent = new Intent(sharedData.reactContext, GAIABREDRService.class);
        sharedData.reactContext.bindService(intent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        if (this.mHandler != null) {
            if (this.service != null) {
                this.service.removeHandler(this.mHandler);
                this.service = null;
            }
            this.mHandler = null;
        }

        if (this.mServiceConnection != null) {
            sharedData.reactContext.unbindService(this.mServiceConnection);
            this.mServiceConnection = null;
        }
    }

    public void onServiceConnected() {
        this.mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message message) {
                // Messages are re-posted to the UI thread, so the callback runs there rather than
                // on the handler's looper.
                sharedData.mainActivity.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run() {
                    if (callback != null) {
                        callback.handleMessage(message);
                    }
                    }

                });

                // Returning true marks the message as handled.
                return true;
            }
        });
        this.service.addHandler(this.mHandler);

        if (this.callback != null) {
            this.callback.onServiceConnected(this.service);
        }

    }

    public interface BluetoothThreadCallBack {
        void onServiceConnected(BluetoothService service);

        void handleMessage(Message message);

        void onServiceDisconnected();
    }
}
