package app.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;

final class SessionStartCallback implements SessionStarterListener {
    final CmsActivationCallback callback2;

    SessionStartCallback(CmsActivationCallback callback) {
        this.callback2 = callback;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError(RegisterResultStatus registerResultStatus, String errorMessage) {
        this.callback2.service.hceLib.getBusinessService().unregisterWallet(new UnregisterWalletCallback(this.callback2.service));
    }
}
