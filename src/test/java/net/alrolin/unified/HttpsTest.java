/*
 * Exercises PTHttpsReactModule and the bridge's profile download against local JDK HTTP and HTTPS
 * servers. start() installs one echo handler that records the method, URI, X-Test header and body
 * in seen, and adds an X-Answer header. The handler answers 401 unless the Basic credentials are
 * alice:pw, and returns PROFILE on /profile and the echo on every other path. The @After hook
 * stops whichever server was started last. Tests call fetchPromise, fetch, obfsRequest or
 * downloadProfile and check the status, body, headers or rejection code.
 */
package net.alrolin.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;

public class HttpsTest extends AppTestBase {
  private HttpServer server;
  /**
   * volatile because the server's handler thread writes it.
   */
  private volatile String seen;

  /** Answers each request with what it got; 401 unless Basic auth is alice:pw. */
  private String start(HttpServer httpServer) throws Exception {
    // Keeps the server in the field so stopServer can stop it; starting another server replaces
    // it.
    server = httpServer;
    server.createContext("/", (HttpExchange exchange) -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
        + exchange.getRequestHeaders().getFirst("X-Test") + " "
        + new String(exchange.getRequestBody().readAllBytes());
      // The expected header is Base64 of alice:pw; any other value, or no header at all, gets 401
      // but still the same body.
      boolean allowed = ("Basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes())).equals(auth);
      byte[] body = (exchange.getRequestURI().getPath().equals("/profile") ? PROFILE : seen).getBytes();
      exchange.getResponseHeaders().add("X-Answer", "yes");
      // Passing the exact body length makes the JDK server send a fixed-length response rather
      // than a chunked one.
      exchange.sendResponseHeaders(allowed ? 200 : 401, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return "localhost:" + server.getAddress().getPort();
  }

  private String startHttps(String keystore, int port) throws Exception {
    // A port of 0 lets the system choose; a fixed port is passed only for a request URL that names
    // none.
    HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = getClass().getResourceAsStream("/" + keystore)) {
      // The test keystores are opened with the password changeit, which is also used for the key
      // itself below.
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    // The null trust-manager and random arguments take the defaults; a server that only presents a
    // certificate needs just the key managers.
    ssl.init(kmf.getKeyManagers(), null, null);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    return start(https);
  }

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  private PTHttpsReactModule module() {
    return reactContext.getNativeModule(PTHttpsReactModule.class);
  }

  @Test
  public void fetchSendsTheRequestThroughTheProxy() throws Exception {
    start(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
    WritableMap headers = Arguments.createMap();
    headers.putString("Content-Type", "text/plain");
    WritableArray values = Arguments.createArray();
    values.pushNull();
    values.pushString("1");
    // X-Test is given as an array holding a null; the expected body shows it reaching the server
    // as the text [null,"1"].
    headers.putArray("X-Test", values);
    WritableMap proxy = Arguments.createMap();
    proxy.putString("host", "localhost");
    proxy.putInt("port", server.getAddress().getPort());
    WritableMap opts = Arguments.createMap();
    opts.putString("method", "post");
    opts.putMap("headers", headers);
    opts.putString("body", "hello");
    opts.putString("username", "alice");
    opts.putString("password", "pw");
    opts.putInt("timeoutInterval", 5000);
    opts.putMap("proxy", proxy);
    JsPromise promise = new JsPromise();
    module().fetchPromise("http://vpn.example/api?x=1", opts, promise);
    ReadableMap response = (ReadableMap) promise.await();
    assertEquals(200, response.getInt("status"));
    assertEquals("POST http://vpn.example/api?x=1 [null,\"1\"] hello", response.getString("bodyString"));
    // The header is read back under the key X-answer, the spelling the test expects in the
    // module's header map.
    assertEquals("yes", response.getMap("headers").getString("X-answer"));
  }

  @Test
  public void fetchErrorsReachErrFetchAndTheCallback() throws Exception {
    WritableMap opts = Arguments.createMap();
    opts.putString("method", "GET");
    JsPromise promise = new JsPromise();
    // Nothing is expected to listen on localhost port 1, so the connection fails and the promise
    // is rejected with ERR_FETCH.
    module().fetchPromise("http://localhost:1/", opts, promise);
    promise.await();
    assertEquals("ERR_FETCH", promise.code);

    Object[][] args = new Object[1][];
    // The callback form reports the error text, containing ConnectException, as its first argument
    // and null as its second; the loop waits up to about 10 seconds for it.
    module().fetch("http://localhost:1/", opts, (Object... values) -> args[0] = values);
    for (int i = 0; i < 1000 && args[0] == null; i++) {
      idle();
      sleep();
    }
    assertTrue(((String) args[0][0]).contains("ConnectException"));
    assertNull(args[0][1]);
  }

  @Test
  public void sslPinningAcceptsOnlyThePinnedKey() throws Exception {
    // Both test servers' certificates are trusted, so only the pin tells them apart.
    System.setProperty("javax.net.ssl.trustStore", getClass().getResource("/trust.p12").getPath());
    // These trust-store properties stay set for the rest of the JVM run, so later tests share this
    // trust store.
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    WritableMap pinning = Arguments.createMap();
    // cert names one pinned certificate: the server started from pt_ca.p12 must pass and the one
    // from other.p12 must be rejected with a message mentioning pinning.
    pinning.putString("cert", "pt_ca.cer");
    WritableMap opts = Arguments.createMap();
    opts.putString("method", "GET");
    opts.putMap("sslPinning", pinning);

    JsPromise pinned = new JsPromise();
    module().fetchPromise("https://" + startHttps("pt_ca.p12", 0) + "/", opts, pinned);
    pinned.await();
    // message stays null unless the promise was rejected, so this checks that the pinned server
    // was accepted.
    assertEquals(null, pinned.message);
    // Each server is stopped here because the next start replaces the field that @After stops.
    server.stop(0);

    JsPromise other = new JsPromise();
    module().fetchPromise("https://" + startHttps("other.p12", 0) + "/", opts, other);
    other.await();
    assertEquals("ERR_FETCH", other.code);
    assertTrue(other.message, other.message.contains("pinning"));
    server.stop(0);

    // With a hostname override the pins hold for the host contacted; "certs" alone lists them.
    WritableArray certs = Arguments.createArray();
    certs.pushString("pt_ca.cer");
    WritableMap certsOnly = Arguments.createMap();
    certsOnly.putArray("certs", certs);
    opts.putMap("sslPinning", certsOnly);
    opts.putString("hostname", "localhost");
    startHttps("other.p12", 443); // the override keeps no port
    JsPromise overridden = new JsPromise();
    // The request to vpn.example reaches the other.p12 server only through the hostname override
    // on port 443, which the test must be able to bind, and is then refused for pinning.
    module().fetchPromise("https://vpn.example/", opts, overridden);
    overridden.await();
    assertEquals("ERR_FETCH", overridden.code);
    assertTrue(overridden.message, overridden.message.contains("pinning"));
  }

  @Test
  public void obfsRequestResolvesOrRejectsOnAuth() throws Exception {
    String url = "http://" + start(HttpServer.create(new InetSocketAddress("localhost", 0), 0)) + "/rest";
    JsPromise ok = new JsPromise();
    // Only the password differs between the two calls; a 200 resolves with resultCode and the
    // echoed body: GET /rest, no X-Test header, empty body.
    module().obfsRequest(url, "localhost", null, "alice", "pw", "localhost", 1, ok);
    ReadableMap result = (ReadableMap) ok.await();
    assertEquals(200, result.getInt("resultCode"));
    assertEquals("GET /rest null ", result.getString("bodyString"));

    JsPromise refused = new JsPromise();
    module().obfsRequest(url, "localhost", null, "alice", "wrong", "localhost", 1, refused);
    refused.await();
    // A 401 is expected to reject with PT_REST_AUTH_FAILED rather than resolve with the status.
    assertEquals("PT_REST_AUTH_FAILED", refused.code);
  }

  @Test
  public void downloadedProfileIsImported() throws Exception {
    String address = start(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
    JsPromise promise = new JsPromise();
    // The username travels in the URL's user-info and the password separately; with pw the server
    // returns PROFILE, which is imported under the name remote.
    bridge.downloadProfile("http://alice@" + address + "/profile", null, "remote", "pw", false, true,
      null, null, null, promise);
    assertEquals("remote", ((ReadableMap) promise.await()).getString("profileName"));
    assertEquals("remote", service.get_profile_list().get_profile_by_name("remote").get_name());

    JsPromise refused = new JsPromise();
    bridge.downloadProfile("http://alice@" + address + "/profile", null, "other", "bad", false, true,
      null, null, null, refused);
    refused.await();
    // With the wrong password the server answers 401 and the promise is rejected with this fixed
    // message.
    assertEquals("Profile has not imported", refused.message);
  }
}
