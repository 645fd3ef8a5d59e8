/*
 * Plain-object counterpart of AndroidHCEService. Its owner calls init with the application, result
 * activity, PIN settings and context, then passes each command APDU to processApdu and each
 * deactivation reason to onDeactivated. Card selection, the no-card reply 0x6A82 and link-loss
 * cleanup follow the service's steps. HelperCardListener, CardTapListener and HelperStopListener
 * write back into currentCard, isInit and isFinishSuccess. init must first run with a non-null
 * application, since processApdu reinitializes with the stored arguments.
 */
package com.beldevex.mastercard.mcbp.hce;

import android.content.Context;

import cardsession.ContactlessHost;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.HCExpertApplication;
import com.beldevex.hcelib.PaymentNetwork;
import com.beldevex.mastercard.mcbp.core.mcbpcards.McbpCoreCard;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.crypto.CryptoException;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

public class AndroidHCEServiceHelper {
    public static final String ACTION_FIRST_TAP = "firstTap";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_CARD_TYPE = "card_type";
    public static final String PARAM_CURRENT = "current_card_used";
    public static final String PARAM_PIN_VALIDATION = "pin";

    Class secondTapClass;
    CBPCard currentCard;

    private BufferFactory bytesFactory;
    private HCExpertApplication app;
    private boolean withoutPIN;
    private boolean disableTapPay;

    /**
     * Context that HelperCardListener uses to start the result activity.
     */
    Context appCtx;

    boolean isInit = false;
    boolean isFinishSuccess = false;

    private boolean isInitCheck = false;
    /**
     * Reason value compared in onDeactivated; only this value triggers cleanup.
     */
    public static final int DEACTIVATION_LINK_LOSS = 0;


    public AndroidHCEServiceHelper() {
        bytesFactory = BufferFactory.INSTANCE;
    }

    /**
     * Stores the arguments for later re-inits and registers a new HelperStopListener on every
     * call, before choosing a card.
     */
    public void init(HCExpertApplication app, Class secondTapClass, boolean withoutPIN, boolean disableTapPay, Context ctxApp) {
        this.app = app;
        this.secondTapClass = secondTapClass;
        this.withoutPIN = withoutPIN;
        this.appCtx = ctxApp;
        this.disableTapPay = disableTapPay;
        registerHCEServiceStopListener();
        // Foreground: current card, else contactless default. Background: contactless default
        // only.
        if (app.getApplicationLifeCycleCallbacks().isForeground()) {
            currentCard = app.getBusinessService().getCurrentCard();
            if (currentCard == null) {
                currentCard = app.getBusinessService().getDefaultCardsManager().getContactlessDefault();
            }
        } else {
            currentCard = app.getBusinessService().getDefaultCardsManager().getContactlessDefault();
        }

        // Repeats the default lookup. If it is still null, takes the first card that is either not
        // Mastercard or is Mastercard with payments left. A null list returns with isInit false.
        if (currentCard == null) {
            currentCard = app.getBusinessService().getDefaultCardsManager().getContactlessDefault();
            if (currentCard == null) {
                CBPCard[] cards = app.getBusinessService().getCards();
                if (cards == null) { // no cards at all
                    isInit = false;
                    return;
                }
                // Mastercard cards without payments left are skipped
                for (int i = 0; i < cards.length; i++) {
                    if (cards[i].getPublicNetwork() == PaymentNetwork.Mastercard) {
                        if (cards[i].numberPaymentsLeft() > 0) {
                            currentCard = cards[i];
                            break;
                        }
                    } else {
                        currentCard = cards[i];
                        break;
                    }
                }

            }
        }


        // Tap-and-pay without PIN is armed during init, while the PIN flow is armed for each APDU.
        // A CryptoException here is only printed and sets no error flag.
        if (withoutPIN) {
            if(!disableTapPay)
            withoutPin();
        }
        isInit = true;
        isFinishSuccess = false;
        app.getBusinessService().checkReplenishment();
    }


    /**
     * Reinitializes with the stored arguments when isInit is false, and retries init once over the
     * helper's life when no card is found. It answers 0x6A82 if the card is still missing.
     */
    public byte[] processApdu(final byte[] apduCommand) {
        ApduBuffer apduResponse;
        if (!isInit) {
            init(app, secondTapClass, withoutPIN, disableTapPay, appCtx);
        }
        if (currentCard == null) {
            if (!isInitCheck) {
                init(app, secondTapClass, withoutPIN, disableTapPay, appCtx);
                isInitCheck = true;
            }

            if (currentCard == null) {//card not exist
                apduResponse = bytesFactory.fromWord(0x6A82);
                return apduResponse.getBytes();

            }
        }

        // Contactless is activated if needed on every APDU, in both PIN and no-PIN setups, before
        // the PIN flow starts.
        currentCard.activateContactlessIfNeeded();
        if (!withoutPIN) {
            if(!disableTapPay)
            withPin();
        }
        // With tap-and-pay disabled, a ContactlessHost with no session, or an McbpCoreCard with no
        // listener, gets 0x6A82; other card types are forwarded.
        if(disableTapPay&&(currentCard instanceof ContactlessHost?(((ContactlessHost) currentCard).getSession()==null):(currentCard instanceof McbpCoreCard)&&(((McbpCoreCard) currentCard).getListener()==null))){
            apduResponse = bytesFactory.fromWord(0x6A82);
            return  apduResponse.getBytes();
        }

        final ApduBuffer apduRequest = bytesFactory.fromBytes(apduCommand, apduCommand.length);
        apduResponse = currentCard.processApdu(apduRequest);

        return apduResponse.getBytes();

    }

    public void onDeactivated(int reason) {
        if (reason == DEACTIVATION_LINK_LOSS) {
            processOnDeactivated();
        }
    }

    /**
     * A suspended card gets notifyTransactionFailed; otherwise processOnDeactivated runs unless a
     * listener reported success. currentCard is then dropped so the next APDU selects a card
     * again.
     */
    public void processOnDeactivated() {
        isInit = false;
        if (currentCard == null) return;
        if (currentCard.isSuspend()) currentCard.notifyTransactionFailed();
        else if (!isFinishSuccess) currentCard.processOnDeactivated();
        currentCard = null;
    }

    private void activateContactless() {
        currentCard.activateContactless(new HelperCardListener(this));

    }

    private void registerHCEServiceStopListener() {

        app.getBusinessService().registerHCEServiceStopListener(new HelperStopListener(this));

    }

    /**
     * Passes a CardTapListener built on this helper to receive the PIN flow's outcome.
     */
    private void withPin() {
        currentCard.startContactlessIfNeeded(new CardTapListener(this), new TransactionInformation(), false, true, true);
    }

    private void withoutPin() {
        if (currentCard != null) {
            try {

                activateContactless();
                currentCard.startContactless(new TransactionInformation());
            } catch (CryptoException e) {
                e.printStackTrace();
            }
        }
    }

}
