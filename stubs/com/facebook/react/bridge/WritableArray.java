// Stand-in for React Native's WritableArray: an array that native code fills for JS.
package com.facebook.react.bridge;

/**
 * No pushBoolean, pushDouble or pushArray here.
 */
public class WritableArray extends ReadableArray {
  public void pushNull() {
    mValues.add(null);
  }

  public void pushInt(int value) {
    mValues.add(value);
  }

  public void pushString(String value) {
    mValues.add(value);
  }

  public void pushMap(ReadableMap value) {
    mValues.add(value);
  }
}
