package app.hce;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.SessionParams;

final class ReplenishmentCheckTask implements Runnable {
    final HceCortexServiceImpl service;

    ReplenishmentCheckTask(HceCortexServiceImpl service) {
        this.service = service;
    }

    @Override
    public final void run() {
        int functionType = this.service.hceLib.getBusinessService().getLastFunctionType();
        if (!(functionType == SessionParams.INITIATE_DELETE || functionType == SessionParams.PROVISION || functionType == SessionParams.DELETE)) {
            CBPCard shoppingCard = this.service.findShoppingCard();
            if (shoppingCard != null && shoppingCard.numberPaymentsLeft() <= 3 && !shoppingCard.isSuspend()) {
                this.service.checkIntervalMs = 60000;
                this.service.hceLib.getBusinessService().startNewSession(SessionParams.INITIATE_REPLENISHMENT, shoppingCard.getDcId(), new ReplenishmentSessionCallback(this));
            }
        }
        this.service.hceLib.getBusinessService().setLastFunctionType(0);
    }
}
