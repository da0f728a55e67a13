// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
