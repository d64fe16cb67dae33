/*
 * Fetches profile text with one HTTP request through HttpURLConnection. AuthContext carries the
 * URL, an optional host override, an optional challenge code and a cache switch. download builds
 * the request from it, adds Basic credentials when the URL has user info, and reads the body
 * through FileUtil with no size cap.
 */
package net.alrolin.openvpn;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a profile from its server over HTTP(S).
 */
public class HttpsClient {

  /**
   * Where a profile is fetched from and with what. The hostname, when set, replaces the URL's
   * host.
   */
  public static class AuthContext {
    final String profile_name;
    final String url;
    final String verification_code;
    final boolean disable_cache;
    String hostname;

    public AuthContext(String profile_name, String url, String verification_code, boolean disable_cache) {
      this.profile_name = profile_name;
      this.url = url;
      this.verification_code = verification_code;
      this.disable_cache = disable_cache;
    }

    public void setHostname(String hostname) {
      this.hostname = hostname;
    }
  }

  /**
   * Returns the profile text. The URL's user and the password go as Basic auth; a verification
   * code is joined to the password as a static challenge response ("SCRV1:password:code", each
   * part Base64). Any answer but 200 is an error.
   */
  public static String download(AuthContext auth, String password) throws IOException {
    URL url = new URL(auth.url);
    if (auth.hostname != null) {
      // Keeps the original protocol, port and getFile, which includes the query string, so only
      // the host changes.
      url = new URL(url.getProtocol(), auth.hostname, url.getPort(), url.getFile());
    }
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Turns off both the connection's local cache and caching by intermediaries.
    if (auth.disable_cache) {
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache");
    }
    // Both the URL's user part and a non-null password are needed; otherwise no Authorization
    // header is sent.
    if (url.getUserInfo() != null && password != null) {
      if (auth.verification_code != null) {
        password = "SCRV1:" + base64(password) + ":" + base64(auth.verification_code);
      }
      connection.setRequestProperty("Authorization", "Basic " + base64(url.getUserInfo() + ":" + password));
    }
    int code = connection.getResponseCode();
    if (code != HttpURLConnection.HTTP_OK) {
      throw new IOException(url.getHost() + " answered HTTP " + code);
    }
    // A max_size of 0 means no cap; the URL path names the source in any read error.
    return new FileUtil().readStream(connection.getInputStream(), 0, url.getPath());
  }

  private static String base64(String text) {
    // NO_WRAP keeps the encoded value on one line with no trailing newline, as a header value
    // needs; getBytes uses the platform's default charset.
    return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
  }
}
