package com.beldevex.mastercard.mcbp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCardEmulation;

import cmsstandin.StandInServer;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mcbp.userinterface.MakeDefaultListener;
import com.ralvadex.nevkart.akillikent.KUBusinessLogic;
import com.ralvadex.nevkart.akillikent.MainActivity;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;
import com.ralvadex.nevkart.akillikent.hce.AppHceService;
import com.sybelix.core.DefaultCardsManager;

/** The default payment card and default payment app, through HceCortexServices.getDefaultCardsManager(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class DefaultCardsTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    /** initialize answers once the first card is provisioned (threshold 1): wait until both cards have live keys. */
    /** The app started again on the same device: a new HCE library over the stored LDE. */
    private static DefaultCardsManager restart() {
        return new KUBusinessLogic(RuntimeEnvironment.getApplication()).getHceBusinessLogic()
                .getHceCortexServices().getDefaultCardsManager();
    }

    @Test
    public void defaultCardsAreStoredAndReadBackAfterARestart() throws Exception {
        assertTrue(TestEnv.register("10000000141"));
        HCExpertBusinessServices business = TestEnv.hce().getHceCortexApp().getHceLib().getBusinessService();
        DefaultCardsManager defaults = TestEnv.services().getDefaultCardsManager();
        CBPCard[] cards = business.getCards();
        assertEquals(2, cards.length);
        assertNull(defaults.getContactlessDefault());
        assertNull(defaults.getRemoteDefault());

        Listener listener = new Listener();
        defaults.setAsDefaultContactless(cards[0], false, listener);
        assertTrue(defaults.setAsDefaultRemote(cards[1]));
        assertEquals(1, listener.successes);
        assertTrue(defaults.isDefaultContactless(cards[0]));
        assertFalse(defaults.isDefaultContactless(cards[1]));
        assertTrue(defaults.isDefaultRemote(cards[1]));
        assertFalse(defaults.isDefaultRemote(cards[0]));

        DefaultCardsManager restarted = restart();
        assertEquals(cards[0].getDcId(), restarted.getContactlessDefault().getDcId());
        assertEquals(cards[1].getDcId(), restarted.getRemoteDefault().getDcId());

        restarted.unsetAsDefaultContactless(restarted.getContactlessDefault(), listener);
        assertTrue(restarted.unsetAsDefaultRemote(restarted.getRemoteDefault()));
        assertEquals(2, listener.successes);
        DefaultCardsManager again = restart();
        assertNull(again.getContactlessDefault());
        assertNull(again.getRemoteDefault());
    }

    @Test
    public void setAppAsDefaultOpensTheDefaultActivityUntilTheAppIsTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, AppHceService.class);
        DefaultCardsManager defaults = TestEnv.services().getDefaultCardsManager();
        Listener listener = new Listener();
        assertFalse(defaults.isAppDefault());
        defaults.setAppAsDefault(listener);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("payment", opened.getStringExtra("category"));
        assertEquals(service, opened.getParcelableExtra("component"));
        assertEquals(0, listener.successes);
        assertSame(listener, TestEnv.services().getDefaultListener());

        ShadowCardEmulation.setDefaultServiceForCategory(service, "payment");
        assertTrue(defaults.isAppDefault());
        defaults.setAppAsDefault(listener);
        assertEquals(1, listener.successes);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static final class Listener implements MakeDefaultListener {
        int successes;

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onAbort() {
        }
    }
}
