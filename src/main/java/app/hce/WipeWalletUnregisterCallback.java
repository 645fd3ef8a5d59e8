package app.hce;

import pelriren.hcecortex.userInterface.WipeWalletListener;

import com.beldevex.mastercard.mcbp.remotemanagement.UnregisterWalletListener;

final class WipeWalletUnregisterCallback implements UnregisterWalletListener {
    final HceCortexServiceImpl service;
    final WipeWalletListener wipeListener;

    WipeWalletUnregisterCallback(HceCortexServiceImpl service, WipeWalletListener listener) {
        this.service = service;
        this.wipeListener = listener;
    }

    @Override
    public final void onSuccess() {
        this.wipeListener.onSuccess();
    }

    @Override
    public final void onError() {
        this.wipeListener.onError();
    }
}
