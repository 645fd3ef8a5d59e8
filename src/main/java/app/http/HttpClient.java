/*
 * Makes request builders for URLs and runs them; send just delegates to execute.
 */
package app.http;

public interface HttpClient {
    public abstract RequestBuilder createRequest(String url);

    public abstract ApiResponse execute(RequestBuilder requestBuilder) throws ApiException;

    public default ApiResponse send(RequestBuilder requestBuilder) throws ApiException { return execute(requestBuilder); }
}
