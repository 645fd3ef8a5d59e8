package app.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * A custom {@link HostnameVerifier} that checks the x.509 certificate common name (=hostname) against the expected value.
 */
final class ClientHostnameVerifier implements HostnameVerifier {
    final SecureHttpClient sc;

    ClientHostnameVerifier(SecureHttpClient sc) {
        this.sc = sc;
    }

    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
      // The hostname argument is not used; the client's certificate validity and common-name
      // checks decide alone.
      return sc.verifyPeer(sslSession);
    }
}
