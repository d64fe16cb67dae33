// Stand-in for the VPN core's generated wrapper ClientAPI_DynamicChallenge: the challenge text
// that ClientAPI_OpenVPNClient.parse_dynamic_challenge fills in.
package net.alrolin.openvpn;

/**
 * Holds only challenge here, with no stateID.
 */
public class ClientAPI_DynamicChallenge {
  String challenge;

  public String getChallenge() {
    return challenge;
  }
}
