package com.ralvadex.nevkart.akillikent;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.ralvadex.nevkart.akillikent.hce.AppHceService;
import com.sybelix.userinterface.DisplayTransactionInfo;
import pelriren.hcecortex.userInterface.TransactionListener;

/**
 * The README's start example (run by name: mvn -q test -Dtest=StartExample). It plays the host only: Robolectric boots
 * the application from the manifest on a phone with NFC, the example calls the app's HceBusinessLogic as its screens
 * would, then plays a POS terminal against AppHceService and prints what came back. The stand-in CMS/backend runs
 * in-process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NfcPhone.class)
public class StartExample {

    private AppHceService service;

    @Test
    public void run() throws Exception {
        TestEnv.server();
        System.out.println("initializeIfNot / register: " + TestEnv.register("12345678901"));
        System.out.println("wallet activated: " + TestEnv.hce().isWalletActivated()
                + ", transport tickets: " + TestEnv.services().getTicketCount());

        TestEnv.services().activateTransportCard(new TransactionListener() {
            @Override
            public void onContactLessReady() {
                System.out.println("card: ready for a tap");
            }

            @Override
            public void onTransactionAbort(DisplayTransactionInfo info) {
                System.out.println("card: aborted, " + info.getStatus());
            }

            @Override
            public void onTransactionCompleted(DisplayTransactionInfo info) {
                System.out.println("card: " + info.getStatus() + ", amount " + info.getDisplayableAmount());
            }
        });

        service = Robolectric.buildService(AppHceService.class).create().get();
        byte[] ppse = tap("SELECT PPSE", "00A404000E325041592E5359532E444446303100");
        String aid = hex(ppse).replaceFirst(".*?4F(..)", "");
        aid = aid.substring(0, Integer.parseInt(hex(ppse).replaceFirst(".*?4F(..).*", "$1"), 16) * 2);
        tap("SELECT AID", "00A40400" + String.format("%02X", aid.length() / 2) + aid + "00");
        byte[] gpo = tap("GET PROCESSING OPTIONS", "80A8000003830100" + "00");
        String afl = hex(gpo).replaceFirst(".*?94(..)", "");
        afl = afl.substring(0, Integer.parseInt(hex(gpo).replaceFirst(".*?94(..).*", "$1"), 16) * 2);
        for (int i = 0; i < afl.length(); i += 8) {
            int sfi = Integer.parseInt(afl.substring(i, i + 2), 16) >> 3;
            for (int rec = Integer.parseInt(afl.substring(i + 2, i + 4), 16);
                 rec <= Integer.parseInt(afl.substring(i + 4, i + 6), 16); rec++) {
                tap("READ RECORD", String.format("00B2%02X%02X00", rec, (sfi << 3) | 4));
            }
        }
        // CDOL1: amount 1.50, other 0, country 0792, TVR 0, currency 0949 (TRY), date, type 00, unpredictable number
        tap("GENERATE AC", "80AE80001D" + "000000000150" + "000000000000" + "0792" + "0000000000" + "0949"
                + "261210" + "00" + "1A2B3C4D" + "00");
        service.onDeactivated(0);
        System.out.println("transport tickets after the tap: " + TestEnv.services().getTicketCount());
    }

    private byte[] tap(String name, String apdu) {
        byte[] answer = service.processCommandApdu(bytes(apdu), null);
        System.out.println("terminal " + name + ": " + apdu + "\n  card: " + (answer == null ? "(none)" : hex(answer)));
        return answer == null ? new byte[0] : answer;
    }

    private static byte[] bytes(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < hex.length(); i += 2) {
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
