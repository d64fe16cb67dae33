// Stand-in for the VPN core's generated wrapper ClientAPI_LLVector: a vector of counters.
package net.alrolin.openvpn;

public class ClientAPI_LLVector {
  private final long[] values;

  ClientAPI_LLVector(long[] values) {
    this.values = values;
  }

  public long get(int i) {
    return values[i];
  }
}
