/*
 * Plain mutable holder for two per-connection times in seconds.
 */
package net.alrolin.openvpn.service;

/**
 * Seconds since the connection came up, and since a packet last came in.
 */
public class ConnectionStats {
  public int duration;
  public int last_packet_received;
}
