/*
 * Acts as the app's Application object: it gives React Native a host whose only package is
 * MainPackage, and from onCreate on it counts live activities with lifecycle callbacks, a count
 * that existsActivity reads.
 */
package com.talnerex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  /**
   * Counts the app's activities between their onCreate and onDestroy.
   */
  private int mActivityCount = 0;

  /**
   * Created with the application as its context; getPackages answers React Native's request for
   * the app's packages with a one-element list.
   */
  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          return Collections.singletonList(new MainPackage());
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Only creation and destruction move the count, so the other callbacks stay empty; for
    // example, two activities created and one destroyed leave it at 1, and existsActivity is then
    // true.
    registerActivityLifecycleCallbacks(
        new ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivityCount++;
          }

          @Override
          public void onActivityDestroyed(Activity activity) {
            mActivityCount--;
          }

          @Override
          public void onActivityStarted(Activity activity) {}

          @Override
          public void onActivityResumed(Activity activity) {}

          @Override
          public void onActivityPaused(Activity activity) {}

          @Override
          public void onActivityStopped(Activity activity) {}

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
  }

  /**
   * True while any activity of the app is alive.
   */
  public boolean existsActivity() {
    return mActivityCount > 0;
  }
}
