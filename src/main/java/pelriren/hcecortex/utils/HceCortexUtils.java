package pelriren.hcecortex.utils;

public final class HceCortexUtils {

    // BIN prefixes of the issued cards; only the first 4 digits are compared with the masked PAN
    private static final String[] SHOPPING_CARD_BINS = {"411111"};
    private static final String[] TRANSPORT_CARD_BINS = {"545454"};

    // token and session id of the app's last login to its backend (Authorization: Bearer / SessionID headers)
    private static String lastToken;
    private static String lastSessionID;

    private HceCortexUtils() {
    }

    public static String[] getShoppingCardBINs() {
        return SHOPPING_CARD_BINS;
    }

    public static String[] getTransportCardBINs() {
        return TRANSPORT_CARD_BINS;
    }

    public static String getLastToken() {
        return lastToken;
    }

    public static String getLastSessionID() {
        return lastSessionID;
    }

    public static void setLastToken(String token) {
        lastToken = token;
    }

    public static void setLastSessionID(String sessionID) {
        lastSessionID = sessionID;
    }
}
