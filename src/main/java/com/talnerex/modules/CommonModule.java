/*
 * Exposes assorted device queries and helpers to JS: network, Bluetooth, permission, audio, GPS,
 * feature and screen state, text measurement, file size and unzip, URL encoding, the in-app review
 * flow, and a blocking spinner. Some methods reach the activity and context through the
 * SharedDataJavaModule singleton, others through the module's own React context. progressHUD is
 * the one spinner that showLoading and dismissLoading share. Several failure paths resolve false
 * or null instead of rejecting, so JS has to check the value.
 */
package com.talnerex.modules;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.talnerex.gaiav2.SharedDataJavaModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.zeroturnaround.zip.ZipUtil;

public class CommonModule extends ReactContextBaseJavaModule {
  /**
   * Fetched once in the constructor. Methods that read its mainActivity or reactContext need those
   * fields set before they are called.
   */
  public SharedDataJavaModule sharedData;
  /**
   * At most one spinner is kept. showLoading dismisses and replaces any previous one.
   */
  private KProgressHUD progressHUD;

  public CommonModule(ReactApplicationContext reactContext) {
    super(reactContext);
    sharedData = SharedDataJavaModule.getInstance();
  }

  @NonNull
  @Override
  public String getName() {
    return "CommonModule";
  }

  /**
   * Reports only that an active network exists; whether it actually reaches the internet is not
   * tested.
   */
  @ReactMethod
  public void isInternetConnected(Promise promise) {
    ConnectivityManager connectivityManager = (ConnectivityManager)
      sharedData.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    promise.resolve(networkInfo != null);
  }

