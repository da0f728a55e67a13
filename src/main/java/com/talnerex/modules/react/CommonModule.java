/*
 * Gives the JavaScript side one-shot device queries and file helpers, and each method hands back a
 * single value through its Promise. The sharedData singleton is fetched once, when the module is
 * built, but its reactContext and mainActivity fields are read at call time, so they must be set
 * before JS calls the methods that use them. The file helpers report failure by resolving null or
 * false instead of rejecting. The in-app review is the one method here that calls reject.
 */
package com.talnerex.modules.react;

import static com.talnerex.modules.java.SharedDataJavaModule.LOCATION_FINE_PERMISSION;
import static com.talnerex.modules.java.SharedDataJavaModule.READ_STORAGE_PERMISSION;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.talnerex.modules.java.SharedDataJavaModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.util.TimeZone;

import org.zeroturnaround.zip.ZipUtil;

public class CommonModule extends ReactContextBaseJavaModule {
    /**
     * The same object other modules get from SharedDataJavaModule.getInstance(), so context and
     * activity set elsewhere are visible here.
     */
    public SharedDataJavaModule sharedData = SharedDataJavaModule.getInstance();

    public CommonModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getTextWidth(String text, @Nullable Float fontSize, @Nullable String fontFamily, Promise promise) {
        // The TextView is never attached to a window; it exists only so the platform's text layout
        // can measure the string.
        TextView textView = new TextView(sharedData.reactContext);
        textView.setText(text);
        if (fontSize != null) textView.setTextSize(fontSize);
        if (fontFamily != null) textView.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
        // A measure spec of 0 is UNSPECIFIED for both axes. The width is the single-line natural
        // width in pixels, using the given size (sp) and family, else the TextView's defaults.
        textView.measure(0, 0);
        promise.resolve(textView.getMeasuredWidth());
    }

    @ReactMethod
    public void getLocationPermission(Promise promise) {
        // Resolves true only when fine location is granted. The check runs against
        // sharedData.mainActivity, so that activity must already be set.
        promise.resolve(ActivityCompat.checkSelfPermission(sharedData.mainActivity, LOCATION_FINE_PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }


    @ReactMethod
    public void getReadStoragePermission(Promise promise){
        promise.resolve(ActivityCompat.checkSelfPermission(sharedData.mainActivity
                , READ_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }

    @ReactMethod
    public void getMusicState(Promise promise) {

        // Before the shared context is set, JS gets false ("not playing") instead of an error.
        if(null == sharedData.reactContext){
            promise.resolve(false);
            return;
        }
        AudioManager audioManager = sharedData.reactContext.getSystemService(AudioManager.class);

        // isMusicActive reports whether any music-stream playback is active on the device, not
        // only this app's.
        promise.resolve(audioManager.isMusicActive());

    }

    @ReactMethod
    public void getFileSize(String filePath, Promise promise) {
        try {
            File fTarget = new File(filePath);
            if (!fTarget.exists()) {
                // File.length() returns 0 for a missing file, so without this check a missing path
                // would look like an empty file. It jumps to the catch, so the caller gets null
                // instead of {size: 0}.
                throw new Exception("File does not exist");
            }
            WritableMap map = Arguments.createMap();
            // The length in bytes is narrowed to int for putInt. For example, a 1,048,576-byte
            // file resolves {size: 1048576}.
            map.putInt("size", (int) fTarget.length());
            promise.resolve(map);
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void unzipFile(String srcPath, String distPath, Promise promise) {
        try {
            // Extracts every entry of the archive at srcPath under the directory distPath. Any
            // exception, such as a missing or corrupt archive, ends in the catch and resolves
            // false.
            ZipUtil.unpack(new File(srcPath), new File(distPath));
            promise.resolve(true);
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void getCurrentTimeZone(Promise promise) {
        // Resolves the device's default zone ID string, for example "Europe/Berlin", not an
        // offset.
        promise.resolve(TimeZone.getDefault().getID());
    }

    @ReactMethod
    public void isFlavorChina(Promise promise) {
        promise.resolve(false);
    }

    @ReactMethod
    public void hasGpsFeature(Promise promise) {
        // Uses the module's own application context, so unlike the permission checks it works
        // without mainActivity.
        promise.resolve(getReactApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
    }


    @ReactMethod
    public void callInAppReview(Promise promise) {
        // The review sheet can only be launched from the current activity once requestReviewFlow
        // has produced a ReviewInfo. If that request fails, nothing is shown and the promise
        // rejects.
        final ReviewManager manager = ReviewManagerFactory.create(getReactApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                // The review sheet is shown over whatever activity React reports as current when
                // the ReviewInfo arrives, not when JS made the call.
                Task<Void> flow = manager.launchReviewFlow(getCurrentActivity(), reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished; the promise resolves whatever its result.
                    promise.resolve(null);
                });
            } else {
                // The Task's exception is passed to reject, so JS receives the underlying failure.
                promise.reject(task.getException());
            }
        });
    }
    @Override
    public String getName() {
        // JS finds the module under this name in NativeModules.
        return "CommonModule";
    }

}
