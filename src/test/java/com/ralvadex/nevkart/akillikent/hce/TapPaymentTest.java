package com.ralvadex.nevkart.akillikent.hce;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.cardemulation.HostApduService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cmsstandin.StandInServer;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mcbp.core.HCExpertBusinessServices;
import com.beldevex.mastercard.mcbp.userinterface.UIMCBPHelper;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;
import com.sybelix.core.card.CardholderValidator;
import com.sybelix.lde.TransactionLog;
import com.sybelix.userinterface.DisplayTransactionInfo;
import pelriren.hcecortex.HceCortexServices;
import pelriren.hcecortex.userInterface.TransactionListener;

/** Issue 11: paying by tapping the phone on a POS terminal, transport card (Mastercard) and shopping card (Visa). */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class TapPaymentTest implements TransactionListener {

    private static final String PPSE = "325041592E5359532E4444463031";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static StandInServer server;

    /** What the app's TransactionListener (this test) was told, in order. */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    @Test
    public void transportCardPaysOnceAndReportsToTheCms() throws Exception {
        HceCortexServices services = registered("11000000011");
        int tickets = services.getTicketCount();
        services.activateTransportCard(this);
        String dcId = business().getCurrentCard().getDcId();
        AppHceService hce = Robolectric.buildService(AppHceService.class).create().get();

        String tap = pay(hce, dcId, false);
        assertEquals(asList("ready", "completed COMPLETED TRY2.50"), events);
        assertEquals(tickets - 1, services.getTicketCount());
        assertNull(hce.processCommandApdu(apdu("00A40400", PPSE), null));   // a second tap on the spent card: no answer
        hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertEquals(2, events.size());

        TransactionLog log = (TransactionLog) business().getTransactionLogs(dcId).get(0);
        assertEquals("TRY2.50", UIMCBPHelper.getLogInfo(log).getDisplayableAmount());
        StandInServer.Wallet wallet = server.wallet(business().getWalletId());
        awaitReport(wallet, dcId, 1);
        JSONObject sent = wallet.logs.get(0);
        assertEquals(tap, sent.getString("atc") + sent.getString("applicationCryptogram"));
        assertEquals(134, wallet.lastFunctionType);

        services.activateTransportCard(this);                              // the same tap again: next key, next ATC
        String again = pay(hce, dcId, false);
        assertEquals(Integer.parseInt(tap.substring(0, 4), 16) + 1, Integer.parseInt(again.substring(0, 4), 16));
        assertEquals(tickets - 2, services.getTicketCount());
        awaitReport(wallet, dcId, 2);

        business().setSendingReportStatus(dcId, 1);                        // a report left pending
        wallet.lastFunctionType = 0;
        services.checkPendingRequest();
        awaitReport(wallet, dcId, 2);
        assertEquals(134, wallet.lastFunctionType);
    }

    @Test
    public void shoppingCardPaysByQvsdc() throws Exception {
        HceCortexServices services = registered("11000000012");
        services.activateShoppingCard(this);
        String dcId = business().getCurrentCard().getDcId();
        AppHceService hce = Robolectric.buildService(AppHceService.class).create().get();

        String tap = pay(hce, dcId, false);
        assertEquals("0001", tap.substring(0, 4));
        assertEquals(asList("ready", "completed COMPLETED TRY2.50"), events);
        hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        TransactionLog log = (TransactionLog) business().getTransactionLogs(dcId).get(0);
        assertEquals("TRY2.50", UIMCBPHelper.getLogInfo(log).getDisplayableAmount());
        assertEquals(tap, log.getATC().getHexString() + log.getCryptogram().getHexString());

        services.activateShoppingCard(this);                               // the same tap again: the next ATC
        assertEquals("0002", pay(hce, dcId, false).substring(0, 4));
    }

    @Test
    public void magStripeAndMsdTaps() throws Exception {
        HceCortexServices services = registered("11000000014");
        int tickets = services.getTicketCount();
        AppHceService hce = null;
        for (boolean visa : new boolean[] {false, true}) {                 // transport: CCC; shopping: MSD-only TTQ
            events.clear();
            if (visa) {
                services.activateShoppingCard(this);
            } else {
                services.activateTransportCard(this);
            }
            String dcId = business().getCurrentCard().getDcId();
            hce = hce != null ? hce : Robolectric.buildService(AppHceService.class).create().get();
            String tap = pay(hce, dcId, true);                             // checksum / AC checked against the CMS keys
            assertEquals("0001", tap.substring(0, 4));
            assertEquals(asList("ready", "completed COMPLETED " + (visa ? "TRY2.50" : "0.00")), events);   // CCC: none
            assertEquals(tickets - 1, services.getTicketCount());          // the transport card's key was spent
            hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
            TransactionLog log = (TransactionLog) business().getTransactionLogs(dcId).get(0);
            assertEquals(2, log.getCryptogramFormat());                    // logged as CVC3 / MSD, not as an AC
            assertEquals(tap, log.getATC().getHexString() + log.getCryptogram().getHexString());
        }
    }

    @Test
    public void linkLossStopAndNoKeysAbort() throws Exception {
        HceCortexServices services = registered("11000000013");
        int tickets = services.getTicketCount();
        AppHceService hce = null;
        for (int run = 0; run < 4; run++) {                                // transport, shopping × link loss, stop
            events.clear();
            if (run < 2) {
                services.activateTransportCard(this);
            } else {
                services.activateShoppingCard(this);
            }
            hce = hce != null ? hce : Robolectric.buildService(AppHceService.class).create().get();   // at the 1st tap
            if (run % 2 == 0) {
                assertEquals("9000", sw(hce.processCommandApdu(apdu("00A40400", PPSE), null)));
                hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);   // the phone leaves the field
            } else {
                services.stopContactless();                                // the app ends the armed card
            }
            assertEquals(asList("ready", run < 2 ? "abort CANCELLED " : "abort FAILED "), events);
        }
        assertEquals(tickets, services.getTicketCount());                  // no key spent

        StandInServer.Wallet wallet = server.wallet(business().getWalletId());
        for (int i = 0; i < 20 && services.getTicketCount() > 0; i++) {    // the transport card's keys run out
            services.activateTransportCard(this);
            pay(hce, business().getCurrentCard().getDcId(), false);
            hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
            awaitReport(wallet, business().getCurrentCard().getDcId(), i + 3);   // the 2 aborts' logs go too
        }
        events.clear();
        services.activateTransportCard(this);                              // no key: not ready, the tap is refused
        assertEquals("6985", sw(hce.processCommandApdu(apdu("00A40400", PPSE), null)));
        hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertEquals(asList("abort CANCELLED "), events);
    }

    private HceCortexServices registered(String user) throws Exception {
        assertTrue(TestEnv.register(user));
        return TestEnv.services();
    }

    private static HCExpertBusinessServices business() {
        return TestEnv.hce().getHceCortexApp().getHceLib().getBusinessService();
    }

    public void onContactLessReady() {
        events.add("ready");
    }

    public void onTransactionAbort(DisplayTransactionInfo info) {
        events.add("abort " + info.getStatus() + " " + info.getDisplayableAmount());
    }

    public void onTransactionCompleted(DisplayTransactionInfo info) {
        events.add("completed " + info.getStatus() + " " + info.getDisplayableAmount());
    }

    /** Waits (bounded) until the CMS holds this many logs and the card's sending-report status is cleared. */
    private static void awaitReport(StandInServer.Wallet wallet, String dcId, int logs) throws InterruptedException {
        for (int i = 0; i < 200 && (wallet.logs.size() < logs || business().getSendingReportStatus(dcId) != 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(logs, wallet.logs.size());
        assertEquals(0, business().getSendingReportStatus(dcId));
    }

    /** The POS terminal's part of one payment (2.50 TRY; qVSDC/M-Chip, or with magStripe an MSD-only TTQ (Visa) or a
     *  COMPUTE CRYPTOGRAPHIC CHECKSUM (Mastercard)), its cryptogram checked; ATC ‖ AC (hex). */
    private static String pay(AppHceService hce, String dcId, boolean magStripe) {
        Map<Integer, String> terminal = Map.of(0x9F66, magStripe ? "80000000" : "36000000", 0x9F7E, "01",
                0x9F02, "000000000250", 0x9F03, "000000000000", 0x9F1A, "0792", 0x95, "0000000000", 0x5F2A, "0949",
                0x9A, "250314", 0x9C, "00", 0x9F37, "11223344");
        byte[] aid = tag(send(hce, apdu("00A40400", PPSE)), 0x4F);
        byte[] pdolData = dol(tag(send(hce, apdu("00A40400", HEX.formatHex(aid))), 0x9F38), terminal);
        byte[] gpo = send(hce, apdu("80A80000", String.format("83%02X", pdolData.length) + HEX.formatHex(pdolData)));
        byte[] afl = tag(gpo, 0x94), cdol = null, answer = gpo;
        for (int i = 0; i < afl.length; i += 4) {
            for (int rec = afl[i + 1]; rec <= afl[i + 2]; rec++) {
                byte[] r = send(hce, apdu(String.format("00B2%02X%02X", rec, afl[i] | 4), ""));
                cdol = tag(r, 0x8C) != null ? tag(r, 0x8C) : cdol;
            }
        }
        if (magStripe && tag(gpo, 0x9F26) == null) {                       // Mastercard mag-stripe: CVC3s of UN ‖ ATC
            byte[] cc = send(hce, apdu("802A8E80", "11223344"));
            String atc = HEX.formatHex(tag(cc, 0x9F36));
            byte[] m = server.cryptogram(dcId, Integer.parseInt(atc, 16), HEX.parseHex("11223344" + atc), false);
            assertEquals(HEX.formatHex(m, 4, 8), HEX.formatHex(tag(cc, 0x9F60)) + HEX.formatHex(tag(cc, 0x9F61)));
            return atc + HEX.formatHex(m);
        }
        String data = "";
        if (tag(gpo, 0x9F26) == null) {                                    // Mastercard: GENERATE AC (ARQC)
            data = HEX.formatHex(dol(cdol, terminal));
            answer = send(hce, apdu("80AE8000", data));
        } else {                                                           // Visa qVSDC: the GPO carries the AC
            for (int t : new int[] {0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37}) {
                data += terminal.get(t);
            }
        }
        assertEquals((byte) 0x80, tag(answer, 0x9F27)[0]);                // ARQC
        String atc = HEX.formatHex(tag(answer, 0x9F36)), ac = HEX.formatHex(tag(answer, 0x9F26));
        data += HEX.formatHex(tag(gpo, 0x82)) + atc + (answer == gpo ? "" : HEX.formatHex(tag(answer, 0x9F10)));
        // MC: CDOL1 data ‖ AIP ‖ ATC ‖ IAD under the UMD key; Visa: PDOL values ‖ AIP ‖ ATC under the MD key
        byte[] issued = server.cryptogram(dcId, Integer.parseInt(atc, 16), HEX.parseHex(data), answer == gpo);
        assertArrayEquals(issued, tag(answer, 0x9F26));
        return atc + ac;
    }

    private static byte[] send(AppHceService hce, byte[] command) {
        byte[] r = hce.processCommandApdu(command, null);
        assertEquals("9000", sw(r));
        return Arrays.copyOf(r, r.length - 2);
    }

    private static byte[] apdu(String header, String data) {
        return HEX.parseHex(header + (data.isEmpty() ? "" : String.format("%02X", data.length() / 2) + data) + "00");
    }

    private static String sw(byte[] r) {
        return HEX.formatHex(r, r.length - 2, r.length);
    }

    /** The terminal's values for a data object list (zeros for what it does not know). */
    private static byte[] dol(byte[] dol, Map<Integer, String> terminal) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; dol != null && i < dol.length; ) {
            int t = (dol[i] & 0x1F) == 0x1F ? (dol[i++] & 0xFF) << 8 | dol[i++] & 0xFF : dol[i++] & 0xFF;
            int len = dol[i++];
            out.write(terminal.containsKey(t) ? HEX.parseHex(terminal.get(t)) : new byte[len], 0, len);
        }
        return out.toByteArray();
    }

    /** The value of a BER-TLV tag, searched through constructed tags; null if absent. */
    private static byte[] tag(byte[] d, int tag) {
        for (int i = 0; i < d.length; ) {
            boolean constructed = (d[i] & 0x20) != 0;
            int t = (d[i] & 0x1F) == 0x1F ? (d[i++] & 0xFF) << 8 | d[i++] & 0xFF : d[i++] & 0xFF;
            int len = (d[i] & 0xFF) == 0x81 ? d[++i] & 0xFF : d[i] & 0xFF;
            byte[] value = Arrays.copyOfRange(d, ++i, i += len);
            byte[] inner = t == tag ? value : constructed ? tag(value, tag) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void aCardAskingForThePinIsNotArmedWithAPinNobodyEntered() throws Exception {
        HceCortexServices services = registered("19000000021");
        for (CBPCard card : business().getCards()) {                       // as CardQuery builds a "PIN" profile's card
            card.setCHValidator(new CardholderValidator[] {new CardholderValidator("PIN")});
        }
        AppHceService hce = null;
        for (boolean visa : new boolean[] {false, true}) {
            events.clear();
            if (visa) {
                services.activateShoppingCard(this);
            } else {
                services.activateTransportCard(this);
            }
            hce = hce != null ? hce : Robolectric.buildService(AppHceService.class).create().get();
            assertEquals("6985", sw(hce.processCommandApdu(apdu("00A40400", PPSE), null)));   // the tap is refused
            assertTrue(events.isEmpty());                                  // never ready to pay
            hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        }
    }
}
