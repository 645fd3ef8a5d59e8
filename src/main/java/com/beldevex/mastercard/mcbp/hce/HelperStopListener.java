package com.beldevex.mastercard.mcbp.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.CompletionListener;

final class HelperStopListener implements CompletionListener {

    private final AndroidHCEServiceHelper helper;

    HelperStopListener(AndroidHCEServiceHelper service) {
        this.helper = service;
    }

    public final void onComplete() {
        helper.currentCard = null;
        helper.isInit = false;
    }
}
