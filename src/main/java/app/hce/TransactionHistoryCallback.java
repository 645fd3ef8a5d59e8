package app.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.InformTransactionHistoryListener;

final class TransactionHistoryCallback implements InformTransactionHistoryListener {
    final CmsActivationCallback callback2;

    TransactionHistoryCallback(CmsActivationCallback callback) {
        this.callback2 = callback;
    }

    @Override
    public final void onFinish() {
        this.callback2.service.hceLib.getBusinessService().unregisterWallet(new UnregisterWalletCallback(this.callback2.service));
    }
}
