package app.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;

final class ReplenishmentSessionCallback implements SessionStarterListener {
    final ReplenishmentCheckTask checkTask;

    ReplenishmentSessionCallback(ReplenishmentCheckTask replenishmentCheckTask) {
        this.checkTask = replenishmentCheckTask;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError(RegisterResultStatus registerResultStatus, String errorMessage) {
        this.checkTask.service.checkIntervalMs = 5000;
    }
}
