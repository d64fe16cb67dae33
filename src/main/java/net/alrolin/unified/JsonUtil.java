/*
 * Converts React Native bridge maps and arrays into org.json objects by walking each key or index,
 * switching on the bridge type and recursing into nested maps and arrays, so a tree of any depth
 * becomes a matching JSON tree.
 */
package net.alrolin.unified;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
  public static JSONObject convertReadableMapToJson(ReadableMap readableMap)
    throws JSONException {
    JSONObject object = new JSONObject();
    ReadableMapKeySetIterator it = readableMap.keySetIterator();

    while (it.hasNextKey()) {
      String key = it.nextKey();
      // Null becomes JSONObject.NULL rather than being skipped, so the key stays present in the
      // resulting object.
      switch (readableMap.getType(key)) {
        case Null:
          object.put(key, JSONObject.NULL);
          break;
        case Boolean:
          object.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          // Every bridge number is read as a double, so integer and fractional values are not told
          // apart in the result.
          object.put(key, readableMap.getDouble(key));
          break;
        case String:
          object.put(key, readableMap.getString(key));
          break;
        case Map:
          // Recursion goes as deep as the input nests, one call per nested map or array.
          object.put(key, convertReadableMapToJson(readableMap.getMap(key)));
          break;
        case Array:
          object.put(key, convertArrayToJson(readableMap.getArray(key)));
          break;
      }
    }
    return object;
  }

  /**
   * Array counterpart of convertReadableMapToJson. Null elements stay as JSONObject.NULL, so every
   * element keeps its index.
   */
  public static JSONArray convertArrayToJson(ReadableArray readableArray)
    throws JSONException {
    JSONArray array = new JSONArray();
    for (int i = 0; i < readableArray.size(); i++) {
      switch (readableArray.getType(i)) {
        case Null:
          array.put(JSONObject.NULL);
          break;
        case Boolean:
          array.put(readableArray.getBoolean(i));
          break;
        case Number:
          // Numbers are read as doubles here too, matching the map conversion.
          array.put(readableArray.getDouble(i));
          break;
        case String:
          array.put(readableArray.getString(i));
          break;
        case Map:
          array.put(convertReadableMapToJson(readableArray.getMap(i)));
          break;
        case Array:
          array.put(convertArrayToJson(readableArray.getArray(i)));
          break;
      }
    }
    return array;
  }
}
