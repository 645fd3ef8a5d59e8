package app.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.UnregisterWalletListener;
import com.sybelix.lde.WipeWalletResult;

import pelriren.hcecortex.utils.ErrorMessages;

final class UnregisterWalletCallback implements UnregisterWalletListener {
    final HceCortexServiceImpl service;

    UnregisterWalletCallback(HceCortexServiceImpl service) {
        this.service = service;
    }

    @Override
    public final void onSuccess() {
        if (this.service.dataBase.wipe() == WipeWalletResult.OK) {
            this.service.activating = false;
            this.service.register(this.service.pendingWalletId, this.service.activationListener);
            return;
        }
        this.service.activating = false;
        this.service.activationListener.onActivationError(ErrorMessages.internalError, "Internal Error","",0);
    }

    @Override
    public final void onError() {
        this.service.activating = false;
        this.service.activationListener.onActivationError(ErrorMessages.internalError, "Internal Error","",0);
    }
}
