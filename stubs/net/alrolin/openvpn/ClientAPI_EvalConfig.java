// Stand-in for the VPN core's generated wrapper ClientAPI_EvalConfig: what a profile's text says
// about itself, read from its directives.
package net.alrolin.openvpn;

public class ClientAPI_EvalConfig {
  private final ClientAPI_ServerEntryVector serverList = new ClientAPI_ServerEntryVector();
  private boolean error;
  private String message = "";
  private String friendlyName = "";
  private String userlockedUsername = "";
  private String remoteHost = "";
  private String remotePort = "";
  private String remoteProto = "";
  private String staticChallenge = "";
  private boolean staticChallengeEcho;
  private boolean autologin = true;
  private boolean externalPki = true;
  private boolean privateKeyPasswordRequired;
  private boolean allowPasswordSave = true;

  ClientAPI_EvalConfig(String content) {
    String proto = "udp";
    String block = null;
    for (String raw : content.split("\n")) {
      String line = raw.trim();
      if (block != null) {
        if (line.equals("</" + block + ">")) block = null;
        else if (block.equals("key") && line.contains("ENCRYPTED")) privateKeyPasswordRequired = true;
        continue;
      }
      if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
      String[] words = line.split("\\s+");
      if (line.startsWith("<") && line.endsWith(">")) {
        // Every inline block's lines are skipped, so a remote inside a <connection> block is not
        // read here, though OpenVPN profiles may put one there.
        block = line.substring(1, line.length() - 1);
        if (block.equals("key")) externalPki = false;
      } else if (words[0].equals("remote") && words.length > 1) {
        String port = words.length > 2 ? words[2] : "1194";
        if (serverList.size() == 0) {
          remoteHost = words[1];
          remotePort = port;
          remoteProto = words.length > 3 ? words[3] : null;
        }
        serverList.entries.add(new ClientAPI_ServerEntry(words[1], words[1]));
      } else if (words[0].equals("proto") && words.length > 1) {
        proto = words[1];
      } else if (words[0].equals("auth-user-pass")) {
        autologin = false;
      } else if (words[0].equals("key")) {
        externalPki = false;
      } else if (words[0].equals("static-challenge")) {
        int open = line.indexOf('"');
        int close = line.lastIndexOf('"');
        staticChallenge = close > open ? line.substring(open + 1, close) : words[1];
        staticChallengeEcho = line.substring(close + 1).trim().equals("1");
      } else if (words[0].equals("setenv") && words.length > 2) {
        String value = line.split("\\s+", 3)[2];
        if (words[1].equals("FRIENDLY_NAME")) friendlyName = value;
        if (words[1].equals("USERNAME")) userlockedUsername = value;
        if (words[1].equals("ALLOW_PASSWORD_SAVE")) allowPasswordSave = !value.equals("0");
      }
    }
    if (remoteProto == null) remoteProto = proto;
    if (serverList.size() == 0) {
      error = true;
      message = "profile has no remote";
    }
  }

  public ClientAPI_ServerEntryVector getServerList() { return serverList; }
  public boolean getError() { return error; }
  public String getMessage() { return message; }
  public String getFriendlyName() { return friendlyName; }
  public String getProfileName() { return remoteHost; }
  public String getUserlockedUsername() { return userlockedUsername; }
  public String getRemoteHost() { return remoteHost; }
  public String getRemotePort() { return remotePort; }
  public String getRemoteProto() { return remoteProto; }
  public String getStaticChallenge() { return staticChallenge; }
  public boolean getStaticChallengeEcho() { return staticChallengeEcho; }
  public boolean getAutologin() { return autologin; }
  public boolean getExternalPki() { return externalPki; }
  public boolean getPrivateKeyPasswordRequired() { return privateKeyPasswordRequired; }
  public boolean getAllowPasswordSave() { return allowPasswordSave; }
}
