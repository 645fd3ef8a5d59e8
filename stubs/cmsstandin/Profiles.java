package cmsstandin;

import cmsstandin.StandInServer.Card;
import cmsstandin.StandInServer.Key;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static cmsstandin.StandInServer.json;

/**
 * What the server issues for a card: the card profile (DC_CP JSON, field names per tools/notes/kernel.md) and the
 * session keys (DC_SUK JSON list, field names per tools/notes/remote.md).
 */
final class Profiles {
    // tools/notes/top.md: transport card = Mastercard 545454, shopping card = Visa 411111
    static final String TRANSPORT_BIN = "545454", TRANSPORT_NETWORK = "Mastercard";
    static final String SHOPPING_BIN = "411111", SHOPPING_NETWORK = "Visa";
    static final String MC_AID = "A0000000041010", VISA_AID = "A0000000031010";   // the manifest's aid-filters
    static final int VISA_VALIDITY_HOURS = 30 * 24;

    private Profiles() {
    }

    /** A 16-digit PAN: BIN, random digits, Luhn check digit. */
    static String pan(String bin) {
        StringBuilder p = new StringBuilder(bin);
        byte[] r = Crypto.random(15 - bin.length());
        for (byte b : r) {
            p.append((b & 0xFF) % 10);
        }
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            int d = p.charAt(14 - i) - '0';
            sum += i % 2 == 0 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return p.append((10 - sum % 10) % 10).toString();
    }

    static String tlv(String tag, String value) {
        int n = value.length() / 2;
        String len = n > 0xFF ? "82" + String.format("%04X", n) : n > 0x7F ? "81" + String.format("%02X", n) : String.format("%02X", n);
        return tag + len + value;
    }

    static String ascii(String s) {
        return Crypto.hex(s.getBytes(StandardCharsets.US_ASCII));
    }