  @ReactMethod
  public void getBluetoothStatus(Promise promise) {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      promise.resolve(false);
    } else {
      promise.resolve(bluetoothAdapter.isEnabled());
    }
  }

  /**
   * Resolves the measured width as an integer pixel count.
   */
  @ReactMethod
  public void getTextWidth(
    String text,
    @Nullable Float fontSize,
    @Nullable String fontFamily,
    Promise promise
  ) {
    final TextView textView = new TextView(sharedData.reactContext);
    textView.setText(text);
    // A null font size or family keeps the TextView's default; the size is in sp.
    if (fontSize != null) {
      textView.setTextSize(fontSize);
    }
    if (fontFamily != null) {
      textView.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
    }
    // (0, 0) means UNSPECIFIED for both dimensions. The result is the natural single-line width in
    // pixels, padding included.
    textView.measure(0, 0);
    int width = textView.getMeasuredWidth();
    promise.resolve(width);
  }

  /**
   * True only when the permission is granted now. No request is made.
   */
  @ReactMethod
  public void getLocationPermission(Promise promise) {
    promise.resolve(
      ActivityCompat.checkSelfPermission(
        sharedData.mainActivity,
        SharedDataJavaModule.LOCATION_FINE_PERMISSION
      ) ==
      PackageManager.PERMISSION_GRANTED
    );
  }

  @ReactMethod
  public void getReadStoragePermission(Promise promise) {
    promise.resolve(
      ActivityCompat.checkSelfPermission(
        sharedData.mainActivity,
        SharedDataJavaModule.READ_STORAGE_PERMISSION
      ) ==
      PackageManager.PERMISSION_GRANTED
    );
  }

  /**
   * Reports whether any app is currently playing music through AudioManager.
   */
  @ReactMethod
  public void getMusicState(Promise promise) {
    if (sharedData.reactContext == null) {
      return;
    }
    promise.resolve(
      sharedData.reactContext.getSystemService(AudioManager.class)
        .isMusicActive()
    );
  }

  
  /**
   * A missing file or any other error resolves null rather than rejecting, so JS must handle null.
   */
  @ReactMethod
  public void getFileSize(
    String absoluteFilePath,
    Promise promise
  ) {
    try {
      File desFile = new File(absoluteFilePath);
      if (!desFile.exists()) {
        throw new Exception("File does not exist");
      }
      WritableMap map = Arguments.createMap();
      // The long length is cast to int, so sizes above 2147483647 bytes wrap. For example,
      // 3221225472 bytes become -1073741824.
      map.putInt("size", (int) desFile.length());
      promise.resolve(map);
    } catch (Exception e) {
      e.printStackTrace();
      promise.resolve(null);
    }
  }

  /**
   * ZipUtil.unpack extracts the archive into the destination folder. Any exception resolves false,
   * so a partially extracted folder can be left behind.
   */
  @ReactMethod
  public void unzipFile(
    String absoluteFilePath,
    String absoluteOuputFilePath,
    Promise promise
  ) {
    try {
      File zipFile = new File(absoluteFilePath);
      File destinationFolder = new File(absoluteOuputFilePath);
      ZipUtil.unpack(zipFile, destinationFolder);
      promise.resolve(true);
    } catch (Exception e) {
      e.printStackTrace();
      promise.resolve(false);
    }
  }

  /**
   * Resolves the default zone's ID string, not an offset.
   */
  @ReactMethod
  public void getCurrentTimeZone(Promise promise) {
    promise.resolve(TimeZone.getDefault().getID());
  }

  @ReactMethod
  public void isFlavorChina(Promise promise) {
    promise.resolve(false);
  }

  @ReactMethod
  public void hasGpsFeature(Promise promise) 
  {
    ReactContext context = getReactApplicationContext();
    boolean hasFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    promise.resolve(hasFeature);
  }

  @ReactMethod
  public void hasCameraFeature(Promise promise) 
  {
    ReactContext context = getReactApplicationContext();
    boolean hasFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    promise.resolve(hasFeature);
  }

  /**
   * Asks Play for a ReviewInfo first and then launches the flow on the current activity. It
   * resolves true when the flow completes and false only when the request step fails.
   */
  @ReactMethod
  public void callInAppReview(Promise promise)
  {
    ReviewManager manager = ReviewManagerFactory.create(getReactApplicationContext());
    Task<ReviewInfo> request = manager.requestReviewFlow();
    request.addOnCompleteListener(task -> {
      if (task.isSuccessful()) {
        // We can get the ReviewInfo object
        ReviewInfo reviewInfo = task.getResult();
        Task<Void> flow = manager.launchReviewFlow(this.getCurrentActivity(), reviewInfo);
        flow.addOnCompleteListener(subTask -> {
          // The flow has finished. The API does not indicate whether the user
          // reviewed or not, or even whether the review dialog was shown. Thus, no
          // matter the result, we continue our app flow.
          promise.resolve(true);
        });
      } else {
        // There was some problem, continue regardless of the result.
        promise.resolve(false);
      }
    });
  }

  /**
   * Uses form encoding: a space becomes "+" and reserved characters are percent-escaped, so "a
   * b/c" becomes "a+b%2Fc".
   */
  @ReactMethod
  public void encodeUrl(String url, Promise promise)
  {
    try {
      String encodedUrl = URLEncoder.encode(url, "UTF-8");
      promise.resolve(encodedUrl);
    } catch (UnsupportedEncodingException e) {
      promise.reject(e);
    }
  }

  /**
   * Checks only the GPS provider; network-based location is ignored.
   */
  @ReactMethod
  public void isGPSEnabled(Promise promise) 
  {
    Context context = getReactApplicationContext();
    if (context == null) {
      promise.resolve(false);
      return;
    }
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    promise.resolve(providerEnabled);
  }

  /**
   * The activity check goes through sharedData.reactContext, but the settings screen is started
   * from sharedData.mainActivity.
   */
  @ReactMethod
  public void openGPSSettings() {
    if (null == sharedData.reactContext.getCurrentActivity()) {
      return;
    }
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
    sharedData.mainActivity.startActivity(intent);
  }

  /**
   * Any earlier spinner is dismissed and dropped before the activity check, so a call with no
   * activity still clears it. The new spinner cannot be cancelled by the user and does not dim the
   * background.
   */
  @ReactMethod
  public void showLoading() {
    Activity currentActivity = getReactApplicationContext().getCurrentActivity();
    if (null != progressHUD) {
      if (progressHUD.isShowing()) {
        progressHUD.dismiss();
      }
      progressHUD = null;
    }
    if (null == currentActivity) {
      return;
    }
    progressHUD =
      KProgressHUD.create(currentActivity).setCancellable(false).setDimAmount(0);
    progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
    progressHUD.show();
  }
  
  /**
   * Keeps the reference after dismissing. The next showLoading discards it.
   */
  @ReactMethod
  public void dismissLoading() {
    if (progressHUD != null) {
      progressHUD.dismiss();
    }
  }
  
  /**
   * isInteractive is true while the device is awake and ready for interaction.
   */
  @ReactMethod
  public void isScreenOn(Promise promise) {
    Context context = getReactApplicationContext();
    if (null == context) {
      promise.resolve(true);
    }
    PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    boolean isOn = manager.isInteractive();
    promise.resolve(isOn);
  }
}
