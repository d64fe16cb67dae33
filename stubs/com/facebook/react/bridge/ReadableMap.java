// Stand-in for React Native's ReadableMap: a map that JS hands to native code, kept in Java.
// Reading a missing key throws NoSuchKeyException, as in React Native; a value of another type
// throws UnexpectedNativeTypeException.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * React Native's ReadableMap also has isNull and toHashMap.
 */
public class ReadableMap {
  protected final Map<String, Object> mValues = new LinkedHashMap<>();

  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  public ReadableType getType(String name) {
    return ReadableType.of(value(name));
  }

  public boolean getBoolean(String name) {
    return ReadableType.cast(value(name), Boolean.class);
  }

  public double getDouble(String name) {
    return ReadableType.cast(value(name), Number.class).doubleValue();
  }

  public int getInt(String name) {
    return ReadableType.cast(value(name), Number.class).intValue();
  }

  public String getString(String name) {
    return ReadableType.cast(value(name), String.class);
  }

  public ReadableMap getMap(String name) {
    return ReadableType.cast(value(name), ReadableMap.class);
  }

  public ReadableArray getArray(String name) {
    return ReadableType.cast(value(name), ReadableArray.class);
  }

  private Object value(String name) {
    if (!hasKey(name)) throw new NoSuchKeyException(name);
    return mValues.get(name);
  }

  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = mValues.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
