/*
 * Wraps another SSLSocketFactory. Every createSocket overload delegates to it and passes the
 * result through enableTls12. That method wraps SSL sockets in a TlsSocket and enables only
 * TLSv1.2 on it. Sockets that are not SSL sockets are returned unchanged. The cipher-suite queries
 * pass straight to the wrapped factory.
 */
package app.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {

  private final SSLSocketFactory delegate;

  public TlsSocketFactory(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return this.enableTls12(this.delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return this.enableTls12(this.delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return this.enableTls12(this.delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return this.enableTls12(this.delegate.createSocket(address, port, localAddress, localPort));
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    // A socket layered over an existing one gets the same restriction.
    return this.enableTls12(this.delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return this.delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return this.delegate.getSupportedCipherSuites();
  }

  private Socket enableTls12(Socket socket) throws IOException {
    if (socket instanceof SSLSocket) {
      // The protocol list is set on the TlsSocket wrapper, which is the object returned to
      // callers.
      socket = new TlsSocket(this, (SSLSocket)socket);
      ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.2"});
    }

    return socket;
  }

}
