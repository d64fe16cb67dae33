/*
 * Sends one HTTPS request per sendHttpRequest call through OkHttp, turning an HttpRequest into a
 * freshly built client and request. prepareRequest builds both: it applies the timeout, an
 * optional host override, public-key pins read from certificate assets, a hostname verifier, an
 * optional authenticated HTTP proxy, headers and body. It stores the client in a field that
 * sendHttpRequest then uses, so the two must run in that order and calls on one instance share
 * that field. The response status, message, body and headers are copied into an HttpResponse.
 */
package net.alrolin.unified;

import android.content.res.AssetManager;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

public class PTHttpsClient {

  private static final String DEFAULT_CONTENT_TYPE = "text/plain";
  /**
   * Replaced by every prepareRequest call; it is null until the first request.
   */
  private OkHttpClient client;
  public final AssetManager assetManager;

  public PTHttpsClient(AssetManager assetManager) {
    this.assetManager = assetManager;
  }

  /**
   * OkHttp's Headers.get returns the last value for a name, so repeated response headers collapse
   * to one entry.
   */
  private WritableMap getResponseHeaders(Response httpResponse) {
    WritableMap responseHeaders = Arguments.createMap();
    Headers headers = httpResponse.headers();

    for (String key : headers.names()) {
      String value = headers.get(key);
      responseHeaders.putString(key, value);
    }

    return responseHeaders;
  }

