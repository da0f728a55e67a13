/*
 * Foreground service that keeps the process alive and starts a headless JS task when a Bluetooth
 * audio device connects. Callers use the static request and notify methods, which check background
 * location, Bluetooth permission and GPS before sending an action intent, and onStartCommand
 * dispatches on that action. onCreate goes foreground at once, and most branches call
 * startForeground again, because a service started with startForegroundService must go foreground
 * promptly. The static sIsRunning flag is read by MainActivity, which kills the process on destroy
 * only while the service is not running, and stopService kills it when no activity remains.
 */
package com.talnerex;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.talnerex.modules.ConnectionHeadlessJsService;
import com.talnerex.modules.Utils;

import java.util.List;

public class MainForegroundService extends Service {
  private static final String TAG = "MainForegroundService";
  public static final String ACTION_START_SERVICE = "mainservice.start";
  public static final String ACTION_STOP_SERVICE = "mainservice.stop";
  public static final String ACTION_KILL_PROCESS = "mainservice.kill";
  public static final String ACTION_A2DP_CONNECTION = "mainservice.a2dp.connection";

  /**
   * The same id is passed to each startForeground call, so a later call replaces the notification
   * text instead of adding a second notification.
   */
  private static final int FOREGROUND_SERVICE_ID = 2;
  /**
   * requestStartService stores the notification text under this key, and ACTION_START_SERVICE
   * reads it back.
   */
  private static final String EXTRA_MESSAGE = "deviceName";
  private static final String EXTRA_NEED_UI = "needUi";

  // Notification channel used for the foreground service notification.
  // BluetoothConnectionReceiver checks that it exists before starting the service.
  static final String NOTIFICATION_CH_ID = "talnerex-foregroundservice";
  private PowerManager.WakeLock mWakeLock = null;
  /**
   * Set when ACTION_START_SERVICE or ACTION_A2DP_CONNECTION brings the service foreground, and
   * cleared by stopService and onDestroy; static so code without a service instance can read it.
   */
  private static boolean sIsRunning;

  public static boolean isRunning() {
    return sIsRunning;
  }

