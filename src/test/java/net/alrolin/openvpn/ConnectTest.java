/*
 * Drives VPN connections end to end through the React bridge against the service that AppTestBase
 * launched, and checks what reaches JS as EVENT and LOG emissions. The @Before step imports two
 * profiles through the service: office, with its remote host rewritten, and PrivateTunnel, with an
 * extra remote-cert-tls directive. Each test connects through a helper that overrides host,
 * protocol, timeout and credentials, and waits for CONNECTED. It then changes the core or the
 * service state directly and reads the outcome back through bridge promises.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.security.IKeyChainAliasCallback;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import net.alrolin.openvpn.service.EventMsg;
import net.alrolin.unified.AppTestBase;
import net.alrolin.unified.MainActivity;

import org.junit.Before;
import org.junit.Test;

public class ConnectTest extends AppTestBase {

  @Before
  public void importProfiles() throws Exception {
    // Rewriting localhost to office.example lets the connect override show: CONNECTED must report
    // localhost, which only the override supplies.
    service.import_profile_via_react_bridge(write("a.ovpn", PROFILE.replace("localhost", "office.example")).getPath(), "office");
    // ptConnectRetriesWithTheNextServer expects this appended directive to survive in the PT
    // connection's updated profile content.
    service.import_profile_via_react_bridge(write("b.ovpn", PROFILE + "remote-cert-tls server\n").getPath(), "PrivateTunnel");
  }

  private void connect(String profile, boolean externalPki) {
    // Only the profile name and external-PKI flag vary; localhost, tcp and alice are the values
    // the CONNECTED assertions compare against.
    bridge.connectUsingProfile(profile, "localhost", "tcp", "30", "alice", "pw", false, null, null,
      externalPki, null, null, null, null, null, null, null, false, "no");
  }

  private ReadableMap status() {
    JsPromise status = new JsPromise();
    bridge.getConnectionStatus(status);
    return (ReadableMap) status.await();
  }

  private ReadableMap lastLog() {
    // Returns the most recent LOG emission and throws IndexOutOfBoundsException if none has been
    // emitted yet.
    return emitted("LOG").get(emitted("LOG").size() - 1);
  }

  @Test
  public void connectsWithTheOverridesAndReportsIt() {
    connect("office", false);
    ReadableMap connected = awaitEvent("CONNECTED");
    assertEquals("localhost", connected.getString("serverHost"));
    assertEquals("tcp", connected.getString("serverProto"));
    assertEquals("alice", connected.getString("username"));
    assertEquals("office", connected.getString("currentProfile"));
    assertEquals("CONNECTED", status().getString("status"));
    assertEquals("office", status().getString("currentProfile"));
    assertTrue(lastLog().getString("content").startsWith("CONNECTED"));
    assertFalse(lastLog().getBoolean("isPTLog"));

    // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so BYTES_IN coming back as 3e9
    // shows the count is not cut to an int on its way to JS.
    service.core.stats[0] = 3_000_000_000L;
    JsPromise stats = new JsPromise();
    bridge.getStats(stats);
    assertEquals(3e9, ((ReadableMap) stats.await()).getDouble("BYTES_IN"), 0);
    JsPromise speed = new JsPromise();
    bridge.getSpeedStats(speed);
    // The speed history is expected to hold 60 samples even just after connecting, while duration
    // is still 0.
    assertEquals(60, ((ReadableMap) speed.await()).getArray("downloadSpeed").size());
    assertEquals(0, ((ReadableMap) speed.value).getInt("duration"));
  }

  @Test
  public void externalPkiConnectsWithTheChosenAlias() throws Exception {
    connect("office", true);
    // External PKI makes the bridge start a key-chain chooser; the test answers it through the
    // callback binder the intent carries under response.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    IKeyChainAliasCallback.Stub.asInterface(chooser.getExtras().getBinder("response")).alias("my-key");
    awaitEvent("CONNECTED");
    // The core's log line confirms that the alias picked in the chooser reached the connection.
    assertTrue(emitted("LOG").stream().anyMatch(log -> log.getString("content").equals("external PKI alias my-key")));
  }

  @Test
  public void dynamicChallengeReachesJsAsItsText() {
    connect("office", false);
    awaitEvent("CONNECTED");
    // Injects a dynamic challenge straight into the core; JS must receive only the final text
    // field of the colon-separated challenge string.
    service.core.event(new ClientAPI_Event("DYNAMIC_CHALLENGE", "CRV1:R,E:id:YWxpY2U=:Enter the code"));
    assertEquals("Enter the code", awaitEvent("DYNAMIC_CHALLENGE").getString("info"));
  }

  @Test
  public void ptConnectRetriesWithTheNextServer() {
    WritableArray servers = Arguments.createArray();
    servers.pushString("[bad]");
    servers.pushString("localhost");
    WritableMap proxy = Arguments.createMap();
    proxy.putString("ipaddr", "localhost");
    proxy.putString("port", "8080");
    WritableArray httpProxies = Arguments.createArray();
    httpProxies.pushMap(proxy);
    // The server [bad] comes first so that the first attempt fails with TRANSPORT_ERROR before the
    // retry with localhost connects.
    bridge.connectPT("eu", "adaptive", "30", servers, httpProxies, Arguments.createArray(), Arguments.createArray());
    assertNotNull(service.ptConnection);
    assertEquals("TRANSPORT_ERROR", awaitEvent("TRANSPORT_ERROR").getString("status"));
    ReadableMap connected = awaitEvent("CONNECTED");
    // The retry is expected on 443 over tcp, not on the profile's own 1194 udp remote.
    assertEquals("443", connected.getString("serverPort"));
    assertEquals("tcp", connected.getString("serverProto"));
    assertTrue(lastLog().getBoolean("isPTLog"));
    // PT connections log to their own history, so the regular history must stay empty.
    assertFalse(service.log_history_pt().isEmpty());
    assertTrue(service.log_history().isEmpty());
    // The next attempt, through the http proxy, keeps the profile's own directives.
    assertTrue(service.ptConnection.getUpdatedProfileContent().contains("remote-cert-tls server\n"));
  }

  @Test
  public void disconnectStopsTheCore() {
    connect("office", false);
    awaitEvent("CONNECTED");
    bridge.disconnect();
    ReadableMap disconnected = awaitEvent("DISCONNECTED");
    // DISCONNECTED must drop the profile name that CONNECTED carried.
    assertFalse(disconnected.hasKey("currentProfile"));
    assertFalse(service.is_active());
    assertEquals("DISCONNECTED", status().getString("status"));

    JsPromise speed = new JsPromise();
    bridge.getSpeedStats(speed);
    // With no live connection the speed stats leave duration out entirely.
    assertFalse(((ReadableMap) speed.await()).hasKey("duration"));
  }

  @Test
  public void disconnectShortcutStopsTheCore() {
    connect("office", false);
    awaitEvent("CONNECTED");
    // Tearing the activity down first means a newly launched activity receives the disconnect
    // intent, as when the shortcut starts the app cold.
    controller.pause().stop().destroy();
    launch(new Intent(OpenVPNService.ACTION_DISCONNECT).setClass(app, MainActivity.class));
    assertFalse(service.is_active());
  }

  @Test
  public void statusFollowsTheServiceState() {
    connect("office", false);
    awaitEvent("CONNECTED");
    EventMsg connected = service.last_core_event;
    EventMsg disconnected = new EventMsg();
    disconnected.name = "DISCONNECTED";
    service.last_core_event = disconnected;
    // Status is read from the service's last core event: while the service is active, any other
    // event, or none at all, is reported as NO_EVENT.
    assertEquals("NO_EVENT", status().getString("status"));
    service.last_core_event = null;
    assertEquals("NO_EVENT", status().getString("status"));

    bridge.disconnect();
    // The disconnect request arrives as a started-service intent; delivering it by hand makes the
    // service inactive before the stale CONNECTED event is put back.
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
    service.last_core_event = connected;
    ReadableMap stale = status();
    // Once the service is inactive, even a CONNECTED last event reads as DISCONNECTED, without
    // username or profile.
    assertEquals("DISCONNECTED", stale.getString("status"));
    assertFalse(stale.hasKey("username"));
    assertFalse(stale.hasKey("currentProfile"));
  }

  @Test
  public void logsCanBeReadAndCleared() {
    connect("office", false);
    awaitEvent("CONNECTED");
    JsPromise logs = new JsPromise();
    bridge.getLogData(logs);
    assertTrue(((ReadableMap) logs.await()).getArray("log").size() > 0);
    // clearLogFile(false) is expected to empty the regular log history.
    bridge.clearLogFile(false);
    assertTrue(service.log_history().isEmpty());
  }
}
