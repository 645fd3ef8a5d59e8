package com.sybelix.lde;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.PaymentNetwork;
import com.sybelix.core.profile.DC_CP;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.CryptoException;
import com.sybelix.lde.containers.BusinessProfileContainer;
import com.sybelix.lde.containers.CardContainer;
import com.sybelix.lde.containers.WalletContainer;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.lde.data.SessionKey;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import app.card.CardQuery;
import app.card.LdeManagement;
import app.card.LdeOperations;
import app.core.ByteUtil;
import lde.ILdeStorage;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Gives access to the stored card data, session keys and card containers of the LDE.
 */
public final class LocalDataEngine {

    public final ILdeStorage store;


    /**
     * Container handed to the store when the LDE is initialized
     */
    public WalletContainer data;
    /**
     * Card containers keyed by dcId
     */
    public Map cardContainers;

    public LdeOperations sessionKeyHandler;

    public LdeManagement interactionHandler;

    /**
     * Card query used to look up the primary and secondary cards
     */
    public CardQuery cardCache;

    /**
     * @param store
     */
    public LocalDataEngine(ILdeStorage store) {
        this.store = store;
        data = new WalletContainer();
        cardContainers = new LinkedHashMap();
        if (store.getState() == LDEState.INITIALIZED) {
            store.loadData(data);
            Map cardDcCps = store.getAllCardProfiles();
            buildContainers(cardDcCps);
        }
        this.interactionHandler = new LdeManagement(this);
        this.sessionKeyHandler = new LdeOperations(this);
        this.cardCache = new CardQuery(this);
    }

    /**
     * Builds a container for every card in the given map.
     *
     * @param cardDcCps
     */
    private void buildContainers(Map cardDcCps) {
        Iterator dcIds = cardDcCps.keySet().iterator();
        while (dcIds.hasNext()) {
            String dcId = (String) dcIds.next();
            DC_CP dcCp = (DC_CP) cardDcCps.get(dcId);
            // find details for this card on the mobile store
            List suks = store.getCardSuks(dcId);
            int max = store.getMaxSukCount(dcId);
            int keyCount = 0;
            PaymentNetwork pn = dcCp.getPaymentNetwork();
            if (pn == PaymentNetwork.Visa) {
                if (suks.size() != 0) {
                    DcSuk visaKey = (DcSuk) suks.get(0);
                    keyCount = computeAvailableCount(visaKey, dcId);
                }
            }
            int state = store.getCardStatus(dcId);
            CardContainer container = new CardContainer(dcId, dcCp, suks, max,
                    keyCount, state);
            cardContainers.put(dcId, container);
        }
    }

    /**
     * Wipes the card with the specified dcId from the store
     *
     * @param dcid the Dcid of the networkcard to wipe
     * @return WipeCardResult returned by the store
     */
    public final WipeCardResult wipeCard(String dcid) {
        return store.wipeCard(dcid);
    }

    /**
     * Method to get a specific SUK
     *
     * @param dcId DCID of the card
     * @return the DC_SUK for the card's current key index
     * @throws CryptoException if Decryption algorithm fails
     */
    public final DcSuk loadSuk(String dcId) throws CryptoException {
        // get the current key index of the card
        ApduBuffer encCardIndex = store.getCardData(dcId);
        // decrypt before use
        ApduBuffer index = CryptoEngine.INSTANCE
                .decrypt(encCardIndex);
        // get the SUK
        return store.getSuk(index.getHexString());
    }

    /**
     * Returns the interaction count stored for the card, or 0 if it cannot be read.
     *
     * @param dcId
     * @return interaction count of the card
     */
    public final int getInteractionCount(String dcId) {
        int transactionCount=0;
        try {

            CardContainer tempCardCon = (CardContainer) this.cardContainers.get(dcId);
            transactionCount= tempCardCon.userInteractionContainer.sukCount;
        }
        catch(Exception ex){
            return 0;
        }
        return transactionCount;
    }

    /**
     * Method for getting the current state of the LDE
     *
     * @return LDE state
     */
    public final LDEState getState() {
        return this.store.getState();
    }

    public final LDEState getLdeState() {
        return getState();
    }

    /**
     * Query to determine the current primary card
     *
     * @return primary card if set otherwise null
     */
    public final CBPCard getContactlessDefault() {
        if (cardCache == null) {
            return null;
        }
        if (this.cardCache.getCards() == null) {
            GetAllCardResult res = cardCache.getAllCards();
            if (res.getResultCode() != GetAllCardResultCode.OK) {
                return null;
            }
        }
        String defCard;
        defCard = this.store.getDefaultContactlessCard();
        if ("".equals(defCard)) {
            return null;
        }
        for (int i = 0; i < this.cardCache.getCards().length; i++) {
            CBPCard card = this.cardCache.getCards()[i];
            if (card.getDcId().equals(defCard)) {
                return card;
            }
        }
        return null;
    }

