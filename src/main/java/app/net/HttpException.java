package app.net;

// A failed call of SecureHttpClient: errorCode is the HTTP status (or 0x451/1106/1107 when no status came back),
// the message is the server's error body. Extends Exception, not IOException: SecureHttpClient's catch (IOException)
// must not rewrap it.
public final class HttpException extends Exception {

    public int errorCode;
    private int retryAfter;

    public HttpException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public HttpException(int errorCode, String errorMessage, int retryAfter) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.retryAfter = retryAfter;
    }

    public HttpException(String errorMessage) {
        super(errorMessage);
        this.errorCode = 0x451;
    }

    public HttpException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = 0x451;
    }
}
