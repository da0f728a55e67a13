/*
 * Owns the command, connect and upgrade helpers and joins them together. Connection changes from
 * ConnectJavaModule update the shared connected flag and reach the outer JavaModuleCallback, and
 * other service messages go to the command module. initModules must run before connect or
 * disconnect, because it creates connectJavaModule. disconnect clears the connected flag,
 * disconnects and unbinds the service, reports false and forgets the connecting device.
 */
package com.talnerex.gaiav2;

import android.os.Message;
import android.util.Log;

public class JavaModule {

    public ConnectJavaModule connectJavaModule;
    public CommandJavaModule commandJavaModule;
    public JavaModuleCallback callback;
    public UpgradeJavaModule upgradeJavaModule;

    private String TAG = "JavaModule";
    private BluetoothThread bluetoothThread;
    SharedDataJavaModule sharedData;

    public JavaModule() {
        this.sharedData = SharedDataJavaModule.getInstance();
        this.commandJavaModule = new CommandJavaModule();
        this.upgradeJavaModule = new UpgradeJavaModule();
        this.bluetoothThread = new BluetoothThread();
        // The upgrade helper gets a back reference so it can reach this object.
        this.upgradeJavaModule.javaModule = this;
    }

    private void _initModules() {
        this.connectJavaModule = new ConnectJavaModule();
        this.connectJavaModule.callback = new ConnectJavaModule.ConnectModuleCallback() {
            @Override
            public void connectionStateChange(Boolean connected) {

                // A connected report that arrives while already connected is dropped, so init and
                // the outer callback run once per connection.
                if (connected) {
                    if (!sharedData.connected) {
                        commandJavaModule.init();

                        sharedData.connected = true;
                        callback.connectionStateChange(connected);
                    }
                } else {
                    Log.d(TAG, "deviceDisconnected");

                    // A disconnect while connected goes through disconnect(), which itself reports
                    // false; otherwise the false state is passed straight on, as for a failed
                    // connect attempt.
                    if (sharedData.connected == true) {
                        disconnect();
                    } else {
                        callback.connectionStateChange(connected);
                    }
                }

            }

            @Override
            public void onServiceConnected() {


            }

            @Override
            public void onReceivedMessage(Message msg) {
                Log.i(TAG, "onReceivedMessage: " + msg);

                commandJavaModule.handleMessage(msg);
            }
        };

        // A fresh command module replaces the one made in the constructor, and its callback
        // forwards responses outward.
        this.commandJavaModule = new CommandJavaModule();
        this.commandJavaModule.callback = new CommandJavaModule.CommandModuleCallback() {
            @Override
            public void receiveCommandResponse(CommandJavaModule.CommandResponse commandResponse) {
                callback.receiveCommandResponse(commandResponse);
            }
        };
    }

    public void initModules() {
        _initModules();
    }
    public void sendCommand(int vendor, int commandId, byte[] payload) {
        this.commandJavaModule.sendCommand(vendor, commandId, payload);
    }

    public void disconnect() {
        this.sharedData.connected = false;


        if (this.sharedData.bluetoothService != null) {
            if (this.sharedData.bluetoothService.getDevice() != null) {
                this.sharedData.bluetoothService.disconnectDevice();
            }
        }

        this.connectJavaModule.stopServices();
        // Reported before connectingDevice is cleared, so GaiaV2Module still sees a device and can
        // answer a pending connect callback.
        callback.connectionStateChange(false);

        this.sharedData.connectingDevice = null;
    }

    public void connect(String address) {
        this.connectJavaModule.connect(address);
    }

    public interface JavaModuleCallback {
        void connectionStateChange(Boolean connected);
        void receiveCommandResponse(CommandJavaModule.CommandResponse commandResponse);
        void upgradeProgressChanged(double percentage, long timeRemainingSecond);
        void upgradeConfirmationNotified(int confirmationType);
        void upgradeFinished();
        void upgradeAborted(int errorCode, String abortMsg);
    }
}
