package pelriren.hcecortex.utils;

public final class ErrorMessages {

    // error code reported when the failure did not come as an error from the server
    public static final String internalError = "InternalError";

    private ErrorMessages() {
    }
}
