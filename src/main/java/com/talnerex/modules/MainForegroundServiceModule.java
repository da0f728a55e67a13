/*
 * Forwards JavaScript start and stop requests to MainForegroundService, passing the device address
 * and the recording flag through on start.
 */
package com.talnerex.modules;

import com.talnerex.MainForegroundService;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class MainForegroundServiceModule extends ReactContextBaseJavaModule {

    /**
     * The same string is both the log tag and the name JavaScript uses for this module.
     */
    private static final String TAG = "MainForegroundService";

    @Override
    public String getName() {
        return TAG;
    }

    public MainForegroundServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void start(String bdAddress, Boolean recordingStart) {
        Utils.logDebug(TAG, "Request to start " + TAG);
        ReactApplicationContext context = getReactApplicationContext();
        // Without an application context there is nothing to start or stop the service from, so
        // the request is dropped.
        if(context == null) return;
        // A null recordingStart from JavaScript is treated as false, so start(address, null)
        // starts without recording.
        MainForegroundService.requestStartService(context, bdAddress, recordingStart!=null ? recordingStart : false);
    }

    @ReactMethod
    public void stop() {
        Utils.logDebug(TAG, "Request to stop " + TAG);
        ReactApplicationContext context = getReactApplicationContext();
        if(context == null) return;
        MainForegroundService.requestStopService(context);
    }
}
