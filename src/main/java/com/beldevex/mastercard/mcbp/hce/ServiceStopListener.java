/*
 * Completion callback that drops the service's selected card and clears isInit, so the next
 * processApdu runs init again.
 */
package com.beldevex.mastercard.mcbp.hce;

import com.beldevex.mastercard.mcbp.remotemanagement.CompletionListener;

final class ServiceStopListener implements CompletionListener {

    private final AndroidHCEService service;

    ServiceStopListener(AndroidHCEService service) {
        this.service = service;
    }

    public final void onComplete() {
        service.currentCard = null;
        service.isInit = false;
    }
}
