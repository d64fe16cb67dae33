// Stand-in for React Native's WritableMap: a map that native code fills for JS.
package com.facebook.react.bridge;

/**
 * A concrete class in this stub, whereas React Native declares WritableMap as an interface.
 */
public class WritableMap extends ReadableMap {
  public void putNull(String key) {
    mValues.put(key, null);
  }

  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  public void putInt(String key, int value) {
    mValues.put(key, value);
  }

  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  public void putMap(String key, ReadableMap value) {
    mValues.put(key, value);
  }

  public void putArray(String key, ReadableArray value) {
    mValues.put(key, value);
  }
}
