package app.hce;

import pelriren.hcecortex.userInterface.WalletActivationListener;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.SessionParams;
import com.beldevex.mastercard.mcbp.userinterface.CMSActivationListener;

final class CmsActivationCallback implements CMSActivationListener {
    final HceCortexServiceImpl service;
    final WalletActivationListener listener;

    CmsActivationCallback(HceCortexServiceImpl serviceImpl, WalletActivationListener walletActivationListener) {
        this.service = serviceImpl;
        this.listener = walletActivationListener;
    }

    @Override
    public final void onActivationError(int errorCode, String errorMessage) {
        if (errorMessage.equalsIgnoreCase("ERROR_ALREADY_INITIALIZED")) { // wallet already initialized: start a session for the transport card, then unregister the wallet
            CBPCard transportCard = this.service.findTransportCard();
            if (transportCard != null) {
                this.service.hceLib.getBusinessService().setInformTransactionHistoryListener(new TransactionHistoryCallback(this));
                this.service.hceLib.getBusinessService().startNewSession(SessionParams.INFORM_REMAINING_KEY_COUNT, transportCard.getDcId(), new SessionStartCallback(this));
                return;
            }
            this.service.hceLib.getBusinessService().unregisterWallet(new UnregisterWalletCallback(this.service));
            return;
        }
        this.service.activating = false;
        this.listener.onActivationError(Integer.toString(errorCode), errorMessage, "",0);
    }

    @Override
    public final void onWalletActivated() {
        new Thread(new CreateCardsTask(this.service)).start();
    }

    @Override
    public final void onActivationStarted() {
        this.listener.onActivationStarted();
    }

    @Override
    public final void onNetWorkError() {
        this.service.activating = false;
        this.listener.onNetWorkError();
    }
}
