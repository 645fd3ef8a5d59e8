package com.ralvadex.nevkart.akillikent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import cmsstandin.StandInServer;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mcbp.core.HCExpertBusinessServices;
import com.ralvadex.nevkart.akillikent.hce.HceBusinessLogic;
import com.ralvadex.nevkart.akillikent.hce.SimpleCallback;
import com.sybelix.lde.LDEState;
import pelriren.hcecortex.HceCortexServices;
import pelriren.hcecortex.userInterface.InitializationListener;
import pelriren.hcecortex.userInterface.WalletActivationListener;
import pelriren.hcecortex.utils.HceCortexUtils;

/** Initializing and registering the wallet (issue 10) as the app's screens do, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class RegisterWalletTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    @Test
    public void newDeviceRegistersAndTheNextStartIsReady() throws Exception {
        HceBusinessLogic hce = TestEnv.hce();
        int before = server.wallets().size();
        assertEquals(LDEState.UNINITIALIZED, lib(hce).getLdeState());

        // onRegistrationNeeded → RegisterWallet → activation (107) → /createcards → two provisioning sessions
        Events e = start(hce, "10000000146");
        assertEquals("[created, true, true]", e.take(3));   // threshold 1: onWalletActivated once per card
        assertTrue(hce.isWalletActivated());
        assertEquals(LDEState.INITIALIZED, lib(hce).getLdeState());
        assertEquals(before + 1, server.wallets().size());
        StandInServer.Wallet w = server.wallet(lib(hce).getWalletId());
        assertEquals("10000000146", w.registration.getString("UserId"));
        assertTrue(w.active);
        assertEquals(2, w.cards.size());

        // a new start of the app (KUApplication.onCreate) over the stored databases, the same user
        HceBusinessLogic again = new KUBusinessLogic(RuntimeEnvironment.getApplication()).getHceBusinessLogic();
        assertEquals("[true]", start(again, "10000000146").take(1));
        assertTrue(again.isWalletActivated() && !again.isRegistrationNeeded());
        assertEquals(before + 1, server.wallets().size());
        CBPCard[] cards = lib(again).getCards();
        assertEquals(2, cards.length);
        for (CBPCard card : cards) {
            StandInServer.Card issued = w.card(card.getDcId());
            assertEquals("ACTIVE", issued.state);
            assertEquals(issued.pan.substring(0, 4), card.getMaskedPan().substring(0, 4));
            assertTrue(card.getMaskedPan().endsWith(issued.pan.substring(issued.pan.length() - 4)));
            assertTrue(card.getMaskedPan().contains("*"));
            assertEquals(issued.liveKeys(), card.numberPaymentsLeft());
        }
        assertEquals(10, again.getHceCortexServices().getTicketCount());
    }

    @Test
    public void refusalsAndRetriesReachTheListener() throws Exception {
        HceCortexServices s = TestEnv.services();
        Events e = new Events();

        // the CMS refuses (ResponseCode not "0000"): its code, nothing stored
        server.refuseNextRegistration("2105", "Device not eligible");
        s.register("10000000147", e);
        assertEquals("[started, error 2105|Device not eligible||0]", e.take(2));
        // the CMS cannot be reached (a gateway answers 503): a network error
        server.refuseNextRegistration("9999", "CMS down", 503);
        s.register("10000000147", e);
        assertEquals("[started, network]", e.take(2));
        assertEquals(LDEState.UNINITIALIZED, lib(TestEnv.hce()).getLdeState());

        // a second register while one runs is told it is processing; the backend then refuses /createcards
        server.refuseNextCreateCards(409, "CARD_LIMIT", "Too many cards", "CALL_CENTER");
        Events first = new Events();
        s.register("10000000147", first);
        s.register("10000000147", e);
        assertEquals("[processing, error CARD_LIMIT|Too many cards|CALL_CENTER|409]", e.take(2));
        assertEquals("[started]", first.take(1));
        StandInServer.Wallet w1 = server.wallet(lib(TestEnv.hce()).getWalletId());
        assertTrue(w1.active && w1.cards.isEmpty());

        // the wallet is stored but no user: ERROR_ALREADY_INITIALIZED → no transport card → unregistered, registered again
        s.register("10000000147", e);
        assertEquals("[started, started, created, activated, activated]", e.take(5));
        assertTrue(w1.unregistered);
        StandInServer.Wallet w2 = server.wallet(lib(TestEnv.hce()).getWalletId());
        assertNotEquals(w1, w2);

        // another user on this phone: ERROR_ALREADY_INITIALIZED → history of the transport card sent → unregistered → registered
        assertEquals("[created, true, true]", start(TestEnv.hce(), "10000000148").take(3));
        assertTrue(w2.unregistered);
        for (StandInServer.Card c : w2.cards) {
            assertEquals(c.role.equals("transport") ? 10 : -1, c.reportedKeyCount);
        }
        StandInServer.Wallet w3 = server.wallet(lib(TestEnv.hce()).getWalletId());
        assertEquals("10000000148", w3.registration.getString("UserId"));
        assertTrue(w3.active);
    }

    @Test
    @Config(application = KUApplication.class)
    public void deviceWithoutHceRegistersTheCustomerOnly() throws Exception {
        HceCortexUtils.setLastToken("t10-token");
        HceCortexUtils.setLastSessionID("t10-session");
        assertNull(TestEnv.hce().getHceCortexApp().getHceLib());

        server.refuseNextCreateCards(503, "MAINTENANCE", "Try later", null);
        Events e = new Events();
        TestEnv.services().initialize("10000000149", e);
        assertEquals("[error MAINTENANCE|Try later||503]", e.take(1));

        // MpaInitTask → /createcards → the user is saved → onMPAReady
        int before = server.customers().size();
        assertEquals(Boolean.TRUE, TestEnv.initialize("10000000149"));
        assertTrue(TestEnv.hce().isWalletActivated());
        assertEquals("Bearer t10-token|t10-session", server.customers().get(before));

        // the next start: ready from the saved user, no request
        HceBusinessLogic again = new KUBusinessLogic(RuntimeEnvironment.getApplication()).getHceBusinessLogic();
        assertEquals("[true]", start(again, "10000000149").take(1));
        assertEquals(before + 1, server.customers().size());
    }

    private static HCExpertBusinessServices lib(HceBusinessLogic hce) {
        return hce.getHceCortexApp().getHceLib().getBusinessService();
    }

    /** initializeIfNot as the screens call it; "created" stands for onCreateHceFinished's onDone. */
    private static Events start(HceBusinessLogic hce, String userId) {
        final Events e = new Events();
        hce.initializeIfNot(userId, RuntimeEnvironment.getApplication(), new SimpleCallback() {
            @Override
            public void onDone(boolean isSuccess) {
                e.add(isSuccess);
            }

            @Override
            public void onDone(boolean isSuccess, SimpleCallback next) {
                e.add("created");
            }
        });
        return e;
    }

    /** What the listeners heard, in order. */
    private static final class Events implements WalletActivationListener, InitializationListener {
        private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        void add(Object event) {
            queue.add(event);
        }

        /** The next n events (waits up to 30 s for each), then checks nothing else came within a moment. */
        String take(int n) throws InterruptedException {
            StringBuilder s = new StringBuilder("[");
            for (int i = 0; i < n; i++) {
                Object event = queue.poll(30, TimeUnit.SECONDS);
                s.append(i > 0 ? ", " : "").append(event);
            }
            Object extra = queue.poll(300, TimeUnit.MILLISECONDS);
            return s.append(extra == null ? "]" : ", " + extra + "]").toString();
        }

        public void onWalletActivated() {
            add("activated");
        }

        public void onActivationStarted() {
            add("started");
        }

        public void onCreateHceFinished() {
            add("created");
        }

        public void onActivationError(String code, String message, String action, int httpStatus) {
            add("error " + code + "|" + message + "|" + action + "|" + httpStatus);
        }

        public void onActivationProcessing() {
            add("processing");
        }

        public void onNetWorkError() {
            add("network");
        }

        public void onRegistrationNeeded() {
            add("registration needed");
        }

        public void onError(String code, String message, String action, int httpStatus) {
            add("error " + code + "|" + message + "|" + action + "|" + httpStatus);
        }

        public void onMPAReady() {
            add("ready");
        }
    }

    @Test
    public void aWalletThatCannotBeStoredIsReportedAsAnActivationError() throws Exception {
        SQLiteDatabase lde = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("lde.db").getPath(), null, 0);
        lde.execSQL("CREATE TRIGGER full BEFORE INSERT ON environment_container BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        Events e = new Events();
        TestEnv.services().register("10000000150", e);
        assertEquals("[started, error 1|INTERNAL_ERROR||0]", e.take(2));
        assertEquals(LDEState.UNINITIALIZED, lib(TestEnv.hce()).getLdeState());
    }

    @Test
    public void aDeviceWithATurkishModelNameStoresItsFingerprint() throws Exception {
        ShadowBuild.setModel("Reeder P13 Mavi Çağ");
        HceBusinessLogic hce = new KUBusinessLogic(RuntimeEnvironment.getApplication()).getHceBusinessLogic();
        assertEquals("[created, true, true]", start(hce, "10000000151").take(3));
        SQLiteDatabase lde = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("lde.db").getPath(), null, 0);
        assertEquals(1, DatabaseUtils.queryNumEntries(lde, "device_fingerprint_list"));
    }
}
