package app.net;

import app.http.ApiResponse;

public interface HttpClientApi {

    HttpRequest createRequest(String url);

    ApiResponse execute(HttpRequest request) throws HttpException;

    // token and session id sent as the Authorization: Bearer and SessionID headers
    void setCredentials(String token, String sessionId);

    // no pinned certificate: the server certificate is checked against the default trust store
    void clearCertificate();

    // the name the server certificate must carry (https); "" skips that check
    void setHostName(String hostName);
}
