/*
 * Android host card emulation service that sends each NFC command APDU to a selected payment card
 * and drops that selection when the link is lost. init chooses the card (current card, then
 * contactless default, then the first usable card in the list), arms contactless when no PIN flow
 * is configured, and sets isInit. processApdu reruns init whenever isInit is false, then forwards
 * the command to currentCard. ServiceCardListener, ServiceKernelCallback and ServiceStopListener
 * write back into currentCard, isInit and isFinishSuccess, and onDeactivated reads isFinishSuccess
 * to decide how to close the card. Subclasses supply the application, the result activity and the
 * PIN settings.
 */
package com.beldevex.mastercard.mcbp.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import cardsession.ContactlessCard;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.HCExpertApplication;
import com.beldevex.hcelib.PaymentNetwork;
import com.sybelix.core.card.ActivateContactlessResult;
import com.sybelix.core.card.ActivateCLResultCode;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.crypto.CryptoException;
import com.sybelix.lde.LDEState;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

public abstract class AndroidHCEService extends HostApduService {

    public static final String ACTION_FIRST_TAP = "firstTap";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_CARD_TYPE = "card_type";
    public static final String PARAM_CURRENT = "current_card_used";
    public static final String PARAM_PIN_VALIDATION = "pin";

    /**
     * Activity class that the listeners launch to show a tap's result; set from
     * setSecondTapActivity in init.
     */
    Class secondTapClass;
    CBPCard currentCard;

    private BufferFactory bytesFactory;
    private HCExpertApplication app;
    private boolean withoutPIN;
    private boolean disableTapPay;

    /**
     * When isInit is false, the next processApdu reruns init; it is cleared on link loss and by
     * ServiceStopListener. isFinishSuccess is set by the listeners and read in
     * processOnDeactivated.
     */
    boolean isInit = false;
    boolean isFinishSuccess = false;

    /**
     * isInitCheck allows one extra init, over the service's life, when no card is found, because
     * nothing in this class resets it. internalError is reset for every APDU and set when
     * contactless activation fails, which turns the reply into 0x6A82.
     */
    private boolean isInitCheck = false;
    private boolean internalError = false;

    public AndroidHCEService() {
        bytesFactory = BufferFactory.INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        init();
        registerHCEServiceStopListener();
    }

