/*
 * Tests MainActivity's launch and the module package, each test booting the app through Phone and
 * finishing it afterwards. They check what a cold launch leaves behind: the theme, shared data,
 * the stored RTL preference, the live-activity count and the GPS receiver. They also check that a
 * second launch brought to the front finishes at once without touching the running activity or the
 * process, and that the React context holds the expected modules and answers a call from the
 * JavaScript side.
 */
package com.talnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.talnerex.gaiav2.SharedDataJavaModule;
import com.talnerex.modules.LocationManagerReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Phone phone;

  /**
   * Phone.finish destroys the activity and any services still running, so nothing carries into the
   * next test; the null check covers a test that failed before boot.
   */
  @After
  public void tearDown() {
    if (phone != null) phone.finish();
  }

  @Test
  public void launchAppliesBootThemeAndPointsSharedDataAtActivity() {
    phone = Phone.boot();
    MainActivity activity = phone.activity();
    Application app = RuntimeEnvironment.getApplication();

    assertEquals(R.style.BootTheme, activity.getThemeResId());
    assertSame(activity, SharedDataJavaModule.getInstance().mainActivity);
    // The default passed to getBoolean is true, so this passes only if false was actually stored.
    assertFalse(app.getSharedPreferences("I18nUtil", Context.MODE_PRIVATE).getBoolean("allowRTL", true));
    assertTrue(((MainApplication) app).existsActivity());
    assertTrue(shadowOf(app).getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        .stream().anyMatch(receiver -> receiver instanceof LocationManagerReceiver));

    Intent front = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    // A second launch with FLAG_ACTIVITY_BROUGHT_TO_FRONT must already be finishing when onCreate
    // returns.
    assertTrue(Robolectric.buildActivity(MainActivity.class, front).create().get().isFinishing());
  }

  @Test
  public void launchBroughtToFrontFinishesAndLeavesTheRunningActivity() {
    phone = Phone.boot();
    Application app = RuntimeEnvironment.getApplication();
    Intent front = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, front).create();
    assertTrue(second.get().isFinishing());
    second.destroy();
    assertTrue(((MainApplication) app).existsActivity());
    // After the extra activity is destroyed, the first one still counts as alive and the process
    // was not killed.
    assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  @Test
  public void packageHandsEveryModuleToJavaScriptWithTheReactContext() {
    phone = Phone.boot();
    ReactContext reactContext = ((ReactApplication) RuntimeEnvironment.getApplication())
        .getReactNativeHost().getReactContext();
    List<String> names = Arrays.asList("MainForegroundService", "CommonModule", "DeepLinkModule",
        "HapticFeedbackModule", "PermissionsModule", "BluetoothManagerModule",
        "CompanionDeviceManagerModule", "Geocoding", "RecordingModule", "MusicController",
        "SoundPoolModule", "Sony360raModule");
    for (String name : names) assertNotNull(name, reactContext.getNativeModule(name));
    assertSame(reactContext, SharedDataJavaModule.getInstance().reactContext);
    // encodeUrl resolves with form-style encoding, so the space becomes '+' and the slash becomes
    // %2F; Phone prints the resolved string quoted.
    assertEquals(Arrays.asList("resolve \"a+b%2Fc\""), phone.run("CommonModule.encodeUrl \"a b/c\""));
  }
}