  /**
   * Background location is a separate permission only from Android 10, so older versions pass.
   */
  private static boolean isGrantedBackgroundLocation(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
    return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * BLUETOOTH_CONNECT is a runtime permission only from Android 12, so older versions pass.
   */
  private static boolean isGrantedBluetooth(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED;
  }

  private static boolean isGpsEnabled(Context context) {
    // Only checked on Android 14 and later; earlier versions are treated as enabled.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;

    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * Sends ACTION_START_SERVICE only when all three checks pass; otherwise it logs and starts
   * nothing. With needUi set, onStartCommand stops the service and kills the process if no
   * activity exists, so the service does not outlive the UI.
   */
  public static void requestStartService(Context context, String message, boolean needUi) {
    if (!isGrantedBackgroundLocation(context)) {
      Utils.logDebug(TAG, "The app has not yet obtained background location permissions.");
      return;
    }

    if (!isGrantedBluetooth(context)) {
      Utils.logDebug(TAG, "The app has not yet obtained bluetooth permissions.");
      return;
    }

    if (!isGpsEnabled(context)) {
      Utils.logDebug(TAG, "GPS is disabled.");
      return;
    }
    Intent intent = new Intent(context, MainForegroundService.class);
    intent.setAction(ACTION_START_SERVICE);
    intent.putExtra(EXTRA_MESSAGE, message);
    intent.putExtra(EXTRA_NEED_UI, needUi);
    context.startForegroundService(intent);
  }

  /**
   * When the flag says the service is not running, no intent is sent, so a stop request never
   * creates the service just to tear it down.
   */
  public static void requestStopService(Context context) {
    if (sIsRunning == false) {
      Utils.logDebug(TAG, "service is not running");
      return;
    }
    Intent intent = new Intent(context, MainForegroundService.class);
    intent.setAction(ACTION_STOP_SERVICE);
    context.startService(intent);
  }

  /**
   * Uses the same checks as requestStartService, but the intent carries the device address and is
   * sent even while the service runs, so each connection can start a headless task.
   */
  public static void notifyA2dpConnectionEvent(Context context, String bdAddress) {
    if (!isGrantedBackgroundLocation(context)) {
      Utils.logDebug(TAG, "The app has not yet obtained background location permissions.");
      return;
    }

    if (!isGrantedBluetooth(context)) {
      Utils.logDebug(TAG, "The app has not yet obtained bluetooth permissions.");
      return;
    }

    if (!isGpsEnabled(context)) {
      Utils.logDebug(TAG, "GPS is disabled.");
      return;
    }
    Intent intent = new Intent(context, MainForegroundService.class);
    intent.setAction(ACTION_A2DP_CONNECTION);
    intent.putExtra("bdAddress", bdAddress);
    // For app to launch headless js
    context.startForegroundService(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public void onCreate() {
    Utils.logDebug(TAG, "onCreate");
    // Going foreground with empty text here meets the startForegroundService deadline, whichever
    // action arrives next.
    startForeground("");
  }

  /**
   * @param intent intent
   * @param flags service start flag
   * @param startId start id
   * @return START_NOT_STICKY
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or action still gets a foreground call before stopping, since the start may
    // have come through startForegroundService.
    if (intent == null || intent.getAction() == null) {
      Utils.logDebug(TAG, "invalid intent");
      startForeground("");
      stopService(false);
      return START_NOT_STICKY;
    }

    // Read before the switch, though only ACTION_A2DP_CONNECTION uses it.
    String bdAddress = intent.getStringExtra("bdAddress");
    switch (intent.getAction()) {
      case ACTION_START_SERVICE:
        String msg = intent.getStringExtra(EXTRA_MESSAGE);
        boolean needUi = intent.getBooleanExtra(EXTRA_NEED_UI, false);
        Utils.logDebug(TAG, "ACTION_START_SERVICE " + msg);
        // Replaces the empty-text notification from onCreate with the caller's message.
        startForeground(msg);
        sIsRunning = true;

        MainApplication mainApp = (MainApplication) getApplication();
        // stopService(true) kills the process whatever the activity state is.
        if (needUi && !mainApp.existsActivity()) {
          // If the main activity is not running, need to finish.
          stopService(true);
        }
        break;
      case ACTION_STOP_SERVICE:
        Utils.logDebug(TAG, "ACTION_STOP_SERVICE");
        startForeground("");
        stopService(false);
        break;
      // Sent by the exit action on the notification built in buildNotification.
      case ACTION_KILL_PROCESS:
        Utils.logDebug(TAG, "ACTION_KILL_PROCESS");
        startForeground("");
        stopService(true);
        break;
      case ACTION_A2DP_CONNECTION:
        // Only an event arriving while the flag is clear goes foreground and sets the flag here;
        // later events reuse the running service.
        if (!sIsRunning) {
          startForeground("");
          sIsRunning = true;
        }

        if (bdAddress != null) {
          Utils.logDebug(TAG, "ACTION_A2DP_CONNECTION: start headlessjs");
          // start headlessjs task
          ConnectionHeadlessJsService.start(this, bdAddress);
        } else {
          Utils.logDebug(TAG, "ACTION_A2DP_CONNECTION: " +
              "app is foreground & service is already running");

        }
        break;
      // Unknown actions stop without another startForeground call, relying on the one made in
      // onCreate.
      default:
        Utils.logDebug(TAG, "Unknown action");
        stopService(false);
        break;
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Clears the flag also when the system destroys the service without going through stopService.
    sIsRunning = false;
  }

  // **********************************************
  // private
  // **********************************************

  private void stopService(boolean withKillProcess) {
    // Cleanup and stopSelf run before the kill below, which ends the process.
    stopForeground(true);
    releasWakeLock();
    stopSelf();
    sIsRunning = false;
    Log.i(TAG, "service will be stopped");

    MainApplication mainApp = (MainApplication) getApplication();
    // With no activity left, the process is killed so it does not linger after the service stops;
    // MainActivity.onDestroy covers the case where the activity goes first.
    if (withKillProcess || !mainApp.existsActivity()) {
      int pid = android.os.Process.myPid();
      android.os.Process.killProcess(pid);
    }
  }

  private Notification buildNotification(Context context, CharSequence msg) {
    // Mirrors a launcher start of MainActivity, so tapping the notification returns to the
    // existing task; MainActivity finishes a brought-to-front launch at once in onCreate.
    Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
    notificationIntent.setClassName(
        context.getPackageName(), MainActivity.class.getName());

    notificationIntent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    PendingIntent contentIntent =
        PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Intent killIntent = new Intent(context, MainForegroundService.class);
    killIntent.setAction(ACTION_KILL_PROCESS);

    PendingIntent killPendingIntent =
        PendingIntent.getService(
            context, 1, killIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String stopMessage = getString(R.string.Exit);

    // VISIBILITY_SECRET keeps the notification off the lock screen, and the exit action sends
    // ACTION_KILL_PROCESS back to this service.
    Notification notification =
        (new NotificationCompat.Builder(context, MainForegroundService.NOTIFICATION_CH_ID))
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.at_icon)
            .setContentIntent(contentIntent)
            .setContentText(msg)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .addAction(R.mipmap.at_icon, stopMessage, killPendingIntent)
            .build();
    return notification;
  }

  /**
   * Scans the running processes for one named after the package at foreground importance; a null
   * process list counts as not foreground.
   */
  private boolean isAppOnForeground(Context context) {
    ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses =
        activityManager.getRunningAppProcesses();
    if (appProcesses == null) return false;
    final String packageName = context.getPackageName();
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
          && appProcess.processName.equals(packageName)) {
        return true;
      }
    }
    return false;
  }

  private void startForeground(String msg) {
    // The channel is created the first time the service goes foreground.
    NotificationManager manager = getSystemService(NotificationManager.class);
    // IMPORTANCE_LOW keeps the ongoing notification silent.
    if (manager.getNotificationChannel(NOTIFICATION_CH_ID) == null) {
      manager.createNotificationChannel(new NotificationChannel(
          NOTIFICATION_CH_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // As Foreground Services now require a foreground service type on API level
      // 29+
      startForeground(
          FOREGROUND_SERVICE_ID, buildNotification(this, msg),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
              | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    } else {
      startForeground(FOREGROUND_SERVICE_ID, buildNotification(this, msg));
    }
  }

  private void aquireWakeLock() {
  }

  private void releasWakeLock() {
  }
}
