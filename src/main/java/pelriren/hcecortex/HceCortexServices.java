/*
 * Public entry point of the wallet. It wraps the HCE library, which may be null when the device
 * lacks HCE support, and an HceCortexServiceImpl that does the card, ticket and database work.
 * Contactless payments start by making a card current and activating it with a listener:
 * TransactionCardListener for the shopping card and CardTransactionListener for the transport
 * card. Ticket purchase and refund run on new threads. Log reporting and the pending-request check
 * are synchronized on this object and share the report status that sendTransactionLogsReport sets
 * to 1.
 */
package pelriren.hcecortex;

import app.db.CortexDatabase;
import app.hce.BuyTokenTask;
import app.hce.HceCortexServiceImpl;
import app.hce.MpaInitTask;
import app.hce.RefundTokenTask;
import app.hce.WipeWalletCallback;
import app.hce.WipeWalletSessionCallback;
import app.net.HttpClientApi;

import android.content.Context;
import android.os.Build;

import pelriren.hcecortex.userInterface.CortexCMSConfiguration;
import pelriren.hcecortex.userInterface.InitializationListener;
import pelriren.hcecortex.userInterface.TicketOperationListener;
import pelriren.hcecortex.userInterface.TransactionListener;
import pelriren.hcecortex.userInterface.WalletActivationListener;
import pelriren.hcecortex.userInterface.WipeWalletListener;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.HCExpertApplication;
import com.beldevex.hcelib.SessionParams;
import com.beldevex.mastercard.mcbp.userinterface.MakeDefaultListener;
import com.sybelix.core.DefaultCardsManager;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.lde.WipeWalletResult;

public class HceCortexServices {

    String TAG = "HceCortex";

    private Context context;

    private HCExpertApplication hceLib;
    /**
     * Shared with the package's listener classes, which call checkReplenishment on it after
     * shopping-card transactions.
     */
    HceCortexServiceImpl hceCortexServiceImpl;

    /**
     * Read by MpaInitListener to decide whether the user is already known locally.
     */
    CortexDatabase dataBase;

    public HceCortexServices(HCExpertApplication hceLib, HttpClientApi httpClientApi, CortexCMSConfiguration cortexConfiguration, CortexDatabase database,
                             Context context) {
        this.hceLib = hceLib;
        this.dataBase = database;
        this.context = context;

        this.hceCortexServiceImpl = new HceCortexServiceImpl(hceLib, httpClientApi, cortexConfiguration, database);

    }

    /**
     * The status is set to 1 before the session starts, so a send that does not finish stays
     * visible to checkPendingRequest. TransactionLogListener's onFinish is empty, so that listener
     * does not change the status.
     */
    final synchronized void sendTransactionLogsReport(String desfireId) {
        hceLib.getBusinessService().setInformTransactionHistoryListener(new TransactionLogListener(this));
        hceLib.getBusinessService().setSendingReportStatus(desfireId, 1);
        hceCortexServiceImpl.startSession(desfireId);
    }

    /**
     * The card is made current before activation so that stopContactless can stop it. Any
     * exception, including a null card failing at activateContactless, is reported as an abort
     * with AbortedTransactionInfo instead of reaching the caller.
     */
    public void activateShoppingCard(final TransactionListener transactionListener) {
        try {

            CBPCard shoppingCard = hceCortexServiceImpl.findShoppingCard();

            hceLib.getBusinessService().setCurrentCard(shoppingCard);
            shoppingCard.activateContactless(new TransactionCardListener(this, transactionListener));
            shoppingCard.startContactless(new TransactionInformation());
        } catch (Exception e) {
            transactionListener.onTransactionAbort(new AbortedTransactionInfo(this));
        }
    }

    /**
     * Same sequence as the shopping card, but CardTransactionListener sends the transaction logs
     * on completion instead of checking replenishment.
     */
    public void activateTransportCard(final TransactionListener transactionListener) {
        try {

            CBPCard transportCard = hceCortexServiceImpl.findTransportCard();

            hceLib.getBusinessService().setCurrentCard(transportCard);
            transportCard.activateContactless(new CardTransactionListener(this, transactionListener, transportCard));
            transportCard.startContactless(new TransactionInformation());
        } catch (Exception e) {
            transactionListener.onTransactionAbort(new AbortedTransactionInfo(this));
        }
    }

