// Stand-in for the React Native package RNFSPackage: its modules need a running React Native, so like
// the core package stand-in it hands no modules to the React context.
package com.rnfs;

import com.facebook.react.shell.MainReactPackage;

public class RNFSPackage extends MainReactPackage {
}
