package app.hce;

import com.beldevex.hcelib.CBPCard;

final class ReplenishmentCheckTask implements Runnable {
    final HceCortexServiceImpl service;

    ReplenishmentCheckTask(HceCortexServiceImpl service) {
        this.service = service;
    }

    @Override
    public final void run() {
        int functionType = this.service.hceLib.getBusinessService().getLastFunctionType();
        if (!(functionType == 0x72 || functionType == 0x67 || functionType == 0x66)) {
            CBPCard shoppingCard = this.service.findShoppingCard();
            if (shoppingCard != null && shoppingCard.numberPaymentsLeft() <= 3 && !shoppingCard.isSuspend()) {
                this.service.checkIntervalMs = 60000;
                this.service.hceLib.getBusinessService().startNewSession(0x80, shoppingCard.getDcId(), new ReplenishmentSessionCallback(this));
            }
        }
        this.service.hceLib.getBusinessService().setLastFunctionType(0);
    }
}
