/*
 * Bridges Bluetooth device control to React Native JavaScript under the name
 * "AudioTechnicalBluetoothModule", handing each call to a JavaModule and turning that module's
 * callbacks into bridge events or one-shot callback replies. The constructor installs a JavaModule
 * callback that routes discovery, connection, command-response and upgrade notifications either to
 * sharedData.sendEvent or to callbacks held on this instance. Connection replies go through
 * deviceConnectionCallback, set by connect. Command responses are matched against the callbacks
 * table by a key built from the command and its first payload value. The remaining methods query
 * A2DP profile proxies, GPS state and system settings, or open a short LE GATT connection to read
 * the device name.
 */
package com.talnerex.modules.react;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.talnerex.modules.java.CommandJavaModule;
import com.talnerex.modules.java.Commands;
import com.talnerex.modules.java.JavaModule;
import com.talnerex.modules.java.ScanJavaModule;
import com.talnerex.modules.java.SharedDataJavaModule;
import com.talnerex.modules.java.Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.UUID;

public class ReactModule extends ReactContextBaseJavaModule {

    private String TAG = "ReactModule";
    /**
     * Pending command replies keyed by callbackKeyWithCommand; an entry is invoked at most once
     * and removed as soon as a matching response arrives.
     */
    private Hashtable<String, Callback> callbacks = new Hashtable<>();
    public SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();
    private JavaModule javaModule = new JavaModule();
    /**
     * Set by connect and consumed by the first connection state change that follows, because a
     * React Native Callback may be invoked only once.
     */
    private Callback deviceConnectionCallback;

    /**
     * GATT client opened by getCompleteNameFromGatt; non-null means a name read is still in
     * progress, and the disconnect handler sets it back to null.
     */
    private BluetoothGatt mGatt;
    /**
     * Last name read from the device's Device Name characteristic, or null after a failed or
     * interrupted read.
     */
    private String mCompleteLocalName;

    public ReactModule(ReactApplicationContext reactContext) {
        super(reactContext);

        javaModule.callback = new JavaModule.JavaModuleCallback() {
            @Override
            public void deviceFound() {
                sharedData.sendEvent("devicesFound", sharedData.getReactDevices());
            }

            @Override
            public void connectionStateChange(Boolean connected) {
                // With a pending connect, the result goes to that callback whether true or false.
                // Without one, only a loss of connection is reported, as a "deviceDisconnected"
                // event with an empty map, and connected=true is dropped.
                if (sharedData.connectingDevice != null && deviceConnectionCallback != null) {
                    deviceConnectionCallback.invoke(connected);
                    deviceConnectionCallback = null;
                } else if (!connected) {
                    // call when connection lost
                    WritableMap map = Arguments.createMap();
                    sharedData.sendEvent("deviceDisconnected", map);
                }
            }

            @Override
            public void receiveCommandResponse(CommandJavaModule.CommandResponse commandResponse) {
                Log.i(TAG, "receiveCommandResponse: " + commandResponse);
                int command = commandResponse.command;
                int payload_1 = commandResponse.payload_1;

                // A response for command 5 with payload_1 2 looks up "5_2", while payload_1 0 or
                // -1 looks up just "5".
                String callbackKey = callbackKeyWithCommand(command, payload_1);
                if (callbacks.containsKey(callbackKey)) {
                    Callback callback = callbacks.get(callbackKey);
                    callback.invoke(commandResponse.response);
                    callbacks.remove(callbackKey);
                }
            }

            @Override
            public void upgradeProgressChanged(double percent, long estimateSecond) {
                // Fire Event
                WritableMap map = Arguments.createMap();
                map.putDouble("progress", percent);
                // estimateSecond is a long, and the bridge map has no long type, so it is widened
                // to a double.
                map.putDouble("estimateSecond", estimateSecond);
                sharedData.sendEvent("upgradeProgress", map);
            }

            @Override
            public void upgradeConfirmationNotified(int confirmationType) {
                // Fire Event
                WritableMap map = Arguments.createMap();
                map.putInt("confirmationType", confirmationType);
                sharedData.sendEvent("upgradeConfirmation", map);
            }

            @Override
            public void upgradeFinished() {
                // Fire Event
                WritableMap map = Arguments.createMap();
                sharedData.sendEvent("upgradeCompleted", map);
            }

            @Override
            public void upgradeAborted(int errorCode, String errorMessage) {
                // Fire Event
                WritableMap map = Arguments.createMap();
                map.putInt("errorCode", errorCode);
                map.putString("errorMessage", errorMessage);
                sharedData.sendEvent("upgradeFailed", map);
            }
        };
    }

    @Override
    public String getName() {
        return "AudioTechnicalBluetoothModule";
    }

