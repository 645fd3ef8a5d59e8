package cmsstandin;

import cmsstandin.StandInServer.Card;
import cmsstandin.StandInServer.Key;
import cmsstandin.StandInServer.Refusal;
import cmsstandin.StandInServer.Wallet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One remote-management session, opened by a remote-session message (RNS, 60 bytes):
 * [10,14) date, [14,46) E(MkConf, stepCode[3] ‖ sessionCode[29]), [46,54) MAC(MkMac), [54,60) reference.
 * A ManageWallet session sends one (FunctionType, CurrentStep) pair per round and checks the wallet's reply to it in
 * the next round; a StartNewSession session (108/111/114/128/134) only lends its keys and reference to one follow-up.
 */
final class Session {
    final StandInServer server;
    final Wallet wallet;
    final Card card;
    final int[] steps;                   // FunctionType, CurrentStep pairs, one pair per round
    final byte[] sessionCode = Crypto.random(29), skMac, skConf;
    final byte[] date = new byte[4], ref = Crypto.random(6);
    int functionCode;                    // StartNewSession sessions: the FunctionCode
    int round;
    String auth;
    boolean closed;
    int keyCount = StandInServer.KEYS_ISSUED;
    int refund;
    List<Key> sent;                      // keys sent at step 14, live once acknowledged

