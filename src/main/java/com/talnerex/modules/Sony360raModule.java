/*
 * Reports whether the device has a given system feature and whether an audio parameter says
 * personalization is done, and launches the settings activity that performs it.
 * request360raProcess starts that activity for a result and keeps the promise in mPromise.
 * onActivityResult receives the result because the constructor registers this module as an
 * activity event listener, and it resolves the promise with whether the activity returned
 * RESULT_OK.
 */
package com.talnerex.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class Sony360raModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String TAG = "Sony360raModule";

    private static final String ACTION = "jp.co.sony.threesixtyra.settings.ACTION_PERSONALIZE";
    private static final String FEATURE = "com.sony.360ra";
    private static final String PARAM_KEY = "360ra_hrtf_personalized";
    /**
     * Tags the launched activity so that onActivityResult can pick out its result.
     */
    private static final int REQ_CODE = 255;

    /**
     * Holds at most one outstanding request, and is null when none is pending.
     */
    private Promise mPromise;

    public Sony360raModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // The result is read once, when constants are exported.
        boolean exists = getReactApplicationContext().getPackageManager().hasSystemFeature(FEATURE);
        return new HashMap<String, Object>() {{
            put("isCertifiedAndroid", exists);
        }};
    }

    @ReactMethod
    public void isOptimized(Promise promise) {
        AudioManager am = (AudioManager)getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        String param = am.getParameters(PARAM_KEY);
        // The parameter string must be exactly the key followed by "=1". Any other answer, such as
        // "=0" or an empty string, resolves false.
        promise.resolve(param.equals(PARAM_KEY + "=1"));
    }

    @ReactMethod
    public void request360raProcess(Promise promise) {
        if (mPromise != null) {
            // A new request rejects the previous pending one before replacing it.
            mPromise.reject(new Exception("requestSony360raProcess: Canceled"));
            mPromise = null;
        }
        Intent intent = new Intent(ACTION);
        try {
            // With no current activity this call throws a NullPointerException, which the catch
            // turns into a rejection. The promise is stored only after the launch succeeds.
            getCurrentActivity().startActivityForResult(intent, REQ_CODE);
            mPromise = promise;
        } catch (Exception e) {
            promise.reject(new Exception("Failed to requestSony360raProcess"));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        if (mPromise == null) {
            return;
        }
        // A result with any other request code leaves the pending promise in place.
        switch (requestCode) {
            case REQ_CODE:
                mPromise.resolve(resultCode == Activity.RESULT_OK);
                mPromise = null;
                break;
        }
    }
}
