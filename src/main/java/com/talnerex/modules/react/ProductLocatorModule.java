/*
 * Finds a product by address and makes it beep louder and louder. connectWithID starts a BLE scan,
 * and the first address match binds GAIABREDRService through a ProductLocatorThread. Once that
 * service is bound, threadStarted registers a UI-thread handler and connects. Handler message 4
 * reports success, creates the GAIA manager and sends control command 0x46. Message 3 packets then
 * step the beep volume, and connection state 0 fires the completion callback and tears everything
 * down. A 30-second timeout cancels the session and reports failure if no device connected.
 */
package com.talnerex.modules.react;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnerex.modules.java.BLEScanner;
import com.talnerex.modules.java.Commands;
import com.talnerex.modules.java.SharedDataJavaModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.qualcomm.gaiacontrol.gaia.MainGaiaManager;
import com.qualcomm.gaiacontrol.services.BluetoothService;
import com.qualcomm.gaiacontrol.services.GAIABREDRService;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.gaia.packets.GaiaPacketBREDR;

public class ProductLocatorModule extends ReactContextBaseJavaModule implements MainGaiaManager.MainGaiaManagerListener{
    static String TAG = "ProductLocatorModule";

    SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();

    /**
     * Set by ProductLocatorThread when the service binds, and cleared in _cancel.
     */
    public BluetoothService mService;
    private String connectingDeviceId;
    private BluetoothDevice connectedDevice;
    private ProductLocatorThread mThread;
    private Handler mHandler;
    private MainGaiaManager gaiaManager;
    /**
     * Counts the repeats at top volume once the volume steps run out; see increaseBeepVolume.
     */
    private int loopCount = 0;
    private int volumeIndex = 0;
    static int MaxBeepLoop = 5;
    private BluetoothDevice foundDevice;
    private BLEScanner scanner = new BLEScanner();
    private Callback connectCallBack;
    private Callback completeCallBack;

    public ProductLocatorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setCompletion(Callback _completeCallBack){
        completeCallBack = _completeCallBack;
    }


