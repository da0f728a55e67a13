/*
 * Gives JavaScript a one-shot vibration of a chosen length, and does nothing when the device has
 * no vibrator.
 */
package com.talnerex.modules;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class HapticFeedbackModule extends ReactContextBaseJavaModule {
    /**
     * Kept so that trigger can look up the vibrator service.
     */
    ReactApplicationContext reactContext;

    public HapticFeedbackModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "HapticFeedbackModule";
    }

    @ReactMethod
    public void trigger(int duration) {
        Vibrator vibrator = (Vibrator) reactContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        if (!vibrator.hasVibrator()) return;

        // The duration is in milliseconds at the default strength, and
        // VibrationEffect.createOneShot throws for a duration of zero or less.
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
