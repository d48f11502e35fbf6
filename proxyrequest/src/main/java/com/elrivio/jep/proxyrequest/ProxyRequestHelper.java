package com.elrivio.jep.proxyrequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Stream and string helpers of ProxyRequest and its subclasses.
 */
public class ProxyRequestHelper {

  public static boolean isEmpty(String value) {
    // Whitespace-only strings count as non-empty.
    return value == null || value.length() == 0;
  }

  public static byte[] getContentByte(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads to the end and leaves the stream open; the caller closes it.
    byte[] buffer = new byte[4096];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  /**
   * The response body, or for an error status the error stream's body ("" where there is none).
   */
  public static String getContent(HttpURLConnection connection, String encoding) throws IOException {
    // Status 400 and above read the error stream, since getInputStream throws for those.
    InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
        ? connection.getInputStream() : connection.getErrorStream();
    if (in == null) {
      return "";
    }
    try {
      return new String(getContentByte(in), encoding);
    }
    finally {
      in.close();
    }
  }
}
