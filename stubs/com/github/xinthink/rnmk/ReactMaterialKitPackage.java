// Stand-in for the React Native package ReactMaterialKitPackage: its modules need a running React Native, so like
// the core package stand-in it hands no modules to the React context.
package com.github.xinthink.rnmk;

import com.facebook.react.shell.MainReactPackage;

public class ReactMaterialKitPackage extends MainReactPackage {
}
