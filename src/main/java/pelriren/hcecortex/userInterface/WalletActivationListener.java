package pelriren.hcecortex.userInterface;

public interface WalletActivationListener {

    void onWalletActivated();

    void onActivationStarted();

    void onCreateHceFinished();

    // httpStatus: the HTTP status of the failed call, 0 when there is none
    void onActivationError(String errorCode, String errorMessage, String action, int httpStatus);

    void onActivationProcessing();

    void onNetWorkError();
}
