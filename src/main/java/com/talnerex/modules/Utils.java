/*
 * Static helpers shared by the bridge modules. sendEvent delivers a named event with a map payload
 * to JavaScript through the device event emitter.
 */
package com.talnerex.modules;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class Utils {

    static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        // Events are dropped when no active React instance exists to receive them.
        if(!reactContext.hasActiveReactInstance()) return;
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    public static void logDebug(String tag, String message) {
    }
}
