package app.net;

import app.http.ApiResponse;

// Sends the requests of app.hce through SecureHttpClient, as app.http.HttpRequestSender does through HttpSender.
public final class HttpClientImpl implements HttpClientApi {

    private byte[] certificate;
    private String host;
    private String token;
    private String sessionId;

    @Override
    public HttpRequest createRequest(String url) {
        return new HttpRequest(url);
    }

    @Override
    public ApiResponse execute(HttpRequest request) throws HttpException {
        SecureHttpClient client = new SecureHttpClient();
        client.url = request.url;
        client.body = request.serialize();
        client.token = this.token;
        client.sessionId = this.sessionId;
        client.caCertificate = this.certificate;
        client.host = this.host;
        return client.execute();
    }

    @Override
    public void setCredentials(String token, String sessionId) {
        this.token = token;
        this.sessionId = sessionId;
    }

    @Override
    public void clearCertificate() {
        this.certificate = null;
    }

    @Override
    public void setHostName(String hostName) {
        this.host = hostName;
    }
}
