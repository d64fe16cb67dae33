/*
 * Covers the profile and proxy bridge calls: importing a file, reading one without saving it,
 * looking profiles up, renaming and deleting, keeping proxies in a file, and migrating legacy
 * preferences once. Helpers write the content to the cache dir and wait on the promise, and
 * results are read as the maps JS would receive. Saved state is checked through the service's
 * profile lists and the files left in the app's files dir.
 */
package net.alrolin.unified;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ProfilesTest extends AppTestBase {

  private ReadableMap call(java.util.function.Consumer<JsPromise> method) {
    JsPromise promise = new JsPromise();
    method.accept(promise);
    Object value = promise.await();
    // Returns the resolved value only when it is a map; booleans, nulls and rejections all come
    // back as null.
    return value instanceof ReadableMap ? (ReadableMap) value : null;
  }

  private ReadableMap importProfile(String name, String content) throws Exception {
    String path = write(name + ".ovpn", content).getPath();
    // The file is named after the profile, and that same name is passed as the profile name.
    return call(p -> bridge.importProfileFromPath(path, name, p));
  }

  @Test
  public void importSavesTheProfileUnderItsName() throws Exception {
    ReadableMap imported = importProfile("office", PROFILE);
    assertFalse(imported.getBoolean("error"));
    assertEquals("office", imported.getString("profileName"));
    assertEquals(PROFILE, imported.getMap("mergedConfig").getString("profileContent"));
    assertEquals("localhost", imported.getMap("profileConfig").getString("remoteHost"));
    assertEquals("1194", imported.getMap("profileConfig").getString("port"));
    // serverOverride is expected to be empty, not absent, when no override was given.
    assertEquals("", imported.getMap("config").getString("serverOverride"));
    // The import keeps its own copy in the files dir as the profile name plus .ovpn.
    assertTrue(new File(app.getFilesDir(), "office.ovpn").exists());
    assertEquals("office", service.get_profile_list().get_profile_by_name("office").get_name());

    ReadableMap bad = importProfile("empty", "client\n");
    // A profile with no remote still resolves, not rejects, with error true and status
    // PROFILE_ERROR.
    assertTrue(bad.getBoolean("error"));
    assertEquals("PROFILE_ERROR", bad.getString("status"));
    assertEquals("profile has no remote", bad.getString("message"));
    ReadableMap missing = call(p -> bridge.importProfileFromPath("/no/such.ovpn", "x", p));
    // A path that cannot be read is reported as MERGE_OVPN_FILE_FAIL.
    assertEquals("MERGE_OVPN_FILE_FAIL", missing.getString("status"));
  }

  @Test
  public void readingAFileSavesNothing() throws Exception {
    // Two remotes, the first with port and protocol and the second bare; remoteProto comes from
    // the first and serverList index 1 holds the second, and this file, without auth-user-pass or
    // key, expects autologin and externalPki true.
    String path = write("home.ovpn", "remote a.example 443 tcp\nremote b.example\n").getPath();
    ReadableMap read = call(p -> bridge.readProfileFromFile(path, p));
    ReadableMap config = read.getMap("profileConfig");
    assertEquals("tcp", config.getString("remoteProto"));
    assertTrue(config.getBoolean("autologin"));
    assertTrue(config.getBoolean("externalPki"));
    assertEquals("b.example", config.getArray("serverList").getMap(1).getString("server"));
    assertEquals(path, read.getString("filePath"));
    // Nothing was saved, so the existing-profile list stays empty.
    assertFalse(service.get_existing_profile_list().profile_names().iterator().hasNext());
  }

  @Test
  public void lookupsDescribeTheProfile() throws Exception {
    importProfile("office", PROFILE + "setenv FRIENDLY_NAME Office VPN\n");
    ReadableMap profile = call(p -> bridge.getProfileByName("office", p));
    // Expected from PROFILE's static-challenge line, whose flag 1 gives echo true, and from
    // auth-user-pass, which gives autologin false.
    assertEquals("Enter PIN", profile.getString("challengeQuestion"));
    assertTrue(profile.getBoolean("challengeEcho"));
    assertFalse(profile.getBoolean("autologin"));
    assertFalse(profile.getBoolean("externalPKI"));
    assertEquals("localhost", ((ReadableArray) profile.getArray("serverList")).getString(0));
    // errorText reads as null for a valid profile.
    assertNull(profile.getString("errorText"));

    JsPromise absent = new JsPromise();
    bridge.getProfileByName("home", absent);
    // A missing profile resolves false instead of a map or a rejection.
    assertEquals(false, absent.await());
    JsPromise exists = new JsPromise();
    bridge.profileExists("office", exists);
    assertEquals(true, exists.await());
  }

  @Test
  public void renameAndDeleteMoveTheFiles() throws Exception {
    importProfile("office", PROFILE);
    importProfile("home", PROFILE);
    JsPromise renamed = new JsPromise();
    bridge.renameProfile("office", "work", renamed);
    assertEquals(true, renamed.await());
    JsPromise taken = new JsPromise();
    bridge.renameProfile("work", "home", taken);
    // Renaming onto a name already taken resolves false and leaves work.ovpn in place.
    assertEquals(false, taken.await());
    assertTrue(new File(app.getFilesDir(), "work.ovpn").exists());

    JsPromise deleted = new JsPromise();
    bridge.deleteProfile("work", deleted);
    assertEquals(true, deleted.await());
    MainActivity.delete_profile("home");
    // The static delete_profile is also exercised; idle() runs whatever it leaves queued before
    // the checks.
    idle();
    assertFalse(service.get_profile_list().profile_names().iterator().hasNext());
    // Both deletions must also remove the .ovpn files, leaving none in the files dir.
    assertArrayEquals(new String[0], app.getFilesDir().list((dir, name) -> name.endsWith(".ovpn")));
  }

  @Test
  public void proxiesPersistInProxiesJson() throws Exception {
    // Starts from a, adds b with credentials, edits a into c, then removes an unknown proxy, which
    // must leave the list unchanged.
    call(p -> bridge.loadProxies("[\"http://a.example:8080\"]", p));
    call(p -> bridge.addProxy("http://bob:pw@b.example:3128", p));
    call(p -> bridge.editProxy("http://c.example:80", "http://a.example:8080", p));
    call(p -> bridge.removeProxy("http://nothere:1", p));
    String json = new String(Files.readAllBytes(new File(app.getFilesDir(), "proxies.json").toPath()));
    assertFalse(json.contains("a.example"));
    // A separate ProxyList reloaded from proxies.json shows what was written to disk, not what one
    // instance holds in memory.
    net.alrolin.openvpn.ProxyList list = new net.alrolin.openvpn.ProxyList();
    list.set_backing_file(app, "proxies.json");
    list.load();
    assertArrayEquals(new String[] {"http://bob:pw@b.example:3128", "http://c.example:80"}, list.get_name_list(true));
    // Password and port are expected to be parsed from the URL's user-info and port.
    assertEquals("pw", list.get("http://bob:pw@b.example:3128").password);
    assertEquals("3128", list.get("http://bob:pw@b.example:3128").port);
  }

  @Test
  public void legacyConfigsMigrateOnce() throws Exception {
    importProfile("office", PROFILE);
    call(p -> bridge.addProxy("http://b.example:3128", p));
    PreferenceManager.getDefaultSharedPreferences(app).edit()
      .putString("office.username", "alice").putString("pwd.auth.office", "secret")
      .putBoolean("autostart", true).putString("vpn_proto", "tcp").commit();

    ReadableMap legacy = call(p -> bridge.importLegacyConfigs(p));
    ReadableMap profile = legacy.getArray("profiles").getMap(0);
    assertEquals("office", profile.getString("profileName"));
    assertEquals("alice", profile.getString("username"));
    assertEquals("secret", profile.getString("savedPassword"));
    assertEquals("b.example", legacy.getArray("proxyList").getMap(0).getString("host"));
    // The legacy autostart key is reported as reconnectOnReboot.
    assertTrue(legacy.getMap("preferences").getBoolean("reconnectOnReboot"));
    assertEquals("tcp", legacy.getMap("preferences").getString("vpn_proto"));

    JsPromise again = new JsPromise();
    bridge.importLegacyConfigs(again);
    again.await();
    // The migration happens once, so a second call resolves null.
    assertNull(again.value);
  }
}
