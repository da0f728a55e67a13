/*
 * Process-wide singleton holding the state the modules share: the chosen device, the bound
 * Bluetooth service, the React context, the GAIA manager and the connected and interupting flags.
 * It also maps a device's Bluetooth type to a GAIA transport number, schedules delayed callbacks
 * and emits events to JavaScript. Its fields are public and are set by the modules. reactContext
 * and mainActivity must be assigned before events or UI-thread relays are used.
 */
package com.talnerex.gaiav2;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.talnerex.MainActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.qualcomm.gaiacontrol.gaia.MainGaiaManager;
import com.qualcomm.gaiacontrol.services.BluetoothService;

import java.util.HashMap;

import javax.annotation.Nullable;

public class SharedDataJavaModule {
    static String TAG = "SharedDataJavaModule";

    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static final SharedDataJavaModule ourInstance = new SharedDataJavaModule();

    public static String LOCATION_FINE_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static String LOCATION_COARSE_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
    public static String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;

    public BluetoothDevice connectingDevice;
    public BluetoothService bluetoothService;
    public ReactApplicationContext reactContext;
    public MainGaiaManager gaiaManager;
    public Boolean connected = false;
    public Boolean interupting = false;

    public HashMap<String, Integer> devicesProductIDs =  new HashMap<String, Integer>();

    public MainActivity mainActivity;
    private SharedDataJavaModule() {
    }

    public static SharedDataJavaModule getInstance() {
        return ourInstance;
    }

    /**
     * Classic and dual-mode devices both map to 1, LE to 0 and anything else to -1; device must
     * not be null.
     */
    public int transportFromDevice(BluetoothDevice device) {
        int transport;

        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                transport = 1;
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                transport = 0;
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                transport = 1;
                break;
            default:
                transport = -1;
        }

        return transport;
    }

    public interface TimeOutCallBack {
        void run();
    }

    public void setTimeOut(final int duration, final TimeOutCallBack callBack) {
        // new Handler() uses the calling thread's looper, so the callback runs on that thread and
        // the caller must be on a looper thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callBack.run();
            }
        }, duration);
    }

    /**
     * Accepts null: a null device or an unknown type gives -1; otherwise it returns the 0 or 1
     * from transportFromDevice.
     */
    public  int GaiaTransportFromDevice(BluetoothDevice device)        {
        int transport = -1;

        if (device == null) {
            return transport;
        }

        switch (transportFromDevice(device))
        {
            case 0:
                transport = 0;
                break;
            case 1:
                transport = 1;
                break;
            default:
            // If incorrect transport passed do nothing
            return transport;
        }

        return transport;
    }

    public void sendEvent(String eventName, @Nullable WritableArray params) {
        // Events are dropped when no React instance is active.
        if (!this.reactContext.hasActiveReactInstance()) {
            return;
        }

        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Also returns when reactContext is null, so events sent before the context is set are
     * silently lost.
     */
    public void sendEvent(String eventName, @Nullable WritableMap params) {
        if (this.reactContext == null) {
            return;
        }

        if (!this.reactContext.hasActiveReactInstance()) {

            return;
        }

        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
