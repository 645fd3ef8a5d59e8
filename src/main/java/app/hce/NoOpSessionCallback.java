package app.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;

final class NoOpSessionCallback implements SessionStarterListener {
    final HceCortexServiceImpl service;

    NoOpSessionCallback(HceCortexServiceImpl service) {
        this.service = service;
    }

    @Override
    public final void onSuccess() { }

    @Override
    public final void onError(RegisterResultStatus registerResultStatus, String message) { }
}
