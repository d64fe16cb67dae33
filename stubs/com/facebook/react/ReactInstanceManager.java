// Stand-in for React Native's ReactInstanceManager: makes the React context at once and registers
// the native modules of every package in it. There is no JS engine, dev menu or host lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext mReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mReactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
    }
  }

  /**
   * Never null here; React Native returns null until its background setup finishes.
   */
  public ReactContext getCurrentReactContext() {
    return mReactContext;
  }

  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
  }

  public void showDevOptionsDialog() {
  }
}
