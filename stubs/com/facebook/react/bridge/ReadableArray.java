// Stand-in for React Native's ReadableArray: an array that JS hands to native code, kept in Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * React Native's ReadableArray also has getInt and isNull.
 */
public class ReadableArray {
  protected final List<Object> mValues = new ArrayList<>();

  public int size() {
    return mValues.size();
  }

  public ReadableType getType(int index) {
    return ReadableType.of(mValues.get(index));
  }

  public boolean getBoolean(int index) {
    return ReadableType.cast(mValues.get(index), Boolean.class);
  }

  public double getDouble(int index) {
    return ReadableType.cast(mValues.get(index), Number.class).doubleValue();
  }

  public String getString(int index) {
    return ReadableType.cast(mValues.get(index), String.class);
  }

  public ReadableMap getMap(int index) {
    return ReadableType.cast(mValues.get(index), ReadableMap.class);
  }

  public ReadableArray getArray(int index) {
    return ReadableType.cast(mValues.get(index), ReadableArray.class);
  }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
