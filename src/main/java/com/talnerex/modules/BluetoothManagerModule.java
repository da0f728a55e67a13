/*
 * Bridges Android Bluetooth to React Native JS. A broadcast receiver registered in the constructor
 * turns adapter-state, A2DP and LE Audio connection broadcasts into JS events, describing each
 * device with the map built by bluetoothDeviceToMap. Profile queries ask the adapter for a proxy,
 * which arrives asynchronously, resolve their promise inside onServiceConnected and then close
 * that proxy. getCompleteNameFromGatt keeps at most one LE GATT connection open at a time in
 * mGattForName, chaining connect, service discovery and a characteristic read through callbacks,
 * and shares the result through mCompleteLocalName. The remaining methods read adapter state or
 * open system screens from the current activity.
 */
package com.talnerex.modules;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothManagerModule extends ReactContextBaseJavaModule {
    private final static String TAG = "BluetoothManagerModule";
    /**
     * Used both to send events to JS and as the context for profile proxies and GATT connections.
     */
    private final ReactContext mContext;
    /**
     * Last name read over GATT. getCompleteNameFromGatt sets it to null before checking
     * mGattForName, so a call made while a lookup connection is open receives null.
     */
    private String mCompleteLocalName;
    /**
     * Non-null while a name-lookup connection exists. The connection's STATE_DISCONNECTED callback
     * closes it and sets this back to null.
     */
    private BluetoothGatt mGattForName;

    /**
     * The filter's three actions are the only ones onReceive handles. Nothing reaches JS until
     * this registration has run.
     */
    public BluetoothManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED);
        reactContext.registerReceiver(mReceiver, filter);
    }

    @NonNull
    @Override
    public String getName() {
        return "BluetoothManagerModule";
    }

    /**
     * The event carries an empty map, so JS has to call isOn to learn the new adapter state.
     */
    private void onStateChanged() {
        final WritableMap params = Arguments.createMap();
        Utils.sendEvent(mContext, "BluetoothManagerStatusChanged", params);
    }

    /**
     * Only the CONNECTED and DISCONNECTED states produce an event. Connecting, disconnecting and
     * the -1 fallback from onReceive are dropped.
     */
    private void onConnectionStateChanged(BluetoothDevice device, int newState) {
        final WritableMap params = bluetoothDeviceToMap(device);
        if (newState == BluetoothA2dp.STATE_CONNECTED) {
            Utils.sendEvent(mContext, "BluetoothManagerA2dpConnected", params);
        } else if (newState == BluetoothA2dp.STATE_DISCONNECTED) {
            Utils.sendEvent(mContext, "BluetoothManagerA2dpDisconnected", params);
        }
    }

    /**
     * Same as the A2DP handler, with the device's getType value added under "type" so JS gets the
     * same shape as getLeaConnectedDevices returns.
     */
    private void onLeaConnectionStateChanged(BluetoothDevice device, int newState) {
        final WritableMap params = bluetoothDeviceToMap(device);
        params.putInt("type", device.getType());
        if (newState == BluetoothLeAudio.STATE_CONNECTED) {
            Utils.sendEvent(mContext, "BluetoothManagerLeaConnected", params);
        } else if (newState == BluetoothLeAudio.STATE_DISCONNECTED) {
            Utils.sendEvent(mContext, "BluetoothManagerLeaDisconnected", params);
        }
    }

    /**
     * "name" may hold null. The "uuids" key is left out entirely when getUuids returns null,
     * rather than set to an empty array.
     */
    private WritableMap bluetoothDeviceToMap(BluetoothDevice device) {
        final WritableMap params = new WritableNativeMap();
        params.putString("address", device.getAddress());
        params.putString("name", device.getName());
        final ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            final ArrayList<String> uuidList = new ArrayList<>(uuids.length);
            for (ParcelUuid uuid : uuids) {
                uuidList.add(uuid.getUuid().toString());
            }
            params.putArray("uuids", Arguments.fromList(uuidList));
        }
        return params;
    }

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on the module.
     * Events are sent whether or not anyone listens, so no count is kept.
     */
    @ReactMethod
    public void addListener(String s) {
    }

    @ReactMethod
    public void removeListeners(Integer integer) {
    }

    /**
     * The three checks are independent ifs, but each action string matches at most one of them. A
     * missing EXTRA_STATE gives -1, which neither connection handler reports.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                onStateChanged();
            }
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                final int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onConnectionStateChanged(device, newState);
            }
            if (action.equals(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED)) {
                final int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onLeaConnectionStateChanged(device, newState);
            }
        }
    };

    /**
     * A device with no Bluetooth adapter reports false rather than rejecting.
     */
    @ReactMethod
    public void isOn(Promise promise) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            promise.resolve(false);
        } else {
            promise.resolve(defaultAdapter.isEnabled());
        }
    }

    @ReactMethod()
    public void turnOn() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter or a foreground activity the call silently does nothing.
        if (defaultAdapter != null && !defaultAdapter.isEnabled() && getCurrentActivity() != null) {
            // The user's answer to this request is not passed back through this call. JS can watch
            // BluetoothManagerStatusChanged or call isOn to see the outcome.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getCurrentActivity().startActivityForResult(enableBtIntent, 22);
        }
    }

    /**
     * Resolves with an array of device maps once the A2DP proxy connects. The promise stays
     * pending until onServiceConnected runs.
     */
    @ReactMethod()
    public void getA2dpConnectedDevices(Promise promise) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                BluetoothA2dp proxyA2dp = (BluetoothA2dp) proxy;
                WritableArray result = new WritableNativeArray();
                try {
                    List<BluetoothDevice> connectedDevices = proxyA2dp.getConnectedDevices();
                    for (BluetoothDevice device : connectedDevices) {
                        result.pushMap(bluetoothDeviceToMap(device));
                    }
                    promise.resolve(result);
                } catch (Throwable e) {
                    e.printStackTrace();
                    promise.resolve(result);
                }
                // Each query gets its own proxy, which is closed right after the promise is
                // resolved.
                adapter.closeProfileProxy(BluetoothProfile.A2DP, proxyA2dp);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Without a foreground activity there is nothing to start the settings screen from, so the
     * call does nothing.
     */
    @ReactMethod
    public void openBluetoothSettings() {
        if (null == mContext.getCurrentActivity()) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        mContext.getCurrentActivity().startActivity(intent);
    }

    /**
     * Calls back with no arguments when there is no adapter or device. Otherwise the chain runs
     * connect, then onConnectionStateChange(CONNECTED), then discoverServices, then
     * onServicesDiscovered, then readCharacteristic, then onCharacteristicRead, then disconnect,
     * then close.
     */
    @ReactMethod
    public void getCompleteNameFromGatt(String address, final Callback callback) {
        final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            callback.invoke();
            return;
        }
        final BluetoothDevice device = defaultAdapter.getRemoteDevice(address);
        this.mCompleteLocalName = null;
        if (device == null) {
            callback.invoke();
            return;
        }
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            private static final int MAX_RETRY_COUNT = 3;
            private int mRetryCount = 0;
            // React Native callbacks may be invoked only once. This flag lets the read,
            // discovery-failure and disconnect paths each check whether the answer was already
            // sent.
            private boolean mAnswered;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.i(TAG, "status: " + status + ", newState: " + newState);
                // Discovery starts only on STATE_CONNECTED. On disconnect, a lookup not yet answered
                // (the connection failed or dropped) gets the cache, and closing the connection and
                // clearing mGattForName lets the next call open a new one.
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    }
                } else {
                    if (!mAnswered) {
                        mAnswered = true;
                        callback.invoke(mCompleteLocalName);
                    }
                    gatt.close();
                    mGattForName = null;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Utils.logDebug(TAG, "onServicesDiscovered: " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //Genericにあるはず
                    BluetoothGattService genericAccessService = gatt.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
                    // The read runs asynchronously. Its value arrives in onCharacteristicRead on
                    // the same connection.
                    BluetoothGattCharacteristic readCharacteristic = genericAccessService.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                    gatt.readCharacteristic(readCharacteristic);
                } else {
                    // When discovery fails, the callback receives the current cache, which is null
                    // after the reset, and the connection is dropped.
                    mAnswered = true;
                    callback.invoke(mCompleteLocalName);
                    gatt.disconnect();
                }
            }

            // The whole value from offset 0 is decoded as the name. It is cached before the
            // callback fires.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                Utils.logDebug(TAG, "onCharacteristicRead: " + status);
                String deviceName = characteristic.getStringValue(0);
                Utils.logDebug(TAG, "deviceName: " + deviceName);
                mCompleteLocalName = deviceName;
                mAnswered = true;
                callback.invoke(deviceName);
                // Disconnecting after delivery triggers STATE_DISCONNECTED, which closes the
                // connection and clears mGattForName.
                gatt.disconnect();
            }
        };
        if (mGattForName != null) {
            callback.invoke(mCompleteLocalName);
        } else {
            // autoConnect false makes a direct connection attempt. TRANSPORT_LE keeps a dual-mode
            // device from being reached over classic Bluetooth.
            mGattForName = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Connects through the A2DP proxy's connect method, found by reflection. The promise resolves
     * with null whatever boolean connect returns; that value is only logged.
     */
    @ReactMethod
    public void connectA2dpDevice(String bdAddress, Promise promise) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {


            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                final BluetoothA2dp proxyA2dp = (BluetoothA2dp) proxy;
                BluetoothDevice remoteDevice = adapter.getRemoteDevice(bdAddress);
                try {
                    // getDeclaredMethod plus setAccessible reach the method even when it is not
                    // public. A lookup or invocation failure lands in the catch and rejects the
                    // promise.
                    Method connectMethod = BluetoothA2dp.class.getDeclaredMethod("connect", new Class[]{BluetoothDevice.class});
                    connectMethod.setAccessible(true);
                    Boolean result = (Boolean) connectMethod.invoke(proxyA2dp, remoteDevice);
                    Utils.logDebug(TAG, "connectA2dpDevice: " + result);
                    promise.resolve(null);
                    adapter.closeProfileProxy(BluetoothProfile.A2DP, proxyA2dp);
                } catch (Exception e) {
                    e.printStackTrace();
                    promise.reject(e);
                } finally {
                    // Runs on both the success and failure paths after the promise is settled.
                    adapter.closeProfileProxy(BluetoothProfile.A2DP, proxyA2dp);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {

            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Resolves an empty array below API 33 or when the adapter does not report LE Audio as
     * FEATURE_SUPPORTED. Each device map also carries "type".
     */
    @ReactMethod
    public void getLeaConnectedDevices(final Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager.getAdapter().isLeAudioSupported() != (BluetoothStatusCodes.FEATURE_SUPPORTED)) {
                promise.resolve(new WritableNativeArray());
                return;
            }

            manager.getAdapter().getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                    WritableArray result = new WritableNativeArray();
                    final BluetoothLeAudio proxyLea = (BluetoothLeAudio) bluetoothProfile;
                    List<BluetoothDevice> devices = proxyLea.getConnectedDevices();
                    for (BluetoothDevice device : devices) {
                        WritableMap map = bluetoothDeviceToMap(device);
                        map.putInt("type", device.getType());
                        result.pushMap(map);
                    }
                    // The proxy is closed before the promise is resolved. The array is already
                    // built at that point, so the order doesn't affect the result.
                    manager.getAdapter().closeProfileProxy(BluetoothProfile.LE_AUDIO, proxyLea);
                    promise.resolve(result);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.LE_AUDIO);
        } else {
            promise.resolve(new WritableNativeArray());
        }
    }

    /**
     * Resolves the address of another connected LE Audio device whose getGroupId equals that of
     * bdAddress. Resolves "" when none matches, bdAddress is in no group, or below API 33.
     */
    @ReactMethod
    public void getLeaSameCigAddress(String bdAddress, final Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // Looked up by address only so its group ID can be compared. The device does not have
            // to be connected.
            final BluetoothDevice inactiveDevice = manager.getAdapter().getRemoteDevice(bdAddress);
            manager.getAdapter().getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    final BluetoothLeAudio proxyLea = (BluetoothLeAudio) proxy;
                    List<BluetoothDevice> devices = proxyLea.getConnectedDevices();
                    for (BluetoothDevice device : devices) {
                        // Skips the requested device itself, which can also appear in the
                        // connected list.
                        if (bdAddress.equals(device.getAddress())) {
                            continue;
                        }
                        int deviceGroupId = proxyLea.getGroupId(inactiveDevice);
                        int connectedGroupId = proxyLea.getGroupId(device);
                        // The GROUP_ID_INVALID check stops two ungrouped devices from matching
                        // each other. Example: if bdAddress is in group 3 and the connected
                        // devices are itself, B in group 5 and C in group 3, the loop skips itself
                        // and B and resolves C's address. The first match in list order wins.
                        if (deviceGroupId != BluetoothLeAudio.GROUP_ID_INVALID
                                && deviceGroupId == connectedGroupId) {
                            promise.resolve(device.getAddress());
                            manager.getAdapter().closeProfileProxy(BluetoothProfile.LE_AUDIO, proxyLea);
                            return;
                        }
                    }
                    promise.resolve("");
                    manager.getAdapter().closeProfileProxy(BluetoothProfile.LE_AUDIO, proxyLea);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.LE_AUDIO);
        } else {
            // Below API 33 the answer matches the "no match" result, so JS sees no difference.
            promise.resolve("");
        }
    }
}
