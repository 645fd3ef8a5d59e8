package app.hce;

import pelriren.hcecortex.userInterface.WipeWalletListener;

import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;

public final class WipeWalletSessionCallback implements SessionStarterListener {
    final HceCortexServiceImpl service;
    final WipeWalletListener wipeListener;

    public WipeWalletSessionCallback(HceCortexServiceImpl service, WipeWalletListener listener) {
        this.service = service;
        this.wipeListener = listener;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError(RegisterResultStatus registerResultStatus, String errorMessage) {
        this.service.wipeWallet(this.wipeListener);
    }
}
