// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.modules.i18nmanager;

import android.content.Context;

/** Keeps the layout-direction choices that the JavaScript side reads at its start. */
public class I18nUtil {
  private static final String PREFS = "I18nUtil";
  private static final I18nUtil sInstance = new I18nUtil();

  public static I18nUtil getInstance() {
    return sInstance;
  }

  public void allowRTL(Context context, boolean allowRTL) {
    save(context, "allowRTL", allowRTL);
  }

  public void forceRTL(Context context, boolean forceRTL) {
    save(context, "forceRTL", forceRTL);
  }

  private void save(Context context, String key, boolean value) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
  }
}
