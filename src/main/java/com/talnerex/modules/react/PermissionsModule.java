/*
 * Gives JS permission checks, permission requests and a shortcut to this app's system settings
 * page. A request works in two steps: it first stores a one-shot lambda in
 * mainActivity.permissionCallback, then calls ActivityCompat.requestPermissions. The promise
 * settles when something calls that lambda with (requestCode, permissions, grantResults). There is
 * only one callback slot, so requests must not overlap: a second request replaces the first
 * lambda, and the first promise never settles.
 */
package com.talnerex.modules.react;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.talnerex.modules.java.SharedDataJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class PermissionsModule extends ReactContextBaseJavaModule {
    /**
     * These request codes let each callback ignore results that belong to the other kind of
     * request.
     */
    public static final int REQCODE_LOCATION = 1000;
    public static final int REQCODE_STORAGE = 2000;
    private SharedDataJavaModule mSharedData = SharedDataJavaModule.getInstance();

    public PermissionsModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "PermissionsModule";
    }

    @ReactMethod
    public void openAppPermissionsSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI naming this app opens the details page for this app rather than a
        // generic settings list.
        intent.setData(Uri.fromParts("package", mSharedData.mainActivity.getPackageName(), null));
        mSharedData.mainActivity.startActivity(intent);
    }

    @ReactMethod
    public void shouldShowAndroidPermissionDialog(String permission, Promise promise) {
        // Resolves true after an earlier denial without "don't ask again". It resolves false both
        // before the first request and after a permanent denial, so callers need checkPermission
        // as well to tell those cases apart.
        promise.resolve(ActivityCompat.shouldShowRequestPermissionRationale(mSharedData.mainActivity, permission));
    }

    @ReactMethod
    public void checkPermission(String permission, Promise promise) {
        // Uses the application context, so it works without mainActivity and accepts any
        // permission string.
        promise.resolve(getReactApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    @ReactMethod
    public void requestLocationPermission(boolean isBackground, Promise promise) {
        mSharedData.mainActivity.permissionCallback = (requestCode, permissions, grantResults) -> {
            // The slot is cleared first, so the lambda runs at most once. If a result arrives with
            // another request code, the slot is still cleared, and this promise is left unsettled.
            mSharedData.mainActivity.permissionCallback = null;
            if (requestCode != REQCODE_LOCATION) return;
            // An empty result array, as when the request is interrupted, counts as not granted.
            if (grantResults == null || grantResults.length == 0) {
                promise.resolve(false);
                return;
            }

            // Only the first entry, fine location, decides the result. With isBackground, results
            // of [GRANTED, DENIED] still resolve true.
            promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
        };
        String[] needPermissions;
        if (isBackground) {
            needPermissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            needPermissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        ActivityCompat.requestPermissions(mSharedData.mainActivity, needPermissions, REQCODE_LOCATION);
    }


    @ReactMethod
    public void requestReadStoragePermission(Promise promise){
        mSharedData.mainActivity.permissionCallback = (requestCode, permissions, grantResults) -> {
            mSharedData.mainActivity.permissionCallback = null;
            if (requestCode != REQCODE_STORAGE) return;
            if (grantResults == null || grantResults.length == 0) {
                promise.resolve(false);
                return;
            }

            promise.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
        };

        // Same one-shot pattern as the location request, keyed to REQCODE_STORAGE and judged by
        // its single result.
        ActivityCompat.requestPermissions(mSharedData.mainActivity, new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
        }, REQCODE_STORAGE);

    }
}
