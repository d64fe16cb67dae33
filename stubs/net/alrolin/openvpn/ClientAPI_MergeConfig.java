// Stand-in for the VPN core's generated wrapper ClientAPI_MergeConfig: a profile file as read.
package net.alrolin.openvpn;

public class ClientAPI_MergeConfig {
  String status;
  String errorText;
  String basename;
  String profileContent;

  public String getStatus() {
    return status;
  }

  public String getErrorText() {
    return errorText;
  }

  public String getBasename() {
    return basename;
  }

  public String getProfileContent() {
    return profileContent;
  }
}
