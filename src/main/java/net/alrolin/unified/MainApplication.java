/*
 * Application entry point that starts the React Native host with a fixed package list and chooses
 * the JS entry module and bundle by build flavor. onCreate stores the application context in a
 * static field, records in the default shared preferences whether a one-time migration should run,
 * and then initializes SoLoader.
 */
package net.alrolin.unified;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.xinthink.rnmk.ReactMaterialKitPackage;
import com.horcrux.svg.SvgPackage;
import com.i18n.reactnativei18n.ReactNativeI18n;
import com.react.rnspinkit.RNSpinkitPackage;
import com.rnfs.RNFSPackage;

import java.util.Arrays;
import java.util.List;

import net.alrolin.openvpn.PrefUtil;

public class MainApplication extends Application implements ReactApplication {

  public static boolean libraryLoadError = false;
  /**
   * Assigned in onCreate, so it is null until the application has been created.
   */
  public static Context context;

  private static final String PRIVATE_TUNNEL_FULL = "full";

  private String getApplicationFlavorName() {
    return BuildConfig.FLAVOR;
  }

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
      @Override
      public boolean getUseDeveloperSupport() {
        return false;
      }

      @Override
      protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
            new MainReactPackage(),
          new RNSpinkitPackage(),
          new ReactBridgePackage(),
          new ReactNativeI18n(),
          new ReactMaterialKitPackage(),
          new RNFSPackage(),
          new SvgPackage()
        );
      }

      @Override
      protected String getJSMainModuleName() {
        String appFlavor = getApplicationFlavorName();
        // The flavor "full" selects the "index" module; any other flavor selects PTOnlyAppIndex.
        return (PRIVATE_TUNNEL_FULL.equals(appFlavor) ? "index" : "PTOnlyAppIndex");
      }
      @Override
      protected String getBundleAssetName() {
		// Uses the same flavor test as getJSMainModuleName, so the bundle name and the module name
		// are always chosen together.
		String appFlavor = getApplicationFlavorName();
		return (PRIVATE_TUNNEL_FULL.equals(appFlavor) ? "index.bundle" : "PTOnlyAppIndex.bundle");
	  }
    };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
    PrefUtil prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(context));
    // When migrationCheckComplete is absent it reads as false: should_migrate is then set to true
    // and the check is marked done. Every later launch resets should_migrate to false, so it is
    // true only on the first launch that finds the check unset.
    if (prefs.get_boolean("migrationCheckComplete", false) == false) {
      prefs.set_boolean("should_migrate", true);
      prefs.set_boolean("migrationCheckComplete", true);
    } else {
      prefs.set_boolean("should_migrate", false);
    }
    SoLoader.init(this, /* native exopackage */ false);
  }

}
