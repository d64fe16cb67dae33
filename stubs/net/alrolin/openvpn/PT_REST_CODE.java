// Stand-in for the PT core's generated enum PT_REST_CODE.
package net.alrolin.openvpn;

public enum PT_REST_CODE {
  PT_REST_CODE_AUTH_FAILED(1);

  private final int swigValue;

  PT_REST_CODE(int swigValue) {
    this.swigValue = swigValue;
  }

  public int swigValue() {
    return swigValue;
  }
}
