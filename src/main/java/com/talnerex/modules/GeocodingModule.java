/*
 * Exposes a React Native module named "Geocoding" that turns a latitude and longitude into the
 * country code of the first matching address. getFromLocation picks the asynchronous listener API
 * on Android 33 and later and falls back to getFromLocationOlder on older versions. The promise is
 * always resolved, with an empty string when there is no address, no country code or an error, and
 * is never rejected, so callers only need to check for empty.
 */
package com.talnerex.modules;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeocodingModule extends ReactContextBaseJavaModule {
    private static String TAG = "GeocodingModule";

    /**
     * Non-null only while an older-path lookup is running, and cleared in that task's finally
     * block.
     */
    private volatile ExecutorService executor = null;

    public GeocodingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getFromLocation(final double latitude, final double longitude, final Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        Geocoder geocoder = new Geocoder(context);

        // The listener overload of getFromLocation exists only from API 33 and reports its result
        // through callbacks instead of blocking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    if (addresses.isEmpty()) {
                        promise.resolve("");
                    } else {
                        String countryCode = addresses.get(0).getCountryCode();
                        if (countryCode == null) {
                            promise.resolve("");
                        } else {
                            promise.resolve(countryCode);
                        }
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // Errors are only logged, and the caller sees the same empty result as for no
                    // match.
                    Utils.logDebug(TAG, errorMessage);

                    promise.resolve("");
                }
            });
        } else {
            getFromLocationOlder(latitude, longitude, promise);
        }
    }

    private void getFromLocationOlder(final double latitude, final double longitude, final Promise promise) {
        // Only one lookup at a time; further requests resolve empty while one is running
        if (executor != null) {
            promise.resolve("");
            return;
        }

        // A fresh single-thread executor is created for each lookup, so the blocking geocoder call
        // runs off the calling thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        executor = service;

        Runnable runnable = () -> {
            ReactApplicationContext context = getReactApplicationContext();
            Geocoder geocoder = new Geocoder(context);

            try {
                // This overload blocks until the lookup finishes and may return null, which the
                // next check treats like an empty list.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                if (addresses != null && !addresses.isEmpty()) {
                    String countryCode = addresses.get(0).getCountryCode();
                    if (countryCode == null) {
                        promise.resolve("");
                    } else {
                        promise.resolve(countryCode);
                    }
                } else {
                    promise.resolve("");
                }
            } catch (IOException e) {
                promise.resolve("");

                Utils.logDebug(TAG, e.getMessage());
            } finally {
                executor = null;
            }
        };
        service.execute(runnable);
        // Shutdown still lets the submitted task finish and then lets the thread end, since no
        // further tasks are queued here.
        service.shutdown();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "Geocoding";
    }
}
