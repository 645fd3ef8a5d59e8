package com.ralvadex.nevkart.akillikent.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.nfc.cardemulation.HostApduService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import com.beldevex.mastercard.mcbp.core.HCExpertBusinessServices;
import com.beldevex.mastercard.mcbp.userinterface.UIMCBPHelper;
import com.ralvadex.nevkart.akillikent.NfcPhone;
import com.ralvadex.nevkart.akillikent.TestEnv;
import com.sybelix.lde.TransactionLog;
import com.sybelix.userinterface.DisplayTransactionInfo;
import pelriren.hcecortex.HceCortexServices;
import pelriren.hcecortex.userInterface.TransactionListener;

/** Issue 11: paying by tapping the phone on a POS terminal, transport card (Mastercard) and shopping card (Visa). */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class TapPaymentTest {

    private static final String PPSE = "325041592E5359532E4444463031";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static StandInServer server;

    /** What the app's TransactionListener was told, in order. */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestEnv.server();
    }

    @Test
    public void transportCardPaysOnceAndReportsToTheCms() throws Exception {
        HceCortexServices services = registered("11000000011");
        int tickets = services.getTicketCount();
        services.activateTransportCard(recorder());
        String dcId = business().getCurrentCard().getDcId();
        AppHceService hce = Robolectric.buildService(AppHceService.class).create().get();

        Tap tap = tap(hce, "11223344");
        assertArrayEquals(server.cryptogram(dcId, tap.atc, tap.data, false), tap.ac);
        assertEquals(Arrays.asList("ready", "completed COMPLETED TRY2.50"), events);
        assertEquals(tickets - 1, services.getTicketCount());
        assertNull(hce.processCommandApdu(apdu("00A40400", PPSE), null));   // a second tap on the spent card: no answer
        hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertEquals(2, events.size());

        TransactionLog log = (TransactionLog) business().getTransactionLogs(dcId).get(0);
        assertEquals("TRY2.50", UIMCBPHelper.getLogInfo(log).getDisplayableAmount());
        StandInServer.Wallet wallet = server.wallet(business().getWalletId());
        awaitReport(wallet, dcId, 1);
        JSONObject sent = wallet.logs.get(0);
        assertEquals(tap.atc, Integer.parseInt(sent.getString("atc"), 16));
        assertEquals(HEX.formatHex(tap.ac), sent.getString("applicationCryptogram"));
        assertEquals(134, wallet.lastFunctionType);

        services.activateTransportCard(recorder());                        // the same tap again: next key, next ATC
        Tap again = tap(hce, "11223344");
        assertEquals(tap.atc + 1, again.atc);
        assertFalse(Arrays.equals(tap.ac, again.ac));
        assertArrayEquals(server.cryptogram(dcId, again.atc, again.data, false), again.ac);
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
        services.activateShoppingCard(recorder());
        String dcId = business().getCurrentCard().getDcId();
        AppHceService hce = Robolectric.buildService(AppHceService.class).create().get();

        Tap tap = tap(hce, "55667788");
        assertEquals(1, tap.atc);
        assertArrayEquals(server.cryptogram(dcId, tap.atc, tap.data, true), tap.ac);
        assertEquals(Arrays.asList("ready", "completed COMPLETED TRY2.50"), events);
        hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        TransactionLog log = (TransactionLog) business().getTransactionLogs(dcId).get(0);
        assertEquals("TRY2.50", UIMCBPHelper.getLogInfo(log).getDisplayableAmount());
        assertEquals(tap.atc, Integer.parseInt(log.getATC().getHexString(), 16));

        services.activateShoppingCard(recorder());
        Tap again = tap(hce, "55667788");
        assertEquals(2, again.atc);
        assertArrayEquals(server.cryptogram(dcId, again.atc, again.data, true), again.ac);
    }

    @Test
    public void linkLossStopAndNoKeysAbort() throws Exception {
        HceCortexServices services = registered("11000000013");
        int tickets = services.getTicketCount();
        AppHceService hce = null;
        for (int run = 0; run < 4; run++) {                                // transport, shopping × link loss, stop
            events.clear();
            if (run < 2) {
                services.activateTransportCard(recorder());
            } else {
                services.activateShoppingCard(recorder());
            }
            hce = hce != null ? hce : Robolectric.buildService(AppHceService.class).create().get();   // at the 1st tap
            if (run % 2 == 0) {
                assertEquals("9000", sw(hce.processCommandApdu(apdu("00A40400", PPSE), null)));
                hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);   // the phone leaves the field
            } else {
                services.stopContactless();                                // the app ends the armed card
            }
            assertEquals(2, events.size());
            assertEquals("ready", events.get(0));
            assertEquals(run < 2 ? "abort CANCELLED " : "abort FAILED ", events.get(1));
        }
        assertEquals(tickets, services.getTicketCount());                  // no key spent

        for (int i = 0; i < 20 && services.getTicketCount() > 0; i++) {    // the transport card's keys run out
            services.activateTransportCard(recorder());
            tap(hce, "01020304");
            hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        }
        events.clear();
        services.activateTransportCard(recorder());                        // no key: not ready, the tap is refused
        assertEquals("6985", sw(hce.processCommandApdu(apdu("00A40400", PPSE), null)));
        hce.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertEquals(Arrays.asList("abort CANCELLED "), events);
    }

    // ---------------------------------------------------------------- the app and the terminal

    private HceCortexServices registered(String user) throws Exception {
        assertEquals(Boolean.TRUE, TestEnv.initialize(user));
        // the app calls the wallet ready once its first card is in (threshold 1): wait for both cards' keys
        StandInServer.Wallet w = server.wallet(business().getWalletId());
        for (int i = 0; i < 200 && (w.cards.size() < 2 || w.cards.get(0).liveKeys() * w.cards.get(1).liveKeys() == 0);
                i++) {
            Thread.sleep(50);
        }
        return TestEnv.services();
    }

    private static HCExpertBusinessServices business() {
        return TestEnv.hce().getHceCortexApp().getHceLib().getBusinessService();
    }

    private TransactionListener recorder() {
        return new TransactionListener() {
            public void onContactLessReady() {
                events.add("ready");
            }

            public void onTransactionAbort(DisplayTransactionInfo info) {
                events.add("abort " + info.getStatus() + " " + info.getDisplayableAmount());
            }

            public void onTransactionCompleted(DisplayTransactionInfo info) {
                events.add("completed " + info.getStatus() + " " + info.getDisplayableAmount());
            }
        };
    }

    /** Waits (bounded) until the CMS holds this many logs and the card's sending-report status is cleared. */
    private static void awaitReport(StandInServer.Wallet wallet, String dcId, int logs) throws InterruptedException {
        for (int i = 0; i < 200 && (wallet.logs.size() < logs || business().getSendingReportStatus(dcId) != 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(logs, wallet.logs.size());
        assertEquals(0, business().getSendingReportStatus(dcId));
    }

    private static final class Tap {
        int atc;
        byte[] ac, data;    // the cryptogram and what the stand-in recomputes it over
    }

    /** The POS terminal's part of one payment (2.50 TRY; a qVSDC terminal). */
    private static Tap tap(AppHceService hce, String un) {
        Map<Integer, String> terminal = new HashMap<>(Map.of(0x9F66, "36000000", 0x9F7E, "01", 0x9F02, "000000000250",
                0x9F03, "000000000000", 0x9F1A, "0792", 0x95, "0000000000", 0x5F2A, "0949", 0x9A, "250314", 0x9C, "00"));
        terminal.put(0x9F37, un);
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
        Tap tap = new Tap();
        tap.atc = Integer.parseInt(HEX.formatHex(tag(answer, 0x9F36)), 16);
        tap.ac = tag(answer, 0x9F26);
        data += HEX.formatHex(tag(gpo, 0x82)) + HEX.formatHex(tag(answer, 0x9F36));   // AIP, ATC
        tap.data = HEX.parseHex(data + (answer == gpo ? "" : HEX.formatHex(tag(answer, 0x9F10))));   // MC: + IAD
        return tap;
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
        return find(d, 0, d.length, tag);
    }

    private static byte[] find(byte[] d, int i, int to, int tag) {
        while (i < to) {
            boolean constructed = (d[i] & 0x20) != 0;
            int t = (d[i] & 0x1F) == 0x1F ? (d[i++] & 0xFF) << 8 | d[i++] & 0xFF : d[i++] & 0xFF;
            int len = d[i++] & 0xFF, n = len > 0x80 ? len & 0x7F : 0;
            for (len = n > 0 ? 0 : len; n-- > 0; ) {
                len = len << 8 | d[i++] & 0xFF;
            }
            byte[] inner = t == tag ? Arrays.copyOfRange(d, i, i + len) : constructed ? find(d, i, i + len, tag) : null;
            if (inner != null) {
                return inner;
            }
            i += len;
        }
        return null;
    }
}
