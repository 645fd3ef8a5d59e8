package app.hce;

import app.db.CortexDatabase;
import app.net.HttpClientApi;

import pelriren.hcecortex.userInterface.CortexCMSConfiguration;
import pelriren.hcecortex.userInterface.TicketOperationListener;
import pelriren.hcecortex.userInterface.WalletActivationListener;
import pelriren.hcecortex.userInterface.WipeWalletListener;
import pelriren.hcecortex.utils.HceCortexUtils;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.HCExpertApplication;
import com.beldevex.hcelib.SessionParams;

import java.util.Calendar;

public final class HceCortexServiceImpl {
    private long lastCheckTime = 0;
    volatile long checkIntervalMs = 5000;
    int provisionedCardCount = 0;
    String pendingWalletId = "";
    boolean activating = false;

    final CortexCMSConfiguration cmsConfiguration;
    public CortexDatabase dataBase;
    public HCExpertApplication hceLib;
    final HttpClientApi httpClient;
    WalletActivationListener activationListener;
    public TicketOperationListener replenishmentListener;
    public TicketOperationListener suspendListener;

    public final void checkReplenishment() {
        long time = Calendar.getInstance().getTimeInMillis();
        if (this.hceLib.getBusinessService().getReplenishmentFlag()) {
            this.checkIntervalMs = 5000;
            this.hceLib.getBusinessService().setReplenishmentFlag(false);
        }
        // the check only runs when more than the interval has passed since the previous call
        if (time - lastCheckTime > checkIntervalMs) {
            new Thread(new ReplenishmentCheckTask(this)).start();
        }
        this.lastCheckTime = time;
    }

    public final synchronized void startSession(String dcId) {
        this.hceLib.getBusinessService().startNewSession(SessionParams.INFORM_REMAINING_KEY_COUNT, dcId, new NoOpSessionCallback(this));
    }

    public final CBPCard findShoppingCard() {
        CBPCard result = null;
        final CBPCard[] cards = this.hceLib.getBusinessService().getCards();
        if (cards == null) {
            return result;
        }
        for (CBPCard card : cards) {
            final String masked = card.getMaskedPan();
            for (String bin : HceCortexUtils.getShoppingCardBINs()) {
                if (masked.substring(0, 4).equalsIgnoreCase(bin.substring(0, 4))) {
                    return card;
                }
            }
        }
        return result;
    }

    public final CBPCard findTransportCard() {
        CBPCard result = null;
        final CBPCard[] cards = this.hceLib.getBusinessService().getCards();
        if (cards == null) {
            return result;
        }
        for (CBPCard card : cards) {
            final String masked = card.getMaskedPan();
            for (String bin : HceCortexUtils.getTransportCardBINs()) {
                if (masked.substring(0, 4).equalsIgnoreCase(bin.substring(0, 4))) {
                    return card;
                }
            }
        }
        return result;
    }

    final void authenticateWithLastSession() {
        httpClient.setCredentials(
                HceCortexUtils.getLastToken(), HceCortexUtils.getLastSessionID());
    }

    public final void register(String walletId, WalletActivationListener listener) {
        this.activationListener = listener;
        this.pendingWalletId = walletId;
        if (!this.activating) {
            this.activating = true;
            this.hceLib.getBusinessService().registerToCMS(walletId, "", "", new CmsActivationCallback(this, listener));
        } else {
            listener.onActivationProcessing();
        }
    }

    public HceCortexServiceImpl(HCExpertApplication hceLib, HttpClientApi client, CortexCMSConfiguration configuration, CortexDatabase database) {
        this.hceLib = hceLib;
        this.httpClient = client;
        this.cmsConfiguration = configuration;
        this.dataBase = database;
        if(this.hceLib != null){
            this.hceLib.getBusinessService().registerListener(new CardUpdateListener(this));
        }
    }

    public final void wipeWallet(WipeWalletListener listener) {
        hceLib.getBusinessService().wipeWallet(new WipeWalletUnregisterCallback(this, listener));
    }
}
