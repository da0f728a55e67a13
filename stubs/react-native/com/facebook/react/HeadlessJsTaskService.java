// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.appregistry.AppRegistry;

/**
 * Starts the task that getTaskConfig names on the JavaScript side; the service stops itself when
 * its tasks have timed out.
 */
public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock sWakeLock;
  private static int sNextTaskId = 1;
  private int mActiveTasks;

  public static void acquireWakeLockNow(Context context) {
    if (sWakeLock == null || !sWakeLock.isHeld()) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      sWakeLock =
          powerManager.newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
      sWakeLock.setReferenceCounted(false);
      sWakeLock.acquire();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig == null) {
      return START_NOT_STICKY;
    }
    acquireWakeLockNow(this);
    ReactContext reactContext =
        ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    reactContext
        .getJSModule(AppRegistry.class)
        .startHeadlessTask(sNextTaskId++, taskConfig.getTaskKey(), taskConfig.getData());
    mActiveTasks++;
    new Handler(Looper.getMainLooper())
        .postDelayed(
            () -> {
              if (--mActiveTasks == 0) stopSelf();
            },
            taskConfig.getTimeout());
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (sWakeLock != null) sWakeLock.release();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }
}
