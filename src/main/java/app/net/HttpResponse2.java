package app.net;

import app.http.ApiResponse;

// Same thing as app.http.ApiResponse (statusCode, body), under the name SecureHttpClient and app.hce use.
public final class HttpResponse2 extends ApiResponse {

    public HttpResponse2(int statusCode) {
        super(statusCode);
    }
}
