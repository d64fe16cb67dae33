/*
 * Mutable holder for an HTTP status code, status text, body string and header map.
 */
package net.alrolin.unified;

import com.facebook.react.bridge.WritableMap;

/**
 * Plain response description filled in by PTHttpsClient.sendHttpRequest.
 */
public class HttpResponse {
  public int statusCode;
  public String statusText;
  public String bodyString;
  public WritableMap headers;
}
