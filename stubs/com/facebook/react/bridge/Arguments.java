// Stand-in for React Native's Arguments: makes the maps and arrays handed to JS.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }

  public static WritableArray fromArray(Object array) {
    // Only int[] here; React Native converts more array types.
    if (!(array instanceof int[])) {
      throw new IllegalArgumentException("Unknown array type " + array.getClass());
    }
    WritableArray result = createArray();
    for (int value : (int[]) array) {
      result.pushInt(value);
    }
    return result;
  }
}
