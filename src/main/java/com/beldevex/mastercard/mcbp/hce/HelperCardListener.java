/*
 * Card listener for AndroidHCEServiceHelper that reports each transaction outcome by launching the
 * helper's result activity through the helper's context. Both outcomes build the same intent:
 * action ACTION_FIRST_TAP, the displayable amount, the card id and network when a card is
 * selected, pin "false", and result "fail" or "success". Both also set helper.isFinishSuccess,
 * which the helper's processOnDeactivated reads on link loss.
 */
package com.beldevex.mastercard.mcbp.hce;

import android.content.Intent;

import com.sybelix.core.card.CardListener;
import com.sybelix.core.card.PINListener;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class HelperCardListener implements CardListener {

    private final AndroidHCEServiceHelper helper;

    HelperCardListener(AndroidHCEServiceHelper helper) {
        this.helper = helper;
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
        Intent intent = new Intent(helper.appCtx, helper.secondTapClass);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context;
        // SINGLE_TOP with CLEAR_TOP reuses an existing result screen instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(AndroidHCEService.ACTION_FIRST_TAP);
        intent.putExtra(AndroidHCEService.PARAM_AMOUNT, displayTransactionInfo.getDisplayableAmount());
        if (helper.currentCard != null) {
            intent.putExtra(AndroidHCEService.PARAM_CURRENT, helper.currentCard.getDcId());
            intent.putExtra(AndroidHCEService.PARAM_CARD_TYPE, helper.currentCard.getPublicNetwork().toString());
        }
        intent.putExtra(AndroidHCEService.PARAM_PIN_VALIDATION, "false");
        intent.putExtra(AndroidHCEService.PARAM_RESULT, "fail");
        // Recording failure lets processOnDeactivated still close the card on link loss.
        helper.isFinishSuccess = false;
        helper.appCtx.startActivity(intent);
    }

    public final void onTransactionCompleted(DisplayTransactionInfo displayTransactionInfo) {
        Intent intent = new Intent(helper.appCtx, helper.secondTapClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(AndroidHCEService.ACTION_FIRST_TAP);
        intent.putExtra(AndroidHCEService.PARAM_AMOUNT, displayTransactionInfo.getDisplayableAmount());
        if (helper.currentCard != null) {
            intent.putExtra(AndroidHCEService.PARAM_CURRENT, helper.currentCard.getDcId());
            intent.putExtra(AndroidHCEService.PARAM_CARD_TYPE, helper.currentCard.getPublicNetwork().toString());
        }
        intent.putExtra(AndroidHCEService.PARAM_PIN_VALIDATION, "false");
        intent.putExtra(AndroidHCEService.PARAM_RESULT, "success");
        // Recording success makes processOnDeactivated skip closing the card on link loss.
        helper.isFinishSuccess = true;
        helper.appCtx.startActivity(intent);

    }
}
