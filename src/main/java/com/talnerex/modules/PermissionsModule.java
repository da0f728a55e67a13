/*
 * Answers JavaScript permission queries and runs runtime permission requests through the main
 * activity held in the shared data singleton. Each request method stores a one-shot callback in
 * that activity's permissionCallback field and then calls ActivityCompat.requestPermissions with
 * its own request code. The callback clears the field and resolves the promise with whether the
 * first permission in the list was granted. The field holds a single callback, so a request
 * started before an earlier one's result arrives replaces the earlier callback.
 */
package com.talnerex.modules;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.talnerex.gaiav2.SharedDataJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class PermissionsModule extends ReactContextBaseJavaModule {

    /**
     * Each code is passed to requestPermissions and matched again inside the same method's
     * callback. The values only need to differ from one another.
     */
    public final static int REQCODE_FOREGROUND_LOCATION = 1001;
    public final static int REQCODE_BACKGROUND_LOCATION = 1002;
    public final static int REQCODE_STORAGE = 2000;
    public final static int REQCODE_CAMERA = 3000;
    public final static int REQCODE_RECORD = 4000;
    public final static int REQCODE_BLUETOOTH = 5000;

    /**
     * Taken from the singleton when the module is built; every method reaches the activity through
     * it.
     */
    private SharedDataJavaModule mSharedData = SharedDataJavaModule.getInstance();

    public PermissionsModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void openAppPermissionsSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details screen in system settings, identified by a package URI built
        // from the activity's package name.
        intent.setData(Uri.fromParts("package", mSharedData.mainActivity.getPackageName(), null));
        mSharedData.mainActivity.startActivity(intent);
    }

    @ReactMethod
    public void shouldShowAndroidPermissionDialog(String permission, Promise promise) {
        // Resolves true when the system suggests explaining the named permission to the user
        // before asking for it again.
        promise.resolve(ActivityCompat.shouldShowRequestPermissionRationale(mSharedData.mainActivity, permission));
    }

    @ReactMethod
    public void checkPermission(String permission, Promise promise) {
        // Checked against the application context, so no activity is needed; the result is the
        // current grant state of the named permission.
        promise.resolve(getReactApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    @ReactMethod
    public void requestForegroundLocationPermission(Promise promise) {
        mSharedData.mainActivity.permissionCallback = (int requestCode, String[] permissions, int[] grantResults) -> {
            // The field is cleared first so that no later result can reach this promise again.
            mSharedData.mainActivity.permissionCallback = null;
            switch (requestCode) {
                case REQCODE_FOREGROUND_LOCATION:
                    // An empty or missing result array is treated as a refusal.
                    if (grantResults == null || grantResults.length == 0) {
                        promise.resolve(false);
                        return;
                    }
                    // Only the first result counts. Coarse location is listed first, so granting
                    // coarse but not fine location resolves true.
                    promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    return;
                default:
                    // A result carrying another request code still uses up the callback, but does
                    // not settle this promise.
                    return;
            }
        };

        String[] permissionList = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        // The callback is stored before the request so that it is already in place when the result
        // arrives.
        ActivityCompat.requestPermissions(mSharedData.mainActivity, permissionList, REQCODE_FOREGROUND_LOCATION);
    }

    @ReactMethod
    public void requestBackgroundLocationPermission(Promise promise) {
        mSharedData.mainActivity.permissionCallback = (int requestCode, String[] permissions, int[] grantResults) -> {
            // Same one-shot pattern as the foreground request, matched on the background location
            // code.
            mSharedData.mainActivity.permissionCallback = null;
            switch (requestCode) {
                case REQCODE_BACKGROUND_LOCATION:
                    if (grantResults == null || grantResults.length == 0) {
                        promise.resolve(false);
                        return;
                    }
                    promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    return;
                default:
                    return;
            }
        };

        String[] permissionList = {
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        };
        // Background location is requested on its own, under a code separate from foreground
        // location.
        ActivityCompat.requestPermissions(mSharedData.mainActivity, permissionList, REQCODE_BACKGROUND_LOCATION);
    }

    @ReactMethod
    public void requestReadStoragePermission(Promise promise) {
        mSharedData.mainActivity.permissionCallback = (int requestCode, String[] permissions, int[] grantResults) -> {
            // Same one-shot pattern, matched on the storage code.
            mSharedData.mainActivity.permissionCallback = null;
            switch (requestCode) {
                case REQCODE_STORAGE:
                    if (grantResults == null || grantResults.length == 0) {
                        promise.resolve(false);
                        return;
                    }
                    promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    return;
                default:
                    return;
            }
        };

        String[] permissionList = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        // Only external storage read access is requested.
        ActivityCompat.requestPermissions(mSharedData.mainActivity, permissionList, REQCODE_STORAGE);
    }

    @ReactMethod
    public void requestCameraPermission(Promise promise) {
        mSharedData.mainActivity.permissionCallback = (int requestCode, String[] permissions, int[] grantResults) -> {
            // Same one-shot pattern, matched on the camera code.
            mSharedData.mainActivity.permissionCallback = null;
            switch (requestCode) {
                case REQCODE_CAMERA:
                    if (grantResults == null || grantResults.length == 0) {
                        promise.resolve(false);
                        return;
                    }
                    promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    return;
                default:
                    return;
            }
        };

        String[] permissionList = {
                Manifest.permission.CAMERA,
        };
        ActivityCompat.requestPermissions(mSharedData.mainActivity, permissionList, REQCODE_CAMERA);
    }

    @ReactMethod
    public void requestRecordAudioPermission(Promise promise) {
        mSharedData.mainActivity.permissionCallback = (int requestCode, String[] permissions, int[] grantResults) -> {
            // Same one-shot pattern, matched on the record code.
            mSharedData.mainActivity.permissionCallback = null;
            switch (requestCode) {
                case REQCODE_RECORD:
                    if (grantResults == null || grantResults.length == 0) {
                        promise.resolve(false);
                        return;
                    }
                    promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    return;
                default:
                    return;
            }
        };

        String[] permissionList = {
                Manifest.permission.RECORD_AUDIO,
        };
        ActivityCompat.requestPermissions(mSharedData.mainActivity, permissionList, REQCODE_RECORD);
    }

    @ReactMethod
    public void requestBluetoothPermission(Promise promise) {
        mSharedData.mainActivity.permissionCallback = (int requestCode, String[] permissions, int[] grantResults) -> {
            mSharedData.mainActivity.permissionCallback = null;
            switch (requestCode) {
                case REQCODE_BLUETOOTH:
                    if (grantResults == null || grantResults.length == 0) {
                        promise.resolve(false);
                        return;
                    }
                    // BLUETOOTH_CONNECT is listed first, so only its grant decides the result; the
                    // BLUETOOTH_SCAN grant is not read.
                    promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    return;
                default:
                    return;
            }
        };

        String[] permissionList = {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
        };
        // Both Bluetooth permissions are asked for in a single request under one code.
        ActivityCompat.requestPermissions(mSharedData.mainActivity, permissionList, REQCODE_BLUETOOTH);
    }

    @Nonnull
    @Override
    public String getName() {
        // The name JavaScript uses to reach this module.
        return "PermissionsModule";
    }
}
