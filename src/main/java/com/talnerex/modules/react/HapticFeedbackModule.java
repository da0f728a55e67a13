/*
 * Lets JS make the device vibrate once, for a length in milliseconds it chooses, at the default
 * strength. The call does nothing when there is no vibrator service, when the device has no
 * vibrator, or on API levels below 26, where VibrationEffect is not available.
 */
package com.talnerex.modules.react;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class HapticFeedbackModule extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;

    public HapticFeedbackModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    @ReactMethod
    public void trigger(int milliseconds) {
        Vibrator v = (Vibrator)reactContext.getSystemService(Context.VIBRATOR_SERVICE);

        if(v == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(v.hasVibrator()) {
                // For example, trigger(50) gives one 50 ms pulse. The call does not wait for the
                // vibration to finish.
                v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }

    @Override
    public String getName() {
        return "HapticFeedbackModule";
    }
}
