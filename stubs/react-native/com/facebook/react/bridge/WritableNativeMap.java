// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** A map in insertion order; numbers are kept as JavaScript keeps them, as doubles. */
public class WritableNativeMap implements WritableMap {
  private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

  public boolean hasKey(String name) { return mValues.containsKey(name); }

  public boolean isNull(String name) { return mValues.get(name) == null; }

  public boolean getBoolean(String name) { return (Boolean) mValues.get(name); }

  public double getDouble(String name) { return ((Number) mValues.get(name)).doubleValue(); }

  public int getInt(String name) { return ((Number) mValues.get(name)).intValue(); }

  public String getString(String name) { return (String) mValues.get(name); }

  public ReadableArray getArray(String name) { return (ReadableArray) mValues.get(name); }

  public ReadableMap getMap(String name) { return (ReadableMap) mValues.get(name); }

  public ReadableType getType(String name) { return ReadableType.of(mValues.get(name)); }

  public HashMap<String, Object> toHashMap() { return new LinkedHashMap<>(mValues); }

  public void putNull(String key) { mValues.put(key, null); }

  public void putBoolean(String key, boolean value) { mValues.put(key, value); }

  public void putDouble(String key, double value) { mValues.put(key, value); }

  public void putInt(String key, int value) { mValues.put(key, (double) value); }

  public void putString(String key, String value) { mValues.put(key, value); }

  public void putArray(String key, ReadableArray value) { mValues.put(key, value); }

  public void putMap(String key, ReadableMap value) { mValues.put(key, value); }
}
