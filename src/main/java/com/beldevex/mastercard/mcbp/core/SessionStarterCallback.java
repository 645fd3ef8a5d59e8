/*
 * Session-start listener for LowKeyCardsTask, where a failed start lowers the shared wait time
 * from the task's 60000 to 5000 and a success changes nothing.
 */
package com.beldevex.mastercard.mcbp.core;

import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;

final class SessionStarterCallback implements SessionStarterListener {
    final LowKeyCardsTask task;

    SessionStarterCallback(final LowKeyCardsTask task) {
        this.task = task;
    }

    @Override
    public final void onSuccess() {}

    @Override
    public final void onError(RegisterResultStatus status, String message) {
        task.services.waitTime = 5000;
    }

}