    /**
     * Sends the transport card's transaction history again if its report status is still 1 (a send was started and not finished).
     */
    public synchronized void checkPendingRequest() {

        CBPCard transportCard;

        // Uses the same Lollipop check as HceCortexApp's constructor, and with no library there is
        // nothing to resend.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.hceLib != null) {
            transportCard = this.hceCortexServiceImpl.findTransportCard();

            if (transportCard != null) {

                String desFireId = transportCard.getDcId();

                if (this.hceLib.getBusinessService().getSendingReportStatus(desFireId) == 1) {
                    // Reuses the listener and session start of sendTransactionLogsReport but
                    // leaves the status at 1, since it is already set.
                    this.hceLib.getBusinessService().setInformTransactionHistoryListener(new TransactionLogListener(this));
                    this.hceCortexServiceImpl.startSession(desFireId);
                }
            }

        }

    }

    public void checkReplenishment() {
        hceCortexServiceImpl.checkReplenishment();
    }

    /**
     * Returns null on any exception, which includes a null hceLib on devices without HCE.
     */
    public DefaultCardsManager getDefaultCardsManager() {
        try {
            return hceLib.getBusinessService().getDefaultCardsManager();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public MakeDefaultListener getDefaultListener() {
        try {
            return hceLib.getBusinessService().getDefaultListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The listener is stored on the impl before the task starts, so the task can reach it there.
     * The purchase runs on a new thread and this call returns at once.
     */
    public void getTicket(TicketOperationListener ticketOperationListener) {
        hceCortexServiceImpl.replenishmentListener = ticketOperationListener;
        new Thread(new BuyTokenTask(hceCortexServiceImpl, ticketOperationListener)).start();
    }

    /**
     * Any exception, such as a null transport card, yields 0, which callers cannot tell apart from
     * a card with no payments left.
     */
    public int getTicketCount() {
        try {
            return hceCortexServiceImpl.findTransportCard().numberPaymentsLeft();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getVersion() {
        // The library version is appended only when hceLib exists, so devices without HCE get the
        // wrapper version alone.
        return "HceCortex: " + "1.2.9" + (hceLib != null ? " - HceLib: " + hceLib.getBusinessService().getVersion() : "");
    }


    /**
     * @param userTCKN user identifier
     * @param listener initialisation Listener
     */
    public void initialize(String userTCKN, final InitializationListener listener) {

        if (hceLib == null) // application not supporting HCE
        {
            // Without HCE, a known user gets onMPAReady straight away on the calling thread. An
            // unknown user is handled by MpaInitTask on a new thread.
            if (dataBase.containsUser(userTCKN))
                listener.onMPAReady();
            else {
                new Thread(new MpaInitTask(hceCortexServiceImpl, userTCKN, listener)).start();
            }
            return;
        }

        // With HCE, the library initialises the MPA, and MpaInitListener maps its callbacks using
        // the local user lookup.
        hceLib.getBusinessService().initializeMPA(new MpaInitListener(this, userTCKN, listener));

    }

    public boolean isRootedDevice() {
        if (hceLib != null) {
            return hceLib.getBusinessService().checkRootDetection();
        }
        return false;
    }

    /**
     * Mirrors getTicket, but the listener is stored as suspendListener and the refund task runs on
     * a new thread.
     */
    public void refundTicket(TicketOperationListener ticketOperationListener) {
        hceCortexServiceImpl.suspendListener = ticketOperationListener;
        new Thread(new RefundTokenTask(hceCortexServiceImpl, ticketOperationListener)).start();
    }

    /**
     * @param userTCKN                    user identifier
     * @param walletActivationListener activation listener
     */
    public void register(String userTCKN, WalletActivationListener walletActivationListener) {
        hceCortexServiceImpl.register(userTCKN, walletActivationListener);
    }

    public void stopContactless() {

        if (this.hceLib != null) {
            // Does nothing when no card has been made current, for example before any activate
            // call.
            if (this.hceLib.getBusinessService().getCurrentCard() != null)
                this.hceLib.getBusinessService().getCurrentCard().stopContactLess();
        }

    }

    /**
     * Clears the local database; then, if the HCE library is present, wipes the wallet, first opening a
     * session for the transport card when there is one.
     * @param wipeWalletListener wipe wallet listener
     */
    public void wipeWallet(WipeWalletListener wipeWalletListener) {
        // A failed database wipe reports onError and leaves the library untouched. After a
        // successful wipe without HCE, onSuccess is called synchronously. With HCE, the wipe
        // finishes asynchronously through the callbacks or the impl's wipeWallet.
        if (hceCortexServiceImpl.dataBase.wipe() == WipeWalletResult.OK) {
            if (hceCortexServiceImpl.hceLib != null) {
                CBPCard transportCard = hceCortexServiceImpl.findTransportCard();
                if (transportCard != null) {
                    hceCortexServiceImpl.hceLib.getBusinessService()
                            .setInformTransactionHistoryListener(new WipeWalletCallback(hceCortexServiceImpl, wipeWalletListener));
                    // The session asks to inform the remaining key count for the transport card.
                    // The two callback objects share the same impl and listener to report the
                    // outcome.
                    hceCortexServiceImpl.hceLib.getBusinessService()
                            .startNewSession(SessionParams.INFORM_REMAINING_KEY_COUNT, transportCard.getDcId(), new WipeWalletSessionCallback(hceCortexServiceImpl, wipeWalletListener));
                    return;
                }
                hceCortexServiceImpl.wipeWallet(wipeWalletListener);
                return;
            }
            wipeWalletListener.onSuccess();
            return;
        }
        wipeWalletListener.onError();
    }
}
