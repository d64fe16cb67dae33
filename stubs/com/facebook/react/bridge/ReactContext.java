// Stand-in for React Native's ReactContext: an Android context that holds the native modules,
// which the JS side takes with getNativeModule, and the event emitter that JS listens to. As in
// React Native, a module that exports two methods of one name is refused.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReactContext extends ContextWrapper {
  private final RCTNativeAppEventEmitter mEventEmitter = new RCTNativeAppEventEmitter();
  private final Map<Class<?>, NativeModule> mNativeModules = new LinkedHashMap<>();

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      Set<String> methodNames = new HashSet<>();
      for (Method method : module.getClass().getMethods()) {
        if (method.isAnnotationPresent(ReactMethod.class) && !methodNames.add(method.getName())) {
          throw new IllegalArgumentException(
              "Java Module " + module.getName() + " method name already registered: " + method.getName());
        }
      }
      mNativeModules.put(module.getClass(), module);
    }
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    return moduleClass.cast(mNativeModules.get(moduleClass));
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    // Only RCTNativeAppEventEmitter or a supertype can be asked for here, and any other interface
    // throws ClassCastException; React Native returns a proxy for any JS module interface.
    return jsInterface.cast(mEventEmitter);
  }

  public void onHostPause() {
  }

  public void onHostDestroy() {
  }
}
