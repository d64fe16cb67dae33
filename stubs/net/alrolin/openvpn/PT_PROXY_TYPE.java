// Stand-in for the PT core's generated enum PT_PROXY_TYPE.
package net.alrolin.openvpn;

public enum PT_PROXY_TYPE {
  PT_PROXY_TYPE_OBFS
}
