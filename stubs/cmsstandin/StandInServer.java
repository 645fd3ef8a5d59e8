/*
 * STAND-IN SERVER. This is not the real card-management server (CMS) nor the real city-card app backend: neither can
 * be had here. It stands in for both, written only from the wallet's own client code (RemoteManager,
 * RemoteSessionStartTask, HCExpertBusinessServices, ActivationTask, app/hce/*Task, app/net/SecureHttpClient) and the
 * protocol notes drawn from it (shared/gaps/C-remote.md §2, tools/notes/remote.md):
 *   - CMS:     POST /cms/<Endpoint>   RegisterWallet, ManageWallet, StartNewSession, InitiateReplenish,
 *              InformTransactionHistory, UnregisterWallet, InitiateDelete, InitiateProvisioning;
 *   - backend: POST /backend/createcards, /backend/buyToken, /backend/refundToken.
 * It computes for real with the wallet's algorithm set (Crypto.java) and answers only from the request and its own
 * state. Plain HTTP on 127.0.0.1. Run: see README.md; in tests: new StandInServer().start(0), getPort(), stop().
 */
package cmsstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    /** Remote commands a CMS operator can push to a wallet (see {@link #push}). */
    public enum Command { DELETE, RESUME, SUSPEND, KEY_COUNT, DEVICE_INFO, CARD_IMAGE, CHANGE_PIN, WIPE }

    /** A registered wallet. */
    public static final class Wallet {
        public final String walletId;
        public final byte[] mkConf = Crypto.random(16), mkMac = Crypto.random(16);
        public final JSONObject registration;                   // the RegisterWallet request as received
        public boolean active, unregistered;                    // active: activation session (107) completed
        public final List<Card> cards = new ArrayList<>();
        public final List<JSONObject> logs = new ArrayList<>(); // transaction logs received (InformTransactionHistory)
        public final List<String> outbox = new ArrayList<>();   // messages a real CMS would push; tests deliver them
        public int lastFunctionType;                            // last FunctionCode received / FunctionType sent
        public JSONObject deviceInfo;                           // last device info read back (step 32)
        public String pin;                                      // last mobile PIN read from a PIN block (step 17)

        Wallet(String walletId, JSONObject registration) {
            this.walletId = walletId;
            this.registration = registration;
        }

        public Card card(String dcId) {
            for (Card c : cards) {
                if (c.dcId.equalsIgnoreCase(dcId)) {
                    return c;
                }
            }
            return null;
        }
    }

    /** A digitized card the server issued to a wallet. */
    public static final class Card {
        public final String dcId, pan, role, network;  // role "transport"/"shopping", network "Mastercard"/"Visa"
        public byte[] profile;                          // DC_CP bytes sent at step 13
        public String hash;                             // SHA-256 of profile, hex: the SUKs' Hash
        public String state = "NEW";                    // NEW, ACTIVE, SUSPENDED, DELETED
        public final List<Key> keys = new ArrayList<>();
        public int reportedKeyCount = -1;               // from step 101 or InformTransactionHistory
        public int refunded;                            // keys refunded through /refundToken
        int nextAtc = 1;                                // Mastercard: next SUK ATC; Visa: last ATC reported + 1

        Card(String dcId, String pan, String role, String network) {
            this.dcId = dcId;
            this.pan = pan;
            this.role = role;
            this.network = network;
        }

        public int liveKeys() {
            int n = 0;
            for (Key k : keys) {
                n += k.state.equals("LIVE") ? k.uses - k.used : 0;
            }
            return n;
        }
    }

    /** A session key (DC_SUK) issued for a card. */
    public static final class Key {
        public final String id;
        public final int atc;            // Mastercard: the key's ATC; Visa: the first ATC the server expects for it
        public final int uses;           // payments the key allows (Mastercard 1, Visa from the IDN)
        public int used;                 // payments seen in the transaction logs
        public final byte[] umd, md, idn;
        public String state = "SENT";    // SENT, LIVE (acknowledged), USED (seen in a log), REVOKED

        Key(String id, int atc, int uses, byte[] umd, byte[] md, byte[] idn) {
            this.id = id;
            this.atc = atc;
            this.uses = uses;
            this.umd = umd;
            this.md = md;
            this.idn = idn;
        }
    }

    /** A refusal: CMS ResponseCode (status 200) or backend Error body with an HTTP status. */
    static final class Refusal extends Exception {
        final String code;
        final int status;
        String action;

        Refusal(String code, String message) {
            this(code, message, 200);
        }

        Refusal(String code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    static final int KEYS_ISSUED = 10;   // keys per provisioning / resume / replenishment
    static final int KEYS_BOUGHT = 5;    // keys per /buyToken

    final Map<String, Wallet> wallets = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();   // by RetrievalReferenceNumber
    private final Map<String, Wallet> backendUsers = new LinkedHashMap<>();  // Authorization|SessionID -> wallet
    private final List<String> customers = new ArrayList<>();   // Authorization|SessionID of customers without HCE
    private Refusal refuseRegistration;
    private Refusal refuseCreateCards;
    private HttpServer http;
    private ExecutorService pool;

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("CMS + backend stand-in on http://127.0.0.1:" + server.getPort() + "/cms and /backend");
    }

    public synchronized StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- test-side API

    public synchronized Wallet wallet(String walletId) {
        return walletId == null ? null : wallets.get(walletId.toUpperCase());
    }

    public synchronized List<Wallet> wallets() {
        return new ArrayList<>(wallets.values());
    }

    /** The next RegisterWallet is answered with this (numeric) ResponseCode and message. */
    public synchronized void refuseNextRegistration(String responseCode, String message) {
        refuseNextRegistration(responseCode, message, 200);
    }

    /** The same with an HTTP status: not 200 (e.g. 503, a gateway whose CMS is down) is a network error at the client. */
    public synchronized void refuseNextRegistration(String responseCode, String message, int status) {
        refuseRegistration = new Refusal(responseCode, message, status);
    }

    /** Authorization|SessionID of each /createcards from a device without HCE (it names no registered wallet). */
    public synchronized List<String> customers() {
        return new ArrayList<>(customers);
    }

    /** The next /createcards is refused with this HTTP status and Error body; action may be null. */
    public synchronized void refuseNextCreateCards(int status, String errorCode, String errorMessage, String action) {
        refuseCreateCards = new Refusal(errorCode, errorMessage, status);
        refuseCreateCards.action = action;
    }

    /**
     * Opens a remote-management session carrying a command, as a CMS operator would, and returns the push payload
     * to deliver to the wallet (HCExpertBusinessServices.processHCENotificationMessage): the remote-session message
     * (hex), or for WIPE the notification "$(wipe)$". dcId names the card; DEVICE_INFO, CHANGE_PIN, WIPE ignore it.
     */
    public synchronized String push(String walletId, Command command, String dcId) {
        Wallet w = wallet(walletId);
        Card c = w == null ? null : w.card(dcId);
        boolean cardless = command == Command.DEVICE_INFO || command == Command.CHANGE_PIN || command == Command.WIPE;
        if (w == null || (c == null && !cardless)) {
            throw new IllegalArgumentException("unknown wallet or card");
        }
        switch (command) {
            case DELETE:      return Session.open(this, w, c, 102, 15, 102, 16, 102, 24).rns();
            case RESUME:      return Session.open(this, w, c, 105, 14, 105, 24).rns();
            case SUSPEND:     return Session.open(this, w, c, 106, 15, 106, 24).rns();
            case KEY_COUNT:   return Session.open(this, w, c, 101, 12, 101, 24).rns();
            case DEVICE_INFO: return Session.open(this, w, null, 128, 32, 128, 24).rns();
            case CARD_IMAGE:  return Session.open(this, w, c, 103, 25, 101, 24).rns();
            case CHANGE_PIN:  return Session.open(this, w, null, 121, 17, 121, 24).rns();
            default:          return notification(walletId, "$(wipe)$");
        }
    }

    /**
     * A push notification "A;B" for HCExpertBusinessServices.processHCENotificationMessage: A = E(walletId) ‖ MAC,
     * B = E(text) ‖ MAC under the wallet keys. The text "$(wipe)$" makes the wallet wipe itself. The text is padded
     * with spaces to whole AES blocks (the client keeps them).
     */
    public synchronized String notification(String walletId, String text) {
        Wallet w = wallet(walletId);
        byte[] a = Crypto.ecb(Crypto.unhex(w.walletId), w.mkConf, true);
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(t, (t.length + 15) / 16 * 16);
        Arrays.fill(padded, t.length, padded.length, (byte) ' ');
        byte[] b = Crypto.ecb(padded, w.mkConf, true);
        return Crypto.hex(a) + Crypto.hex(Crypto.mac(a, w.mkMac)) + ";" + Crypto.hex(b) + Crypto.hex(Crypto.mac(b, w.mkMac));
    }

    /**
     * The application cryptogram a card should produce with the session key the server issued for that ATC
     * (ISO/IEC 9797-1 MAC algorithm 3 over data; key UMD, or MD when md is true). Null if no such key was issued.
     */
    public synchronized byte[] cryptogram(String dcId, int atc, byte[] data, boolean md) {
        Key k = key(dcId, atc);
        return k == null ? null : Crypto.cryptogram(data, md ? k.md : k.umd);
    }

    /** The key issued for a card that a payment with this ATC used (Mastercard: the key with that ATC; Visa: the
     *  last key issued from before that ATC on), or null. */
    public synchronized Key key(String dcId, int atc) {
        Key found = null;
        for (Wallet w : wallets.values()) {
            Card c = w.card(dcId);
            for (int i = 0; c != null && i < c.keys.size(); i++) {
                Key k = c.keys.get(i);
                found = k.atc <= atc && (atc < k.atc + k.uses || c.network.equals("Visa")) ? k : found;
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String creds = ex.getRequestHeaders().getFirst("Authorization") + "|" + ex.getRequestHeaders().getFirst("SessionID");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            synchronized (this) {
                if (path.startsWith("/cms/")) {
                    reply = cms(segment(path, 5), req, base);
                } else if (path.startsWith("/backend/")) {
                    reply = backend(segment(path, 9), req, creds);
                } else {
                    throw new Refusal("NOT_FOUND", "No such path: " + path, 404);
                }
            }
        } catch (Refusal r) {
            status = r.status;
            reply = r.status == 200 ? json("ResponseCode", r.code, "ResponseMessage", r.getMessage(), "Data", "",
                    "RecallWebService", "0") : error(r.code, r.getMessage(), r.action);
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = error("BAD_REQUEST", String.valueOf(e), null);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String segment(String path, int from) {
        int end = path.indexOf('/', from);
        return path.substring(from, end < 0 ? path.length() : end);
    }

    /** A JSON object from key, value pairs (a null value leaves the key out). */
    static JSONObject json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
            return o;
        } catch (JSONException e) {   // org.json declares it; only NaN values would throw
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject error(String code, String message, String action) {
        return json("Error", json("ErrorCode", code, "ErrorMessage", message, "Action", action));
    }

    /** A CMS success answer: ResponseCode "0000", the message, and more key, value pairs. */
    static JSONObject ok(String message, Object... more) {
        Object[] kv = Arrays.copyOf(new Object[] {"ResponseCode", "0000", "ResponseMessage", message}, 4 + more.length);
        System.arraycopy(more, 0, kv, 4, more.length);
        return json(kv);
    }

    // ---------------------------------------------------------------- CMS

    private JSONObject cms(String endpoint, JSONObject req, String base) throws Refusal {
        if (endpoint.equals("RegisterWallet")) {
            return registerWallet(req, base);
        }
        if (endpoint.equals("ManageWallet")) {
            return Session.manageWallet(this, req);
        }
        Wallet w = wallet(req.optString("WalletId"));
        if (w == null || w.unregistered) {
            throw new Refusal("1001", "Unknown wallet");
        }
        switch (endpoint) {
            case "StartNewSession":
                return startNewSession(w, req);
            case "InitiateProvisioning": {
                Session s = Session.started(this, w, req, 108, false);
                String encPan = req.optString("EncPan");
                if (s == null || encPan.isEmpty()) {
                    return ok("Nothing to provision");
                }
                String pan = Crypto.hex(s.unprotect(encPan, 0)).replace("F", "");
                Card c = newCard(w, pan, pan.startsWith("4") ? "Visa" : "Mastercard",
                        pan.startsWith(Profiles.TRANSPORT_BIN.substring(0, 4)) ? "transport" : "shopping");
                w.outbox.add(Session.open(this, w, c, 103, 13, 103, 14, 103, 24).rns());
                return ok("Provisioning started");
            }
            case "InitiateDelete": {
                Session.started(this, w, req, 114, false);
                Card c = liveCard(w, req.optString("MobileCardId"));
                w.outbox.add(Session.open(this, w, c, 102, 15, 102, 16, 102, 24).rns());
                return ok("Delete started");
            }
            case "InitiateReplenish": {
                Session.started(this, w, req, 128, true);
                Card c = liveCard(w, req.optString("MobileCardId"));
                String rns = Session.open(this, w, c, 128, 14, 128, 24).rns();
                // the flag is the wallet's "push notifications off" switch: then the message comes back here
                if (!req.optString("PushNotificationMessageFlag").equals("true")) {
                    w.outbox.add(rns);
                    rns = "";
                }
                return ok("Replenishment started", "PushNotificationMessage", rns);
            }
            case "InformTransactionHistory":
                return informTransactionHistory(w, req);
            case "UnregisterWallet":
                Session.started(this, w, req, 111, true);
                w.unregistered = true;
                w.active = false;
                return ok("Wallet unregistered");
            default:
                throw new Refusal("1099", "Unknown endpoint " + endpoint);
        }
    }

    private JSONObject registerWallet(JSONObject req, String base) throws Refusal {
        if (refuseRegistration != null) {
            Refusal r = refuseRegistration;
            refuseRegistration = null;
            throw r;
        }
        for (String f : new String[] {"UserId", "ServiceProviderId", "WspId", "OSName", "Model", "NFCSupport", "Version"}) {
            if (req.optString(f).isEmpty()) {
                throw new Refusal("1010", "Missing " + f);
            }
        }
        Wallet w = new Wallet(Crypto.hex(Crypto.random(16)), req);
        wallets.put(w.walletId, w);
        return json("ResponseCode", "0000", "ResponseMessage", "Wallet registered",
                "WalletId", w.walletId,
                "MkConf", Crypto.hex(w.mkConf),
                "MkMac", Crypto.hex(w.mkMac),
                "KcvConf", Crypto.hex(Crypto.ecb(new byte[16], w.mkConf, true)).substring(0, 6),
                "KcvMac", Crypto.hex(Crypto.ecb(new byte[16], w.mkMac, true)).substring(0, 6),
                "MobilePINBase", Crypto.hex(Crypto.random(8)),
                "RemoteManagementUrl", base + "/cms",
                "NotificationMessage", Session.open(this, w, null, 107, 24).rns());
    }

    private JSONObject startNewSession(Wallet w, JSONObject req) throws Refusal {
        int code;
        try {
            code = Integer.parseInt(req.optString("FunctionCode"));
        } catch (NumberFormatException e) {
            throw new Refusal("1006", "Bad FunctionCode");
        }
        w.lastFunctionType = code;
        Session s;
        switch (code) {
            case 108: case 111: case 114: case 128: case 134:
                s = Session.open(this, w, null);      // its keys and reference serve the follow-up request
                s.functionCode = code;
                break;
            case 101: s = Session.open(this, w, liveCard(w, req.optString("MobileCardId")), 101, 12, 101, 24); break;
            case 102: s = Session.open(this, w, liveCard(w, req.optString("MobileCardId")), 102, 15, 102, 16, 102, 24); break;
            case 105: s = Session.open(this, w, liveCard(w, req.optString("MobileCardId")), 105, 14, 105, 24); break;
            case 106: s = Session.open(this, w, liveCard(w, req.optString("MobileCardId")), 106, 15, 106, 24); break;
            default:
                throw new Refusal("1006", "Unsupported FunctionCode " + code);
        }
        return ok("Session started", "Data", s.rns());
    }

    private JSONObject informTransactionHistory(Wallet w, JSONObject req) throws Refusal {
        Session s = Session.started(this, w, req, 134, true);
        String dcId = req.optString("MobileCardId");
        if (dcId.isEmpty()) {
            return ok("No card");
        }
        Card c = liveCard(w, dcId);
        JSONObject history;
        try {
            history = new JSONObject(new String(s.unprotect(req.optString("Data"), 0), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Refusal("1004", "History is not JSON");
        }
        if (!history.optString("dcID").equalsIgnoreCase(c.dcId)) {
            throw new Refusal("1004", "History names another card");
        }
        JSONArray logs = history.optJSONArray("transactionLogs");
        int[] atcs = new int[logs == null ? 0 : logs.length()];
        int remaining, left = c.liveKeys();
        try {
            remaining = Integer.parseInt(history.optString("remainingKeyCount"), 16);
            for (int i = 0; i < atcs.length; i++) {
                atcs[i] = Integer.parseInt(logs.optJSONObject(i).optString("atc"), 16);
                Key k = key(c.dcId, atcs[i]);
                if (k == null) {
                    throw new Refusal("1008", "Log with ATC " + atcs[i] + ": no key was issued for it");
                }
                left -= k.state.equals("LIVE") && logs.optJSONObject(i).has("applicationCryptogram") ? 1 : 0;
            }
        } catch (NumberFormatException | NullPointerException e) {
            throw new Refusal("1004", "Bad remainingKeyCount or log ATC");
        }
        if (remaining > left) {
            throw new Refusal("1008", "The wallet reports " + remaining + " keys left, the server counts " + left);
        }
        c.reportedKeyCount = remaining;
        for (int i = 0; i < atcs.length; i++) {      // all checked: now record them
            Key k = key(c.dcId, atcs[i]);
            w.logs.add(logs.optJSONObject(i));
            if (k.state.equals("LIVE") && logs.optJSONObject(i).has("applicationCryptogram") && ++k.used >= k.uses) {
                k.state = "USED";
            }
            c.nextAtc = c.network.equals("Visa") ? Math.max(c.nextAtc, atcs[i] + 1) : c.nextAtc;
        }
        return json("ResponseCode", "1996", "ResponseMessage", "History accepted");
    }

    /** A card of the wallet that has not been deleted, or a refusal. */
    static Card liveCard(Wallet w, String dcId) throws Refusal {
        Card c = w.card(dcId);
        if (c == null || c.state.equals("DELETED")) {
            throw new Refusal("1007", "Unknown card " + dcId);
        }
        return c;
    }

    /** The wallet's card of that role that has not been deleted, or null. */
    private static Card card(Wallet w, String role) {
        for (Card c : w.cards) {
            if (c.role.equals(role) && !c.state.equals("DELETED")) {
                return c;
            }
        }
        return null;
    }

    Card newCard(Wallet w, String pan, String network, String role) {
        Card c = new Card(Crypto.hex(Crypto.random(17)), pan, role, network);
        c.profile = Profiles.profile(c);
        c.hash = Crypto.hex(Crypto.sha256(c.profile));
        w.cards.add(c);
        return c;
    }

    // ---------------------------------------------------------------- backend

    private JSONObject backend(String path, JSONObject req, String creds) throws Refusal {
        if (path.equals("createcards")) {
            if (refuseCreateCards != null) {
                Refusal r = refuseCreateCards;
                refuseCreateCards = null;
                throw r;
            }
            Wallet w = wallet(req.optString("walletId"));
            if (w == null) {   // a device without HCE (MpaInitTask): no wallet, only the customer's login
                customers.add(creds);
                return json();
            }
            if (w.unregistered || !w.active) {
                throw new Refusal("WALLET_NOT_FOUND", "No registered and activated wallet " + req.optString("walletId"), 404);
            }
            backendUsers.put(creds, w);
            Card transport = card(w, "transport"), shopping = card(w, "shopping");   // again: the same cards
            transport = transport != null ? transport
                    : newCard(w, Profiles.pan(Profiles.TRANSPORT_BIN), Profiles.TRANSPORT_NETWORK, "transport");
            shopping = shopping != null ? shopping
                    : newCard(w, Profiles.pan(Profiles.SHOPPING_BIN), Profiles.SHOPPING_NETWORK, "shopping");
            return json("Message", Session.open(this, w, transport, 103, 13, 103, 14, 103, 24).rns(),
                    "Message2", Session.open(this, w, shopping, 103, 13, 103, 14, 103, 24).rns());
        }
        Wallet w = backendUsers.get(creds);
        if (w == null || w.unregistered) {
            throw new Refusal("WALLET_NOT_FOUND", "No registered wallet for this user", 404);
        }
        Card t = card(w, "transport");
        if (t == null || t.state.equals("NEW")) {
            throw new Refusal("NO_TRANSPORT_CARD", "The wallet has no transport card", 404);
        }
        if (path.equals("buyToken")) {
            Session s = t.state.equals("SUSPENDED") ? Session.open(this, w, t, 105, 14, 104, 24)
                    : Session.open(this, w, t, 104, 14, 104, 24);
            s.keyCount = KEYS_BOUGHT;
            return json("Message", s.rns());
        }
        if (path.equals("refundToken")) {
            int remaining;
            try {
                remaining = Integer.parseInt(req.optString("remainingKeyCount"));
            } catch (NumberFormatException e) {
                throw new Refusal("BAD_REQUEST", "remainingKeyCount is not a number", 400);
            }
            if (remaining <= 0 || t.liveKeys() == 0 || t.state.equals("SUSPENDED")) {
                throw new Refusal("NO_KEYS", "No keys to refund", 409);
            }
            if (remaining > t.liveKeys()) {
                throw new Refusal("KEY_COUNT_MISMATCH", "The wallet claims " + remaining + " keys, " + t.liveKeys() + " were issued", 409);
            }
            Session s = Session.open(this, w, t, 106, 15, 106, 24);
            s.refund = remaining;
            return json("Message", s.rns());
        }
        throw new Refusal("NOT_FOUND", "No such path: /backend/" + path, 404);
    }
}
