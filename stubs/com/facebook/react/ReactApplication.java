// Stand-in for React Native's ReactApplication: the real JS engine and bridge can't run on a JVM.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
