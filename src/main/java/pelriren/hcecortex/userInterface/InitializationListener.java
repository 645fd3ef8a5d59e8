package pelriren.hcecortex.userInterface;

public interface InitializationListener {

    void onMPAReady();

    void onRegistrationNeeded();

    // httpStatus: the HTTP status of the failed call, 0 when there is none
    void onError(String errorCode, String errorMessage, String action, int httpStatus);
}
