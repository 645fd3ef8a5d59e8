/*
 * Runs one wallet activation and reports each outcome to the CMSActivationListener. Registration
 * with the remote manager is attempted only while the local data engine is not initialized. On
 * success, wallet data is built from the registration reply and stored as a new wallet, and a
 * WalletActivationListener is installed to handle the later status for the activation. The task
 * then tries to store device-derived PIN data and opens a remote session with the reply's
 * notification message. Every other status is mapped to an error callback.
 */
package com.beldevex.mastercard.mcbp.core;

import com.beldevex.mastercard.mcbp.remotemanagement.ActivationCallback;
import com.beldevex.mastercard.mcbp.remotemanagement.HCExpertRegistrationData;
import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResult;
import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteManager;
import com.beldevex.mastercard.mcbp.userinterface.CMSActivationListener;
import com.sybelix.lde.AdditionalCheckHelper;
import com.sybelix.lde.InitLDEReturnCodes;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.LocalDataEngine;
import com.sybelix.lde.containers.WalletContainer;
import com.sybelix.lde.data.MobileKeys;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import app.card.CardQuery;

final class ActivationTask implements Runnable {
    final HCExpertBusinessServices services;
    final CMSActivationListener listener;
    final String activationCode;
    final String registrationId;
    final String accountKey;

    ActivationTask(final HCExpertBusinessServices services, final CMSActivationListener listener, final String activationCode, final String registrationId, final String accountKey) {
        this.services = services;
        this.listener = listener;
        this.activationCode = activationCode;
        this.registrationId = registrationId;
        this.accountKey = accountKey;
    }

    @Override
    public final void run() {
        final RegisterResult result;
        final HCExpertRegistrationData data;

        listener.onActivationStarted();

        // When the engine is already initialized, an ERROR_ALREADY_INITIALIZED result is built and
        // reported here, so its empty case in the switch below adds no second report.
        if (!(services.ldeBusinessService.lde.getState() == LDEState.INITIALIZED)) {
            result = services.cms.registerWallet(activationCode, registrationId, accountKey);
        } else {
            result = new RegisterResult(RegisterResultStatus.ERROR_ALREADY_INITIALIZED);
            listener.onActivationError(result.status.ordinal(), result.status.name());
        }
        data = result.registrationData;

        switch (result.status) {
        case SUCCESS:
            // The notification message is needed at the end to open the remote session, so a
            // success without it is reported as ERROR_MCBP and nothing is stored.
            if (data.getNotificationMessage() == null) {
                listener.onActivationError(RegisterResultStatus.ERROR_MCBP.ordinal(), RegisterResultStatus.ERROR_MCBP.name());
                break;
            }

            // The wallet id and both mobile keys come as hex strings and become byte buffers,
            // while the URL and PIN base pass through unchanged.
            final AdditionalCheckHelper walletData = new AdditionalCheckHelper(BufferFactory.INSTANCE.fromHex(data.getWalletId()), data.getRemoteManagementUrl(), new MobileKeys(BufferFactory.INSTANCE.fromHex(data.getMkConf()), BufferFactory.INSTANCE.fromHex(data.getMkMac())), data.getMobilePINBase());

            final CardQuery ldeBusinessService = services.ldeBusinessService;
            // The engine state is checked again right before the wallet is created, and an
            // initialized engine stops the activation with ERROR_LDE_ALREADY_INITIALIZED.
            if (ldeBusinessService.lde.getState() == LDEState.INITIALIZED) {
                final InitLDEReturnCodes code = InitLDEReturnCodes.ERROR_LDE_ALREADY_INITIALIZED;
                listener.onActivationError(code.ordinal(), code.name());
                break;
            } else {
                final LocalDataEngine lde = ldeBusinessService.lde;
                final InitLDEReturnCodes code = lde.store.newWallet(walletData);
                // The data is loaded only after newWallet returns OK. Any other code is reported
                // by its ordinal and name, and the activation ends before a notification listener
                // is installed.
                if (code == InitLDEReturnCodes.OK) {
                    lde.store.loadData(lde.data);
                } else {
                    listener.onActivationError(code.ordinal(), code.name());
                    break;
                }
            }

            // The remote manager's current errorListener is passed along, so
            // WalletActivationListener can register it again once the activation finishes or
            // fails.
            final ActivationCallback errorListener = services.cms.errorListener;
            services.registerNotificationListener(new WalletActivationListener(this, walletData, errorListener));

            try {
                final RemoteManager remoteManager = services.cms;
                remoteManager.walletData = new WalletContainer();
                remoteManager.walletData = remoteManager.ldeContext.lde.data;
                final CardQuery pinTarget = services.ldeBusinessService;
                // The device hash is computed from the stored wallet id, the IMEI and the MAC
                // address held by the remote manager.
                final ApduBuffer pinData = services.cms.deviceInfo.computeDeviceHash(services.cms.walletData.walletId, services.cms.imei, services.cms.macAddress);
                pinTarget.lde.store.setPinData(pinData);
            }
            catch (Exception e) {
                // a failure to store the PIN data does not stop the activation
            }

            // Opening the session is the last step, and its result arrives later as a status on
            // WalletActivationListener.
            services.cms.openRemoteSession(BufferFactory.INSTANCE.fromHex(data.getNotificationMessage()));

            break;
        case ERROR_MCBP:
            final String errorCode = result.errorCode;
            final String message = result.message;
            // The server's error code string is passed as an int, so it must be decimal text,
            // because Integer.parseInt throws NumberFormatException otherwise.
            listener.onActivationError(Integer.parseInt(errorCode), message);
            break;
        case ERROR_URL:
            final String errorUrl = result.message;
            listener.onActivationError(result.status.ordinal(), errorUrl);
            break;
        case ERROR_NETWORK:
            // A network error has its own callback and then falls through to the empty cases, so
            // onActivationError is not called for it.
            listener.onNetWorkError();
        case ERROR_ALREADY_INITIALIZED:
        default:
        }
    }
}