  private Headers.Builder prepareRequestHeaders(JSONObject headers)
    throws JSONException {
    Headers.Builder headerBuilder = new Headers.Builder();
    if (headers != null) {
      Iterator<String> iter = headers.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        // Values of any JSON type are sent through toString, so the number 5 becomes "5".
        headerBuilder.add(key, headers.get(key).toString());
      }
    }
    return headerBuilder;
  }

  private Request prepareRequest(HttpRequest requestParameters)
    throws
      IOException,
      KeyStoreException,
      CertificateException,
      KeyManagementException,
      NoSuchAlgorithmException,
      JSONException {
    URL url = new URL(requestParameters.endpoint);
    // method must be non-null; it is uppercased so the comparisons below accept any case.
    String method = requestParameters.method.toUpperCase();

    final OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
      .connectTimeout(requestParameters.timeout, TimeUnit.MILLISECONDS);
    Headers.Builder headerBuilder = prepareRequestHeaders(
      requestParameters.headers
    );
    final Request.Builder reqBuilder = new Request.Builder();

    // With a hostname override the request goes to https, the override host and the endpoint's
    // path only; the endpoint's scheme, port and query are dropped.
    if (requestParameters.hostname != null) {
      reqBuilder.url(
        new URL("https", requestParameters.hostname, url.getPath())
      );
    } else {
      reqBuilder.url(url);
    }

    if (requestParameters.certFilenames != null) {
      CertificatePinner.Builder certificatePinner = new CertificatePinner.Builder();
      for (String certificateFilename : requestParameters.certFilenames) {
        // extract returns null when the asset cannot be read or parsed, and such files add no pin.
        String pin = extract(certificateFilename);
        // Defaults to the host contacted: the hostname override, else the endpoint host. This
        // writes into the request object, so the Verifier below receives the same value.
        if (requestParameters.caHost == null) {
          requestParameters.caHost =
            requestParameters.hostname != null ? requestParameters.hostname : url.getHost();
        }
        if (pin != null) {
          certificatePinner.add(requestParameters.caHost, pin);
        }
      }

      httpClient.certificatePinner(certificatePinner.build());
    }

    // The verifier accepts a certificate that is valid for the endpoint host, the override or
    // caHost; caHost may have been filled in above.
    httpClient.hostnameVerifier(
      new Verifier(
        url.getHost(),
        requestParameters.hostname,
        requestParameters.caHost
      )
    );

    // A proxy is used only when both host and port are set; credentials are sent when the proxy
    // asks for them, through ProxyAuthenticator.
    if (
      requestParameters.proxyHost != null && requestParameters.proxyPort != -1
    ) {
      InetSocketAddress address = new InetSocketAddress(
        requestParameters.proxyHost,
        requestParameters.proxyPort
      );
      Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
      ProxyAuthenticator authenticator = new ProxyAuthenticator(
        requestParameters.proxyUsername,
        requestParameters.proxyPassword
      );
      httpClient
        .proxy(proxy)
        .proxyAuthenticator(authenticator)
        .retryOnConnectionFailure(true);
    }

    // A body is sent only with POST, PUT or DELETE; any other method, or a missing body, becomes a
    // GET whatever method was requested.
    if (
      requestParameters.body != null &&
      (
        method.equals("POST") ||
        method.equals("PUT") ||
        method.equals("DELETE")
      )
    ) {
      // The length counts bytes in the platform default charset, the same bytes passed to
      // RequestBody below.
      headerBuilder.add(
        "Content-Length",
        requestParameters.body.getBytes().length + ""
      );

      // headers must be non-null and contain Content-Type, since getString throws JSONException
      // when the key is absent; a value that cannot be parsed falls back to application/json.
      MediaType type = MediaType.parse(
        requestParameters.headers.getString("Content-Type")
      );
      if (type == null) {
        type = MediaType.parse("application/json");
      }
      reqBuilder.method(
        method,
        RequestBody.create(type, requestParameters.body.getBytes())
      );
    } else {
      reqBuilder.get();
    }
    reqBuilder.headers(headerBuilder.build());
    this.client = httpClient.build();
    return reqBuilder.build();
  }

  /**
   * Builds an OkHttp pin from an X.509 asset: "sha256/" followed by Base64 of the SHA-256 digest
   * of the certificate's encoded public key. Any failure is printed and yields null.
   */
  public String extract(String name) {
    InputStream inputStream = null;
    String pin = null;
    try {
      inputStream = assetManager.open(name);
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      Certificate cert = cf.generateCertificate(inputStream);
      byte[] publicKeyEncoded = cert.getPublicKey().getEncoded();
      byte[] digest = MessageDigest
        .getInstance("SHA-256")
        .digest(publicKeyEncoded);
      byte[] base64Digest = Base64.encode(digest, Base64.DEFAULT);
      pin = "sha256/" + new String(base64Digest);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return pin;
  }

  private InputStream prepareResponseStream(HttpsURLConnection connection)
    throws IOException {
    try {
      return connection.getInputStream();
    } catch (IOException e) {
      return connection.getErrorStream();
    }
  }

  public HttpResponse sendHttpRequest(HttpRequest requestParameters)
    throws
      IOException,
      KeyStoreException,
      CertificateException,
      KeyManagementException,
      NoSuchAlgorithmException,
      JSONException {
    HttpResponse httpResponse = new HttpResponse();
    ResponseBody body = null;
    try {
      Request request = prepareRequest(requestParameters);
      // Uses the client that prepareRequest has just stored.
      Response response = client.newCall(request).execute();
      body = response.body();
      httpResponse.statusCode = response.code();
      httpResponse.statusText = response.message();
      // The body is read fully before the finally block closes it, and close still runs if reading
      // throws.
      httpResponse.bodyString = body.string();
      httpResponse.headers = this.getResponseHeaders(response);
    } finally {
      if (body != null) body.close();
    }
    return httpResponse;
  }

  private class ProxyAuthenticator implements Authenticator {

    private final String username;
    private final String password;

    public ProxyAuthenticator(String username, String password) {
      this.username = username;
      this.password = password;
    }

    @Override
    public Request authenticate(Route route, Response response)
      throws IOException {
      // Returns null when the request already carries proxy credentials, so a rejected credential
      // ends the attempt rather than being sent again.
      if (response.request().header("Proxy-Authorization") != null) {
        return null;
      }
      String credential = Credentials.basic(username, password);
      return response
        .request()
        .newBuilder()
        .header("Proxy-Authorization", credential)
        .build();
    }
  }

  private class Verifier implements HostnameVerifier {

    private String host;
    private String hostnameOverride;
    private String caHost;

    Verifier(String host, String hostnameOverride, String caHost) {
      this.host = host;
      this.hostnameOverride = hostnameOverride;
      this.caHost = caHost;
    }

    /**
     * The hostname argument is not used. The session is checked against the three configured names
     * with the platform default verifier, and null names are skipped.
     */
    public boolean verify(String hostname, SSLSession session) {
      HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      return (
        matches(defaultVerifier, this.host, session) ||
        matches(defaultVerifier, this.hostnameOverride, session) ||
        matches(defaultVerifier, this.caHost, session)
      );
    }

    private boolean matches(
      HostnameVerifier verifier,
      String expectedHost,
      SSLSession session
    ) {
      return expectedHost != null && verifier.verify(expectedHost, session);
    }
  }
}
