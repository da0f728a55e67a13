// Stand-in for React Native (its runtime needs native libraries and a JavaScript bundle that
// cannot run here): only the members this project calls.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  boolean getBoolean(int index);

  double getDouble(int index);

  int getInt(int index);

  String getString(int index);

  ReadableArray getArray(int index);

  ReadableMap getMap(int index);

  ReadableType getType(int index);

  java.util.ArrayList<Object> toArrayList();
}
