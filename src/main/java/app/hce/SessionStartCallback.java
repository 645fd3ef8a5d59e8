package app.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;

final class SessionStartCallback implements SessionStarterListener {
    final CmsActivationCallback activationCallback;

    SessionStartCallback(CmsActivationCallback callback) {
        this.activationCallback = callback;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError(RegisterResultStatus registerResultStatus, String errorMessage) {
        this.activationCallback.service.hceLib.getBusinessService().unregisterWallet(new UnregisterWalletCallback(this.activationCallback.service));
    }
}
