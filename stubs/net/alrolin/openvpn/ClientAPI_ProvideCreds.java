// Stand-in for the VPN core's generated wrapper ClientAPI_ProvideCreds: the user's credentials.
package net.alrolin.openvpn;

public class ClientAPI_ProvideCreds {
  String username = "";
  String password;
  String response;

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setResponse(String response) {
    this.response = response;
  }
}
