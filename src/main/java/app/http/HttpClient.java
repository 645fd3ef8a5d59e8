package app.http;

public interface HttpClient {
    public abstract RequestBuilder createRequest(String url);

    public abstract ApiResponse execute(RequestBuilder requestBuilder) throws ApiException;
}
