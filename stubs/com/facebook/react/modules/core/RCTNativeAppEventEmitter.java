// Stand-in for React Native's event emitter to JS: each emitted event is kept, in order, in
// `emitted`, where the JS side reads it.
package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A class here; React Native's is a JavaScriptModule interface.
 */
public class RCTNativeAppEventEmitter {
  public final List<Map.Entry<String, Object>> emitted = Collections.synchronizedList(new ArrayList<>());

  public void emit(String eventName, Object data) {
    emitted.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
  }
}
