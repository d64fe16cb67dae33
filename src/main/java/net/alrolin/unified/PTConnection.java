/*
 * Tracks one VPN connection attempt and, on each call to getUpdatedProfileContent, rewrites the
 * stored profile text so it points at the next server and transport. The constructor fixes the
 * protocol, timeout and server and proxy lists, and setInitialProfileContent must supply a profile
 * first or the rebuild returns an empty string. Each rebuild strips previously appended
 * directives, adds keepalive settings and picks a server (and in adaptive mode a protocol) by a
 * shared try counter, which it then increments. didTimeout compares elapsed time against the
 * construction timestamp.
 */
package net.alrolin.unified;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.Random;

public class PTConnection {

  /**
   * Incremented once per rebuild; it selects the server, the adaptive protocol and the proxy
   * index.
   */
  private int triesNumber = 0;
  private String profileContent;
  private String guiVersion = "";
  public String selectedRegion = "PrivateTunnel";
  private String protocol;
  private String currentProtocol;
  /**
   * Order used in adaptive mode: try n uses index n % 5, so tries 0 to 4 run udp, tcp, httpProxy,
   * obfsProxy, obfsAlternative and try 5 returns to udp.
   */
  private String[] protocolsQueue = new String[] {
    "udp",
    "tcp",
    "httpProxy",
    "obfsProxy",
    "obfsAlternative",
  };
  private long timeout;
  private long startTimeStamp;
  private ReadableArray regionServers;
  private ReadableArray httpProxies;
  private ReadableArray obfsProxies;
  private ReadableArray obfsAltProxies;

  PTConnection(
    String region,
    String protocol,
    String connectionTimeout,
    ReadableArray regionServers,
    ReadableArray httpProxies,
    ReadableArray obfsProxies,
    ReadableArray obfsAltProxies
  ) {
    this.protocol = protocol;
    this.selectedRegion = region;
    // If the connection is adaptive set the current protocol to udp.
    this.currentProtocol = protocol.equals("adaptive") ? "udp" : protocol;
    try {
      // Seconds from the caller are stored as milliseconds, so "30" becomes 30000. Non-numeric
      // text falls back to 120000, and "0" yields 0, which didTimeout treats as no limit.
      this.timeout = Integer.parseInt(connectionTimeout) * 1000;
    } catch (NumberFormatException e) {
      this.timeout = 120000;
    }
    this.startTimeStamp = System.currentTimeMillis();
    this.regionServers = regionServers;
    this.httpProxies = httpProxies;
    this.obfsProxies = obfsProxies;
    this.obfsAltProxies = obfsAltProxies;
  }

  private String generateRandomDomain() {
    Random random = new Random();
    char beginByte = 'a';
    char endByte = 'z';
    int nextDomainCharacter;
    String randomDomain = "";
    // Produces 5 to 9 letters from a to z; the bound is redrawn on each check, so the length ends
    // at the first i that reaches a fresh draw.
    for (int i = 0; i < random.nextInt(5) + 5; i++) {
      nextDomainCharacter = random.nextInt(endByte - beginByte + 1) + beginByte;
      randomDomain = randomDomain.concat(String.valueOf((char) nextDomainCharacter));
    }
    return randomDomain;
  }

  private ReadableMap getProxy(String protocol) {
    /*
    * Tries for the following iteration: ... 00, 01, 02, 03, 04, 05, 06, 07, 08, 09, 10, ...
    * Protocol: udp tcp httpProxy obfsProxy obfsAlternative
    * */
    int protocolTriesNumber = this.protocol.equals("adaptive") ? this.triesNumber / 5 : this.triesNumber;
    ReadableArray proxies;
    switch (protocol) {
      case "httpProxy":
        proxies = this.httpProxies;
        break;
      case "obfsProxy":
        proxies = this.obfsProxies;
        break;
      case "obfsAlternative":
        proxies = this.obfsAltProxies;
        break;
      default:
        proxies = null;
    }

    // Returns null for protocols without a proxy list and for empty lists; the caller then returns
    // null instead of a profile.
    if (proxies == null || proxies.size() == 0) {
      return null;
    }

    // Wraps around the list: with 3 proxies, index 4 selects entry 1.
    int currentProxyIndex = protocolTriesNumber % proxies.size();
    return proxies.getMap(currentProxyIndex);
  }

  private String getOBFSProxyContent(String proxyHost, String proxyPort) {
    String cookie = "PHPSESSIONID";
    String alg = "ptproxy";
    // Each call draws a new random http-host; the block written here is what removeOldDirectives
    // strips on the next rebuild.
    String httpHost = generateRandomDomain();
    return "<ptproxy>\n"
      + "remote " + proxyHost + " " + proxyPort + " tcp\n"
      + "alg " + alg + "\n"
      + "http-host " + httpHost + "\n"
      + "cookie " + cookie + "\n"
      + "</ptproxy>\n"
      + "ignore-unknown-option ptproxy ptproxy-random\n"
      + "connect-retry 1\n";
  }

