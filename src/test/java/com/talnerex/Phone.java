/*
 * Drives the app under Robolectric as both its JavaScript side and its surroundings, turning every
 * effect into a printed line that run returns. run takes either a '#' line, which phoneLine turns
 * into a system or user action, or bridge calls, which call sends through callNativeMethod with a
 * promise and a callback that print. Calls back into JavaScript arrive at callFunction and print
 * too. After each line, settle alternates between running the main looper and observe, which polls
 * the shadows for activities, services, notifications, dialogs, sound, vibration and headset
 * traffic, answers them and prints what it finds.
 */
package com.talnerex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptRuntime;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.talnerex.modules.SoundPoolModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The phone around the app, for the start and the tests, on Robolectric: it boots the app from
 * the launcher, plays the JavaScript side (calls bridge methods, prints what comes back), and does
 * the system's and the user's part that Robolectric leaves out (services created and stopped,
 * headsets, permission answers, activity results). No test: the start and the tests use it.
 */
public final class Phone implements JavaScriptRuntime {
  /**
   * Package of the settings app the constructor installs; it opens the location, Bluetooth,
   * Bluetooth-enable and app-details screens.
   */
  private static final String SETTINGS_PACKAGE = "com.android.settings";
  private static final String BROWSER_PACKAGE = "com.android.browser";

  /**
   * Lines printed since the last run or boot; run returns a copy, and settle compares sizes to
   * tell whether a round did anything.
   */
  private final List<String> mOut = new ArrayList<>();
  private final Application mApp;
  private final BluetoothAdapter mAdapter;
  private final BluetoothA2dp mA2dp;
  private final BluetoothLeAudio mLeAudio;
  private final AudioManager mAudioManager;
  /**
   * Services this phone has created, by class name in creation order; startService reuses an entry
   * for repeated starts and stopService removes it.
   */
  private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
  /**
   * Paired headsets by address, with the name their GATT server reports, or an empty string when
   * #pair got no name; headsets answers only these addresses.
   */
  private final Map<String, String> mHeadsetNames = new LinkedHashMap<>();
  /**
   * Compares by identity rather than equals, so each notification, GATT client, callback,
   * vibration or focus request is printed or answered exactly once, even when two are equal.
   */
  private final Set<Object> mSeen = Collections.newSetFromMap(new IdentityHashMap<>());
  private ActivityController<MainActivity> mActivity;
  private Dialog mShownDialog;
  /**
   * The last permission request the app started; #allow, #deny and #dismiss answer it, so one must
   * have been seen first.
   */
  private Intent mPermissionRequest;
  /**
   * The pool whose sounds were already reported as loaded, so a new pool from SoundPoolModule gets
   * its load reports once.
   */
  private SoundPool mLoadedPool;
  private boolean mSco;
  /**
   * Last music volume seen; a difference makes observe send the volume-changed broadcast.
   */
  private int mMusicVolume;
  /**
   * Start ids for startCommand, counting up from 1 across all services.
   */
  private int mNextStartId = 1;

