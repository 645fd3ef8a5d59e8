package pelriren.hcecortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.cardemulation.HostApduService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cardsession.ContactlessCard;
import cmsstandin.StandInServer;
import com.beldevex.hcelib.CBPCard;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;
import com.ralvadex.nevkart.akillikent.hce.AppHceService;
import com.ralvadex.nevkart.akillikent.hce.SimpleCallback;
import com.sybelix.mobile_api.bytes.BufferFactory;
import com.sybelix.userinterface.DisplayTransactionInfo;
import pelriren.hcecortex.userInterface.TicketOperationListener;
import pelriren.hcecortex.userInterface.TransactionListener;
import pelriren.hcecortex.utils.HceCortexUtils;

/** Buying, refunding and replenishing the wallet's keys against the stand-in, through HceCortexServices. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class TicketTest {

    private static final String SELECT_PPSE = "00A404000E325041592E5359532E444446303100";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    @Test
    public void buyingATicketAddsTheIssuedKeysAndARefusalReachesTheListener() throws Exception {
        HceCortexServices s = register("t12-buy");
        StandInServer.Card card = serverCard(s, s.hceCortexServiceImpl.findTransportCard());
        int before = s.getTicketCount();

        assertEquals("ok", ticket(s::getTicket));
        assertEquals(before + 5, s.getTicketCount());
        assertEquals(before + 5, card.liveKeys());

        HceCortexUtils.setLastToken("nobody");   // the backend knows no user by these credentials
        assertEquals("WALLET_NOT_FOUND|No registered wallet for this user||404", ticket(s::getTicket));
        assertEquals(before + 5, s.getTicketCount());
    }

    @Test
    public void refundingTheTicketsSuspendsTheTransportCard() throws Exception {
        HceCortexServices s = register("t12-refund");
        StandInServer.Card card = serverCard(s, s.hceCortexServiceImpl.findTransportCard());
        int left = s.getTicketCount();
        assertTrue(left > 0);

        assertEquals("ok", ticket(s::refundTicket));
        assertEquals(left, card.refunded);            // the remaining key count the task sent
        assertEquals("SUSPENDED", card.state);
        assertTrue(s.hceCortexServiceImpl.findTransportCard().isSuspend());
        assertEquals(0, s.getTicketCount());

        CountDownLatch aborted = new CountDownLatch(1);   // a tap on the refunded card: refused, then aborted
        s.activateTransportCard(new TransactionListener() {
            public void onContactLessReady() {
            }

            public void onTransactionAbort(DisplayTransactionInfo info) {
                aborted.countDown();
            }

            public void onTransactionCompleted(DisplayTransactionInfo info) {
            }
        });
        AppHceService hce = Robolectric.buildService(AppHceService.class).create().get();
        byte[] answer = hce.processCommandApdu(BufferFactory.instance.fromHex(SELECT_PPSE).getBytes(), null);
        assertEquals("6985", BufferFactory.instance.wrap(answer, answer.length).getHexString());
        hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertTrue(aborted.await(10, TimeUnit.SECONDS));

        // nothing left to refund: the task sends 0 and the backend's refusal comes back
        assertEquals("NO_KEYS|No keys to refund||409", ticket(s::refundTicket));
    }

    @Test
    public void aLowShoppingCardIsReplenishedOncePerInterval() throws Exception {
        HceCortexServices s = register("t12-repl");
        ContactlessCard shop = (ContactlessCard) s.hceCortexServiceImpl.findShoppingCard();
        StandInServer.Card card = serverCard(s, shop);
        assertEquals(10, shop.numberPaymentsLeft());

        pay(shop, 7);
        assertEquals(3, shop.numberPaymentsLeft());
        s.checkReplenishment();                        // the last remote function was the provisioning: no check
        Thread.sleep(5100);                            // past the 5 s the service keeps between checks
        assertEquals(1, card.keys.size());
        s.checkReplenishment();                        // 128 → InitiateReplenish → pushed session → new key
        s.checkReplenishment();                        // within the interval: no second session
        for (int i = 0; i < 300 && (card.keys.size() < 2 || !card.keys.get(1).state.equals("LIVE")); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, card.keys.size());
        assertEquals("LIVE", card.keys.get(1).state);   // acknowledged: the wallet stored it
        assertEquals(10, shop.numberPaymentsLeft());

        pay(shop, 7);
        s.checkReplenishment();                        // low again, but within the interval
        Thread.sleep(1000);
        assertEquals(3, shop.numberPaymentsLeft());
        assertEquals(2, card.keys.size());
    }

    private static HceCortexServices register(String user) throws Exception {
        HceCortexUtils.setLastToken("token-" + user);  // the app's login; /createcards binds these to the wallet
        HceCortexUtils.setLastSessionID("session-" + user);
        assertTrue(TestEnv.register(user));
        return TestEnv.services();
    }

    private static StandInServer.Card serverCard(HceCortexServices s, CBPCard card) {
        return server.wallet(s.hceCortexServiceImpl.hceLib.getBusinessService().getWalletId()).card(card.getDcId());
    }

    /** What a Visa payment leaves on the card: the new ATC stored, then the payments left recomputed. */
    private static void pay(ContactlessCard card, int payments) {
        byte[] atc = card.store.getCardKeyBytes(card.getDcId()).getBytes();
        int next = ((atc[0] & 0xFF) << 8 | (atc[1] & 0xFF)) + payments;
        card.store.addCredentials(card.getDcId(), BufferFactory.instance.fromHex(String.format("%04X", next)));
        card.store.updateCardInteraction(BufferFactory.instance.fromHex(card.getDcId()));
    }

    /** Runs a ticket call; "ok", or the error as code|message|action|status. */
    private static String ticket(Consumer<TicketOperationListener> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        String[] result = {"no answer"};
        call.accept(new TicketOperationListener() {
            public void onSuccess() {
                result[0] = "ok";
                done.countDown();
            }

            public void onError(String code, String message, String action, int status) {
                result[0] = code + "|" + message + "|" + action + "|" + status;
                done.countDown();
            }
        });
        done.await(30, TimeUnit.SECONDS);
        return result[0];
    }
}