    private Session(StandInServer server, Wallet wallet, Card card, int[] steps) {
        this.server = server;
        this.wallet = wallet;
        this.card = card;
        this.steps = steps;
        this.skMac = Crypto.sessionKey(sessionCode, wallet.mkMac);
        this.skConf = Crypto.sessionKey(sessionCode, wallet.mkConf);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++) {
            date[i] = (byte) (now >> (24 - 8 * i));
        }
    }

    static Session open(StandInServer server, Wallet w, Card card, int... steps) {
        Session s = new Session(server, w, card, steps);
        while (server.sessions.containsKey(Crypto.hex(s.ref))) {
            s = new Session(server, w, card, steps);
        }
        server.sessions.put(Crypto.hex(s.ref), s);
        return s;
    }

    /** The remote-session message, hex. Its step code is the command of the first round (or the FunctionCode). */
    String rns() {
        int code = steps.length > 0 ? command(steps[0], steps[1]) : functionCode;
        byte[] plain = new byte[32];
        plain[0] = (byte) (code >> 16);
        plain[1] = (byte) (code >> 8);
        plain[2] = (byte) code;
        System.arraycopy(sessionCode, 0, plain, 3, 29);
        byte[] c = Crypto.ecb(plain, wallet.mkConf, true);
        byte[] msg = new byte[60];
        System.arraycopy(date, 0, msg, 10, 4);
        System.arraycopy(c, 0, msg, 14, 32);
        System.arraycopy(Crypto.mac(c, wallet.mkMac), 0, msg, 46, 8);
        System.arraycopy(ref, 0, msg, 54, 6);
        return Crypto.hex(msg);
    }

    /** The command the client runs for a (FunctionType, CurrentStep) pair (RemoteManager.prepareStep). */
    static int command(int fType, int step) {
        if (step == 24) {
            return 24;
        }
        if (fType == 101) {
            return 101;
        }
        if (fType == 103 && step == 16) {
            return 8899;
        }
        return fType == 106 ? 15 : fType == 121 ? 17 : step;
    }

    /** Data protected under the session keys: C = CTR(plain, SK_conf, counter) ‖ MAC(C, SK_mac), hex. */
    String protect(byte[] plain, int counter) {
        byte[] c = Crypto.ctr(plain, skConf, counter);
        return Crypto.hex(c) + Crypto.hex(Crypto.mac(c, skMac));
    }

    /** Checks the MAC of protected data from the wallet and returns the plaintext. */
    byte[] unprotect(String hex, int counter) throws Refusal {
        byte[] b;
        try {
            b = Crypto.unhex(hex);
        } catch (RuntimeException e) {
            throw fail("1004", "Data is not hex");
        }
        if (b.length <= 8) {
            throw fail("1004", "Data too short");
        }
        byte[] c = Arrays.copyOf(b, b.length - 8);
        if (!Arrays.equals(Crypto.mac(c, skMac), Arrays.copyOfRange(b, b.length - 8, b.length))) {
            throw fail("1004", "Bad MAC on the wallet's data");
        }
        return Crypto.ctr(c, skConf, counter);
    }

    Refusal fail(String code, String message) {
        closed = true;
        return new Refusal(code, message);
    }

    /** The StartNewSession session a follow-up request names by its RetrievalReferenceNumber (used once). */
    static Session started(StandInServer server, Wallet w, JSONObject req, int code, boolean required) throws Refusal {
        String rrn = req.optString("RetrievalReferenceNumber");
        if (rrn.isEmpty() && !required) {
            return null;
        }
        Session s = server.sessions.get(rrn.toUpperCase());
        if (s == null || s.closed || s.wallet != w || s.functionCode != code || s.steps.length > 0) {
            throw new Refusal("1002", "No open session " + code + " for this reference");
        }
        s.closed = true;
        return s;
    }

    // ------------------------------------------------------------ ManageWallet

    static JSONObject manageWallet(StandInServer server, JSONObject req) throws Refusal {
        Session s = server.sessions.get(req.optString("RetrievalReferenceNumber").toUpperCase());
        if (s == null || s.closed || s.steps.length == 0) {
            throw new Refusal("1002", "No open session for this reference");
        }
        if (!s.wallet.walletId.equalsIgnoreCase(req.optString("WalletId"))
                || !Crypto.hex(s.date).equalsIgnoreCase(req.optString("NotificationDate"))) {
            throw s.fail("1002", "WalletId or NotificationDate do not match the session");
        }
        if (!req.optString("SequenceNumber").equals(String.valueOf(s.round))) {
            throw s.fail("1003", "Expected SequenceNumber " + s.round);
        }
        String auth = req.optString("AuthenticationCode");
        if (s.round == 0) {
            s.auth = auth;
            if (!req.optString("Data").isEmpty() || !req.optString("DataId").equals("0")) {
                throw s.fail("1004", "Round 0 carries no data");
            }
        } else if (!auth.equals(s.auth)) {
            throw s.fail("1004", "AuthenticationCode changed within the session");
        } else {
            s.reply(req.optString("Data"), req.optString("DataId"));
        }
        int fType = s.steps[2 * s.round], step = s.steps[2 * s.round + 1], cmd = command(fType, step);
        String data = "";
        if (step == 24) {
            s.closed = true;
            if (fType == 107) {
                s.wallet.active = true;
            }
        } else if (cmd == 25) {
            data = s.card.dcId + ".png;" + Profiles.cardImage(s.card);
        } else if (cmd != 17) {
            data = s.protect(s.payload(cmd), s.round);
        }
        s.wallet.lastFunctionType = fType;
        s.round++;
        return StandInServer.ok("OK", "FunctionType", fType, "CurrentStep", step, "Data", data,
                "RecallWebService", step == 24 ? "0" : "1");
    }

    /** The plaintext of the protected Data for a command. */
    private byte[] payload(int cmd) {
        switch (cmd) {
            case 13:
                return card.profile;
            case 14:
                sent = Profiles.newKeys(card, keyCount);
                card.keys.addAll(sent);
                return Profiles.sukList(card, sent).getBytes(StandardCharsets.UTF_8);
            case 32:
                return Crypto.unhex(wallet.walletId);   // not read by the wallet; the step only needs valid Data
            default:                                     // 15, 16, 101, 8899: the card's DC ID
                return Crypto.unhex(card.dcId);
        }
    }

    /** Checks the wallet's reply (request round n) to the command of round n-1 and applies its effect. */
    private void reply(String data, String dataId) throws Refusal {
        int fType = steps[2 * round - 2], cmd = command(fType, steps[2 * round - 1]);
        if (cmd == 101 || cmd == 32 || cmd == 17) {
            String expected = cmd == 101 ? "6" : cmd == 32 ? "2" : "4";
            if (!dataId.equals(expected)) {
                throw fail("1005", "Wallet reported: " + data);
            }
            byte[] plain = unprotect(data, round);
            if (cmd == 101) {
                if (plain.length != 1) {
                    throw fail("1004", "Key count is not one byte");
                }
                card.reportedKeyCount = plain[0] & 0xFF;
            } else if (cmd == 32) {
                wallet.deviceInfo = deviceInfo(plain);
            } else {
                wallet.pin = pin(plain);
            }
            return;
        }
        if (!dataId.equals("1") || !data.equals("0000")) {
            throw fail("1005", "Wallet reported: " + data);
        }
        if (cmd == 13 && card.state.equals("NEW")) {
            card.state = "ACTIVE";
        } else if (cmd == 14) {
            for (Key k : card.keys) {    // a Visa card holds one key: the new one replaces the old
                k.state = sent.contains(k) ? "LIVE" : card.network.equals("Visa") && k.state.equals("LIVE") ? "REVOKED" : k.state;
            }
            card.state = fType == 105 ? "ACTIVE" : card.state;
        } else if (cmd == 15) {
            for (Key k : card.keys) {
                k.state = k.state.equals("USED") ? "USED" : "REVOKED";
            }
            if (fType == 106) {
                card.state = "SUSPENDED";
                card.refunded += refund;
            }
        } else if (cmd == 16 || cmd == 8899) {
            card.state = "DELETED";
        }
    }

    /** Device info from step 32: must name the same device as the RegisterWallet request. */
    private JSONObject deviceInfo(byte[] plain) throws Refusal {
        JSONObject info;
        try {
            info = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw fail("1004", "Device info is not JSON");
        }
        for (String k : new String[] {"OSName", "OSVersion", "OSFirmwareBuild", "Manufacturer", "Model", "Product",
                "OSMobileDeviceId", "Imei", "NFCSupport", "MacAddress"}) {
            if (!info.optString(k).equals(wallet.registration.optString(k))) {
                throw fail("1004", "Device info " + k + " differs from the registration");
            }
        }
        return info;
    }

    /** PIN block (step 17): ISO 9564 format-3 layout "3" len digits "A".. XOR "0000" ‖ walletIdHex[3,15). */
    private String pin(byte[] plain) throws Refusal {
        byte[] pan = Crypto.unhex("0000" + wallet.walletId.substring(3, 15));
        if (plain.length != 8) {
            throw fail("1004", "PIN block is not 8 bytes");
        }
        for (int i = 0; i < 8; i++) {
            plain[i] ^= pan[i];
        }
        String block = Crypto.hex(plain);
        int len = Character.digit(block.charAt(1), 16);
        String rest = block.substring(Math.min(2 + len, 16));
        if (block.charAt(0) != '3' || len < 1 || len > 9 || !block.substring(2, 2 + len).matches("[0-9]+")
                || !rest.matches("A*")) {
            throw fail("1004", "Malformed PIN block");
        }
        return block.substring(2, 2 + len);
    }
}
