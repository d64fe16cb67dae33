/*
 * Mutable carrier for one core event's name, detail text and optional connection details.
 */
package net.alrolin.openvpn.service;

import net.alrolin.openvpn.ClientAPI_ConnectionInfo;

/**
 * One event of the VPN core as the service hands it on. conn_info is set on CONNECTED.
 */
public class EventMsg {
  public String name;
  public String info;
  public ClientAPI_ConnectionInfo conn_info;
}
