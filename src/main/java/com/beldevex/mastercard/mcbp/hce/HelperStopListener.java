/*
 * Completion callback that drops the helper's selected card and clears isInit, so the helper's
 * next processApdu runs init again.
 */
package com.beldevex.mastercard.mcbp.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.CompletionListener;

final class HelperStopListener implements CompletionListener {

    private final AndroidHCEServiceHelper helper;

    HelperStopListener(AndroidHCEServiceHelper helper) {
        this.helper = helper;
    }

    public final void onComplete() {
        helper.currentCard = null;
        helper.isInit = false;
    }
}
