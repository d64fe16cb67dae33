// Stand-in for the VPN core's generated wrapper ClientAPI_Status: how a connection ended.
package net.alrolin.openvpn;

public class ClientAPI_Status {
  private final boolean error;

  ClientAPI_Status(boolean error) {
    this.error = error;
  }

  public boolean getError() {
    return error;
  }
}
