// Stand-in for the React Native package SvgPackage: its modules need a running React Native, so like
// the core package stand-in it hands no modules to the React context.
package com.horcrux.svg;

import com.facebook.react.shell.MainReactPackage;

public class SvgPackage extends MainReactPackage {
}
