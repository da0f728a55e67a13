/*
 * Wraps CompanionDeviceManager so JS can associate the app with a Bluetooth device by MAC address,
 * check or remove that association, and start or stop presence observation. associate builds a
 * single-device request filtered on the address. The system either creates the association
 * directly or returns an IntentSender, which is launched from the current activity so the user can
 * confirm. The other methods act on existing associations, passing the address in lowercase, while
 * isAssociated compares against uppercase.
 */
package com.talnerex.modules;

import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.IntentSender;
import android.net.MacAddress;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;
import java.util.concurrent.Executor;

public class CompanionDeviceManagerModule extends ReactContextBaseJavaModule {
    private final static String TAG = "CompanionDeviceManagerModule";
    private final ReactContext mContext;
    private static final int SELECT_DEVICE_REQUEST_CODE = 13823;
    /**
     * Runs each task inline, so association callbacks execute on whatever thread the system uses
     * to dispatch them.
     */
    Executor executor = (Runnable r) -> r.run();

    public CompanionDeviceManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "CompanionDeviceManagerModule";
    }


    /**
     * Resolves true when an association is created and false on failure or when the confirmation
     * UI can't be launched. After a successful launch the promise waits for onAssociationCreated
     * or onFailure.
     */
    @ReactMethod
    public void associate(String macAddress, Promise promise) {
        if (null == mContext) {
            promise.reject(new RuntimeException("Invalid state"));
            return;
        }
        CompanionDeviceManager manager = (CompanionDeviceManager) mContext.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        BluetoothDeviceFilter deviceFilter = new BluetoothDeviceFilter.Builder()
                .setAddress(macAddress).build();
        AssociationRequest request = new AssociationRequest.Builder()
                .addDeviceFilter(deviceFilter)
                .setSingleDevice(true)
                .build();
        manager.associate(request, executor, new CompanionDeviceManager.Callback() {
            @Override
            public void onAssociationCreated(AssociationInfo associationInfo) {
                MacAddress macAddress = associationInfo.getDeviceMacAddress();
                Utils.logDebug(TAG, "onAssociationCreated: " + (macAddress != null ? macAddress.toString() : ""));
                promise.resolve(true);
            }

            @Override
            public void onAssociationPending(IntentSender chooserLauncher) {
                Utils.logDebug(TAG, "onAssociationPending");
                // No foreground activity means the chooser cannot be shown, so the request is
                // reported as not associated.
                if (getCurrentActivity() == null) {
                    promise.resolve(false);
                    return;
                }
                try {
                    getCurrentActivity().startIntentSenderForResult(chooserLauncher,
                            SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                } catch (Throwable e) {
                    promise.resolve(false);
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                Utils.logDebug(TAG, "onFailure " + error);
                promise.resolve(false);
            }
        });
    }

    /**
     * Passes the lowercased address string to disassociate and settles no promise, so JS gets no
     * confirmation.
     */
    @ReactMethod
    public void diassociate(String macAddress) {
        if (null == mContext) {
            return;
        }
        CompanionDeviceManager manager = (CompanionDeviceManager) mContext.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        manager.disassociate(macAddress.toLowerCase());
        Utils.logDebug(TAG, "diassociate: " + macAddress);
    }

    /**
     * Each association is logged, then the uppercased form of its MAC is compared exactly with
     * macAddress. For example, an association for aa:bb:cc:dd:ee:ff matches only
     * "AA:BB:CC:DD:EE:FF", so callers must pass uppercase, colon-separated addresses.
     */
    @ReactMethod
    public void isAssociated(String macAddress, Promise promise) {
        if (null == mContext) {
            promise.reject(new RuntimeException("Invalid state"));
            return;
        }
        CompanionDeviceManager manager = (CompanionDeviceManager) mContext.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        List<AssociationInfo> associations = manager.getMyAssociations();
        associations.forEach((AssociationInfo info) -> {
            Utils.logDebug(TAG, info.toString());
        });

        boolean result = associations.stream().anyMatch((AssociationInfo info) -> {
            MacAddress mac = info.getDeviceMacAddress();
            return mac != null ? mac.toString().toUpperCase().equals(macAddress) : false;
        });
        Utils.logDebug(TAG, "isAssociated: " + macAddress + ", " + result);
        promise.resolve(result);
    }

    /**
     * Lowercases the address as disassociate does. The observation applies to a device the app is
     * associated with.
     */
    @ReactMethod
    public void startObserving(String macAddress) {
        if (null == mContext) {
            return;
        }
        CompanionDeviceManager manager = (CompanionDeviceManager) mContext.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        manager.startObservingDevicePresence(macAddress.toLowerCase());
        Utils.logDebug(TAG, "startObserving: " + macAddress);
    }

    /**
     * Stops the observation started by startObserving, again using the lowercased address.
     */
    @ReactMethod
    public void stopObserving(String macAddress) {
        if (null == mContext) {
            return;
        }
        CompanionDeviceManager manager = (CompanionDeviceManager) mContext.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        manager.stopObservingDevicePresence(macAddress.toLowerCase());
        Utils.logDebug(TAG, "stopObserving: " + macAddress);
    }
}