    @ReactMethod
    public void init(Callback callback) {
        // The JavaScript callback receives a map with a single permission_granted flag once
        // JavaModule reports the permission result.
        javaModule.initModules(new ScanJavaModule.PermissionCallback() {
            @Override
            public void permissionsGranted(boolean granted) {
                WritableMap map = Arguments.createMap();
                map.putBoolean("permission_granted", granted);
                callback.invoke(map);
            }
        });
    }

    @ReactMethod
    public void getDevices(Promise promise) {
        promise.resolve(sharedData.getReactDevices());
    }

    @ReactMethod
    public void connect(final String uuid, Callback callback) {
        // Overwrites any earlier pending callback, which is then never invoked.
        deviceConnectionCallback = callback;
        javaModule.connect(uuid);
    }

    @ReactMethod
    public void disconnect() {
        javaModule.disconnect();
    }

    @ReactMethod
    public void scan(Boolean scan, Boolean take) {
        javaModule.scan(scan, take);
    }

    @ReactMethod
    public void clearDevices() {
        sharedData.listDevices.clear();
        sharedData.listAdvDatas.clear();
    }

    @ReactMethod
    public void sendCommand(int command, ReadableArray payload) {

        // While a firmware upgrade is running, commands are dropped without any reply or event.
        if(sharedData.bluetoothService != null && sharedData.bluetoothService.isUpgrading()) {
            Utils.logDebug(TAG, "AT_DEV: UPDATING !!!!");
            return;
        }

        // A null payload is sent as an empty byte array.
        byte[] payload_ = new byte[]{};
        if (payload != null) {
            payload_ = new byte[payload.size()];
            for (int i = 0; i < payload.size(); i++) {
                // Each int keeps only its low 8 bits, so 255 becomes byte -1 and 256 becomes 0.
                payload_[i] = (byte) payload.getInt(i);
            }
        }
        javaModule.sendCommand(Commands.AT_VENDOR, command, payload_);
    }

    @ReactMethod
    public void getConnectingDevice(final Callback callback) {
        javaModule.getConnectingDevice(callback);
    }

    @ReactMethod
    public void disconnectA2DPDevices(final Callback callback) {
        javaModule.disconnectA2DPDevices(callback);
    }

    @ReactMethod
    public void refresh() {
        javaModule.refresh();
    }

    /**
     * Treats 0 and -1 as "no sub-key": (7, 0) and (7, -1) both give "7", while (7, 3) gives "7_3",
     * so responses that differ only in a first payload of 0 or -1 share one slot.
     */
    private String callbackKeyWithCommand(int command, int payload_1) {
        String key = String.format("%d", command);

        if (payload_1 != 0 && payload_1 != -1) {
            key = String.format("%d_%d", command, payload_1);
        }

        return key;
    }

    @ReactMethod
    public void openBluetoothSettings() {
        // Returns early when no activity is current, but the intent is started from
        // sharedData.mainActivity.
        if (sharedData.reactContext.getCurrentActivity() == null) {
            return;
        }

        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        sharedData.mainActivity.startActivity(intentOpenBluetoothSettings);
    }

    /********************************************************************************
     *********************************** App Upgrade ********************************
     ********************************************************************************/
    @ReactMethod
    public void startUpgrading(String path) {

        File file = new File(path);
        // A path that does not exist is ignored, and no upgradeFailed event is sent.
        if (file.exists()) {
            javaModule.upgradeJavaModule.startUpgrading(file);
        }
    }

    @ReactMethod
    public void sendUpdateConfirmation(int confirmationType, boolean confirmed) {
        javaModule.upgradeJavaModule.sendUpdateConfirmation(confirmationType, confirmed);
    }

    @ReactMethod
    public void cancelUpgrading() {
        javaModule.upgradeJavaModule.cancel();
    }

    @ReactMethod
    public void resetDevice() {
        javaModule.commandJavaModule.resetDevice();
    }

    @ReactMethod
    public void isConnectedWithApp(Promise promise) {

        // Without a bluetooth service the app is reported as not connected; otherwise the
        // service's own connection state is returned as is.
        if (sharedData.bluetoothService == null) {
            promise.resolve(false);
            return;
        }

        Log.d(TAG, "isConnectedWithApp: " + sharedData.bluetoothService.getConnectionState());

        promise.resolve(sharedData.bluetoothService.getConnectionState());
    }

