package app.hce;

import com.beldevex.hcelib.CardUpdateResults;
import com.beldevex.mastercard.mcbp.userinterface.UIListener;

final class CardUpdateListener implements UIListener {
    final HceCortexServiceImpl service;

    CardUpdateListener(HceCortexServiceImpl serviceImpl) {
        this.service = serviceImpl;
    }

    @Override
    public final void onCardError(String errorCode, String errorMessage) {
        if (this.service.activationListener != null) {
            this.service.activating = false;
            this.service.activationListener.onActivationError(errorCode, errorMessage,"",0);
        } else if (this.service.suspendListener != null) {
            this.service.suspendListener.onError(errorCode, errorMessage,"",0);
        } else if (this.service.replenishmentListener != null) {
            this.service.replenishmentListener.onError(errorCode, errorMessage,"",0);
        } else {
            this.service.activating = false;
        }
    }

    @Override
    public final synchronized void onCardUpdated(CardUpdateResults functionType) {
        switch (functionType) {
            case PROVISION_CARD:
                this.service.provisionedCardCount++;
                if (this.service.provisionedCardCount == service.cmsConfiguration.getThresholdCardCount()) {
                    service.dataBase.saveUserId(this.service.pendingWalletId);
                    this.service.activating = false;
                    this.service.activationListener.onWalletActivated();
                    this.service.provisionedCardCount = 0;
                    return;
                }
                return;

            case REPLENISMENT:
                this.service.replenishmentListener.onSuccess();
                return;

            case SUSPEND:
                this.service.suspendListener.onSuccess();
                return;

            default:
                functionType.name();
        }
    }
}
