/*
 * Bridge helpers that emit device events to JavaScript and turn a JS array into floats.
 */
package com.talnerex.airoha;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class Utils {
    static void sendEvent(ReactContext reactContext,
                          String eventName,
                          @Nullable WritableMap params) {
        // Events sent while no React instance is active are dropped, not queued.
        if (!reactContext.hasActiveReactInstance())
            return;

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * Returns null for a null array or when any element is not a number. For example, [1.5, 2]
     * gives {1.5f, 2f}, [1, "a"] gives null, and an empty array gives an empty float array. Each
     * double is narrowed to float, so precision can be lost.
     */
    public static float[] readableArrayToFloatArray(@Nullable ReadableArray array) {
        if (array == null)
            return null;
        float[] result = new float[array.size()];
        for (int i = 0; i < array.size(); i++) {
            switch (array.getType(i)) {
                case Number:
                    result[i] = (float) array.getDouble(i);
                    break;
                default:
                    return null;
            }

        }
        return result;
    }
}
