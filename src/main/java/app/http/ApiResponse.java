/*
 * Holds an HTTP status code and an optional raw body; toString decodes the body with the platform
 * default charset, or returns empty text when unset.
 */
package app.http;

import com.sybelix.mobile_api.bytes.ApduBuffer;

import java.nio.charset.Charset;

public class ApiResponse {

  public int statusCode;
  public ApduBuffer body;

  public ApiResponse(int statusCode) {
    this.statusCode = statusCode;
  }

  @Override
  public final String toString() {
      if (this.body == null)
          return "";
      String response= new String(body.getBytes(), Charset.defaultCharset());
      return response;
  }
}