    @ReactMethod
    public void getA2dpConnectedDevices(Promise promise) {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The profile proxy arrives asynchronously, so the promise is settled only from
        // onServiceConnected; onServiceDisconnected does nothing.
        adapter.getProfileProxy(sharedData.reactContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
                BluetoothA2dp profile = (BluetoothA2dp) bluetoothProfile;
                WritableArray devices = new WritableNativeArray();

                for (BluetoothDevice device : profile.getConnectedDevices()) {
                    WritableMap data = new WritableNativeMap();
                    data.putString("address", device.getAddress());
                    data.putString("name", device.getName());
                    devices.pushMap(data);
                }

                promise.resolve(devices);
                // The proxy is released right after the list of connected devices has been copied
                // into the result.
                adapter.closeProfileProxy(BluetoothProfile.A2DP, profile);
            }

            @Override
            public void onServiceDisconnected(int i) {

            }
        }, BluetoothProfile.A2DP);
    }

    @ReactMethod
    public void connectA2dpDevice(final String bdAddress, final Promise promise) {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getProfileProxy(sharedData.reactContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                BluetoothDevice device = adapter.getRemoteDevice(bdAddress);

                try {
                    // Calls BluetoothA2dp's non-public connect method through reflection. The
                    // promise resolves with null whatever Boolean comes back, any reflection or
                    // invocation failure rejects it, and the finally block releases the proxy on
                    // both paths.
                    Method m = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                    m.setAccessible(true);

                    Boolean result = (Boolean) m.invoke(a2dp, device);
                    Utils.logDebug(TAG, "connectA2dpDevice: " + result);
                    promise.resolve(null);
                    // The connection above is delayed.
                    // The connction state will have change to connecting after a while.
                    // You need to register a recevier to get the connection states.
                } catch (Exception e) {
                    e.printStackTrace();
                    promise.reject(e);
                } finally {
                    adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
                }
            }

            @Override
            public void onServiceDisconnected(int i) {

            }
        }, BluetoothProfile.A2DP);
    }

    @ReactMethod
    public void isGPSEnabled(Promise promise) {
        // GPS state is read through the main activity's LocationManager, so this depends on
        // sharedData.mainActivity being set.
        final LocationManager manager = (LocationManager) sharedData.mainActivity.getSystemService(Context.LOCATION_SERVICE);
        promise.resolve(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @ReactMethod
    public void openGPSSettings() {
        if (sharedData.reactContext.getCurrentActivity() == null) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
        sharedData.mainActivity.startActivity(intent);
    }

    @ReactMethod
    public void getCompleteNameFromGatt(Callback callback) {

        // Without a service the last stored name is returned unchanged; past this check the stored
        // name is cleared, so every failure path below reports null.
        if (sharedData.bluetoothService == null) {
            callback.invoke(mCompleteLocalName);
            return;
        }
        mCompleteLocalName = null;

        BluetoothDevice device = sharedData.bluetoothService.getDevice();
        if (device == null) {
            callback.invoke(mCompleteLocalName);
            return;
        }

        // Runs connect, then service discovery, then a read of the Device Name characteristic,
        // then disconnect; the DISCONNECTED state closes the client and frees mGatt for the next
        // call.
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            private static final int MAX_RETRY_COUNT = 3;
            // Retry counter; no retry is performed yet.
            private int mRetryCount = 0;
            // Set once the callback has been invoked, which a React Native Callback allows once.
            private boolean mAnswered = false;

            // Only CONNECTED and DISCONNECTED drive the sequence; the transitional states are
            // logged and otherwise ignored.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                Log.i(TAG, "status: " + status + ", newState: " + newState);
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTING:
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Closing the client and clearing mGatt here is what allows the next call
                        // to open a new connection. A link lost before the name was read reports
                        // null.
                        gatt.close();
                        mGatt = null;
                        if (!mAnswered) callback.invoke(mCompleteLocalName);
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                Log.d(TAG, "onServicesDiscovered: " + status);

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // mAnswered is set before replying so that the DISCONNECTED callback caused by
                    // the disconnect below does not invoke the callback a second time.
                    mAnswered = true;
                    callback.invoke(mCompleteLocalName);
                    gatt.disconnect();
                    return;
                }

                // 0x1800 is the standard Generic Access service and 0x2A00 its Device Name
                // characteristic, as defined by the Bluetooth specification.
                BluetoothGattService gattService = gatt.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                gatt.readCharacteristic(gattCharacteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                Log.d(TAG, "onCharacteristicRead: " + status);

                // The read status is only logged; the value is decoded as a string from offset 0
                // whatever the status.
                String deviceName = characteristic.getStringValue(0);
                Log.d(TAG, "deviceName: " + deviceName);

                mCompleteLocalName = deviceName;
                mAnswered = true;
                callback.invoke(mCompleteLocalName);
                gatt.disconnect();
            }
        };

        // This check follows the reset above, so a call made while an earlier read is still
        // running answers null at once instead of opening a second connection.
        if (mGatt != null) {
            callback.invoke(mCompleteLocalName);
            return;
        }

        // autoConnect is false, so this is a single direct connection attempt, and TRANSPORT_LE
        // forces Bluetooth Low Energy even on dual-mode devices.
        mGatt = device.connectGatt(sharedData.reactContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }
}
