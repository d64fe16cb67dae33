// Stand-in for the React Native package RNSpinkitPackage: its modules need a running React Native, so like
// the core package stand-in it hands no modules to the React context.
package com.react.rnspinkit;

import com.facebook.react.shell.MainReactPackage;

public class RNSpinkitPackage extends MainReactPackage {
}
