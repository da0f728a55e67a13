// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  /** No renderer runs here, so the new architecture's renderer is never on. */
  public static boolean getFabricEnabled() {
    return false;
  }
}
