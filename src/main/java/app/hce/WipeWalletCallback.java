package app.hce;

import pelriren.hcecortex.userInterface.WipeWalletListener;

import com.beldevex.mastercard.mcbp.remotemanagement.InformTransactionHistoryListener;

public final class WipeWalletCallback implements InformTransactionHistoryListener {
    final HceCortexServiceImpl service;
    final WipeWalletListener wipeListener;

    public WipeWalletCallback(HceCortexServiceImpl service, WipeWalletListener listener) {
        this.service = service;
        this.wipeListener = listener;
    }

    @Override
    public final void onFinish() {
        this.service.wipeWallet(this.wipeListener);
    }
}
