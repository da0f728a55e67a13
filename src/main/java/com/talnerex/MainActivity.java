package com.talnerex;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.talnerex.gaiav2.SharedDataJavaModule;
import com.talnerex.modules.LocationManagerReceiver;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.zoontek.rnbootsplash.RNBootSplash;

public class MainActivity extends ReactActivity {
  public static final String NAME = "com.talnerex.MainActivity";
  static String TAG = "MainActivity";
  public MainActivityCallback callback;
  public PermissionCallback permissionCallback;
  private LocationManagerReceiver mReceiver = new LocationManagerReceiver();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A launch that only brings an existing task to the front is finished at once, before the
    // splash and layout setup run.
    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
      super.onCreate(null);
      finish();
      return;
    }
    // Runs before super.onCreate so the boot theme is in place when the React view is created.
    RNBootSplash.init(this, R.style.BootTheme);
    // Passing null discards saved instance state, so a recreated activity starts fresh instead of
    // restoring views.
    super.onCreate(null);

    // Layout stays left-to-right regardless of the device locale.
    I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
    sharedI18nUtilInstance.forceRTL(this, false);
    sharedI18nUtilInstance.allowRTL(this, false);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The shared module is pointed at this activity each time it starts.
    SharedDataJavaModule.getInstance().mainActivity = this;

    // Lets the receiver see location provider changes, such as GPS being switched off.
    IntentFilter filter = new IntentFilter();
    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    registerReceiver(mReceiver, filter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "AT_DEV: onDestroy: ");
    // A launch finished at once in onCreate registered nothing, and the activity it brought to
    // the front still runs in this process.
    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) return;
    unregisterReceiver(mReceiver);

    // Without a running foreground service, nothing needs the process once the activity is gone,
    // so it is killed. While the service runs, the process stays alive for it.
    if (!MainForegroundService.isRunning()) {
      int pid = android.os.Process.myPid();
      android.os.Process.killProcess(pid);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int code, String[] permissions, int[] grantResults) {
    // Permission results are ignored while no callback is set.
    if (permissionCallback == null) return;
    permissionCallback.onRequestPermissionsResult(code, permissions, grantResults);
  }

  public interface MainActivityCallback {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }

  public interface PermissionCallback {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "TalneRex";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}, using {@link
   * DefaultReactActivityDelegate} with Fabric enabled according to the New Architecture setting.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
