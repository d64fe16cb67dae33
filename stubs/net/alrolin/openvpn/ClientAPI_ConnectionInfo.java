// Stand-in for the VPN core's generated wrapper ClientAPI_ConnectionInfo. No tunnel is built
// here, so the tunnel's own addresses stay empty; the server and user come from the connection.
package net.alrolin.openvpn;

public class ClientAPI_ConnectionInfo {
  String user = "";
  String serverHost = "";
  String serverIp = "";
  String serverPort = "";
  String serverProto = "";

  public String getUser() {
    return user;
  }

  public String getTunName() {
    return "";
  }

  public String getVpnIp4() {
    return "";
  }

  public String getVpnIp6() {
    return "";
  }

  public String getClientIp() {
    return "";
  }

  public String getGw4() {
    return "";
  }

  public String getGw6() {
    return "";
  }

  public String getServerHost() {
    return serverHost;
  }

  public String getServerIp() {
    return serverIp;
  }

  public String getServerPort() {
    return serverPort;
  }

  public String getServerProto() {
    return serverProto;
  }
}
