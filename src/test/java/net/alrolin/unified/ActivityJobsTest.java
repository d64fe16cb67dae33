/*
 * Checks the bridge calls that depend on the activity or on system services: VPN consent, default
 * preferences, pinned shortcuts, opening viewed files and web links, handing PKCS#12 data to the
 * certificate installer, and small utility calls. Robolectric shadows act as the system, recording
 * the activities that were started and feeding results and permissions back. Results reach the
 * test through JsPromise or through the EVENT emissions that AppTestBase collects.
 */
package net.alrolin.unified;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.security.KeyChain;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

public class ActivityJobsTest extends AppTestBase {

  @Test
  public void vpnRightsResolveFromConsent() {
    // A null prepare result means consent is already held, so the promise resolves true without
    // starting any activity.
    ShadowVpnService.setPrepareResult(null);
    JsPromise granted = new JsPromise();
    bridge.requestVPNRights(granted);
    assertEquals(true, granted.await());

    // Once prepare returns an intent, the bridge must start it for a result, and the promise
    // settles only when that result arrives: true for RESULT_OK, false for RESULT_CANCELED.
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
      JsPromise asked = new JsPromise();
      bridge.requestVPNRights(asked);
      Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
      shadowOf(activity).receiveResult(consent, result, null);
      assertEquals(result == Activity.RESULT_OK, asked.await());
    }
  }

  @Test
  public void settingsGoToDefaultPreferences() {
    bridge.saveSettingString("vpn_proto", "tcp");
    bridge.saveSettingBoolean("tun_persist", true);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    assertEquals("tcp", prefs.getString("vpn_proto", null));
    assertTrue(prefs.getBoolean("tun_persist", false));
  }

  @Test
  public void connectShortcutIsPinnedAndItsLaunchAutoconnectsOnce() {
    bridge.createConnectShortcut("work", "Connect work", "profiles");
    bridge.createDisconnectShortcut("Disconnect");
    List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
    assertEquals(2, pinned.size());

    // The connect shortcut is found by its id, which the bridge is expected to set to its label,
    // Connect work.
    ShortcutInfo connect = pinned.get(0).getId().equals("Connect work") ? pinned.get(0) : pinned.get(1);
    // Delivering the shortcut's intent to the running activity must emit AUTOCONNECT carrying the
    // profile name.
    controller.newIntent(connect.getIntent());
    ReadableMap info = awaitEvent("AUTOCONNECT").getMap("info");
    assertEquals("work", info.getString("shortcutProfileName"));
    JsPromise params = new JsPromise();
    bridge.checkStartupParams(params);
    assertTrue(((ReadableMap) params.await()).getBoolean("autoConnect"));
    assertEquals("profiles", ((ReadableMap) params.value).getString("shortcutSectionName"));
    // Startup params are consumed by the first read, so a second call no longer reports
    // autoConnect.
    JsPromise again = new JsPromise();
    bridge.checkStartupParams(again);
    assertFalse(((ReadableMap) again.await()).hasKey("autoConnect"));
  }

  @Test
  public void viewedFileIsImportedAfterStoragePermission() throws Exception {
    File file = write("office.ovpn", PROFILE);
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    // Without storage permission the viewed file is not read yet, so no EXTERNAL_IMPORT has been
    // emitted.
    assertTrue(emitted("EVENT").stream().noneMatch(e -> "EXTERNAL_IMPORT".equals(e.getString("status"))));

    // The grant is set on the shadow before the result is delivered, so any permission check made
    // while resuming passes; the pending import then emits the file's name and full content.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
      new int[] {PackageManager.PERMISSION_GRANTED});
    ReadableMap info = awaitEvent("EXTERNAL_IMPORT").getMap("info");
    assertEquals("office.ovpn", info.getString("name"));
    assertEquals(PROFILE, info.getString("content"));
  }

  @Test
  public void viewedWebLinkIsReadOffTheMainThread() throws Exception {
    // The server holds its answer until onNewIntent has returned to the main thread.
    CountDownLatch opened = new CountDownLatch(1);
    AtomicBoolean answered = new AtomicBoolean();
    // Port 0 picks a free port; the handler waits up to 5 seconds on the latch, so a download on
    // the main thread would block newIntent and leave answered true.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      try {
        opened.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      answered.set(true);
      exchange.sendResponseHeaders(200, PROFILE.length());
      exchange.getResponseBody().write(PROFILE.getBytes());
      exchange.close();
    });
    server.start();
    controller.newIntent(new Intent(Intent.ACTION_VIEW,
      Uri.parse("http://localhost:" + server.getAddress().getPort() + "/web.ovpn")));
    // answered is still false only if newIntent returned without waiting for the HTTP response.
    assertFalse(answered.get());
    opened.countDown();
    ReadableMap info = awaitEvent("EXTERNAL_IMPORT").getMap("info");
    assertEquals("web.ovpn", info.getString("name"));
    assertEquals(PROFILE, info.getString("content"));
    server.stop(0);
  }

  @Test
  public void pkcs12GoesToTheCertificateInstaller() throws Exception {
    // The bytes need not form a real PKCS#12 store; the test only checks that they pass unchanged
    // as the installer's EXTRA_PKCS12.
    File file = write("me.p12", "pkcs12 bytes");
    bridge.importPKCS12(file.getPath());
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertArrayEquals(Files.readAllBytes(file.toPath()), install.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
  }

  @Test
  public void smallBridgeCalls() {
    JsPromise dirs = new JsPromise();
    bridge.getExternalFilesDirs(dirs);
    // Index 0 is expected to be the app's primary external files dir.
    assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), ((ReadableArray) dirs.await()).getString(0));
    bridge.minimizeApp();
    // minimizeApp is expected to finish the activity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void caCertificateIsCopiedOnce() throws Exception {
    // Launching the app has already copied the pt_ca.cer asset into the data dir; overwriting that
    // copy and building another module shows that an existing file is left as it is.
    File copy = new File(app.getApplicationInfo().dataDir, "pt_ca.cer");
    byte[] asset = app.getAssets().open("pt_ca.cer").readAllBytes();
    assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    Files.write(copy.toPath(), "kept".getBytes());
    new PTHttpsReactModule((com.facebook.react.bridge.ReactApplicationContext) reactContext);
    assertEquals("kept", new String(Files.readAllBytes(copy.toPath())));
  }
}