    /**
     * Query to determine the current secondary card
     *
     * @return secondary card if set otherwise null
     */
    public final CBPCard getRemoteDefault() {
        if (cardCache == null) {
            return null;
        }
        if (this.cardCache.getCards() == null) {
            GetAllCardResult res = cardCache.getAllCards();
            if (res.getResultCode() != GetAllCardResultCode.OK) {
                return null;
            }
        }
        String defCard;
        defCard = this.store.getDefaultRemoteCard();
        if ("".equals(defCard)) {
            return null;
        }
        for (int i = 0; i < this.cardCache.getCards().length; i++) {
            CBPCard card = this.cardCache.getCards()[i];
            if (card.getDcId().equals(defCard)) {
                return card;
            }
        }
        return null;
    }


    /**
     * Computes how many session keys remain for the card. Returns 0 if the key has
     * expired or the card counter has reached the key's limit, otherwise the difference
     * between the key's limit and the card counter.
     *
     * @param newKey session key of the card
     * @param dcId identification of the card
     * @return number of available sessionKeys
     */
    public final int computeAvailableCount(DcSuk newKey, String dcId) {
        SessionKey key = newKey.getSessionKey();

        int counterLimit = ByteUtil.readShort(key.getIDN().getBytes(), 9) & 0xFFFF;
        short maxCounter = ByteUtil.readShort(key.getIDN().getBytes(), 13);
        short currentCounter = (short) (maxCounter - 24);
        // extract the date time value from the key
        byte[] packedDate = key.getIDN().copyOfRange(0, 7).getBytes();
        // expand the datetime value
        // decade of the current year plus the year digit from the key
        byte year = packedDate[0];
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int dec = currentYear / 10;
        int epoch = dec * 10; // always a round 10 year period

        int keyYear = year + epoch;
        // hours specified in key as four decimal digits
        int keyHours = packedDate[1] * 1000 + packedDate[2] * 100 + packedDate[3] * 10
                + packedDate[4];
        Calendar start = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        start.set(keyYear, Calendar.JANUARY, 1, 0, 0, 1);
        start.add(Calendar.HOUR, keyHours);
        start.add(Calendar.HOUR, currentCounter);
        long keyTime = start.getTimeInMillis();
        cal = Calendar.getInstance();
        if (keyTime <= cal.getTimeInMillis()) {
            return 0;
        }
        // current counter of the card
        byte[] atcBytes = this.getCardBytes(dcId);
        ApduBuffer atc = BufferFactory.instance.wrap(atcBytes, 2);
        int cardCounter = ByteUtil.readShort(atc.getBytes(), 0) & 0xFFFF;
        if (counterLimit <= cardCounter) {
            return 0;
        }
        return counterLimit - cardCounter;
    }

    /**
     * Sets the primary card
     *
     * @param card object representing the network card, or null to clear it
     */
    public final void setContactlessDefault(CBPCard card) {
        if (card == null) {
            this.store.setDefaultContactlessCard("");
        } else {
            this.store.setDefaultContactlessCard(card.getDcId());
        }
    }

    /**
     * Sets the secondary card
     *
     * @param card object representing the network card, or null to clear it
     */
    public final void setRemoteDefault(CBPCard card) {
        if (card == null) {
            this.store.setDefaultRemoteCard("");
        } else {
            this.store.setDefaultRemoteCard(card.getDcId());
        }
    }

    /**
     * Method for storing how many sessionkeys have been requested of the card.
     *
     * @param dcId
     * @param count
     */
    public final void setSendingReportStatus(String dcId, Integer count) {
        this.store.setKeyCountReport(dcId, count);
    }

    /**
     * Removes the specified sessionkey of the card
     *
     * @param dcId network card identifier
     * @param keyID temporary key id of the session key, as hex
     */
    public final void removeSuk(String dcId, String keyID) {
        this.store.deleteSuk(dcId, keyID);
        // remove the key from the List
        BusinessProfileContainer liteProfile = ((CardContainer) cardContainers
                .get(dcId)).liteProfile;
        ApduBuffer matchKey = BufferFactory.instance
                .fromHex(keyID);
        Iterator sukIterator = liteProfile.cards.iterator();
        while (sukIterator.hasNext()) {
            DcSuk current = (DcSuk) sukIterator.next();
            if (Arrays.equals(current.getTEMP_KEY_ID().getBytes(),
                    matchKey.getBytes())) {
                liteProfile.cards.remove(current);
                break;
            }
        }
        // refresh the interaction count from the store's pending list
        ((CardContainer) cardContainers.get(dcId)).userInteractionContainer.sukCount = this.store.getCardSuks(dcId).size();
    }

    /**
     * Gets the current counter bytes of the card
     *
     * @return counter bytes stored for the card
     */
    public final byte[] getCardBytes(String cardID) {
        return this.store.getCardAtc(cardID);
    }

    public final byte[] getCounterBytes(String cardID) {
        return getCardBytes(cardID);
    }

    public final int getSukCount(DcSuk newKey, String dcId) {
        return computeAvailableCount(newKey, dcId);
    }

}
