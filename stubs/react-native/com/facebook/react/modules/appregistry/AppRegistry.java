// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

/** The JavaScript registry of headless tasks. */
public interface AppRegistry extends JavaScriptModule {
  void startHeadlessTask(int taskId, String taskKey, WritableMap data);
}
