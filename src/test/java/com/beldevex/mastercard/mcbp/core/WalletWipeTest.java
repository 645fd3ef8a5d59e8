package com.beldevex.mastercard.mcbp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.db.CortexDatabase;
import cmsstandin.StandInServer;
import cmsstandin.StandInServer.Card;
import com.beldevex.hcelib.CardUpdateResults;
import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;
import com.beldevex.mastercard.mcbp.userinterface.UIListener;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;
import com.ralvadex.nevkart.akillikent.hce.SimpleCallback;
import com.sybelix.lde.LDEState;
import pelriren.hcecortex.userInterface.WipeWalletListener;

/** Wiping the wallet (HceCortexServices.wipeWallet) and unregistering it (FunctionCode 111) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class WalletWipeTest {

    private static StandInServer server;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private HCExpertBusinessServices bs;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    @Before
    public void recordCardUpdates() {
        bs = TestEnv.hce().getHceCortexApp().getHceLib().getBusinessService();
        final UIListener app = bs.cms.uiListener;   // the app's own listener keeps its part; we record what it handled
        bs.registerListener(new UIListener() {
            public void onCardError(String code, String message) {
                app.onCardError(code, message);
                events.add("error " + code);
            }

            public void onCardUpdated(CardUpdateResults result) {
                app.onCardUpdated(result);
                events.add(result.name());
            }
        });
    }

    @Test
    public void wipeSendsTheTransportHistoryThenWipesAndAFailingWipeReportsAnError() throws Exception {
        String user = "13000000101";
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.Wallet wallet = register(user, TestEnv.initialize(user));
        Card transport = transport(wallet);
        int keys = bs.cms.ldeContext.getKeyCount(transport.dcId);
        assertTrue(new CortexDatabase(app).containsUser(user));

        // the user store cannot be written (its directory is gone, a file stands in its place): nothing is wiped
        File prefs = new File(app.getDataDir(), "shared_prefs");
        File moved = new File(app.getDataDir(), "shared_prefs.moved");
        assertTrue(prefs.renameTo(moved) && prefs.createNewFile());
        assertEquals("error", wipe());
        assertTrue(prefs.delete() && moved.renameTo(prefs));
        assertEquals(LDEState.INITIALIZED, bs.getLdeState());
        assertEquals(103, wallet.lastFunctionType);   // no session was opened at the CMS

        assertEquals("ok", wipe());
        assertEquals(134, wallet.lastFunctionType);   // the transport card's history went first, and was accepted
        assertEquals(keys, transport.reportedKeyCount);
        assertEquals(LDEState.UNINITIALIZED, bs.getLdeState());
        assertNull(bs.ldeBusinessService.getCards());
        assertFalse(new CortexDatabase(app).containsUser(user));

        assertEquals(Boolean.TRUE, TestEnv.initialize(user));   // registration again, not onMPAReady
        assertNotEquals(wallet.walletId, bs.getWalletId());
    }

    @Test
    public void registeringAgainUnregistersTheWalletAndWipesItWhateverTheCmsAnswers() throws Exception {
        String user = "13000000102";
        StandInServer.Wallet first = register(user, TestEnv.initialize(user));
        Card transport = transport(first);
        int keys = bs.cms.ldeContext.getKeyCount(transport.dcId);

        // the LDE is initialized: history (134), UnregisterWallet (111), local wipe, then a new registration
        StandInServer.Wallet second = register(user, registerAgain(user));
        assertEquals(keys, transport.reportedKeyCount);
        assertEquals(111, first.lastFunctionType);
        assertTrue(first.unregistered);
        assertNotEquals(first.walletId, second.walletId);
        assertTrue(second.active);

        // the CMS no longer knows the wallet and refuses 134 and 111: the wallet is wiped and registered anew all the same
        second.unregistered = true;
        StandInServer.Wallet third = register(user, registerAgain(user));
        assertNotEquals(second.walletId, third.walletId);
        assertTrue(third.active);
    }

    /** Checks the registration result, waits for both cards (the app reports ready after the first) and returns the wallet. */
    private StandInServer.Wallet register(String user, Boolean result) throws InterruptedException {
        assertEquals(Boolean.TRUE, result);
        assertEquals("PROVISION_CARD", events.poll(20, TimeUnit.SECONDS));
        assertEquals("PROVISION_CARD", events.poll(20, TimeUnit.SECONDS));
        StandInServer.Wallet wallet = server.wallet(bs.getWalletId());
        assertNotNull(wallet);
        assertEquals(user, wallet.registration.optString("UserId"));
        return wallet;
    }

    /** HceBusinessLogic.register as a screen calls it: the callback's result, or null. */
    private Boolean registerAgain(String user) throws InterruptedException {
        BlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
        TestEnv.hce().register(user, RuntimeEnvironment.getApplication(), new SimpleCallback() {
            @Override
            public void onDone(boolean isSuccess) {
                done.add(isSuccess);
            }
        });
        return done.poll(30, TimeUnit.SECONDS);
    }

    private String wipe() throws InterruptedException {
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        TestEnv.services().wipeWallet(new WipeWalletListener() {
            public void onSuccess() {
                done.add("ok");
            }

            public void onError() {
                done.add("error");
            }
        });
        return done.poll(20, TimeUnit.SECONDS);
    }

    private Card transport(StandInServer.Wallet wallet) {
        for (Card c : wallet.cards) {
            if (c.role.equals("transport")) {
                return c;
            }
        }
        throw new AssertionError("no transport card");
    }

    @Test
    public void deletingACardTheCmsDoesNotKnowReportsTheRefusal() throws Exception {
        register("13000000103", TestEnv.initialize("13000000103"));
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        bs.startNewSession(114, "0102030405060708090A0B0C0D0E0F1011", new SessionStarterListener() {
            public void onSuccess() {
                heard.add("started");
            }

            public void onError(RegisterResultStatus status, String message) {
                heard.add(status + " " + message);
            }
        });
        assertEquals("started", heard.poll(20, TimeUnit.SECONDS));
        assertEquals("ERROR_MCBP Unknown card 0102030405060708090A0B0C0D0E0F1011", heard.poll(20, TimeUnit.SECONDS));
    }
}
