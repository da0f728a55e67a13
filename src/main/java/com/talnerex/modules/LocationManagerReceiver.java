package com.talnerex.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.talnerex.MainForegroundService;

/**
 * The foreground service only starts with GPS on, so it is stopped when GPS is switched off.
 */
public class LocationManagerReceiver extends BroadcastReceiver {
    private static final String TAG = "LocationManagerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) return;
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Utils.logDebug(TAG, "GPS is disabled.");
            MainForegroundService.requestStopService(context);
        }
    }
}
