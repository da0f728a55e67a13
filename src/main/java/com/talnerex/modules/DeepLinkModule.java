/*
 * Lets JavaScript open a URI in whatever app handles it and ask whether a package can be launched.
 * Both methods report through a promise. openDeepLink needs a current activity, while
 * isInstalledApp only uses the application's package manager.
 */
package com.talnerex.modules;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DeepLinkModule extends ReactContextBaseJavaModule {

    @Override
    @NonNull
    public String getName() {
        return "DeepLinkModule";
    }

    public DeepLinkModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void openDeepLink(String deepLink, Promise promise) {
          // The promise resolves with null once an activity is launched for the URI. It is
          // rejected when no installed app can handle the URI, or when no activity is current.
          Uri uri = Uri.parse(deepLink);
          // ACTION_VIEW leaves the choice of handling app to the system.
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          // The activity is checked before launching, so a missing one is reported through the
          // promise instead of being thrown.
          if (getCurrentActivity() == null) {
            promise.reject(new Exception("No current activity to open " + deepLink));
            return;
          }
          try {
            getCurrentActivity().startActivity(intent);
            promise.resolve(null);
          } catch(ActivityNotFoundException e) {
            e.printStackTrace();
            // The exception itself becomes the rejection, so JavaScript receives the system's
            // message.
            promise.reject(e);
          }
    }
    @ReactMethod
    public void isInstalledApp(String packageName,Promise promise) {
        Log.d("AT_DEV", "isInstalledApp");
        PackageManager pm = getReactApplicationContext().getPackageManager();
        Log.d("AT_DEV", "getLaunchIntentForPackage");
        // A package counts as installed only when it has a launch intent, so an installed package
        // with no launcher activity resolves false.
        if(pm.getLaunchIntentForPackage(packageName) == null) {
            Log.d("AT_DEV", "false");
            promise.resolve(false);
        } else {
            Log.d("AT_DEV", "true");
            promise.resolve(true);
        }
    }
}
