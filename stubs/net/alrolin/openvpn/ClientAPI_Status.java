// Stand-in for the VPN core's generated wrapper ClientAPI_Status: how a connection ended.
package net.alrolin.openvpn;

public class ClientAPI_Status {
  private final boolean error;
  private final String message;

  ClientAPI_Status(boolean error, String message) {
    this.error = error;
    this.message = message;
  }

  public boolean getError() {
    return error;
  }

  public String getMessage() {
    return message;
  }
}
