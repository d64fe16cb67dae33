// Stand-in for the React Native package ReactNativeI18n: its modules need a running React Native, so like
// the core package stand-in it hands no modules to the React context.
package com.i18n.reactnativei18n;

import com.facebook.react.shell.MainReactPackage;

public class ReactNativeI18n extends MainReactPackage {
}