    @ReactMethod
    public void connectWithID(String _connectingDeviceId, Callback _connectCallBack) {
        // Set here for the whole session. Only the timeout path below clears it, 2 seconds after a
        // failed connect.
        sharedData.interupting = true;
        connectedDevice = null;
        volumeIndex = 0;
        loopCount = 0;
        connectingDeviceId = _connectingDeviceId;
        connectCallBack = _connectCallBack;

        scanner.callback = new BLEScanner.BLEScannerCallback() {
            @Override
            public void scanResultFound(ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if ((device != null) && (device.getAddress() != null)) {
                    // The address match is an exact String.equals. Scanning keeps running after a
                    // match, but only a match with no bind held calls startThread.
                    if (device.getAddress().equals(connectingDeviceId) && mThread == null) {
                        foundDevice = device;
                        startThread();
                    }
                }
            }
        };

        scanner.initialize();
        scanner.scan(true);

        // connectedDevice is set only in startPauseMusic, so failure is reported only if GAIA
        // never connected within 30 seconds.
        sharedData.setTimeOut(30000,new SharedDataJavaModule.TimeOutCallBack() {
            @Override
            public void run() {
                if (connectedDevice == null) {
                    _cancel();
                    sendConnectCallBack(false);
                    sharedData.setTimeOut(2000,new SharedDataJavaModule.TimeOutCallBack() {
                        @Override
                        public void run() {
                            sharedData.interupting = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Reverses connectWithID and startThread. The handler is removed before mService is nulled,
     * and mHandler is non-null only after threadStarted has set mService.
     */
    private void _cancel(){
        scanner.scan(false);
        connectingDeviceId = null;
        connectedDevice = null;
        loopCount = 0;
        volumeIndex = 0;
        if (mHandler != null) {
            mService.disconnectDevice();
            mService.removeHandler(mHandler);
            mService = null;
            mHandler = null;
        }
        if (mThread != null) {
            // Unbinding through the same ServiceConnection releases the bind made in startThread.
            sharedData.reactContext.unbindService(mThread);
            mThread = null;
        }
        if (gaiaManager != null) {
            gaiaManager = null;
        }
    }

    private void increaseBeepVolume() {
        if ((gaiaManager != null) && (connectedDevice != null)) {
            // Six steps, at indexes 0 to 5. From the seventh call on, the index stays at 5 (0x1F),
            // and loopCount rises by one per call; after MaxBeepLoop such calls nothing more is
            // sent.
            byte[] volumes = new byte[] { 0x03, 0x07, 0x0D, 0x13, 0x19, 0x1F };
            // Trace: calls 1 to 6 send 0x03 to 0x1F and leave the index at 6. Calls 7 to 11 reset
            // it to 5, raise loopCount from 1 to 5 and resend 0x1F. Call 12 makes loopCount 6,
            // which is more than 5, so it returns without sending anything.
            if (volumeIndex >= volumes.length) {
                volumeIndex = volumes.length - 1;
                loopCount ++;
                if (loopCount > MaxBeepLoop) return;
            }

            // The payload is [0x00, 0x12, volume] under vendor AT_VENDOR and command AT_COMMAND.
            GaiaPacket packet = new GaiaPacketBREDR(
                Commands.AT_VENDOR, Commands.AT_COMMAND, new byte[] { Commands.AT_PAYLOAD_0, Commands.Payload_FindYourAT,  volumes[volumeIndex] }
            );

            gaiaManager.createRequest(packet);

            volumeIndex ++;
        }
    }

    private void pauseMusic() {
        if ((gaiaManager != null) && (connectedDevice != null)) {
            gaiaManager.sendControlCommand((byte)0x46);
        }
    }


    /**
     * Clearing the callback after use means only the first outcome is reported; later calls do
     * nothing. After a success, cancel sends nothing more.
     */
    private void sendConnectCallBack(Boolean success){
        if (connectCallBack != null){
            WritableMap response = Arguments.createMap();
            response.putBoolean("success",success);
            connectCallBack.invoke(response);
            connectCallBack = null;
        }

    }

    @ReactMethod
    public void cancel() {
        _cancel();
        sendConnectCallBack(false);
    }

    @Override
    public String getName() {
        return "ProductLocatorModule";
    }

    /**
     * mThread is set before binding, so the scan callback's null check blocks a second bind while
     * this one is pending. The intent extra passes the target address to the service.
     */
    private void startThread(){
        mThread = new ProductLocatorThread(this);
        Intent gattServiceIntent = new Intent(sharedData.reactContext, GAIABREDRService.class);
        gattServiceIntent.putExtra("Device Bluetooth address", connectingDeviceId );
        sharedData.reactContext.bindService(gattServiceIntent, mThread, Context.BIND_AUTO_CREATE);
    }

    /**
     * If the session was cancelled while binding (connectingDeviceId null), this drops the new
     * bind at once instead of connecting.
     */
    public void threadStarted() {
        if (connectingDeviceId == null)
            _cancel();
        else {
            mHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message message) {
                    // Runs on UI Thread
                    sharedData.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProductLocatorModule.this.handleMessage(message);
                        }
                    });
                    return true;
                }
            });
            mService.addHandler(mHandler);
            // Any device the shared service already holds is disconnected first, so the connect
            // targets only the requested address.
            if (mService.getDevice() != null)
                mService.disconnectDevice();
            mService.connectToDevice(connectingDeviceId);
        }
    }

    public void threadStopped() {
    }

    /**
     * Reaching GAIA connection is what counts as success. Setting connectedDevice here stops the
     * 30-second timeout from reporting failure.
     */
    private void startPauseMusic() {
        connectedDevice = foundDevice;
        sendConnectCallBack(true);

        gaiaManager = new MainGaiaManager(this, 1);
           pauseMusic();

    }

    private void handleMessage(Message message) {
        switch(message.what) {
        // connection state update
        case 0 : {
            int connectionState = (Integer)(message.obj);
            // State 0 ends the session. completeCallBack fires once and is cleared, as a React
            // Native Callback may be invoked only once.
            if (connectionState == 0) {
                if (completeCallBack != null) {
                    completeCallBack.invoke();
                    completeCallBack = null;
                }
                _cancel();
            }

            break;
        }

        // GAIA connection established
        case 4 : {
            startPauseMusic();
            break;
        }

        // GAIA packet received
        case 3 : {
            byte[] messageData = (byte[])(message.obj);

            GaiaPacket packet = gaiaManager.packetFromBytes(messageData);
            byte[] payload = packet.getPayload();
            int commandId = packet.getCommand();
            // Command ID 543 starts the beep steps directly. Replies to a beep request go through
            // the AT_COMMAND branch and trigger the next step 3 seconds later.
            if (commandId == 543) {
                increaseBeepVolume();
            }
            else if (commandId == Commands.AT_COMMAND){
                // The payload type sits at offset 1, after the AT_PAYLOAD_0 byte this module
                // places first.
                int type = sharedData.intFromBytes(payload,1);
                if (type == Commands.Payload_FindYourAT) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProductLocatorModule.this.increaseBeepVolume();
                        }
                    }, 3000);
                }

            }
        }
        }
    }



    /**
     * MainGaiaManager calls this to send its packets. It returns false when no service is bound.
     */
    @Override
    public boolean sendGAIAPacket(byte[] data) {
        Boolean val = (mService != null) && (mService.sendGAIAPacket(data));
        Log.i(TAG, "sendGAIAPacket: " + val);
        return val;
    }

    /**
     * The remaining listener callbacks do nothing; this module needs only sendGAIAPacket from the
     * listener.
     */
    @Override
    public void onGetLedControl(boolean activate) {

    }

    @Override
    public void onFeatureSupported(int feature) {

    }

    @Override
    public void onInformationNotSupported(int information) {

    }

    @Override
    public void onChargerConnected(boolean isConnected) {

    }

    @Override
    public void onGetBatteryLevel(int level) {

    }

    @Override
    public void onGetRSSILevel(int level) {

    }

    @Override
    public void onGetAPIVersion(int versionPart1, int versionPart2, int versionPart3) {

    }
}
