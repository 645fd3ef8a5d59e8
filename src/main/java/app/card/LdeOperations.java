package app.card;

import com.sybelix.crypto.CryptoException;
import com.sybelix.lde.AddToLogResult;
import com.sybelix.lde.GetCardDC_CPResultCode;
import com.sybelix.lde.GetCardProfileResult;
import com.sybelix.lde.GetSessionKeysResult;
import com.sybelix.lde.GetSessionKeysReturnCodes;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.LocalDataEngine;
import com.sybelix.lde.TransactionLog;
import com.sybelix.lde.containers.CardContainer;
import com.sybelix.lde.data.DC_ID;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

/**
 * What a card reads from and writes to the LDE: its profile, session keys, ATC, transaction logs and key use.
 */
public final class LdeOperations {

    public final LocalDataEngine lde;

    public LdeOperations(LocalDataEngine lde) {
        this.lde = lde;
    }

    /**
     * @return the card's payment profile (the DC_CP_CBP of its network)
     */
    public GetCardProfileResult getCardInfo(String dcId) {
        GetCardProfileResult result = new GetCardProfileResult();
        if (lde.getState() == LDEState.UNINITIALIZED) {
            result.code = GetCardDC_CPResultCode.ERROR_UNINITIALIZED_LDE;
        } else if (!DC_ID.isValid(dcId)) {
            result.code = GetCardDC_CPResultCode.ERROR_INVALID_DC_ID;
        } else if (lde.cardContainers.get(dcId) == null) {
            result.code = GetCardDC_CPResultCode.ERROR_CARD_NOT_FOUND;
        } else {
            result.code = GetCardDC_CPResultCode.OK;
            result.profile = ((CardContainer) lde.cardContainers.get(dcId)).liteProfile.businessProfile;
        }
        return result;
    }

    /**
     * @return the session key of the card's next SUK
     */
    public GetSessionKeysResult getSessionKeysSafe(String dcId) throws CryptoException {
        GetSessionKeysResult result = new GetSessionKeysResult();
        if (lde.getState() == LDEState.UNINITIALIZED) {
            result.code = GetSessionKeysReturnCodes.ERROR_UNINITIALIZED_LDE;
        } else if (!DC_ID.isValid(dcId)) {
            result.code = GetSessionKeysReturnCodes.ERROR_INVALID_DC_ID;
        } else if (lde.cardContainers.get(dcId) == null) {
            result.code = GetSessionKeysReturnCodes.ERROR_CARD_NOT_FOUND;
        } else {
            DcSuk suk = lde.loadSuk(dcId);
            if (suk == null) {
                result.code = GetSessionKeysReturnCodes.ERROR_NO_SESSION_KEYS_AVAILABLE;
            } else {
                result.code = GetSessionKeysReturnCodes.OK;
                result.sessionKey = suk.getSessionKey();
            }
        }
        return result;
    }

    /**
     * Stores the card ATC of a transaction.
     */
    public void addCredentials(String dcId, ApduBuffer atc) {
        lde.store.storeCardData(dcId, atc);
    }

    /**
     * @return the stored card ATC (2 bytes)
     */
    public ApduBuffer getCardKeyBytes(String dcId) {
        return BufferFactory.instance.wrap(lde.getCardBytes(dcId), 2);
    }

    public AddToLogResult addToLog(TransactionLog log) {
        if (lde.getState() == LDEState.UNINITIALIZED) {
            return AddToLogResult.ERROR_UNINITIALIZED_LDE;
        }
        if (log == null) {
            return AddToLogResult.ERROR_INVALID_LOG_RECORD_FORMAT;
        }
        return lde.store.addTransactionLog(log);
    }

    /**
     * Removes a used session key of the card (Mastercard: one SUK per payment).
     */
    public void markCredentialUsed(String dcId, String sukIdHex) {
        lde.removeSuk(dcId, sukIdHex);
    }

    /**
     * Recomputes the payments left on the card's key after a payment (Visa: from the key and the stored ATC).
     */
    public void updateCardInteraction(ApduBuffer dcIdBytes) {
        String dcId = dcIdBytes.getHexString();
        CardContainer container = (CardContainer) lde.cardContainers.get(dcId);
        if (container == null || container.liteProfile.cards == null || container.liteProfile.cards.isEmpty()) {
            return;
        }
        container.userInteractionContainer.sukCount = lde.computeAvailableCount(
                (DcSuk) container.liteProfile.cards.get(0), dcId);
    }
}
