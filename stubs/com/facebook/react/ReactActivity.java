// Stand-in for React Native's ReactActivity: the activity base that hosts the React instance.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Builds no root view here, unlike React Native's ReactActivity.
 */
public abstract class ReactActivity extends Activity implements DefaultHardwareBackBtnHandler {

  protected String getMainComponentName() {
    return null;
  }

  protected final ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
