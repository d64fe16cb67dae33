// Stand-in for the PT core's generated wrapper ReturnData: the answer of a REST download.
package net.alrolin.openvpn;

public class ReturnData {
  private final int resultCode;
  private final String ret;
  private final int extra;

  ReturnData(int resultCode, String ret, int extra) {
    this.resultCode = resultCode;
    this.ret = ret;
    this.extra = extra;
  }

  public int getResultCode() {
    return resultCode;
  }

  public String getRet() {
    return ret;
  }

  public int getExtra() {
    return extra;
  }
}
