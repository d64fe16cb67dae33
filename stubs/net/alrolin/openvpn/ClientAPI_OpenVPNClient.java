// Stand-in for the VPN core's generated wrapper ClientAPI_OpenVPNClient. Profiles are read and
// evaluated for real. A tunnel can't be built here, so connect() only resolves the chosen
// remote, reports the steps of a connection through event() and log(), and then stays connected
// until stop(). No traffic moves, so the counters stay where they are.
package net.alrolin.openvpn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

public class ClientAPI_OpenVPNClient {
  /**
   * Only four counters here; the core reports many more.
   */
  private static final String[] STAT_NAMES = {"BYTES_IN", "BYTES_OUT", "PACKETS_IN", "PACKETS_OUT"};
  final long[] stats = new long[STAT_NAMES.length];
  private final ClientAPI_ConnectionInfo connectionInfo = new ClientAPI_ConnectionInfo();
  private final CountDownLatch stopped = new CountDownLatch(1);
  private ClientAPI_Config config;
  private ClientAPI_EvalConfig eval;
  private ClientAPI_ProvideCreds creds = new ClientAPI_ProvideCreds();

  /** Parses "CRV1:flags:state id:base64 username:challenge text". */
  public static boolean parse_dynamic_challenge(String cookie, ClientAPI_DynamicChallenge dc) {
    String[] parts = cookie.split(":", 5);
    if (parts.length < 5 || !parts[0].equals("CRV1")) return false;
    dc.challenge = parts[4];
    return true;
  }

  public static ClientAPI_MergeConfig merge_config_static(String path, boolean follow_references) {
    // follow_references is ignored here, so referenced files are not inlined; the core merges them
    // into the profile when it is true.
    ClientAPI_MergeConfig merge = new ClientAPI_MergeConfig();
    File file = new File(path);
    merge.basename = file.getName();
    try {
      merge.profileContent = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      merge.status = "MERGE_SUCCESS";
      merge.errorText = "";
    } catch (IOException e) {
      merge.status = "MERGE_OVPN_FILE_FAIL";
      merge.errorText = e.toString();
    }
    return merge;
  }

  public static ClientAPI_EvalConfig eval_config_static(ClientAPI_Config config) {
    return new ClientAPI_EvalConfig(config.getContent());
  }

  public static int stats_n() {
    return STAT_NAMES.length;
  }

  public static String stats_name(int index) {
    return STAT_NAMES[index];
  }

  public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
    this.config = config;
    eval = eval_config_static(config);
    return eval;
  }

  public void provide_creds(ClientAPI_ProvideCreds creds) {
    this.creds = creds;
  }

  public ClientAPI_Status connect() {
    if (eval.getError()) return failed("CLIENT_HALT", eval.getMessage());
    connectionInfo.serverHost = or(config.getServerOverride(), eval.getRemoteHost());
    connectionInfo.serverPort = eval.getRemotePort();
    connectionInfo.serverProto = or(config.getProtoOverride(), eval.getRemoteProto());
    connectionInfo.user = or(creds.username, eval.getUserlockedUsername());
    step("RESOLVE", connectionInfo.serverHost);
    try {
      connectionInfo.serverIp = InetAddress.getByName(connectionInfo.serverHost).getHostAddress();
    } catch (IOException e) {
      return failed("TRANSPORT_ERROR", e.toString());
    }
    step("CONNECTING", connectionInfo.serverIp + ":" + connectionInfo.serverPort + " (" + connectionInfo.serverProto + ")");
    if (!config.getExternalPkiAlias().isEmpty()) {
      log(new ClientAPI_LogInfo("external PKI alias " + config.getExternalPkiAlias()));
    }
    step("CONNECTED", connectionInfo.user + "@" + connectionInfo.serverHost);
    try {
      stopped.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    step("DISCONNECTED", "");
    return new ClientAPI_Status(false);
  }

  public void stop() {
    stopped.countDown();
  }

  public ClientAPI_ConnectionInfo connection_info() {
    return connectionInfo;
  }

  public ClientAPI_LLVector stats_bundle() {
    return new ClientAPI_LLVector(stats.clone());
  }

  public void event(ClientAPI_Event event) {
  }

  public void log(ClientAPI_LogInfo log) {
  }

  private void step(String name, String info) {
    log(new ClientAPI_LogInfo(name + " " + info));
    event(new ClientAPI_Event(name, info));
  }

  private ClientAPI_Status failed(String name, String message) {
    log(new ClientAPI_LogInfo(name + " " + message));
    event(new ClientAPI_Event(name, message));
    step("DISCONNECTED", "");
    return new ClientAPI_Status(true);
  }

  private static String or(String value, String fallback) {
    return value.isEmpty() ? fallback : value;
  }
}
