/*
 * Mutable parameter holder for one HTTPS call, read by PTHttpsClient.prepareRequest; its fields
 * are public and set directly, and the two short constructors default the timeout to 10000 ms.
 */
package net.alrolin.unified;

import org.json.JSONObject;

public class HttpRequest {

  private static final int DEFAULT_TIMEOUT = 10000;
  public String endpoint;
  public String method;
  public String[] certFilenames;
  public String body;
  public JSONObject headers = new JSONObject();
  public String proxyHost;
  public String proxyPassword;
  public String proxyUsername;
  /**
   * The value -1 means no proxy: the client sets up a proxy only when proxyHost is non-null and
   * this is not -1.
   */
  public int proxyPort = -1;
  public String username;
  public String password;
  public int timeout;
  public String hostname;
  public String caHost;

  public HttpRequest() {
    this.timeout = DEFAULT_TIMEOUT;
  }

  public HttpRequest(String endpoint) {
    this.endpoint = endpoint;
    this.timeout = DEFAULT_TIMEOUT;
  }

  public HttpRequest(
    String endpoint,
    String method,
    JSONObject headers,
    String body,
    String[] certFilenames,
    int timeout,
    String caHost,
    String hostname
  ) {
    this.endpoint = endpoint;
    this.method = method;
    this.headers = headers;
    this.body = body;
    this.certFilenames = certFilenames;
    this.timeout = timeout;
    this.caHost = caHost;
    this.hostname = hostname;
  }
}
