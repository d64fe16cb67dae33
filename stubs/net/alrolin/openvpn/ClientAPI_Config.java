// Stand-in for the VPN core's generated wrapper ClientAPI_Config: the profile content and the
// overrides that a connection is made with.
package net.alrolin.openvpn;

public class ClientAPI_Config {
  private String content = "";
  private String guiVersion = "";
  private String compressionMode = "";
  private String externalPkiAlias = "";
  private String ipv6 = "";
  private String privateKeyPassword = "";
  private String protoOverride = "";
  private String proxyHost = "";
  private String proxyPassword = "";
  private String proxyPort = "";
  private String proxyUsername = "";
  private String serverOverride = "";
  private int connTimeout;
  private boolean proxyAllowCleartextAuth;

  public String getContent() { return content; }
  public void setContent(String value) { content = value; }
  public void setGuiVersion(String value) { guiVersion = value; }
  public String getCompressionMode() { return compressionMode; }
  public void setCompressionMode(String value) { compressionMode = value; }
  public String getExternalPkiAlias() { return externalPkiAlias; }
  public void setExternalPkiAlias(String value) { externalPkiAlias = value; }
  public String getIpv6() { return ipv6; }
  public void setIpv6(String value) { ipv6 = value; }
  public String getPrivateKeyPassword() { return privateKeyPassword; }
  public void setPrivateKeyPassword(String value) { privateKeyPassword = value; }
  public String getProtoOverride() { return protoOverride; }
  public void setProtoOverride(String value) { protoOverride = value; }
  public String getProxyHost() { return proxyHost; }
  public void setProxyHost(String value) { proxyHost = value; }
  public String getProxyPassword() { return proxyPassword; }
  public void setProxyPassword(String value) { proxyPassword = value; }
  public String getProxyPort() { return proxyPort; }
  public void setProxyPort(String value) { proxyPort = value; }
  public String getProxyUsername() { return proxyUsername; }
  public void setProxyUsername(String value) { proxyUsername = value; }
  public String getServerOverride() { return serverOverride; }
  public void setServerOverride(String value) { serverOverride = value; }
  public int getConnTimeout() { return connTimeout; }
  public void setConnTimeout(int value) { connTimeout = value; }
  public boolean getProxyAllowCleartextAuth() { return proxyAllowCleartextAuth; }
  public void setProxyAllowCleartextAuth(boolean value) { proxyAllowCleartextAuth = value; }
  /**
   * These getters return fixed values and have no setters here, whereas the VPN core's Config
   * holds each one as a settable field.
   */
  public String getTlsCertProfileOverride() { return ""; }
  public String getTlsVersionMinOverride() { return ""; }
  public boolean getAltProxy() { return false; }
  public boolean getAutologinSessions() { return false; }
  public boolean getDisableClientCert() { return false; }
  public boolean getEcho() { return false; }
  public boolean getForceAesCbcCiphersuites() { return false; }
  public boolean getGoogleDnsFallback() { return false; }
  public boolean getSynchronousDnsLookup() { return false; }
  public boolean getTunPersist() { return false; }
}
