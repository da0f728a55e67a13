// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JavaScriptRuntime;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application's one React instance: built on first use from the application's packages,
 * and joined to the JavaScript side the bundle runs.
 */
public abstract class ReactNativeHost {
  private final Application mApplication;
  private JavaScriptRuntime mJavaScript;
  private ReactApplicationContext mReactContext;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public void setJavaScriptRuntime(JavaScriptRuntime javaScript) {
    mJavaScript = javaScript;
  }

  public synchronized ReactApplicationContext getReactContext() {
    if (mReactContext == null) {
      ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
      List<NativeModule> modules = new ArrayList<>();
      for (ReactPackage reactPackage : getPackages()) {
        modules.addAll(reactPackage.createNativeModules(reactContext));
      }
      reactContext.initializeWithInstance(mJavaScript, modules);
      mReactContext = reactContext;
    }
    return mReactContext;
  }
}
