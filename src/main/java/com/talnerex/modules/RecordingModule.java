/*
 * Exposes audio focus and Bluetooth SCO control to JavaScript, using the audio manager of the
 * context held in the shared data singleton.
 */
package com.talnerex.modules;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.talnerex.gaiav2.SharedDataJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RecordingModule extends ReactContextBaseJavaModule {
    /**
     * Read once at construction. Each method uses the singleton's reactContext, not this module's
     * own context.
     */
    public SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();

    private static final String TAG = "RecordingModule";
    public RecordingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }


    @ReactMethod
    public void getAudioFocus(Promise promise) {
        // AUDIOFOCUS_GAIN requests focus for an unknown duration. The promise resolves with the
        // grant result, AUDIOFOCUS_REQUEST_GRANTED or AUDIOFOCUS_REQUEST_FAILED.
        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build();
        int result = sharedData.reactContext.getSystemService(AudioManager.class).requestAudioFocus(focusRequest);
        Utils.logDebug("RecordingModule", "focusRequest:" + result);
        // The integer result code is passed to JavaScript unchanged.
        promise.resolve(result);
    }

    @ReactMethod
    public void startRecorderAudio(Promise promise) {
        // The promise resolves as soon as the start call returns, without waiting for the SCO link
        // to come up.
        sharedData.reactContext.getSystemService(AudioManager.class).startBluetoothSco();
        promise.resolve(null);
    }

    @ReactMethod
    public void stopRecorderAudio(Promise promise) {
        sharedData.reactContext.getSystemService(AudioManager.class).stopBluetoothSco();
        // The promise resolves as soon as the stop call returns.
        promise.resolve(null);
    }
}
