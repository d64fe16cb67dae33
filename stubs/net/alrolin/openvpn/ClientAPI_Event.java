// Stand-in for the VPN core's generated wrapper ClientAPI_Event: one event of a connection.
package net.alrolin.openvpn;

/**
 * Lacks the core's error and fatal flags.
 */
public class ClientAPI_Event {
  private final String name;
  private final String info;

  public ClientAPI_Event(String name, String info) {
    this.name = name;
    this.info = info;
  }

  public String getName() {
    return name;
  }

  public String getInfo() {
    return info;
  }
}