    /** The DC_CP of a card, UTF-8 JSON bytes. */
    static byte[] profile(Card c) {
        boolean visa = c.network.equals("Visa");
        String aid = visa ? VISA_AID : MC_AID;
        String label = ascii(visa ? "VISA" : "MASTERCARD");
        LocalDate exp = LocalDate.now().plusYears(3);
        exp = exp.withDayOfMonth(exp.lengthOfMonth());
        String expiry = String.format("%02d%02d%02d", exp.getYear() % 100, exp.getMonthValue(), exp.getDayOfMonth());
        String panHex = c.pan.length() % 2 == 0 ? c.pan : c.pan + "F";
        String track2 = c.pan + "D" + expiry.substring(0, 4) + (visa ? "201" : "221") + "0000000000";
        track2 = track2.length() % 2 == 0 ? track2 : track2 + "F";
        String iad = visa ? "06010A03A00000" : "0110A00001220000000000000000000000FF";
        String aip = visa ? "2000" : "1980";
        String afl = "08010100";
        String ppse = tlv("6F", tlv("84", ascii("2PAY.SYS.DDF01"))
                + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid) + tlv("50", label) + tlv("87", "01")))));
        // Visa PDOL: TTQ, amount, amount other, country, TVR, currency, date, type, UN (notes/visa.md);
        // Mastercard: one byte, the terminal's Mobile Support Indicator 9F7E (notes/kernel.md: GPO 83 01 XX)
        String pdol = visa ? "9F66049F02069F03069F1A0295055F2A029A039C019F3704" : "9F7E01";
        String fci = tlv("6F", tlv("84", aid) + tlv("A5", tlv("50", label) + tlv("87", "01") + tlv("9F38", pdol)));
        String gpo = visa
                ? tlv("77", tlv("82", aip) + tlv("94", afl) + tlv("57", track2) + tlv("5F34", "00")
                        + tlv("9F10", iad) + tlv("9F6C", "0000"))
                : tlv("77", tlv("82", aip) + tlv("94", afl));
        String cdol1 = "9F02069F03069F1A0295055F2A029A039C019F3704";
        String record = tlv("70", tlv("57", track2) + tlv("5A", panHex) + tlv("5F24", expiry) + tlv("5F34", "00")
                + (visa ? "" : tlv("8C", cdol1)) + tlv("5F20", ascii(c.role.toUpperCase() + " CARD")));

        JSONObject cpd = json("PPSE_FCI", ppse, "AID", aid, "paymentFCI", fci, "GPO_Response", gpo,
                "records", new JSONArray().put(json("recordNumber", 1, "SFI", 1, "recordValue", record)),
                "issuerApplicationData", iad);
        JSONObject cbp = json("contactlessPaymentData", cpd,
                "cardRiskManagementData", json("CRM_CountryCode", "0792", "additionalCheckTable", "000000000000000000"));
        JSONArray text = new JSONArray()
                .put(json("textValue", visa ? "VISA" : "MASTERCARD"))
                .put(json("textValue", c.role.equals("transport") ? "City transport card" : "Shopping card"))
                .put(json("textValue", c.pan.substring(0, 4) + "********" + c.pan.substring(12)))
                .put(json("textValue", expiry.substring(2, 4) + "/" + expiry.substring(0, 2)));
        JSONObject bl = json("cardLayoutDescription", json("frontSide", json("text", text)),
                "CVM_ResetTimeout", 30, "dualTapResetTimeout", 30, "cardholderValidator", "CDCVM");
        JSONObject cp = json("DC_ID", c.dcId, "paymentNetwork", c.network, "mobileCardProfileBusinessLogic", bl,
                visa ? "mobileCardProfileVisaLite" : "mobileCardProfileMPPLite", cbp);
        return cp.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * New session keys for a card. Mastercard: n keys, one payment each, consecutive ATCs. Visa: one key for n
     * payments from the card's own ATC on (the wallet counts them up from its stored ATC); its IDN carries the issue
     * hour, the number of payments (bytes 9-10) and the validity (bytes 13-14, hours + 24), as
     * LocalDataEngine.computeAvailableCount reads them.
     */
    static List<Key> newKeys(Card c, int n) {
        List<Key> keys = new ArrayList<>();
        if (c.network.equals("Visa")) {
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            int hour = (now.getDayOfYear() - 1) * 24 + now.getHour();
            byte[] idn = new byte[16];
            idn[0] = (byte) (now.getYear() % 10);
            for (int i = 0; i < 4; i++) {
                idn[1 + i] = (byte) (hour / (int) Math.pow(10, 3 - i) % 10);
            }
            idn[9] = (byte) (n >> 8);
            idn[10] = (byte) n;
            idn[13] = (byte) ((VISA_VALIDITY_HOURS + 24) >> 8);
            idn[14] = (byte) (VISA_VALIDITY_HOURS + 24);
            keys.add(new Key(String.format("%08X", c.keys.size() + 1), c.nextAtc, n, Crypto.random(16), Crypto.random(16), idn));
        } else {
            for (int i = 0; i < n; i++) {
                keys.add(new Key(String.format("%08X", c.keys.size() + i + 1), c.nextAtc++, 1, Crypto.random(16), Crypto.random(16), Crypto.random(8)));
            }
        }
        return keys;
    }

    /** The step-14 payload: a JSON array of DC_SUK objects, each naming its card by the profile hash. */
    static String sukList(Card c, List<Key> keys) {
        JSONArray list = new JSONArray();
        for (Key k : keys) {
            JSONObject content = json("Hash", c.hash, "ATC", String.format("%04X", k.atc),
                    "TMP_CL_UMD", Crypto.hex(k.umd), "TMP_CL_MD", Crypto.hex(k.md), "Temp_Key_Info", "00",
                    "IDN", Crypto.hex(k.idn));
            list.put(json("TEMP_KEY_ID", k.id, "TEMP_KEY_CONTENT", content));
        }
        return list.toString();
    }

    /** A small PNG of the card's colour, base64 (card image, step 25). */
    static String cardImage(Card c) {
        BufferedImage img = new BufferedImage(86, 54, BufferedImage.TYPE_INT_RGB);
        int rgb = (c.network.equals("Visa") ? new Color(26, 31, 113) : new Color(235, 0, 27)).getRGB();
        for (int x = 0; x < 86; x++) {
            for (int y = 0; y < 54; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
