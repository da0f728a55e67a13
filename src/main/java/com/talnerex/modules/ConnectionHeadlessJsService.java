/*
 * Starts a headless JavaScript task named "ConnectionHeadlessTask" from native code. The static
 * start method takes a wake lock and then starts this service with the device address as an intent
 * extra. The service turns the intent extras into the task's arguments.
 */
package com.talnerex.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public class ConnectionHeadlessJsService extends HeadlessJsTaskService {

    public static final String BD_ADDRESS = "bdAddress";
    public static final String IS_CONNECTED = "isConnected";

    public static void start(Context context, String bdAddress) {
        // The wake lock is taken before the service starts so the device can stay awake until the
        // task runs.
        HeadlessJsTaskService.acquireWakeLockNow(context);
        Intent serviceIntent = new Intent(context, ConnectionHeadlessJsService.class);
        serviceIntent.putExtra(BD_ADDRESS, bdAddress);
        context.startService(serviceIntent);
    }

    @Override
    protected @Nullable HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        // Null extras produce no task config. Otherwise the task gets the extras as its arguments,
        // a timeout of 1000 * 60 = 60000 ms, and permission to run while the app is in the
        // foreground.
        return extras != null
            ? new HeadlessJsTaskConfig(
                "ConnectionHeadlessTask",
                Arguments.fromBundle(extras),
                1000 * 60,
                true
            )
            : null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
