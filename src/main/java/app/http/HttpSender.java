/*
 * Sends one HTTP or HTTPS request described by the package-visible fields and turns the reply into
 * an ApiResponse or an ApiException. execute chooses a plain or secure connection from the URL
 * scheme. On the secure path, createSslContext builds a TLS context, adding trust and key managers
 * when certificate bytes are set, and a SessionHostnameVerifier calls back into verifyPeer to
 * compare the peer certificate's CN with host. configure applies the method, the headers from
 * HCExpertInfo and the timeouts to either kind of connection. Set url, host, method, body and
 * certificate before calling execute.
 */
package app.http;

import com.beldevex.hcelib.HCExpertInfo;
import com.beldevex.hcelib.RequestType;
import com.sybelix.mobile_api.bytes.ByteBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public final class HttpSender {

    /**
     * Expected server name. A secure request fails when it is null. verifyPeer compares it with
     * the certificate CN and falls back to the platform verifier when it is empty.
     */
    String host;
    String body;
    String url;
    /**
     * Compared case-insensitively in configure: only POST enables output and sends custom headers.
     */
    String method = "POST";
    /**
     * Encoded X.509 certificate. When it is null or empty, the TLS context is initialized with
     * null managers, so the platform defaults apply.
     */
    byte[] certificate;

    private HttpURLConnection configure(HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setRequestMethod(method);
        urlConnection.setDoInput(true);

        // Only POST opens the output side, sends Accept JSON and applies the custom headers. Other
        // methods get at most one header, chosen by request type.
        if(method.equalsIgnoreCase("POST")) {
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Accept", "application/json");
            if (HCExpertInfo.getCustomHeader() != null) {
                // Custom headers are set after Accept, so a custom Accept replaces it. The
                // Content-Type set below comes last and overrides a custom one.
                for(Map.Entry<String, String> entry:((Map<String, String>) HCExpertInfo.getCustomHeader()).entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if(HCExpertInfo.getRequestType()== RequestType.JSON) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
            }else if(HCExpertInfo.getRequestType()== RequestType.FORM_URL_ENCODED) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
        }
        else {

            if(HCExpertInfo.getRequestType()== RequestType.JSON) {
                urlConnection.setRequestProperty("Accept", "text/plain, application/octet-stream, application/json");
            }else if(HCExpertInfo.getRequestType()== RequestType.FORM_URL_ENCODED) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

        }

        // Both timeouts are 30000 ms. In execute an expiry surfaces as SocketTimeoutException and
        // becomes code 1107.
        urlConnection.setConnectTimeout(30000);

        urlConnection.setReadTimeout(30000);

        return urlConnection;
    }

    private HttpsURLConnection openSecureConnection(URL url) throws KeyManagementException, NoSuchAlgorithmException,
            IllegalArgumentException, IOException, ApiException {
        SSLContext sslContext = createSslContext();
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
        // A null host aborts before any network I/O. An empty host still passes and is handled
        // inside verifyPeer.
        if (host != null)
            urlConnection.setHostnameVerifier(new SessionHostnameVerifier(this));
        else
            throw new ApiException("No host name found");

        return (HttpsURLConnection) configure(urlConnection);
    }

    private static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[2048];

        int len = 0;
        // Reads to end of stream in 2048-byte chunks. A short read copies only the filled prefix:
        // a read of 500 appends bytes 0 to 499 of data.
        while ((len = is.read(data)) != -1) {
            if(len==2048)
                baos.write(data);
            else {
                byte[] trimData=new byte[len];
                System.arraycopy(data, 0, trimData, 0, len);
                baos.write(trimData);
            }
        }

        return baos.toByteArray();
    }


    /**
     * Returns the Retry-After value in seconds, or 0 when the header is absent. The numeric form
     * is taken as is. Otherwise the value is parsed as an HTTP date in US locale and converted to
     * seconds from now: a date 90 seconds ahead gives 90, and a past date gives a negative value.
     * An unparseable value throws ApiException with the response code.
     */
    private static int parseRetryAfter(HttpURLConnection urlConnection) throws IOException, ApiException {
        int retryAfter = 0;
        if(urlConnection.getHeaderFields()!=null) {
            if (urlConnection.getHeaderFields().containsKey("Retry-After")) {
                List<String> retry = urlConnection.getHeaderFields().get("Retry-After");
                try{
                    // Only the first header value is used.
                    retryAfter = Integer.parseInt(retry.get(0));
                }catch (NumberFormatException nfe){
                    // not a number of seconds, so an HTTP date
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        Date d = sdf.parse(retry.get(0));
                        retryAfter = Long.valueOf((d.getTime() - System.currentTimeMillis()) / 1000).intValue();
                    }catch (Exception e){
                        throw new ApiException(urlConnection.getResponseCode(),"Error in parsing retry after value");
                    }
                }
            }
        }
        return retryAfter;
    }

    private HttpURLConnection openPlainConnection(URL url) throws IOException {
        return configure((HttpURLConnection) url.openConnection());
    }

    private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException, IOException,
            ApiException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        try {
            TrustManager[] tm = null;
            KeyManager[] keyManagers=null;
            // Custom managers are built only from non-empty certificate bytes.
            if (certificate != null && certificate.length> 0) {

                KeyManagerFactory keyManagerFactory =KeyManagerFactory.getInstance("X509");
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate certificate = certFactory.generateCertificate(new ByteArrayInputStream(this.certificate));
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initializes an empty in-memory store. Without it,
                // setCertificateEntry throws.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", certificate);
                tm = new TrustManager[] {new CertTrustManager(keyStore)};
                // The store holds one trusted certificate under alias ca and no private key, and a
                // null password is passed.
                keyManagerFactory .init(keyStore, null);
                keyManagers=keyManagerFactory .getKeyManagers();
            }

            sslContext.init(keyManagers, tm, new SecureRandom());
        } catch (CertificateException cex) {
            cex.printStackTrace();

            throw new ApiException("Error in Certificate");

        } catch (Exception ex) {

            if (ex.getCause() != null)
                ex.getCause().printStackTrace();
            else
                ex.printStackTrace();

            throw new ApiException("Error in ssl context preparation");
        }

        return sslContext;
    }

    /**
     * Called during the handshake through SessionHostnameVerifier. Returns false when the peer is
     * unverified, when the validity check of the first certificate throws, or when the CN differs
     * from host. With an empty host, the decision goes to the platform default verifier using the
     * session's peer host.
     */
    final boolean verifyPeer(SSLSession session) {
        X509Certificate[] certificates;
        try {
            certificates = (X509Certificate[]) session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {

            e.printStackTrace();
            return false;
        }

        if (certificates != null) {
            int i = 0;
            while (i <= certificates.length) {
                try {
                    certificates[0].checkValidity();
                    i++;

                } catch (CertificateExpiredException e) {

                    e.printStackTrace();
                    return false;
                } catch (CertificateNotYetValidException e) {
                    e.printStackTrace();
                    return false;
                }

            }

            // Takes the CN from the subject DN text, from the first "CN" to the next comma or the
            // end. For CN=api.example.com, O=Org, cn is CN=api.example.com and domain is
            // api.example.com.
            String fullDomain = certificates[0].getSubjectDN().getName();

            int indexOfCN = fullDomain.indexOf("CN");
            int indexOfLastComma = fullDomain.indexOf(',', indexOfCN);
            String cn = "";
            if (indexOfLastComma == -1)
                cn = fullDomain.substring(indexOfCN);
            else
                cn = fullDomain.substring(indexOfCN, indexOfLastComma);

            // skip the "CN=" prefix
            String domain = cn.substring(3);

            // Exact, case-sensitive match. On the path from openSecureConnection, host is non-null
            // here.
            if (domain.equals(host))
                return true;
            else if (host.isEmpty())
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(session.getPeerHost(), session);

            return false;


        }
        return false;
    }

    /**
     * Runs the whole request once and always disconnects in finally. Only 200 and 204 count as
     * success: 200 reads the body into the response, and 204 returns a response whose body is not
     * set. Any other code throws ApiException carrying the code, the error stream text and the
     * Retry-After seconds.
     */
    @SuppressWarnings("deprecation")
    public final ApiResponse execute() throws ApiException {
        URL requestUrl;
        HttpURLConnection urlConnection = null;

        try {
            requestUrl = new URL(url);
            if (requestUrl.getProtocol().equalsIgnoreCase("https"))
                urlConnection = openSecureConnection(requestUrl);
            else
                urlConnection = openPlainConnection(requestUrl);

            urlConnection.getRequestMethod();


            // A body needs POST, since configure enables output only for that method. Otherwise
            // getOutputStream throws and the IOException branch reports it. Writing the body
            // connects implicitly.
            if(body!=null) {
                OutputStream os=urlConnection.getOutputStream();
                os.write(body.getBytes());
                os.close();
            }

            // Has no effect if writing the body already connected.
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            // Parsed for every response, so a malformed Retry-After turns even a 200 into an
            // ApiException.
            int retryAfter = parseRetryAfter(urlConnection);

            InputStream inputStream = null;
            // Non-null only for error responses that have a body, so responseString is normally
            // null on success.
            InputStream errorStream = urlConnection.getErrorStream();
            String responseString = null;
            if (errorStream != null) {
                responseString = new String(readFully(errorStream));
                errorStream.close();
            }

            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new ApiException(responseCode, responseString, retryAfter);
            } else {
                inputStream = urlConnection.getInputStream();

                ApiResponse apiResponse = new ApiResponse(responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ByteBody body=new ByteBody(readFully(inputStream));
                    body.getString();
                    apiResponse.body = body;
                }
                inputStream.close();
                return apiResponse;
            }

        } catch (KeyManagementException | NoSuchAlgorithmException kme) {
            kme.getMessage();
            kme.printStackTrace();
            throw new ApiException(kme.getMessage(), kme);
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            ste.getMessage();
            throw new ApiException(1107, ste.getMessage());
        } catch (SSLException se) {
            se.printStackTrace();
            se.getMessage();
            throw new ApiException(1106, se.getMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            ioe.getMessage();
            throw new ApiException(ioe.getMessage(), ioe);
        } catch (ApiException ae) {
            throw ae;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            throw new ApiException(e.getMessage(), e);
        } finally {
            // Frees the connection on every path, success or error.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
