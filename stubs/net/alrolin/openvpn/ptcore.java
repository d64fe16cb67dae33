// Stand-in for the PT core's generated module ptcore. The obfuscating proxy can't be had here, so
// the REST download is made directly: an HTTP(S) request to the options' URI with Basic auth.
package net.alrolin.openvpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ptcore {
  /** The obfuscating proxy keeps its state under dir; with no proxy there is nothing to set up. */
  public static void ptcore_rest_init(String dir) {
  }

  public static ReturnData ptcore_rest_download(RestDownloadOptions opt) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(opt.uri).openConnection();
      if (opt.useAuth) {
        String credentials = opt.uname + ":" + opt.passwd;
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      int code = connection.getResponseCode();
      InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (body != null) body.transferTo(out);
      boolean refused = code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN;
      return new ReturnData(code, out.toString(StandardCharsets.UTF_8),
          refused ? PT_REST_CODE.PT_REST_CODE_AUTH_FAILED.swigValue() : 0);
    } catch (IOException e) {
      return new ReturnData(-1, e.toString(), 0);
    }
  }
}
