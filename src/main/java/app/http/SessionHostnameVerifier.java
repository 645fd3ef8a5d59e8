/*
 * Hostname verifier that ignores the given hostname and leaves the decision to the owning
 * HttpSender's verifyPeer for that session.
 */
package app.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class SessionHostnameVerifier implements HostnameVerifier {

    final HttpSender client;

    SessionHostnameVerifier(HttpSender client) {
        this.client = client;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return client.verifyPeer(session);
    }
}
