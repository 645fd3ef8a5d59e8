package app.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.InformTransactionHistoryListener;

final class TransactionHistoryCallback implements InformTransactionHistoryListener {
    final CmsActivationCallback activationCallback;

    TransactionHistoryCallback(CmsActivationCallback callback) {
        this.activationCallback = callback;
    }

    @Override
    public final void onFinish() {
        this.activationCallback.service.hceLib.getBusinessService().unregisterWallet(new UnregisterWalletCallback(this.activationCallback.service));
    }
}
