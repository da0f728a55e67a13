// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactContext mReactContext;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  /** Builds the React instance (once per application) and shows it in this activity. */
  protected void onCreate(Bundle savedInstanceState) {
    mReactContext =
        ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactContext();
    mReactContext.onHostResume(mActivity);
  }

  protected void onResume() {
    if (mReactContext != null) mReactContext.onHostResume(mActivity);
  }

  protected void onDestroy() {
    if (mReactContext != null && mReactContext.getCurrentActivity() == mActivity) {
      mReactContext.onHostDestroy();
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mReactContext != null) {
      mReactContext.onActivityResult(mActivity, requestCode, resultCode, data);
    }
  }
}
