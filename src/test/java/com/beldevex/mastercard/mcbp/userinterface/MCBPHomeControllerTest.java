package com.beldevex.mastercard.mcbp.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cmsstandin.StandInServer;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mcbp.core.HCExpertBusinessServices;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;

/** The home screen's state from the wallet's cards: none, one, several. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class MCBPHomeControllerTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    /** initialize answers once the first card is provisioned (threshold 1): wait until both cards have live keys. */
    @Test
    public void refreshStateShowsNoCardThenSeveralCardsThenTheSingleCardLeft() throws Exception {
        HCExpertBusinessServices business = TestEnv.hce().getHceCortexApp().getHceLib().getBusinessService();
        Home home = new Home();
        MCBPHomeController.refreshState(business, home);
        assertEquals("empty", home.shown);

        assertTrue(TestEnv.register("10000000143"));
        MCBPHomeController.refreshState(business, home);
        assertEquals("multi", home.shown);

        CBPCard[] cards = business.getCards();
        business.processHCENotificationMessage(
                server.push(business.getWalletId(), StandInServer.Command.DELETE, cards[1].getDcId()));
        for (int i = 0; i < 300 && business.getCards().length > 1; i++) {
            Thread.sleep(100);
        }
        MCBPHomeController.refreshState(business, home);
        assertEquals("single", home.shown);
        assertSame(cards[0], home.card);
    }

    private static final class Home implements MCBPHome {
        String shown;
        CBPCard card;

        @Override
        public void showEmptyCards() {
            shown = "empty";
        }

        @Override
        public void showMultiCards() {
            shown = "multi";
        }

        @Override
        public void showSingleCard(CBPCard card) {
            shown = "single";
            this.card = card;
        }
    }
}
