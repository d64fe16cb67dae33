/*
 * Wraps a single core log line in a publicly mutable field.
 */
package net.alrolin.openvpn.service;

/**
 * One log line of the VPN core.
 */
public class LogMsg {
  public String line;

  public LogMsg(String line) {
    this.line = line;
  }
}
