package pelriren.hcecortex.userInterface;

// The app's configuration of the CMS (urlInit) and of its own backend (urlInitOcean).
public interface CortexCMSConfiguration {

    String urlInit();

    String urlInitOcean();

    String getServiceProviderId();

    int getThresholdCardCount();

    String getWspId();

    boolean isVerified();
}
