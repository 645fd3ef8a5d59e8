/*
 * Card listener for AndroidHCEService that reports each transaction outcome by starting the
 * service's result activity. Both outcomes build the same intent from the application context:
 * action ACTION_FIRST_TAP, the displayable amount, the card id and network when a card is
 * selected, pin "false", and result "fail" or "success". Both also set service.isFinishSuccess,
 * which processOnDeactivated reads to decide whether to close the card on link loss.
 */
package com.beldevex.mastercard.mcbp.hce;

import android.content.Intent;

import com.sybelix.core.card.CardListener;
import com.sybelix.core.card.PINListener;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class ServiceCardListener implements CardListener {

    private final AndroidHCEService service;

    ServiceCardListener(AndroidHCEService service) {
        this.service = service;
    }

    /**
     * Empty: readiness needs no action here.
     */
    public final void onContactLessReady() {

    }

    public final void onPINRequired(PINListener listener) {
        // no PIN is entered on the cardholder's behalf: the card stays unverified
    }

    public final void onTransactionAbort(DisplayTransactionInfo displayTransactionInfo) {
        Intent intent = new Intent(service.getApplicationContext(), service.secondTapClass);
        // FLAG_ACTIVITY_NEW_TASK is needed because a service, not an activity, starts the screen;
        // SINGLE_TOP with CLEAR_TOP reuses an existing result screen instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(AndroidHCEService.ACTION_FIRST_TAP);
        intent.putExtra(AndroidHCEService.PARAM_AMOUNT, displayTransactionInfo.getDisplayableAmount());
        if (service.currentCard != null) {
            intent.putExtra(AndroidHCEService.PARAM_CURRENT, service.currentCard.getDcId());
            intent.putExtra(AndroidHCEService.PARAM_CARD_TYPE, service.currentCard.getPublicNetwork().toString());
        }
        intent.putExtra(AndroidHCEService.PARAM_PIN_VALIDATION, "false");
        intent.putExtra(AndroidHCEService.PARAM_RESULT, "fail");
        // Recording failure lets processOnDeactivated still close the card on link loss.
        service.isFinishSuccess = false;
        service.startActivity(intent);
    }

    public final void onTransactionCompleted(DisplayTransactionInfo displayTransactionInfo) {
        Intent intent = new Intent(service.getApplicationContext(), service.secondTapClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(AndroidHCEService.ACTION_FIRST_TAP);
        intent.putExtra(AndroidHCEService.PARAM_AMOUNT, displayTransactionInfo.getDisplayableAmount());
        if (service.currentCard != null) {
            intent.putExtra(AndroidHCEService.PARAM_CURRENT, service.currentCard.getDcId());
            intent.putExtra(AndroidHCEService.PARAM_CARD_TYPE, service.currentCard.getPublicNetwork().toString());
        }
        intent.putExtra(AndroidHCEService.PARAM_PIN_VALIDATION, "false");
        intent.putExtra(AndroidHCEService.PARAM_RESULT, "success");
        // Recording success makes processOnDeactivated skip closing the card on link loss.
        service.isFinishSuccess = true;
        service.startActivity(intent);

    }

}
