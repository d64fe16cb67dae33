/*
 * Stores and reads passwords in SharedPreferences under keys built from a type and a profile name;
 * set writes with apply, which saves to disk asynchronously.
 */
package net.alrolin.openvpn;

import android.content.SharedPreferences;

/**
 * Saved passwords over the SharedPreferences it is given, by type ("auth", "pk") and profile.
 */
public class PasswordUtil {
  private final SharedPreferences prefs;

  public PasswordUtil(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public String get(String type, String profile_name) {
    return prefs.getString(key(type, profile_name), null);
  }

  public void set(String type, String profile_name, String password) {
    prefs.edit().putString(key(type, profile_name), password).apply();
  }

  private static String key(String type, String profile_name) {
    // e.g. type "auth" and profile "work" give "pwd.auth.work".
    return "pwd." + type + "." + profile_name;
  }
}
