/*
 * Drives a firmware upgrade through the Bluetooth service held in shared data and relays that
 * service's upgrade messages to javaModule's callback. startUpgrading picks up the service,
 * registers the handler and starts the upgrade. While the service is set, sendUpdateConfirmation
 * and cancel go to that same service. A finished or aborted message unregisters the handler and
 * clears the service before the callback runs.
 */
package com.talnerex.gaiav2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qualcomm.gaiacontrol.services.BluetoothService;

import java.io.File;

/**
 * Runs a firmware upgrade on the bound GAIA service and turns the service's upgrade messages into
 * javaModule callbacks.
 */
public class UpgradeJavaModule extends BaseJavaModule {
    /**
     * Must be set before startUpgrading runs or any message arrives, since every outcome here is
     * reported through its callback.
     */
    public JavaModule javaModule;
    // The service the running upgrade was started on; null when none runs.
    private BluetoothService service;

    /**
     * Tied to the main looper, so callbacks reach javaModule on the main thread whichever thread
     * the service posts from; returning true marks every message as handled, including kinds the
     * switch ignores.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_UPGRADE_PROGRESS:
                    javaModule.callback.upgradeProgressChanged((Double) msg.obj, msg.arg1);
                    break;
                case BluetoothService.MESSAGE_UPGRADE_CONFIRMATION:
                    javaModule.callback.upgradeConfirmationNotified(msg.arg1);
                    break;
                case BluetoothService.MESSAGE_UPGRADE_FINISHED:
                    stop();
                    javaModule.callback.upgradeFinished();
                    break;
                case BluetoothService.MESSAGE_UPGRADE_ABORTED:
                    stop();
                    javaModule.callback.upgradeAborted(msg.arg1, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    public void startUpgrading(File file) {
        if (sharedData.bluetoothService == null) {
            // With no service there is nothing to register on, so the abort is reported at once
            // and the service field stays null.
            javaModule.callback.upgradeAborted(BluetoothService.UPGRADE_ERROR_NOT_CONNECTED, "No device connected");
            return;
        }

        service = sharedData.bluetoothService;
        service.addHandler(handler);
        service.startUpgrade(file);
    }

    public void sendUpdateConfirmation(int confirmationType, boolean confirm) {
        if (service != null) {
            service.sendConfirmation(confirmationType, confirm);
        }
    }

    public void cancel() {
        if (service != null) {
            service.abortUpgrade();
        }
    }

    private void stop() {
        service.removeHandler(handler);
        service = null;
    }
}
