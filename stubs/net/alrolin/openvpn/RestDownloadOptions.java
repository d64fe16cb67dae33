// Stand-in for the PT core's generated wrapper RestDownloadOptions. Only the URI and the
// credentials are used by the stand-in download; the proxy settings are kept as given.
package net.alrolin.openvpn;

public class RestDownloadOptions {
  String uri;
  boolean useAuth;
  String uname;
  String passwd;
  PT_PROXY_TYPE prxType;
  boolean noSSL;
  String srvIpaddr;
  String srvCn;
  String proxyAddr;
  int proxyPort;
  String regName;
  String obfsPath;
  boolean directMode;
  boolean profileMode;
  String callingFunc;

  public void setUri(String value) { uri = value; }
  public void setUse_auth(boolean value) { useAuth = value; }
  public void setUname(String value) { uname = value; }
  public void setPasswd(String value) { passwd = value; }
  public void setPrx_type(PT_PROXY_TYPE value) { prxType = value; }
  public void setNoSSL(boolean value) { noSSL = value; }
  public void setSrv_ipaddr(String value) { srvIpaddr = value; }
  public void setSrv_cn(String value) { srvCn = value; }
  public void setProxy_addr(String value) { proxyAddr = value; }
  public void setProxy_port(int value) { proxyPort = value; }
  public void setRegName(String value) { regName = value; }
  public void setObfs_path(String value) { obfsPath = value; }
  public void setDirectMode(boolean value) { directMode = value; }
  public void setProfileMode(boolean value) { profileMode = value; }
  public void setCallingFunc(String value) { callingFunc = value; }
}
