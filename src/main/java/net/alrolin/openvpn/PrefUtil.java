/*
 * Thin wrapper for boolean and string settings in SharedPreferences; writes use apply, so they
 * show in memory at once and reach disk later, and a missing string reads as null.
 */
package net.alrolin.openvpn;

import android.content.SharedPreferences;

/**
 * Settings over the SharedPreferences it is given. Settings of one profile are kept under
 * "profile name.key".
 */
public class PrefUtil {
  private final SharedPreferences prefs;

  public PrefUtil(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public boolean get_boolean(String key, boolean default_value) {
    return prefs.getBoolean(key, default_value);
  }

  public void set_boolean(String key, boolean value) {
    prefs.edit().putBoolean(key, value).apply();
  }

  public String get_string(String key) {
    return prefs.getString(key, null);
  }

  public void set_string(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }

  public String get_string_by_profile(String profile_name, String key) {
    // e.g. profile "work" and key "server" read the key "work.server".
    return get_string(profile_name + "." + key);
  }
}
