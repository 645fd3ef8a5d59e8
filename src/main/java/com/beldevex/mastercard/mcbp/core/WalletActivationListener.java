/*
 * Listener installed by ActivationTask for the status that completes a wallet activation, and both
 * callbacks ignore every status except 107. On onStatus the wallet is reported activated, and the
 * stored wallet data is updated and reloaded if the engine is not initialized and walletData
 * exists. On onStatusMessage the message is reported as an ERROR_MCBP error and the wallet stored
 * by ActivationTask is removed. Both paths then wipe walletData and register the remote manager's
 * earlier errorListener as the notification listener again.
 */
package com.beldevex.mastercard.mcbp.core;

import com.beldevex.mastercard.mcbp.remotemanagement.ActivationCallback;
import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteManager;
import com.beldevex.mastercard.mcbp.remotemanagement.ManagerRef;
import com.beldevex.mastercard.mcbp.remotemanagement.ManagerRefHolder;
import com.sybelix.lde.AdditionalCheckHelper;
import com.sybelix.lde.InitLDEReturnCodes;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.LocalDataEngine;
import app.card.CardQuery;
import app.card.LdeManagement;

final class WalletActivationListener implements ActivationCallback {
    final ActivationTask activationTask;
    final AdditionalCheckHelper walletData;
    final ActivationCallback resumeListener;

    WalletActivationListener(final ActivationTask activationTask, final AdditionalCheckHelper walletData, final ActivationCallback resumeListener) {
        this.activationTask = activationTask;
        this.walletData = walletData;
        this.resumeListener = resumeListener;
    }

    @Override
    public final void onStatus(int status) {
        if (status != 107) {
            return;
        }

        activationTask.listener.onWalletActivated();

        final CardQuery ldeBusinessService = activationTask.services.ldeBusinessService;
        final AdditionalCheckHelper data = walletData;
        // The update runs only when the engine is not initialized and walletData is non-null, and
        // loadData follows only an OK result.
        if (ldeBusinessService.lde.getState() == LDEState.INITIALIZED) {
            final InitLDEReturnCodes code = InitLDEReturnCodes.ERROR_LDE_ALREADY_INITIALIZED;
        } else if (data == null) {
            final InitLDEReturnCodes code = InitLDEReturnCodes.ERROR_INVALID_INPUT;
        } else {
            final LocalDataEngine lde = ldeBusinessService.lde;
            if (lde.store.updateWalletData(data) == InitLDEReturnCodes.OK) {
                lde.store.loadData(lde.data);
                final InitLDEReturnCodes code = InitLDEReturnCodes.OK;
            }
        }

        // The wipe comes after the update, because updateWalletData still reads walletData.
        if (walletData != null) {
            walletData.wipe();
        }

        // Registering resumeListener hands later notifications back to the remote manager's
        // earlier listener.
        activationTask.services.registerNotificationListener(resumeListener);
    }

    @Override
    public final void onStatusMessage(int status, String statusMessage) {
        if (status != 107) {
            return;
        }

        activationTask.listener.onActivationError(RegisterResultStatus.ERROR_MCBP.ordinal(), statusMessage);
        final RemoteManager remoteManager = activationTask.services.cms;
        final ManagerRef removal = new ManagerRef(remoteManager);
        final LdeManagement ldeServices = removal.manager.ldeContext;
        new ManagerRefHolder(removal);
        // Removing the wallet undoes the newWallet call made by ActivationTask before the remote
        // session was opened.
        ldeServices.lde.store.removeWallet();

        if (walletData != null) {
            walletData.wipe();
        }
        activationTask.services.registerNotificationListener(resumeListener);
    }
}
