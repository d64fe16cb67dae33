// Stand-in for the VPN core's generated wrapper ClientAPI_LogInfo: one log line of the core.
package net.alrolin.openvpn;

public class ClientAPI_LogInfo {
  private final String text;

  ClientAPI_LogInfo(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
