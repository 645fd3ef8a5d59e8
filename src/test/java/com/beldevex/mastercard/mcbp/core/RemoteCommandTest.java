package com.beldevex.mastercard.mcbp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cmsstandin.StandInServer;
import cmsstandin.StandInServer.Card;
import cmsstandin.StandInServer.Command;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.CardUpdateResults;
import com.beldevex.mastercard.mcbp.remotemanagement.ActivationCallback;
import com.beldevex.mastercard.mcbp.userinterface.UIListener;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;
import com.sybelix.lde.LDEState;

/** The commands a CMS pushes into a registered wallet, delivered as the app receives them (processHCENotificationMessage). */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class RemoteCommandTest {

    private static StandInServer server;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private HCExpertBusinessServices bs;
    private StandInServer.Wallet wallet;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    @Test
    public void pushedCommandsChangeTheStoredCardsAndReachTheListeners() throws Exception {
        bs = TestEnv.hce().getHceCortexApp().getHceLib().getBusinessService();
        final UIListener app = bs.cms.uiListener;   // the app's own listener keeps its part; we record what it gets
        bs.registerListener(new UIListener() {
            public void onCardError(String code, String message) {
                app.onCardError(code, message);
                events.add("error " + code);
            }

            public void onCardUpdated(CardUpdateResults result) {
                try {
                    app.onCardUpdated(result);
                } finally {
                    events.add(result.name());
                }
            }
        });
        assertEquals(Boolean.TRUE, TestEnv.initialize("13000000201"));
        expect("PROVISION_CARD", "PROVISION_CARD");   // the app reports ready after the first card: wait for both
        wallet = server.wallet(bs.getWalletId());
        Card transport = serverCard("transport"), shopping = serverCard("shopping");
        bs.registerNotificationListener(new ActivationCallback() {
            public void onStatus(int functionType) {
                events.add("status " + functionType);
            }

            public void onStatusMessage(int functionType, String message) {
                events.add(functionType + " " + message);
            }
        });
        bs.registerUINotificationListener(message -> events.add("message " + message.trim()));
        bs.registerHCEServiceStopListener(() -> events.add("stopped"));

        // key-count query (101): the wallet answers with the transport card's keys left
        int keys = bs.cms.ldeContext.getKeyCount(transport.dcId);
        assertTrue(keys > 0);
        push(Command.KEY_COUNT, transport, "status 101");
        assertEquals(keys, transport.reportedKeyCount);

        // device info (32 in a 128 session): the registration's device fields, and the refresh flag is set
        bs.setReplenishmentFlag(false);
        push(Command.DEVICE_INFO, null, "status 128");
        assertNotNull(wallet.deviceInfo);

        // card image (25): saved under the file name the CMS gives, in the app's files
        push(Command.CARD_IMAGE, transport, "status 101");
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), transport.dcId + ".png").length() > 0);
        assertTrue(bs.getReplenishmentFlag());   // set by the 128 session right after its onStatus

        // suspend (106): keys wiped, card suspended
        push(Command.SUSPEND, transport, "status 106", "SUSPEND");
        assertTrue(localCard(transport).isSuspend());
        assertEquals(0, bs.cms.ldeContext.getKeyCount(transport.dcId));
        assertEquals("SUSPENDED", transport.state);

        // resume (105): new keys, card active again
        push(Command.RESUME, transport, "status 105", "RESUME");
        assertFalse(localCard(transport).isSuspend());
        assertEquals(transport.liveKeys(), bs.cms.ldeContext.getKeyCount(transport.dcId));
        assertEquals("ACTIVE", transport.state);

        // delete (102): the card leaves the wallet
        push(Command.DELETE, shopping, "status 102", "DELETE_CARD");
        assertNull(localCard(shopping));
        assertNotNull(localCard(transport));
        assertEquals("DELETED", shopping.state);

        // a PIN request with no PinChangeListener registered: the session stops with this report
        push(Command.CHANGE_PIN, null, "121 Pin change listener is not registered!");
        assertNull(wallet.pin);

        // a notification message reaches the UINotificationListener; a $(wipe)$ one wipes the wallet
        deliver(server.notification(wallet.walletId, "Your card is ready"), "message Your card is ready");
        assertEquals(LDEState.INITIALIZED, bs.getLdeState());
        push(Command.WIPE, null, "stopped");
        assertEquals(LDEState.UNINITIALIZED, bs.getLdeState());
        assertNull(bs.ldeBusinessService.getCards());
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    private void push(Command command, Card card, String... expected) throws InterruptedException {
        deliver(server.push(wallet.walletId, command, card == null ? null : card.dcId), expected);
    }

    private void deliver(String payload, String... expected) throws InterruptedException {
        bs.processHCENotificationMessage(payload);
        expect(expected);
    }

    private void expect(String... expected) throws InterruptedException {
        for (String event : expected) {
            assertEquals(event, events.poll(20, TimeUnit.SECONDS));
        }
    }

    private Card serverCard(String role) {
        for (Card c : wallet.cards) {
            if (c.role.equals(role)) {
                return c;
            }
        }
        throw new AssertionError("no " + role + " card");
    }

    private CBPCard localCard(Card card) {
        for (CBPCard c : bs.ldeBusinessService.getCards()) {
            if (c.getDcId().equalsIgnoreCase(card.dcId)) {
                return c;
            }
        }
        return null;
    }
}