  /**
   * Strips comments and every directive this class appends, so repeated rebuilds replace them
   * instead of stacking. Directives are matched by their whole name, so others sharing a prefix,
   * such as remote-cert-tls, stay. Blank lines are dropped too.
   */
  private String removeOldDirectives(String originalProfileContent) {
    String[] lines = originalProfileContent.split("\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // First whitespace-separated token of the line; the limit of 2 leaves the rest of the line
      // unsplit.
      String name = line.split("\\s+", 2)[0];
      if (
        line.startsWith("#") ||
        name.equals("remote") ||
        name.equals("server-poll-timeout") ||
        name.equals("http-proxy-retry") ||
        name.equals("http-proxy") ||
        name.equals("socks-proxy-retry") ||
        name.equals("socks-proxy") ||
        name.equals("ping") ||
        name.equals("ping-restart") ||
        line.startsWith("<ptproxy>") ||
        line.startsWith("alg ptproxy") ||
        name.equals("http-host") ||
        name.equals("cookie") ||
        line.startsWith("</ptproxy>") ||
        name.equals("ignore-unknown-option") ||
        name.equals("connect-retry")
      ) {
        lines[i] = "";
      }
    }
    StringBuilder newProfileContent = new StringBuilder("");
    for (String line : lines) {
      if (!line.equals("")) {
        newProfileContent.append(line);
        newProfileContent.append("\n");
      }
    }
    return newProfileContent.toString();
  }

  public void setInitialProfileContent(String profileContent) {
    this.profileContent = profileContent;
  }

  public void clearTimeout() {
    this.timeout = 0;
  }

  public boolean didTimeout() {
    // A zero timeout disables the check, so after clearTimeout this never reports a timeout.
    return this.timeout != 0
      && System.currentTimeMillis() > (this.startTimeStamp + this.timeout);
  }

  private String getHTTPProxyString(String proxyHost, String proxyPort) {
    return (
      "server-poll-timeout 6\n" + "http-proxy " + proxyHost + " " + proxyPort + "\n"
    );
  }

  public String getUpdatedProfileContent() {
    // Returns "" until setInitialProfileContent supplies a profile.
    if (this.profileContent == null) return "";
    String newProfileContent = removeOldDirectives(this.profileContent);
    String ping = "ping 10\n";
    String pingRestart = "ping-restart 60\n";

    // Keepalive is re-added on every rebuild because removeOldDirectives strips ping and
    // ping-restart.
    newProfileContent = newProfileContent.concat(ping + pingRestart);

    if (this.protocol.equals("adaptive")) {
      // Reads the counter before it is incremented, so the first rebuild (count 0) picks udp.
      this.currentProtocol = protocolsQueue[triesNumber % protocolsQueue.length];
    }

    // Servers rotate by the same counter: with 2 servers, tries 0, 1 and 2 use servers 0, 1 and 0.
    // regionServers must be non-empty, because size 0 throws ArithmeticException here.
    int currentRegionServerIndex = this.triesNumber % regionServers.size();
    String remote =
      "remote " + regionServers.getString(currentRegionServerIndex);
    // Incremented before getProxy runs below, so proxy indexing sees the next count.
    this.triesNumber++;

    switch (this.currentProtocol) {
      case "udp":
        String port = "1194";
        String protocol = "udp";
        String serverPollTimeout = "server-poll-timeout 5\n";
        newProfileContent =
          newProfileContent.concat(remote + " " + port + " " + protocol + "\n");
        newProfileContent = newProfileContent.concat(serverPollTimeout);
        break;
      case "tcp":
        port = "443";
        protocol = "tcp";
        String clientFormat = "server-poll-timeout 5\n" + "connect-retry 1\n";
        newProfileContent =
          newProfileContent.concat(remote + " " + port + " " + protocol + "\n");
        newProfileContent = newProfileContent.concat(clientFormat);
        break;
      case "httpProxy":
        port = "443";
        protocol = "tcp";

        ReadableMap proxy = getProxy(currentProtocol);
        if (proxy != null) {
          String proxyIpaddr = proxy.getString("ipaddr");
          String proxyPort = proxy.getString("port");
          newProfileContent =
            newProfileContent.concat(
                remote + " " + port + " " + protocol + "\n"
              );
          newProfileContent =
            newProfileContent.concat(
                getHTTPProxyString(proxyIpaddr, proxyPort)
              );
        } else {
          // With no proxy available this returns null and leaves profileContent unchanged, but the
          // counter has already advanced, so in adaptive mode the next call tries the following
          // protocol.
          return null;
        }
        break;
      case "obfsProxy":
      case "obfsAlternative":
        port = "443";
        protocol = "tcp";
        proxy = getProxy(currentProtocol);
        if (proxy != null) {
          String proxyIpaddr = proxy.getString("ipaddr");
          String proxyPort = proxy.getString("port");
          newProfileContent =
            newProfileContent.concat(
                remote + " " + port + " " + protocol + "\n"
              );
          newProfileContent =
            newProfileContent.concat(
                getOBFSProxyContent(proxyIpaddr, proxyPort)
              );
        } else {
          return null;
        }
        break;
      // Any other non-adaptive protocol name gets a plain TCP remote on port 443 with no extra
      // directives.
      default:
        port = "443";
        protocol = "tcp";
        newProfileContent =
          newProfileContent.concat(remote + " " + port + " " + protocol + "\n");
        break;
    }
    // The stored text is replaced, so the next rebuild starts from this output after stripping.
    this.profileContent = newProfileContent;
    return newProfileContent;
  }

  public void setGuiVersion(String version) {
    this.guiVersion = version;
  }

  public String getGuiVersion() {
    return this.guiVersion;
  }
}