  private Phone() {
    // Set before anything binds, so Robolectric creates real services on bind and records them
    // where boundServices reads them.
    System.setProperty("robolectric.bindRealServices", "true");
    mApp = RuntimeEnvironment.getApplication();
    ((ReactApplication) mApp).getReactNativeHost().setJavaScriptRuntime(this);
    // An activity start that no installed app resolves now fails, so each screen the app opens
    // must match one of the apps installed below.
    shadowOf(mApp).checkActivities(true);
    // The places list is static and would otherwise keep entries from an earlier test.
    PhoneShadows.Places.places.clear();
    // The permission controller is installed so the app's permission request resolves and observe
    // can catch it.
    installApp(mApp.getPackageManager().getPermissionControllerPackageName(),
        PackageManager.ACTION_REQUEST_PERMISSIONS);
    installApp(SETTINGS_PACKAGE, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        Settings.ACTION_BLUETOOTH_SETTINGS, BluetoothAdapter.ACTION_REQUEST_ENABLE);
    // App details needs its own filter with the package data scheme, which installApp does not
    // add.
    IntentFilter appDetails = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    appDetails.addCategory(Intent.CATEGORY_DEFAULT);
    appDetails.addDataScheme("package");
    shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(
        new ComponentName(SETTINGS_PACKAGE, SETTINGS_PACKAGE + ".Main"), appDetails);
    // The browser takes http and https views.
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("http");
    web.addDataScheme("https");
    installApp(BROWSER_PACKAGE);
    shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(
        new ComponentName(BROWSER_PACKAGE, BROWSER_PACKAGE + ".Main"), web);

    mAdapter = BluetoothAdapter.getDefaultAdapter();
    // Bluetooth starts on and LE Audio is reported as supported.
    shadowOf(mAdapter).setEnabled(true);
    shadowOf(mAdapter).setLeAudioSupported(BluetoothStatusCodes.FEATURE_SUPPORTED);
    // One proxy per profile for the whole run; observe hands the same one back whenever the app
    // closes it, so devices linked earlier stay visible.
    mA2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
    mLeAudio = Shadow.newInstanceOf(BluetoothLeAudio.class);
    shadowOf(mApp.getSystemService(Vibrator.class)).setHasVibrator(true);
    shadowOf(mApp.getSystemService(LocationManager.class))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    mAudioManager = mApp.getSystemService(AudioManager.class);
    // Starting volume, so observe does not mistake the initial value for a change.
    mMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  /** Starts the app as the launcher does: the application, then MainActivity, resumed. */
  public static Phone boot() {
    Phone phone = new Phone();
    Intent launch = phone.mApp.getPackageManager().getLaunchIntentForPackage(phone.mApp.getPackageName());
    // setup takes the activity through create, start, resume and visible, as a launcher start
    // would.
    phone.mActivity = Robolectric.buildActivity(MainActivity.class, launch).setup();
    phone.settle();
    // The launch is settled first and its lines dropped, so the first run returns only its own
    // output.
    phone.mOut.clear();
    return phone;
  }

  public MainActivity activity() {
    return mActivity.get();
  }

  /** Finishes the activity; services still alive end with the process. */
  public void finish() {
    // After #close the activity is already destroyed and must not be taken through the lifecycle
    // again; services are destroyed without being printed.
    if (!activity().isDestroyed()) mActivity.pause().stop().destroy();
    for (ServiceController<? extends Service> service : mServices.values()) service.destroy();
    mServices.clear();
    settle();
  }

  /** Runs one input line and returns the lines it printed. */
  public List<String> run(String line) {
    mOut.clear();
    line = line.trim();
    try {
      if (line.startsWith("#")) {
        // A '#' line is a phone action: the rest is split on whitespace, and the first word picks
        // the action.
        phoneLine(line.substring(1).trim().split("\\s+"));
      } else {
        for (String one : calls(line)) call(one);
      }
    } catch (Throwable e) {
      print("error " + e);
    }
    // Settling here gathers everything the line set off, including work posted for later, into
    // this run's output.
    settle();
    return new ArrayList<>(mOut);
  }

  // ---------------------------------------------------------------- the JavaScript side

  /** Calls separated by ';' (outside strings) are made at once, before the phone answers. */
  private static List<String> calls(String line) {
    List<String> calls = new ArrayList<>();
    boolean inString = false;
    int start = 0;
    // Worked example: A.x "a;b"; B.y splits into A.x "a;b" and B.y, because the first ';' falls
    // inside a string.
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      // Inside a string, a backslash skips the next character, so an escaped quote does not end
      // the string.
      if (c == '\\' && inString) i++;
      else if (c == '"') inString = !inString;
      else if (c == ';' && !inString) {
        calls.add(line.substring(start, i).trim());
        start = i + 1;
      }
    }
    calls.add(line.substring(start).trim());
    // Pieces left empty by ';;' or a trailing ';' are dropped.
    calls.removeIf(String::isEmpty);
    return calls;
  }

