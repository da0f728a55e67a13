/*
 * Runs as a foreground service with a notification. While running it stays bound to
 * GAIABREDRService and keeps a background thread alive. Three intent actions drive it, sent by the
 * static request methods. These methods first ask SharedDataJavaModule.isRunningService, so a
 * start is not repeated and a stop or kill is only sent to a running service. mIsRunning ties the
 * steps together: start sets it and launches the loop thread, and stop clears it, unbinds, leaves
 * the foreground and calls stopSelf. The kill action only sets a flag, which onDestroy later acts
 * on by ending the whole process.
 */
package com.talnerex.modules.react;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.talnerex.R;
import com.talnerex.SplashActivity;
import com.talnerex.modules.java.SharedDataJavaModule;
import com.qualcomm.gaiacontrol.services.BluetoothService;
import com.qualcomm.gaiacontrol.services.GAIABREDRService;

public class ProductLocatorService extends Service implements ServiceConnection {
    public static final String ACTION_START_SERVICE = "productlocatorservice.start";
    public static final String ACTION_STOP_SERVICE = "productlocatorservice.stop";
    public static final String ACTION_KILL_PROCESS = "productlocatorservice.kill";

    private static final String TAG = "ProductLocatorService";
    private static final String NOTIFICATION_CH_ID = "connect";
    private static final String NOTIFICATION_CH_NAME = "notification";
    private static final String NOTIFICATION_TITLE = "製品を探す";

    /**
     * The heartbeat thread loops while this is true, so clearing it ends that thread within one
     * 30-second sleep.
     */
    private boolean mIsRunning = false;
    private PowerManager.WakeLock mWakeLock = null;
    private BluetoothService mService = null;
    private Handler mHandler = null;
    private Thread mThread = null;
    /**
     * Read only in onDestroy. Setting it has no effect until the service is actually destroyed.
     */
    private boolean mNeedKillProcess = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service. It is controlled only through
        // start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;

        // The action must not be null, because switching on a null String throws
        // NullPointerException. Unknown actions fall through and do nothing.
        switch (intent.getAction()) {
            case ACTION_START_SERVICE:
                if (!mIsRunning) {
                    Log.i(TAG, "service will be started");

                    // On API 26+ a service started with startForegroundService must call
                    // startForeground promptly, so it is the first step.
                    startForeground(1, buildNotification());

                    bindBredrService();
                    aquireWakeLock();

                    // Set before the thread is created, so the loop's first check passes. It also
                    // keeps repeated start intents from launching a second thread.
                    mIsRunning = true;
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (mIsRunning) {
                                try {
                                    // The thread only sleeps 30 s and logs a line. An interrupt is
                                    // logged and the loop goes on.
                                    Thread.sleep(30000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                Log.d(TAG, "service is running");

                            }
                        }
                    });
                    mThread.start();
                }
                break;
            case ACTION_STOP_SERVICE:
                stopService();
                break;
            case ACTION_KILL_PROCESS:
                // Nothing stops here. The process dies only when a later stop leads to onDestroy.
                mNeedKillProcess = true;
                break;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mNeedKillProcess) {
            // Kills the whole app process, including the React runtime, not just this service.
            android.os.Process.killProcess(android.os.Process.myPid()) ;
        }
    }

    public static void requestStartService() {
        Log.d(TAG, "requestStartService");

        SharedDataJavaModule shared = SharedDataJavaModule.getInstance();
        // Avoids sending a start intent while the service already runs. onStartCommand also
        // ignores a repeated start through mIsRunning.
        if (shared.isRunningService(ProductLocatorService.class)) return;

        Intent intent = new Intent(shared.reactContext, ProductLocatorService.class);
        intent.setAction(ACTION_START_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, startForegroundService is the form that lets the service start from the
            // background, on the condition that it calls startForeground, which the start action
            // does first.
            shared.reactContext.startForegroundService(intent);
        } else {
            shared.reactContext.startService(intent);
        }
    }

    public static void requestStopService() {
        Log.d(TAG, "requestStopService");

        SharedDataJavaModule shared = SharedDataJavaModule.getInstance();
        // startService would create a new instance if none existed, so stop and kill intents are
        // sent only to a running service.
        if (!shared.isRunningService(ProductLocatorService.class)) return;

        Intent intent = new Intent(shared.reactContext, ProductLocatorService.class);
        intent.setAction(ACTION_STOP_SERVICE);
        shared.reactContext.startService(intent);
    }

    public static void requestKillProcess() {
        Log.d(TAG, "requestKillService");

        SharedDataJavaModule shared = SharedDataJavaModule.getInstance();
        if (!shared.isRunningService(ProductLocatorService.class)) return;

        Intent intent = new Intent(shared.reactContext, ProductLocatorService.class);
        intent.setAction(ACTION_KILL_PROCESS);
        shared.reactContext.startService(intent);
    }

    private void bindBredrService() {
        // BIND_AUTO_CREATE creates GAIABREDRService if needed. The binder arrives later in
        // onServiceConnected.
        bindService(new Intent(this, GAIABREDRService.class), this, BIND_AUTO_CREATE);
    }

    private void unbindBredrService() {
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected");

        GAIABREDRService.LocalBinder localBinder = (GAIABREDRService.LocalBinder) service;
        // The cast holds because this connection is only ever bound to GAIABREDRService.
        mService = localBinder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected");
    }

    private void stopService() {
        // Unbinding happens only when running, since unbindService on a connection that is not
        // bound throws IllegalArgumentException.
        if (mIsRunning) {
            unbindBredrService();
            if (mHandler != null && mService != null) {
                mService.removeHandler(mHandler);
                mHandler = null;
                mService = null;
            }

            mIsRunning = false;

            // true also removes the notification shown by startForeground.
            stopForeground(true);
            releasWakeLock();

        }

        // stopSelf runs even when not running, so a stop intent always ends the service and leads
        // to onDestroy.
        stopSelf();

        Log.i(TAG, "service will be stopped");
    }

    private void aquireWakeLock() {
    }

    private void releasWakeLock() {
    }

    /**
     * On API 26+ the channel is created first, because the builder refers to it by
     * NOTIFICATION_CH_ID. Tapping the notification opens SplashActivity the same way the launcher
     * icon does.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannelIfNeed();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(getPackageName(), SplashActivity.class.getName());
        // NEW_TASK is needed to start an activity from a non-activity context.
        // RESET_TASK_IF_NEEDED, together with MAIN and LAUNCHER, brings an existing task forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // UPDATE_CURRENT replaces the contents of an existing PendingIntent with the same request
        // code. FLAG_IMMUTABLE is required on API 31+.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 9107, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CH_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.at_icon)
                .setContentText(getString(R.string.ProductLocatorServiceNotificationText))
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 there are no channels, so lock-screen visibility is set on the
            // notification itself. On 26+ the channel setting applies.
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }

        return new NotificationCompat.BigTextStyle(builder).build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannelIfNeed() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // An existing channel is left unchanged, so edits to these settings do not reach devices
        // where the channel already exists.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CH_ID) == null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CH_ID, NOTIFICATION_CH_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
