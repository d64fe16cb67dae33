/*
 * Holds a profile's static challenge question and echo flag, both fixed at construction, and
 * always reports that a response is required.
 */
package net.alrolin.openvpn.service;

/**
 * A profile's static challenge: the question, whether the answer is echoed, and that an answer
 * is required.
 */
public class Challenge {
  private final String challenge;
  private final boolean echo;

  public Challenge(String challenge, boolean echo) {
    this.challenge = challenge;
    this.echo = echo;
  }

  public String get_challenge() {
    return challenge;
  }

  public boolean get_echo() {
    return echo;
  }

  public boolean get_response_required() {
    return true;
  }
}
