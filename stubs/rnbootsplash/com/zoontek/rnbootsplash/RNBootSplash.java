// Stand-in for RNBootSplash (a React Native library that no Maven registry serves): only the
// member this project calls.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public class RNBootSplash {
  /** Applies the boot theme to the activity before its views are made. */
  public static void init(Activity activity, int themeResId) {
    activity.setTheme(themeResId);
  }
}
