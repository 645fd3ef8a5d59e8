package com.beldevex.mastercard.mcbp.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cmsstandin.StandInServer;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.HCExpertApplication;
import com.beldevex.mastercard.mcbp.userinterface.MakeDefaultListener;
import com.ralvadex.nevkart.akillikent.MainActivity;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;
import com.sybelix.mobile_api.bytes.BufferFactory;

/** The helper a payment service uses when it does not extend AndroidHCEService: init, a tap, deactivation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class AndroidHCEServiceHelperTest {

    private static final String PPSE = "00A404000E325041592E5359532E444446303100";
    // amount 10.00 | other 0 | country 0792 | TVR | currency 0949 | 2025-01-01 | purchase | UN
    private static final String CDOL1 = "000000001000" + "000000000000" + "0792" + "0000000000" + "0949" + "250101" + "00"
            + "12345678";

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    /** initialize answers once the first card is provisioned (threshold 1): wait until both cards have live keys. */
    private static byte[] hex(String s) {
        return BufferFactory.instance.fromHex(s).getBytes();
    }

    private static String sw(byte[] response) {
        return String.format("%02X%02X", response[response.length - 2], response[response.length - 1]);
    }

    @Test
    public void initTapAndDeactivationPayWithTheDefaultCard() throws Exception {
        assertTrue(TestEnv.register("10000000144"));
        Application ctx = RuntimeEnvironment.getApplication();
        HCExpertApplication app = TestEnv.hce().getHceCortexApp().getHceLib();
        CBPCard transport = null;
        for (CBPCard card : app.getBusinessService().getCards()) {
            if (card.getMaskedPan().startsWith("5454")) {
                transport = card;
            }
        }
        TestEnv.services().getDefaultCardsManager().setAsDefaultContactless(transport, false, new MakeDefaultListener() {
            public void onSuccess() {
            }

            public void onAbort() {
            }
        });
        int left = transport.numberPaymentsLeft();

        AndroidHCEServiceHelper helper = new AndroidHCEServiceHelper();
        helper.init(app, MainActivity.class, true, false, ctx);
        assertEquals("9000", sw(helper.processApdu(hex(PPSE))));
        assertEquals("9000", sw(helper.processApdu(hex("00A4040007A000000004101000"))));
        byte[] gpo = helper.processApdu(hex("80A800000383010000"));
        assertEquals("9000", sw(gpo));
        byte[] ac = helper.processApdu(hex("80AE80001D" + CDOL1 + "00"));
        assertEquals("9000", sw(ac));
        assertEquals((byte) 0x80, ac[5]); // 77 L 9F27 01 CID(ARQC) 9F36 02 ATC 9F26 08 AC 9F10 Li IAD
        int atc = ((ac[9] & 0xFF) << 8) | (ac[10] & 0xFF);
        byte[] iad = Arrays.copyOfRange(ac, 25, ac.length - 2);
        byte[] data = hex(CDOL1 + String.format("%02X%02X%04X", gpo[4], gpo[5], atc) + BufferFactory.instance
                .wrap(iad, iad.length).getHexString());
        assertArrayEquals(server.cryptogram(transport.getDcId(), atc, data, false), Arrays.copyOfRange(ac, 14, 22));
        assertEquals(left - 1, transport.numberPaymentsLeft());
        Intent shown = shadowOf(ctx).getNextStartedActivity();
        assertEquals("success", shown.getStringExtra(AndroidHCEService.PARAM_RESULT));
        assertEquals(transport.getDcId(), shown.getStringExtra(AndroidHCEService.PARAM_CURRENT));

        // the card is spent for this tap until the field is lost; then the next tap arms the next key
        assertEquals("6985", sw(helper.processApdu(hex(PPSE))));
        helper.onDeactivated(AndroidHCEServiceHelper.DEACTIVATION_LINK_LOSS);
        assertEquals("9000", sw(helper.processApdu(hex(PPSE))));
    }

    /** A payment service of its own on AndroidHCEService, no PIN step: the result screen comes to the top of its task. */
    @Test
    public void serviceStartsTheResultScreenOnTopOfItsTask() throws Exception {
        assertTrue(TestEnv.register("19000000020"));
        HCExpertApplication app = TestEnv.hce().getHceCortexApp().getHceLib();
        for (CBPCard card : app.getBusinessService().getCards()) {
            if (card.getMaskedPan().startsWith("5454")) {
                app.getBusinessService().setCurrentCard(card);
            }
        }
        AndroidHCEService service = Robolectric.buildService(PayService.class).create().get();
        for (String command : new String[] {PPSE, "00A4040007A000000004101000", "80A800000383010000", "80AE80001D" + CDOL1 + "00"}) {
            assertEquals("9000", sw(service.processCommandApdu(hex(command), null)));
        }
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("success", shown.getStringExtra(AndroidHCEService.PARAM_RESULT));
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                shown.getFlags());
    }

    public static class PayService extends AndroidHCEService {
        public HCExpertApplication setApplication() {
            return TestEnv.hce().getHceCortexApp().getHceLib();
        }

        public boolean disableTapAndPay() {
            return false;
        }

        public boolean withoutPIN() {
            return true;
        }

        public Class setSecondTapActivity() {
            return MainActivity.class;
        }
    }
}
