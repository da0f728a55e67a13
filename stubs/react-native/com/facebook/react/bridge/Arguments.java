// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /** Lists, arrays (of primitives too), maps and bundles nest; other values stand as they are. */
  public static WritableArray fromList(List<?> list) {
    WritableArray array = createArray();
    for (Object value : list) {
      push(array, value);
    }
    return array;
  }

  public static WritableArray fromArray(Object array) {
    WritableArray result = createArray();
    for (int i = 0; i < Array.getLength(array); i++) {
      push(result, Array.get(array, i));
    }
    return result;
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableMap map = createMap();
    for (String key : bundle.keySet()) {
      put(map, key, bundle.get(key));
    }
    return map;
  }

  private static Object convert(Object value) {
    if (value instanceof List) return fromList((List<?>) value);
    if (value instanceof Bundle) return fromBundle((Bundle) value);
    if (value instanceof Map) {
      WritableMap map = createMap();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        put(map, String.valueOf(entry.getKey()), entry.getValue());
      }
      return map;
    }
    if (value != null && value.getClass().isArray()) return fromArray(value);
    if (value instanceof Character) return value.toString();
    return value;
  }

  /**
   * Any value that is not null, a boolean, a number, an array or a map after conversion is stored
   * here as its toString(). React Native's Arguments instead throws IllegalArgumentException for
   * value types it cannot convert.
   */
  private static void push(WritableArray array, Object value) {
    Object converted = convert(value);
    if (converted == null) array.pushNull();
    else if (converted instanceof Boolean) array.pushBoolean((Boolean) converted);
    else if (converted instanceof Number) array.pushDouble(((Number) converted).doubleValue());
    else if (converted instanceof ReadableArray) array.pushArray((ReadableArray) converted);
    else if (converted instanceof ReadableMap) array.pushMap((ReadableMap) converted);
    else array.pushString(converted.toString());
  }

  private static void put(WritableMap map, String key, Object value) {
    Object converted = convert(value);
    if (converted == null) map.putNull(key);
    else if (converted instanceof Boolean) map.putBoolean(key, (Boolean) converted);
    else if (converted instanceof Number) map.putDouble(key, ((Number) converted).doubleValue());
    else if (converted instanceof ReadableArray) map.putArray(key, (ReadableArray) converted);
    else if (converted instanceof ReadableMap) map.putMap(key, (ReadableMap) converted);
    else map.putString(key, converted.toString());
  }
}
