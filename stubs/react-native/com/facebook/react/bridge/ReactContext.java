// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The context of one React instance: its native modules, its JavaScript side, its activity. */
public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArrayList<ActivityEventListener> mActivityEventListeners =
      new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
  private JavaScriptRuntime mJavaScript;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(JavaScriptRuntime javaScript, Iterable<NativeModule> modules) {
    mJavaScript = javaScript;
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
    for (NativeModule module : mNativeModules.values()) {
      module.initialize();
    }
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity.get();
  }

  /**
   * Here this only records the activity, whereas React Native's onHostResume also notifies the
   * context's lifecycle event listeners.
   */
  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
  }

  public void onHostDestroy() {
    mCurrentActivity = new WeakReference<>(null);
  }

  public boolean hasActiveReactInstance() {
    return mJavaScript != null;
  }

  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  /** Calls on the returned object go to the JavaScript side as module.method(args). */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // If no runtime has been set, this stub still returns a proxy, and each call on it is dropped
    // and returns null. React Native's getJSModule throws IllegalStateException when its instance
    // is not set up.
    return jsInterface.cast(
        Proxy.newProxyInstance(
            jsInterface.getClassLoader(),
            new Class<?>[] {jsInterface},
            (proxy, method, args) -> {
              JavaScriptRuntime javaScript = mJavaScript;
              if (javaScript != null) {
                javaScript.callFunction(jsInterface.getSimpleName(), method.getName(), args);
              }
              return null;
            }));
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /**
   * What the bridge does for a call from JavaScript: finds the module's @ReactMethod by name and
   * fills its parameters from the JavaScript arguments, in order; Promise and Callback parameters
   * take the given promise and callback.
   */
  public void callNativeMethod(
      String moduleName, String methodName, ReadableArray args, Promise promise, Callback callback)
      throws Throwable {
    NativeModule module = mNativeModules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module " + moduleName);
    }
    Method method = findReactMethod(module.getClass(), methodName);
    Class<?>[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    int next = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        values[i] = promise;
      } else if (types[i] == Callback.class) {
        values[i] = callback;
      } else {
        values[i] = argument(args, next++, types[i]);
      }
    }
    method.setAccessible(true);
    try {
      method.invoke(module, values);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static Method findReactMethod(Class<?> cls, String name) throws NoSuchMethodException {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
          return method;
        }
      }
    }
    throw new NoSuchMethodException(cls.getSimpleName() + "." + name);
  }

  private static Object argument(ReadableArray args, int index, Class<?> type) {
    if (index >= args.size() || args.isNull(index)) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException("Argument " + index + " must be a " + type);
      }
      return null;
    }
    if (type == int.class || type == Integer.class) return args.getInt(index);
    if (type == double.class || type == Double.class) return args.getDouble(index);
    if (type == float.class || type == Float.class) return (float) args.getDouble(index);
    if (type == long.class || type == Long.class) return (long) args.getDouble(index);
    if (type == boolean.class || type == Boolean.class) return args.getBoolean(index);
    if (type == String.class) return args.getString(index);
    if (type == ReadableMap.class) return args.getMap(index);
    if (type == ReadableArray.class) return args.getArray(index);
    throw new IllegalArgumentException("Unsupported argument type " + type);
  }
}
