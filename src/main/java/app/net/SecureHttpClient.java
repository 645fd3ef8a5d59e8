package app.net;

import app.data.ByteData;
import app.http.ApiResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * Sends one request built from the package fields. For https it can pin caCertificate and checks
 * the server certificate's common name against host.
 */
public final class SecureHttpClient
{
  String url; // request url

  String body; // request body

  byte[] caCertificate = null; // cert that we want to pin for ssl connection

  String sessionId = null;
  String token = null;

  // defaults to POST
  // you may change this for get requests
  String method = "POST"; // POST | GET


  String host; // hostname to match with ssl cert

  /**
   * Only POST gets doOutput, the JSON headers, the bearer token and the session id. Any other
   * method sends just the Accept header.
   */
  private HttpURLConnection configure(HttpURLConnection conn) throws ProtocolException{
    conn.setRequestMethod(this.method);
    // allow reading from connection
    conn.setDoInput(true);

    if (this.method.equalsIgnoreCase("POST")) {
      // allow writing to connection
      conn.setDoOutput(true);
      // the request body is sent as json
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      // set auth header
      conn.setRequestProperty("Authorization", "Bearer " + this.token);
      conn.setRequestProperty("SessionID", this.sessionId);
    } else {
      conn.setRequestProperty("Accept", "text/plain, application/octet-stream, application/json");
    }

    // set connection timeout
    int TIMEOUT_MS = 30000;
    // The 30000 ms limit applies to connecting and, separately, to each blocking read.
    conn.setConnectTimeout(TIMEOUT_MS);
    conn.setReadTimeout(TIMEOUT_MS);

    return conn;
  }

