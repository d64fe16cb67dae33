/*
 * Checks what a launch leaves behind: the HTTPS module is registered, the service is bound as
 * OpenVPNClientBase.mBoundService, and the last two EVENT emissions are DISCONNECTED then
 * DID_BIND. It also checks that the should_migrate flag set at first start is cleared when the
 * application is created again.
 */
package net.alrolin.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReadableMap;

import java.util.List;

import net.alrolin.openvpn.OpenVPNClientBase;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

  @Test
  public void startsBindsAndTellsJs() {
    // Prints every emission sent to JS, for reading when an assertion below fails.
    System.out.println("Sent to JS: " + reactContext.getJSModule(
      com.facebook.react.modules.core.RCTNativeAppEventEmitter.class).emitted);
    assertNotNull(reactContext.getNativeModule(PTHttpsReactModule.class));
    assertEquals(service, OpenVPNClientBase.mBoundService);
    List<ReadableMap> events = emitted("EVENT");
    assertEquals("DISCONNECTED", events.get(events.size() - 2).getString("status"));
    assertEquals("DID_BIND", events.get(events.size() - 1).getString("status"));

    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("should_migrate", false));
    app.onCreate();
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("should_migrate", true));
  }
}
