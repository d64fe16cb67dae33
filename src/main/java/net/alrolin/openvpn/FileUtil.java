/*
 * Reads an input stream fully into memory in 4096-byte chunks and decodes it as UTF-8, closing the
 * stream whether reading succeeds or fails.
 */
package net.alrolin.openvpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
  /**
   * Reads the whole stream as UTF-8 text and closes it. A max_size above 0 caps the size; desc
   * names the source in the error.
   */
  public String readStream(InputStream in, int max_size, String desc) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        // Checked after each chunk, so the error comes once the running total passes max_size,
        // which may be partway through the last chunk.
        if (max_size > 0 && out.size() > max_size) {
          throw new IOException(desc + ": larger than " + max_size + " bytes");
        }
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }
}
