// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.bridge;

/**
 * The JavaScript side that the bundle would run: calls of JavaScript modules (events, headless
 * tasks) reach it here. The host hands it to every React context it makes.
 */
public interface JavaScriptRuntime {
  void callFunction(String module, String method, Object[] args);
}
