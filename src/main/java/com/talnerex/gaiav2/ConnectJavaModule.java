/*
 * Connects the shared state to a GAIA Bluetooth service for one device and turns the service's
 * handler messages into connection-state changes. connect resolves an address to a
 * BluetoothDevice, stores it as the connecting device and binds GAIABREDRService. Once the service
 * is bound, GAIAConnectionService stores it in shared data and calls initService, which registers
 * ConnectHandler and asks the service to connect. ConnectHandler reports connected, disconnected
 * or other messages through a callback that forwards to this module's callback. stopServices
 * disconnects, unregisters the handler and unbinds.
 */
package com.talnerex.gaiav2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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
    private ConnectHandler mHandler;
    private GAIAConnectionService connectionService;
    public ConnectModuleCallback callback;
    private BroadcastReceiver deviceStateReceiver;

    /**
     * The handler's callback reads the outer callback field each time an event arrives, so that
     * field must be set before the service delivers messages.
     */
    public ConnectJavaModule() {
        this.connectionService = new GAIAConnectionService(this);
        this.mHandler = new ConnectHandler();


        this.mHandler.callback = new ConnectModuleCallback() {

            @Override
            public void connectionStateChange(Boolean connected) {
                Log.i(TAG, "connectionStateChange: " + connected);
                callback.connectionStateChange(connected);
            }

            @Override
            public void onServiceConnected() {

            }

            @Override
            public void onReceivedMessage(Message msg) {
                callback.onReceivedMessage(msg);
            }

        };


    }

    /**
     * Called from GAIAConnectionService once the service is bound; that caller checks
     * bluetoothService for null first.
     */
    public void initService () {
        if (sharedData.connectingDevice == null) {
            return;
        }

        // If the service is still attached to a device, that device is disconnected first and the
        // new connect attempt runs 2000 ms later.
        if (sharedData.bluetoothService.getDevice() != null) {
            sharedData.bluetoothService.disconnectDevice();

            sharedData.setTimeOut(2000, new SharedDataJavaModule.TimeOutCallBack() {
                @Override
                public void run() {
                    _initService();
                }
            });


        } else {
            this._initService();
        }

    }

    private void _initService () {
        if (sharedData.bluetoothService == null) {
            return;
        }

        // The handler is registered before connecting so the state messages from this attempt
        // reach ConnectHandler.
        sharedData.bluetoothService.addHandler(this.mHandler);
        Utils.logDebug(TAG, "sharedData.bluetoothService.connectToDevice");

        // A false return is only logged; the callback is not told of the failure.
        if (!sharedData.bluetoothService.connectToDevice(sharedData.connectingDevice.getAddress())) {
            Log.w(TAG, "connection failed");
        }
    }

    public void onServiceConnected() {
        this.callback.onServiceConnected();
    }
    /**
     * Asking to connect to the address the service is already attached to disconnects that device
     * instead and returns, so two calls with the same address end with the link dropped.
     */
    public void connect(String address) {
        Utils.logDebug(TAG, "ConnectJavaModule: connect");

        if ( this.sharedData.bluetoothService != null) {
            BluetoothDevice device = this.sharedData.bluetoothService.getDevice();

            if (device != null) {
                if (device.getAddress().equals(address)) {
                    this.sharedData.bluetoothService.disconnectDevice();
                    return;
                }
            }
        }

        BluetoothManager manager = sharedData.reactContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Utils.logDebug(TAG, "ConnectJavaModule: device == null");

            callback.connectionStateChange(false);
            return;
        }

        // The device is stored before binding because the later connection steps read it from
        // shared data.
        sharedData.connectingDevice = device;

        startServices();
    }

    private Boolean startServices() {
        Utils.logDebug(TAG, "ConnectJavaModule: startServices");

        // A device of unknown type gives transport -1 and ends the attempt with a false connection
        // state.
        if (sharedData.GaiaTransportFromDevice(this.sharedData.connectingDevice) == -1) {
            Utils.logDebug(TAG, "ConnectJavaModule: transport unknown, not possible to establish a connection");

            callback.connectionStateChange(false);
            return false;
        }

        // Only GAIABREDRService is bound here, whatever the transport; the address is passed as an
        // intent extra.
        Intent intent = new Intent(sharedData.reactContext, GAIABREDRService.class);
        intent.putExtra("Device Bluetooth address", sharedData.connectingDevice.getAddress());

        // Returns the bindService result; the service object arrives later in
        // GAIAConnectionService.onServiceConnected.
        return sharedData.reactContext.bindService(intent, this.connectionService, Context.BIND_AUTO_CREATE);
    }

    /**
     * A second call finds the service cleared and does nothing.
     */
    public void stopServices() {
        if (sharedData.bluetoothService != null) {
            sharedData.bluetoothService.disconnectDevice();
            sharedData.bluetoothService.removeHandler(mHandler);

            sharedData.bluetoothService = null;

            if (this.connectionService != null) {
                if (this.connectionService.binded) {
                    sharedData.reactContext.unbindService(this.connectionService);
                }
            }

        }

    }

    public interface ConnectModuleCallback {
        void connectionStateChange(Boolean connected);
        void onServiceConnected();
        void onReceivedMessage(Message msg);
    }

    class ConnectHandler extends Handler {
        public ConnectModuleCallback callback;

        @Override
        public void handleMessage(Message msg) {
            // While the shared interupting flag is set, all service messages are dropped.
            if (sharedData.interupting) {
                return;
            }

            Log.i(TAG, "handleMessage: " + msg);

            switch (msg.what) {
                // connection state changed
                case 0: {
                    int status = (Integer) msg.obj;

                    switch (status) {
                        // connected
                        case 2: {
                            Log.i(TAG, "handleMessage: BluetoothService.State.CONNECTED");
                            break;
                        }
                        // disconnected
                        case 0: {
                            callback.connectionStateChange(false);
                            break;
                        }
                    }

                    break;
                }
                case 1: {
                    int productId = (Integer) msg.obj;

                    break;
                }
                // connection established
                case 4: {

                    callback.connectionStateChange(true);

                    break;
                }
                // Every other message, such as received packet bytes, goes to onReceivedMessage
                // for the command module.
                default: {
                    callback.onReceivedMessage(msg);
                }
            }
        }
    }

    /**
     * Records that the binding succeeded and stores whichever of the two service types the binder
     * belongs to in shared data.
     */
    private static class GAIAConnectionService implements ServiceConnection {
        ConnectJavaModule module;

        private SharedDataJavaModule sharedData;
        Boolean binded = false;

        public GAIAConnectionService(ConnectJavaModule module) {
            super();
            this.sharedData = SharedDataJavaModule.getInstance();
            this.module = module;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Utils.logDebug("GAIAConnectionService", "onServiceConnected");

            this.binded = true;

            // The component class name decides which binder to cast; for any other name
            // bluetoothService keeps its earlier value.
            if (className.getClassName().equals(GATTBLEService.class.getName())) {
                sharedData.bluetoothService = ((GATTBLEService.LocalBinder) service).getService();
            } else if (className.getClassName().equals(GAIABREDRService.class.getName())) {
                sharedData.bluetoothService = ((GAIABREDRService.LocalBinder) service).getService();
            }

            if (sharedData.bluetoothService != null) {
                module.initService();
                module.onServiceConnected();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only a GATTBLEService disconnection triggers stopServices; a lost GAIABREDRService
            // leaves the shared state untouched.
            if (className.getClassName().equals(GATTBLEService.class.getName())) {
                module.stopServices();
            }

        }
    }
}
