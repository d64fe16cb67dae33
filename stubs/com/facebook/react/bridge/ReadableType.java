// Stand-in for React Native's ReadableType: the kinds of value a map or array holds.
package com.facebook.react.bridge;

public enum ReadableType {
  Null,
  Boolean,
  Number,
  String,
  Map,
  Array;

  static ReadableType of(Object value) {
    if (value == null) return Null;
    if (value instanceof Boolean) return Boolean;
    if (value instanceof Number) return Number;
    if (value instanceof ReadableMap) return Map;
    if (value instanceof ReadableArray) return Array;
    return String;
  }

  static <T> T cast(Object value, Class<T> type) {
    if (value == null || type.isInstance(value)) return type.cast(value);
    throw new UnexpectedNativeTypeException(
        "Value is " + of(value) + ", not " + type.getSimpleName());
  }
}
