// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.bridge;

/** A JavaScript-side module that native code calls through ReactContext.getJSModule. */
public interface JavaScriptModule {}
