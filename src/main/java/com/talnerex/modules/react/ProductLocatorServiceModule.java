/*
 * Gives JS on/off control of the background product locator. startService only sets the shared
 * isEnabledBackgroundProductLocator flag and launches nothing, so other code that reads the flag
 * decides when ProductLocatorService actually starts. stopService stops a running service at once,
 * then clears the flag.
 */
package com.talnerex.modules.react;

import android.content.Intent;
import android.os.Build;

import com.talnerex.modules.java.SharedDataJavaModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ProductLocatorServiceModule extends ReactContextBaseJavaModule {
    private static final String TAG = "ProductLocatorService";
    private SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();

    public ProductLocatorServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startService() {
        sharedData.isEnabledBackgroundProductLocator = true;
    }

    @ReactMethod
    public void stopService() {
        // requestStopService returns early when the service is not running, so this is safe to
        // call repeatedly.
        ProductLocatorService.requestStopService();
        sharedData.isEnabledBackgroundProductLocator = false;
    }

    private void sendIntentToService(String action) {
        Intent intent = new Intent(sharedData.reactContext, ProductLocatorService.class);
        intent.setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sharedData.reactContext.startForegroundService(intent);
        } else {
            sharedData.reactContext.startService(intent);
        }
    }

    @Override
    public String getName() {
        return "ProductLocatorServiceModule";
    }
}