  /**
   * Reads to end of stream without closing it; the caller closes.
   */
  private static byte[] readStream(InputStream is) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    int i = 0;
    // read buffer
    byte[] b = new byte[2048];
    while( (i = is.read(b)) != -1 ) {
      // full buffer, write it as is
      if (i == b.length) {
        bo.write(b);
        continue;
      }
      // cut off array
      byte[] bPartial = new byte[i];
      System.arraycopy(b, 0, bPartial, 0, i);
      bo.write(bPartial);
    }
    return bo.toByteArray();
  }

  /**
   * Returns 0 when there is no Retry-After header. Only the first value is used, either as whole
   * seconds or as an HTTP date.
   */
  private static int parseRetryAfter(HttpURLConnection conn) throws IOException, HttpException {
    int retryAfterInSecs = 0;
    if (conn.getHeaderFields() != null && conn.getHeaderFields().containsKey("Retry-After")) {
      List<String> values = conn.getHeaderFields().get("Retry-After");
      try {
        // first try to parse it as an integer
        retryAfterInSecs = Integer.parseInt(values.get(0));
      } catch (NumberFormatException e) {
        // this means that it's not an int
        // try to parse it as a date
        try {
          // Locale.US lets English day and month names parse whatever the default locale is.
          SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
          long timeInMillis = sdf.parse(values.get(0)).getTime() - System.currentTimeMillis();
          // This is seconds from now, truncated toward zero: 90.9 s ahead gives 90. A past date
          // gives a negative value.
          retryAfterInSecs = Long.valueOf(timeInMillis / 1000).intValue();
        } catch (Exception exc) {
          // we give up, we cannot parse the header
          throw new HttpException(conn.getResponseCode(), "Error in parsing retry after value");
        }
      }
    }
    return retryAfterInSecs;
  }


  /**
   * With a pinned certificate, the keystore holds only that one certificate entry. Without one,
   * null managers select the platform defaults.
   */
  private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException, IOException, HttpException {
    SSLContext ctx = SSLContext.getInstance("TLS");

    try {
      if (
        this.caCertificate != null
        &&
          this.caCertificate.length > 0
      ){
        // key manager factory for the keystore
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        // java.security.cert.CertificateFactory
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        InputStream caInput = new ByteArrayInputStream(this.caCertificate);
        // generate certificate
        // java.security.cert.Certificate
        Certificate ca = certificateFactory.generateCertificate(caInput);
        // java.security.KeyStore
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Initialize the keystore
        keyStore.load(null, null);
        // Add the pinned certificate
        keyStore.setCertificateEntry("ca", ca);

        TrustManager[] trustManagers = new TrustManager[] {
          new app.http.CertTrustManager(keyStore)
        };

        kmf.init(keyStore, null);
        KeyManager[] keyManagers = kmf.getKeyManagers();

        ctx.init(keyManagers, trustManagers, new SecureRandom());
      } else {
        ctx.init(null, null, new SecureRandom());
      }
    }
    catch (CertificateException e) {
      e.printStackTrace();
      // Certificate parse errors are reported apart from all other setup failures.
      throw new HttpException("Error in Certificate");
    }
    catch (Exception e) {
      if (e.getCause() != null){
        e.getCause().printStackTrace();
      } else {
        e.printStackTrace();
      }
      throw new HttpException("Error in ssl context preparation");
    }

    return ctx;
  }

  /**
   * Every certificate in the chain must be within its validity period. The leaf's common name must
   * equal host exactly, case-sensitive. An empty host defers to the platform verifier.
   */
  final boolean verifyPeer(SSLSession sslSession) {

    // get peer certificates
    X509Certificate[] certificates = null;
    try {
      certificates = (X509Certificate[]) sslSession.getPeerCertificates();

      if (certificates != null) {
        for (int i = 0; i < certificates.length; i++) {
          try {
            certificates[i].checkValidity();
          }
          catch (CertificateExpiredException e) {
            e.printStackTrace();
            return false;
          }
          catch (CertificateNotYetValidException e) {
            e.printStackTrace();
            return false;
          }
        }

        // take the common name out of the subject DN
        String dn = certificates[0].getSubjectDN().getName();

        // Takes the text from "CN" up to the next comma, or to the end of the name. substring(3)
        // then drops "CN=". So "CN=api.example.com, O=Org" yields "api.example.com".
        int s = dn.indexOf("CN");
        int e = dn.indexOf(',', s);
        e = e == -1 ? dn.length() : e;
        dn = dn.substring(s, e);
        dn = dn.substring(3);

        if (dn.equals(this.host)) {
          return true;
        }
        // if no host is provided the platform's hostname verification decides
        else if(this.host.isEmpty()){
          return HttpsURLConnection.getDefaultHostnameVerifier().verify(sslSession.getPeerHost(), sslSession);
        } else {
          return false;
        }
      } else {
        return false;
      }
    } catch (SSLPeerUnverifiedException e) {
      e.printStackTrace();
      return false;
    }
  }

  public final ApiResponse execute() throws HttpException{
    // connection
    HttpURLConnection conn = null;
    // response
    ApiResponse response = null;
    // error body sent by the server
    String errorBody = null;

    try {
      // Instance of ssl context
      SSLContext ctx;

      URL url = new URL(this.url);

      // check for https
      if (url.getProtocol().equalsIgnoreCase("https")) {
        // create ssl context with the pinned certificate
        ctx = this.createSslContext();

        // use https protocol
        HttpsURLConnection httpsConn = (HttpsURLConnection)url.openConnection();

        // wrap the socket factory of our ssl context
        httpsConn.setSSLSocketFactory(new app.http.TlsSocketFactory(
          ctx.getSocketFactory()
        ));

        // set allowed hostname
        if (this.host != null){
          // A null host stops the request before any connection is made. An empty host is
          // accepted.
          HostnameVerifier hostnameVerifier = new ClientHostnameVerifier(this);
          // set hostname
          httpsConn.setHostnameVerifier(hostnameVerifier);
        } else {
          throw new HttpException("No host name found");
        }

        // configure connection
        conn = (HttpsURLConnection)this.configure(httpsConn);
      } else {
        // configure connection
        conn = this.configure((HttpURLConnection)url.openConnection());
      }

      conn.getRequestMethod();
      url.toString();

      // http body/content
      if (this.body != null){
        // write to http
        conn.getOutputStream().write(this.body.getBytes());
        // The body is encoded with the platform default charset.
        conn.getOutputStream().close();
        // we are done with http body/content
      }

      // attempt to open a connection with the host
      conn.connect();

      int responseCode = conn.getResponseCode();

      // Runs for every status, so an unparseable Retry-After throws even on a 200.
      int retryAfterInSecs = parseRetryAfter(conn);

      // read error stream if there is one
      InputStream errorStream = conn.getErrorStream();
      if (errorStream != null){
        errorBody = new String(readStream(errorStream));
        // close stream when done
        errorStream.close();
      }

      // 200 "OK"
      // 204 "No Content"
      if (responseCode == 200 || responseCode == 204) {
        // get connection input stream
        InputStream is = conn.getInputStream();

        // check return code for delivering response
        response = new ApiResponse(responseCode);

        // only 200 carries a body
        if (responseCode == 200) {
          // read response (is for http)
          byte[] responseBody = readStream(is);

          // save in field
          response.body = new ByteData(responseBody);
        }

        // close stream when done
        is.close();

        // The body is already in memory, so the disconnect in finally does not affect the returned
        // response.
        return response;
      } else {
        // Only 200 and 204 succeed. Every other status throws with the code, the error body and
        // the retry delay.
        throw new HttpException(responseCode, errorBody, retryAfterInSecs);
      }
    }
    catch (KeyManagementException e){
      e.getMessage();
      throw new HttpException(e.getMessage(), e);
    }
    catch (NoSuchAlgorithmException e){
      e.getMessage();
      throw new HttpException(e.getMessage(), e);
    }
    // connect or read timed out
    catch (SocketTimeoutException e){
      e.getMessage();
      throw new HttpException(1107, e.getMessage());
    }
    // ssl handshake or connection failure
    catch (SSLException e){
      e.getMessage();
      throw new HttpException(1106, e.getMessage());
    }
    catch (IOException e){
      e.getMessage();
      throw new HttpException(e.getMessage(), e);
    } catch (Exception e){
      e.getMessage();

      // An HttpException raised inside the try is rethrown unchanged here, so its code and body
      // are kept.
      if (e instanceof HttpException){
        throw (HttpException) e;
      } else {
        throw new HttpException(e.getMessage(), e);
      }
    }
    finally {
      // always release the connection
      if (conn != null) {
        // Runs after a return as well as after a throw.
        conn.disconnect();
      }
    }
  }
}