    protected void init() {
        try {
            app = setApplication();
            secondTapClass = setSecondTapActivity();
            withoutPIN = withoutPIN();
            disableTapPay = disableTapAndPay();

            // In the foreground, a missing current card falls back to the contactless default. In
            // the background only the current card is taken here, and the block below covers the
            // null case.
            if (app.getApplicationLifeCycleCallbacks() != null && app.getApplicationLifeCycleCallbacks().isForeground()) {
                currentCard = app.getBusinessService().getCurrentCard();
                if (currentCard == null) {
                    currentCard = app.getBusinessService().getDefaultCardsManager().getContactlessDefault();
                }
            } else {
                currentCard = app.getBusinessService().getCurrentCard();
            }

            if (currentCard == null) {
                currentCard = app.getBusinessService().getDefaultCardsManager().getContactlessDefault();
                if (currentCard == null) {
                    // Last resort: take the first card in list order that is either not Mastercard
                    // or is Mastercard with payments left. If none qualifies, currentCard stays
                    // null but isInit still becomes true.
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

            // For contactless cards, the CDCVM value records whether payments are exhausted (for
            // example, 0 payments left sets paymentsExhausted to true), and the card's cache is
            // given that value.
            if (currentCard instanceof ContactlessCard) {
                if (currentCard.numberPaymentsLeft() > 0)
                    app.getBusinessService().getCDCVMValue().paymentsExhausted = false;
                else {
                    app.getBusinessService().getCDCVMValue().paymentsExhausted = true;
                }

                ((ContactlessCard) currentCard).cache = app.getBusinessService().getCDCVMValue();
            }

            // Without a PIN and with tap-and-pay enabled, contactless is activated and started
            // once during init; the PIN flow is instead started for each APDU in processApdu.
            if (withoutPIN) {
                if (!disableTapPay)
                    withoutPin();
            }
            isInit = true;
            isFinishSuccess = false;
            app.getBusinessService().checkReplenishment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        return processApdu(commandApdu);
    }


    /**
     * For each APDU: reset internalError, run init if needed, retry once when no card is selected,
     * optionally start the PIN flow, then forward the command to the card or answer 0x6A82.
     */
    protected byte[] processApdu(final byte[] apduCommand) {
        internalError = false;
        if (!isInit) {
            init();
        }
        ApduBuffer apduResponse;
        if (currentCard == null) {
            // A second init within the same call happens only once over the service's life; after
            // that, a null card is answered with 0x6A82 at once.
            if (!isInitCheck) {
                init();
                isInitCheck = true;
            }

            if (currentCard == null) {//card not exist
                apduResponse = bytesFactory.fromWord(0x6A82);
                return apduResponse.getBytes();

            }
        }
        // With tap-and-pay disabled and no listener on the card, null is returned instead of
        // response bytes.
        if (disableTapPay && (currentCard.getCardListener() == null)) {
       return null;
        }

        // The PIN flow calls activateContactlessIfNeeded and startContactlessIfNeeded on every
        // APDU.
        if (!withoutPIN) {
            if (!disableTapPay)
                withPin();
        }
        if (!internalError) {
            final ApduBuffer apduRequest = bytesFactory.fromBytes(apduCommand, apduCommand.length);
            apduResponse = currentCard.processApdu(apduRequest);
        } else {
            apduResponse = bytesFactory.fromWord(0x6A82);
        }
        return apduResponse.getBytes();

    }

    @Override
    public void onDeactivated(int reason) {
        // Only link loss ends the card session; other deactivation reasons keep currentCard and
        // isInit.
        if (reason == DEACTIVATION_LINK_LOSS) {
            processOnDeactivated();
        }
    }

    /**
     * A suspended card is told the transaction failed. Otherwise the card is closed through
     * processOnDeactivated, unless a listener already reported success. isInit and currentCard end
     * up cleared, so the next tap selects a card again.
     */
    protected void processOnDeactivated() {
        isInit = false;
        if (currentCard == null) return;
        if (currentCard.isSuspend()) currentCard.notifyTransactionFailed();
        else if (!isFinishSuccess) currentCard.processOnDeactivated();
        currentCard = null;
    }

    private void activateContactless() {
        final ActivateContactlessResult activationResult =
                currentCard.activateContactless(new ServiceCardListener(this));

        // Only INTERNAL_ERROR is acted on; it makes the APDU during which init ran answer 0x6A82
        // instead of being forwarded.
        if (activationResult.getCode() == ActivateCLResultCode.INTERNAL_ERROR)
            internalError = true;


    }

    private void registerHCEServiceStopListener() {
        try {
            app.getBusinessService().registerHCEServiceStopListener(new ServiceStopListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void withPin() {
        currentCard.activateContactlessIfNeeded();
        currentCard.startContactlessIfNeeded(new ServiceKernelCallback(this), new TransactionInformation(), false, true, true);
    }

    private void withoutPin() {
        // Skipped while the LDE state is UNINITIALIZED; a CryptoException from starting
        // contactless sets internalError.
        if (currentCard != null && app.getBusinessService().getLdeState() != LDEState.UNINITIALIZED) {
            try {
                activateContactless();
                currentCard.startContactless(new TransactionInformation());

            } catch (CryptoException e) {
                e.printStackTrace();
                internalError = true;
            }
        }
    }

    /**
     * Hooks read on every init: the application, whether tap-and-pay is disabled, whether the PIN
     * flow is skipped, and the result activity class.
     */
    public abstract HCExpertApplication setApplication();

    public abstract boolean disableTapAndPay();

    public abstract boolean withoutPIN();

    public abstract Class setSecondTapActivity();


}
