// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array whose numbers are kept as JavaScript keeps them, as doubles. */
public class WritableNativeArray implements WritableArray {
  private final ArrayList<Object> mValues = new ArrayList<>();

  public int size() { return mValues.size(); }

  public boolean isNull(int index) { return mValues.get(index) == null; }

  public boolean getBoolean(int index) { return (Boolean) mValues.get(index); }

  public double getDouble(int index) { return ((Number) mValues.get(index)).doubleValue(); }

  public int getInt(int index) { return ((Number) mValues.get(index)).intValue(); }

  public String getString(int index) { return (String) mValues.get(index); }

  public ReadableArray getArray(int index) { return (ReadableArray) mValues.get(index); }

  public ReadableMap getMap(int index) { return (ReadableMap) mValues.get(index); }

  public ReadableType getType(int index) { return ReadableType.of(mValues.get(index)); }

  public ArrayList<Object> toArrayList() { return new ArrayList<>(mValues); }

  public void pushNull() { mValues.add(null); }

  public void pushBoolean(boolean value) { mValues.add(value); }

  public void pushDouble(double value) { mValues.add(value); }

  public void pushInt(int value) { mValues.add((double) value); }

  public void pushString(String value) { mValues.add(value); }

  public void pushArray(ReadableArray array) { mValues.add(array); }

  public void pushMap(ReadableMap map) { mValues.add(map); }
}