  private void call(String line) throws Throwable {
    // The line is Module.method followed by whitespace-separated JSON values; for example,
    // CommonModule.encodeUrl "a b/c" gives module CommonModule, method encodeUrl and arguments ["a
    // b/c"].
    int space = line.indexOf(' ');
    String name = space < 0 ? line : line.substring(0, space);
    int dot = name.indexOf('.');
    // A name without a dot throws here, which run prints as an error line.
    String module = name.substring(0, dot);
    String method = name.substring(dot + 1);
    JSONArray json = new JSONArray();
    if (space > 0) {
      JSONTokener tokener = new JSONTokener(line.substring(space + 1));
      while (tokener.more()) {
        json.put(tokener.nextValue());
      }
    }
    ReactContext reactContext = ((ReactApplication) mApp).getReactNativeHost().getReactContext();
    // getConstants is read straight from the module and printed as a resolve, without going
    // through callNativeMethod.
    if (method.equals("getConstants")) {
      print("resolve " + toJson(((ReactContextBaseJavaModule) reactContext.getNativeModule(module)).getConstants()));
      return;
    }
    // As in React Native, a promise settles once; later calls do nothing.
    Promise promise = new Promise() {
      private boolean mSettled;

      public void resolve(Object value) {
        if (!mSettled) print("resolve " + toJson(value));
        mSettled = true;
      }

      public void reject(Throwable throwable) {
        if (!mSettled) print("reject " + throwable.getMessage());
        mSettled = true;
      }
    };
    // Unlike the promise, the callback prints on every invocation.
    Callback callback = args -> print("callback " + toJson(args));
    // Both a promise and a callback are passed along, so whichever one the method uses prints its
    // outcome.
    reactContext.callNativeMethod(module, method, (ReadableArray) fromJson(json), promise, callback);
  }

  @Override
  public void callFunction(String module, String method, Object[] args) {
    if (module.equals("RCTDeviceEventEmitter")) {
      print("event " + args[0] + " " + toJson(args[1]));
    } else if (module.equals("AppRegistry")) {
      print("task " + args[1] + " " + toJson(args[2]));
    } else {
      print("js " + module + "." + method + " " + toJson(args));
    }
  }

