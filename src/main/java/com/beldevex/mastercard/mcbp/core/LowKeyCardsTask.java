/*
 * For each card that is not suspended and has payments left at or below the key threshold, a
 * remote session of type 128 is started for that card's id. Nothing is started while the remote
 * manager's functionType is 102, 103 or 114. The functionType is reset to 0 after every run, and a
 * null card array also ends the run early.
 */
package com.beldevex.mastercard.mcbp.core;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.HCExpertInfo;

final class LowKeyCardsTask implements Runnable {
    final HCExpertBusinessServices services;

    LowKeyCardsTask(final HCExpertBusinessServices services) {
        this.services = services;
    }

    @Override
    public final void run() {
        switch (services.cms.functionType) {
        case 103:
        case 102:
            break;
        case 114:
            break;
        default:
            final CBPCard[] cards = services.ldeBusinessService.getCards();

            if (cards == null) {
                break;
            }

            for (int i = 0; i < cards.length; i++) {
                if (cards[i].numberPaymentsLeft() <= HCExpertInfo.getKeyThreshold()
                &&  !cards[i].isSuspend()) {
                     // A wait time of 60000 is set before each session start, and
                     // SessionStarterCallback lowers it to 5000 if the start fails.
                     services.waitTime = 60000;

                    final String dcID = cards[i].getDcId();
                    services.startNewSession(128, dcID, new SessionStarterCallback(this));
                }
            }

            break;
        }
        services.cms.functionType = 0;
        return;
    }
}
