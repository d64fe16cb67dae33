// Stand-in for the VPN core's generated wrapper ClientAPI_ServerEntry: one remote of a profile.
package net.alrolin.openvpn;

public class ClientAPI_ServerEntry {
  private final String server;
  private final String friendlyName;

  ClientAPI_ServerEntry(String server, String friendlyName) {
    this.server = server;
    this.friendlyName = friendlyName;
  }

  public String getServer() {
    return server;
  }

  public String getFriendlyName() {
    return friendlyName;
  }
}
