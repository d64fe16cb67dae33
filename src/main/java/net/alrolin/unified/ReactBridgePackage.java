/*
 * Registers the app's two native modules, ReactBridge and PTHttpsReactModule, with the given React
 * context, building a fresh pair bound to that context on every call.
 */
package net.alrolin.unified;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the app's native modules to the React context.
 */
public class ReactBridgePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
      new ReactBridge(reactContext),
      new PTHttpsReactModule(reactContext)
    );
  }
}