  /**
   * Recursively converts parsed JSON into React Native's writable arrays and maps; every number is
   * stored as a double, so [1,"a",null] becomes an array holding 1.0, "a" and null, and
   * JSONObject.NULL becomes a real null.
   */
  private static Object fromJson(Object value) throws Exception {
    if (value instanceof JSONArray) {
      WritableNativeArray array = new WritableNativeArray();
      JSONArray json = (JSONArray) value;
      for (int i = 0; i < json.length(); i++) {
        Object item = fromJson(json.get(i));
        if (item == null) array.pushNull();
        else if (item instanceof Boolean) array.pushBoolean((Boolean) item);
        else if (item instanceof Number) array.pushDouble(((Number) item).doubleValue());
        else if (item instanceof String) array.pushString((String) item);
        else if (item instanceof ReadableArray) array.pushArray((ReadableArray) item);
        else array.pushMap((ReadableMap) item);
      }
      return array;
    }
    if (value instanceof JSONObject) {
      JSONObject json = (JSONObject) value;
      WritableNativeMap map = new WritableNativeMap();
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object item = fromJson(json.get(key));
        if (item == null) map.putNull(key);
        else if (item instanceof Boolean) map.putBoolean(key, (Boolean) item);
        else if (item instanceof Number) map.putDouble(key, ((Number) item).doubleValue());
        else if (item instanceof String) map.putString(key, (String) item);
        else if (item instanceof ReadableArray) map.putArray(key, (ReadableArray) item);
        else map.putMap(key, (ReadableMap) item);
      }
      return map;
    }
    return value == JSONObject.NULL ? null : value;
  }

  /** JSON as JavaScript would print it: whole numbers without a fraction. */
  static String toJson(Object value) {
    if (value == null) return "null";
    if (value instanceof ReadableMap) return toJson(((ReadableMap) value).toHashMap());
    if (value instanceof ReadableArray) return toJson(((ReadableArray) value).toArrayList());
    // Object arrays come from callFunction's arguments and are printed like lists.
    if (value instanceof Object[]) return toJson(java.util.Arrays.asList((Object[]) value));
    if (value instanceof Map) {
      StringBuilder s = new StringBuilder("{");
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // s holds only '{' until the first entry, so a length above 1 means a comma is needed.
        if (s.length() > 1) s.append(',');
        s.append(quote(String.valueOf(entry.getKey()))).append(':').append(toJson(entry.getValue()));
      }
      return s.append('}').toString();
    }
    if (value instanceof List) {
      StringBuilder s = new StringBuilder("[");
      for (Object item : (List<?>) value) {
        if (s.length() > 1) s.append(',');
        s.append(toJson(item));
      }
      return s.append(']').toString();
    }
    if (value instanceof Double || value instanceof Float) {
      double d = ((Number) value).doubleValue();
      // Whole numbers below 1e15 print without a fraction: 3.0 prints as 3 while 2.5 stays 2.5,
      // and 1e15 itself keeps Java's form, 1.0E15.
      return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }
    if (value instanceof Number || value instanceof Boolean) return value.toString();
    return quote(value.toString());
  }

  private static String quote(String value) {
    // JSONObject.quote escapes '/' as \/, which JavaScript's JSON does not do, so "a/b" is put
    // back to print as "a/b".
    return JSONObject.quote(value).replace("\\/", "/");
  }

  private void print(String line) {
    mOut.add(line);
  }

  // ---------------------------------------------------------------- the phone's and user's part

  private void phoneLine(String[] words) throws Exception {
    switch (words[0]) {
      case "allow":
      case "deny":
      case "dismiss": {
        // The answer comes back as the permission controller's result, as on a phone.
        String[] names = mPermissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // allow marks every requested permission as granted; deny and dismiss mark them all as
        // denied.
        java.util.Arrays.fill(results, words[0].equals("allow")
            ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Only allow also grants at the app level, so later permission checks see the grant.
        if (words[0].equals("allow")) shadowOf(mApp).grantPermissions(names);
        // dismiss arrives as a cancelled result with no data, as when the dialog is closed without
        // an answer.
        shadowOf(activity()).receiveResult(mPermissionRequest,
            words[0].equals("dismiss") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            words[0].equals("dismiss") ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        break;
      }
      case "grant":
        // Short names get the android.permission. prefix, so #grant BLUETOOTH_CONNECT grants
        // android.permission.BLUETOOTH_CONNECT, and several names can follow one #grant.
        for (int i = 1; i < words.length; i++) shadowOf(mApp).grantPermissions(permission(words[i]));
        break;
      case "pair": {
        BluetoothDevice device = mAdapter.getRemoteDevice(words[1]);
        // The type word is classic or le; any other word makes the device dual.
        shadowOf(device).setType(words[2].equals("classic") ? BluetoothDevice.DEVICE_TYPE_CLASSIC
            : words[2].equals("le") ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowOf(device).setName(words.length > 3 ? words[3] : null);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Remembered for headsets, which answers GATT connections and companion requests only for
        // paired addresses.
        mHeadsetNames.put(words[1], words.length > 3 ? words[3] : "");
        break;
      }
      case "link": {
        BluetoothDevice device = mAdapter.getRemoteDevice(words[1]);
        // Format: #link ADDRESS PROFILE up|down. The profile word a2dp means A2DP and any other
        // word means LE Audio.
        boolean up = words[3].equals("up");
        String action;
        if (words[2].equals("a2dp")) {
          ShadowBluetoothA2dp a2dp = Shadow.extract(mA2dp);
          if (up) a2dp.addDevice(device, BluetoothProfile.STATE_CONNECTED);
          else a2dp.removeDevice(device);
          action = BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED;
        } else {
          PhoneShadows.LeAudio leAudio = Shadow.extract(mLeAudio);
          // An optional fifth word is stored with the LE Audio device, and 1 is stored when it is
          // missing.
          if (up) leAudio.devices.put(device, words.length > 4 ? Integer.parseInt(words[4]) : 1);
          else leAudio.devices.remove(device);
          action = BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED;
        }
        // The broadcast carries the new state, the opposite previous state and the device, as the
        // system sends them, so receivers see a clean up or down transition.
        mApp.sendBroadcast(new Intent(action)
            .putExtra(BluetoothProfile.EXTRA_STATE, up ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED)
            .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, up ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        break;
      }
      case "bt": {
        boolean on = words[1].equals("on");
        shadowOf(mAdapter).setEnabled(on);
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
        break;
      }
      case "gps":
        shadowOf(mApp.getSystemService(LocationManager.class))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, words[1].equals("on"));
        break;
      case "close":
        // Unlike finish, this leaves services running, so the app can react to having no activity
        // left.
        mActivity.pause().stop().destroy();
        break;
      case "result":
        // Format: #result REQUEST RESULT. It delivers an activity result with no data intent.
        shadowOf(activity()).callOnActivityResult(Integer.parseInt(words[1]), Integer.parseInt(words[2]), null);
        break;
      case "place":
        PhoneShadows.Places.add(Double.parseDouble(words[1]), Double.parseDouble(words[2]), words[3]);
        break;
      case "audio":
        // The key=value pair goes to setParameters with a ';' after it.
        mAudioManager.setParameters(words[1] + ";");
        break;
      case "install":
        installApp(words[1], java.util.Arrays.copyOfRange(words, 2, words.length));
        break;
      case "tap":
        for (Notification notification : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
          for (Notification.Action action : notification.actions) {
            // Fires the PendingIntent of every notification action whose title matches, as a tap
            // would.
            if (action.title.toString().equals(words[1])) action.actionIntent.send();
          }
        }
        break;
      default:
        throw new IllegalArgumentException("unknown phone line #" + words[0]);
    }
  }

  private static String permission(String name) {
    return name.contains(".") ? name : "android.permission." + name;
  }

  /** An app on the phone with a launcher activity, which also opens the given actions. */
  private void installApp(String packageName, String... actions) {
    ComponentName main = new ComponentName(packageName, packageName + ".Main");
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // The launcher activity is added only if missing, so installing the same package again only
    // adds filters.
    shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, launcher);
    for (String action : actions) {
      IntentFilter filter = new IntentFilter(action);
      // Implicit activity starts resolve only to filters with CATEGORY_DEFAULT, so each action
      // gets that category.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
  }

  /**
   * Runs the main looper to the end of its tasks, does the phone's part for what the app asked,
   * and waits a little for other threads, until nothing more happens.
   */
  private void settle() {
    // Stops after four quiet rounds in a row, or after 400 rounds if the app keeps acting; each
    // quiet round sleeps 5 ms so work on other threads can post back before the next look.
    for (int quiet = 0, round = 0; quiet < 4 && round < 400; round++) {
      int printed = mOut.size();
      shadowOf(Looper.getMainLooper()).runToEndOfTasks();
      // A round counts as busy when observe acted or anything was printed, and a busy round resets
      // the quiet count.
      if (observe() || mOut.size() > printed) {
        quiet = 0;
      } else {
        quiet++;
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          // The interrupt flag is restored and the loop carries on.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /** Prints what the app asked of the system since the last look; true when anything happened. */
  private boolean observe() {
    int printed = mOut.size();
    // A closed profile proxy is handed out anew, as on a phone.
    if (!shadowOf(mAdapter).hasActiveProfileProxy(BluetoothProfile.A2DP)) {
      shadowOf(mAdapter).setProfileProxy(BluetoothProfile.A2DP, mA2dp);
    }
    if (!shadowOf(mAdapter).hasActiveProfileProxy(BluetoothProfile.LE_AUDIO)) {
      shadowOf(mAdapter).setProfileProxy(BluetoothProfile.LE_AUDIO, mLeAudio);
    }
    boolean acted = false;
    Intent intent;
    // Drains every activity start since the last look; a permission request is kept for #allow,
    // #deny or #dismiss and printed as its short permission names instead of as an activity.
    while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
        mPermissionRequest = intent;
        print("permissions " + String.join(",", intent.getStringArrayExtra(
            PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).replace("android.permission.", ""));
        continue;
      }
      // Prints the action, or the class name for an explicit intent, followed by any data URI.
      print("activity " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())
          + (intent.getData() != null ? " " + intent.getData() : ""));
    }
    while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
      // Robolectric lists a bind among the starts; the bound service is already made.
      if (boundServices().contains(intent.getComponent())) continue;
      // A started service means more work may follow, so the round counts as acted.
      startService(intent);
      acted = true;
    }
    // Services the app stopped with stopService are destroyed here as well.
    while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
      stopService(intent.getComponent().getClassName());
    }
    // Iterates over a copy of the keys because stopService removes entries while the loop runs.
    for (String name : new ArrayList<>(mServices.keySet())) {
      if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) stopService(name);
    }
    for (Notification notification : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (mSeen.add(notification)) {
        StringBuilder actions = new StringBuilder();
        if (notification.actions != null) {
          for (Notification.Action action : notification.actions) {
            actions.append(actions.length() > 0 ? "," : "").append(action.title);
          }
        }
        print("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + actions);
      }
    }
    if (activity() != null) {
      ShadowActivity.IntentSenderRequest sender = shadowOf(activity()).getLastIntentSenderRequest();
      // Prints each new IntentSender request, identified by object identity, once with its request
      // code.
      if (sender != null && mSeen.add(sender)) print("activity chooser " + sender.requestCode);
    }
    Vibrator vibrator = mApp.getSystemService(Vibrator.class);
    Object vibration = shadowOf(vibrator).getVibrationAttributesFromLastVibration();
    // A new vibration is recognised by its attributes object, and its duration in milliseconds is
    // printed.
    if (vibration != null && mSeen.add(vibration)) print("vibrate " + shadowOf(vibrator).getMilliseconds());
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Tracks one dialog at a time: a newly showing dialog prints shown, and the tracked one prints
    // dismissed once it stops showing.
    if (dialog != null && dialog != mShownDialog && dialog.isShowing()) {
      mShownDialog = dialog;
      print("dialog shown");
    } else if (mShownDialog != null && !mShownDialog.isShowing()) {
      mShownDialog = null;
      print("dialog dismissed");
    }
    ShadowAudioManager audio = shadowOf(mAudioManager);
    // The SCO state is printed only when it changes.
    if (mAudioManager.isBluetoothScoOn() != mSco) {
      mSco = !mSco;
      print("sco " + (mSco ? "on" : "off"));
    }
    if (audio.getLastAudioFocusRequest() != null && mSeen.add(audio.getLastAudioFocusRequest())) {
      print("audio focus " + audio.getLastAudioFocusRequest().durationHint);
    }
    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    if (volume != mMusicVolume) {
      mMusicVolume = volume;
      // Sends the volume-changed broadcast the system would send, and counts as acted so settle
      // runs another round for the app's response.
      mApp.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
      acted = true;
    }
    acted |= sounds();
    acted |= headsets();
    return acted || mOut.size() > printed;
  }

  /** The app's services that Robolectric made for a bind (robolectric.bindRealServices). */
  private static Set<?> boundServices() {
    // Reads Robolectric's private fields by name to find the services created for a bind.
    Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    Object realBoundServices = ReflectionHelpers.getField(instrumentation, "realBoundServices");
    return ((Map<?, ?>) ReflectionHelpers.getField(realBoundServices, "records")).keySet();
  }

  private void startService(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> service = mServices.get(name);
    // Only the first start builds, prints and creates the service; each later start just delivers
    // another startCommand with the next start id.
    if (service == null) {
      try {
        // The class is loaded from the intent's component; if it is not on the classpath, an error
        // line is printed and the start is dropped.
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
      } catch (ClassNotFoundException e) {
        print("error no service " + name);
        return;
      }
      mServices.put(name, service);
      // Prints the simple class name, so com.talnerex.MainForegroundService prints as
      // MainForegroundService.
      print("service start " + intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
      service.create();
    }
    service.withIntent(intent).startCommand(0, mNextStartId++);
  }

  private void stopService(String name) {
    ServiceController<? extends Service> service = mServices.remove(name);
    // A name not in the map prints nothing, which keeps repeated stops silent.
    if (service == null) return;
    service.destroy();
    print("service stop " + name.replaceAll(".*\\.", ""));
  }

  /** The sounds of the app's pool load as on a phone; each one played is printed by name. */
  private boolean sounds() {
    SoundPool pool = SoundPoolModule.soundPool;
    if (pool == null) return false;
    ShadowSoundPool shadow = shadowOf(pool);
    boolean acted = false;
    // Every resource in R.raw is checked, whether or not the app loaded it.
    for (Field field : R.raw.class.getFields()) {
      try {
        int id = field.getInt(null);
        // Loads are reported only on the first look at a pool, so each pool is told once that its
        // sounds are ready.
        if (pool != mLoadedPool) shadow.notifyResourceLoaded(id, true);
        if (shadow.wasResourcePlayed(id)) {
          print("sound " + field.getName());
          acted = true;
        }
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    mLoadedPool = pool;
    // Clearing the played list means a sound played once is printed once.
    shadow.clearPlayed();
    return acted;
  }

  /**
   * The paired headsets' side: the GATT server of an LE or dual headset answers with its name (a
   * classic one fails the connection), and the companion device chooser confirms a paired headset.
   */
  private boolean headsets() {
    boolean acted = false;
    for (Map.Entry<String, String> headset : mHeadsetNames.entrySet()) {
      BluetoothDevice device = mAdapter.getRemoteDevice(headset.getKey());
      // Each GATT client the app opened to a paired headset is answered once.
      for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
        if (!mSeen.add(gatt)) continue;
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
          // A classic headset has no LE side: the connection fails (GATT_ERROR) as on a phone.
          shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
          acted = true;
          continue;
        }
        // The answer is one primary service holding one readable characteristic whose value is the
        // name given to #pair.
        BluetoothGattService access = new BluetoothGattService(
            UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(
            UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        name.setValue(headset.getValue());
        access.addCharacteristic(name);
        shadowOf(gatt).addDiscoverableService(access);
        // The connection is then reported to the app's GATT callback for the headset's address.
        shadowOf(gatt).notifyConnection(headset.getKey());
        acted = true;
      }
    }
    CompanionDeviceManager companion = mApp.getSystemService(CompanionDeviceManager.class);
    CompanionDeviceManager.Callback callback = shadowOf(companion).getLastAssociationCallback();
    if (callback != null && mSeen.add(callback)) {
      AssociationRequest request = shadowOf(companion).getLastAssociationRequest();
      // Only the first device filter's address counts: a paired address gets a new association,
      // and any other address gets a failure.
      String address = ((BluetoothDeviceFilter) request.getDeviceFilters().get(0)).getAddress();
      if (mHeadsetNames.containsKey(address)) {
        shadowOf(companion).addAssociation(address);
        List<AssociationInfo> associations = companion.getMyAssociations();
        // The last association in the list is the one just added, and it is handed to the app's
        // callback.
        callback.onAssociationCreated(associations.get(associations.size() - 1));
      } else {
        callback.onFailure("No device " + address);
      }
      acted = true;
    }
    return acted;
  }
}
