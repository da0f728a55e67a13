/*
 * Static helpers for the bridge module: emitting events to JavaScript, converting a JavaScript
 * number array to a double array, reading big-endian integers from bytes, and a debug log hook
 * with an empty body.
 */
package com.talnerex.rtk;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class Utils {
  static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
    // The event is dropped when no React instance is active.
    if (!reactContext.hasActiveReactInstance()) {
      return;
    }

    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  public static double[] readbleArrayToDoubleArray(ReadableArray array) {
    if (array == null) {
      return null;
    }

    // An empty array gives an empty result, and any entry that is not a number, including null,
    // makes the whole result null.
    double[] result = new double[array.size()];
    for (int i = 0; i < array.size(); i++) {
      ReadableType type = array.getType(i);
      switch (type) {
        case Number:
          result[i] = array.getDouble(i);
          break;
        default:
          return null;
        }
    }

    return result;
  }

  public static long byteArrayToLong(byte[] byteArray, int offset, int length) {
    // The bytes read must lie inside the array; a negative offset, a length below 1, or a span
    // past the end throws.
    if (offset < 0 || length < 1) {
      throw new IllegalArgumentException();
    }

    if (offset + length > byteArray.length) {
      throw new IllegalArgumentException();
    }

    long number = 0x00000000L;
    for (int i = offset; i < offset + length; i++) {
      // Reads big-endian: each byte is shifted left by 8 times its distance from the last byte,
      // and the mask drops the sign-extended high bits of negative bytes, so {0x01, 0xFF} gives
      // 0x01FF = 511 and not a negative sum.
      number += (long) byteArray[i] << ((length - (i - offset) - 1) * 8) & ((long)(0xFF) << ((length - (i - offset) - 1) * 8));
    }

    return number;
  }

  // Debug logging is disabled.
  public static void logDebug(String tag, String message) {}
}
