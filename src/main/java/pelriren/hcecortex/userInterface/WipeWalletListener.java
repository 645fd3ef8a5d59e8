package pelriren.hcecortex.userInterface;

public interface WipeWalletListener {

    void onSuccess();

    void onError();
}
