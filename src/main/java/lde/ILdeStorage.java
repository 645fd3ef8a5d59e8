/*
 * Storage contract for a local wallet. It covers creating, updating and removing the wallet, and
 * per-card data, ATC and status. It also holds SUKs, transaction logs, report counters, the PIN
 * data, and the default contactless and remote cards. Most calls take a card id, a few take a card
 * hash, and getCardIdByHash and getCardHash map between the two keys.
 */
package lde;

import com.sybelix.core.profile.DC_CP;
import com.sybelix.lde.AddToLogResult;
import com.sybelix.lde.InitLDEReturnCodes;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.AdditionalCheckHelper;
import com.sybelix.lde.ProvisionSUKResult;
import com.sybelix.lde.Provision_DC_CP_Result;
import com.sybelix.lde.TransactionLog;
import com.sybelix.lde.WipeCardResult;
import com.sybelix.lde.WipeSukResult;
import com.sybelix.lde.WipeWalletResult;
import com.sybelix.lde.containers.WalletContainer;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.mobile_api.bytes.ApduBuffer;

import java.util.List;
import java.util.Map;

public interface ILdeStorage {
    /**
     * Both setup calls take the same configuration object and return an InitLDEReturnCodes value.
     */
    InitLDEReturnCodes newWallet(AdditionalCheckHelper ldeConfiguration);

    InitLDEReturnCodes updateWalletData(AdditionalCheckHelper ldeConfiguration);

    LDEState getState();

    void removeWallet();

    void storeCardData(String cardId, ApduBuffer cardData);

    ApduBuffer getCardData(String cardId);

    void setDefaultContactlessCard(String cardId);

    /**
     * Keyed by card hash, like getCardProfile and getMaxSukCount, not by card id.
     */
    boolean incrementFetchIndex(String cardHash);

    String getCardIdByHash(String cardData);

    String getCardHash(String cardId);

    byte[] getCardAtc(String cardId);

    void setPinData(ApduBuffer mobileKey);

    ApduBuffer getPinData();

    void loadData(WalletContainer container);

    /**
     * Provisioning and wiping calls return result types such as Provision_DC_CP_Result and
     * WipeWalletResult, which callers inspect for the outcome.
     */
    Provision_DC_CP_Result provisionCard(String cardId, String mobileKey, ApduBuffer keyBundle);

    Provision_DC_CP_Result checkCardProfile(String cardId);

    void setCardStatus(String cardId, Integer status);

    WipeWalletResult wipeWallet();

    WipeWalletResult wipeAllWallets();

    AddToLogResult addTransactionLog(TransactionLog transactionLog);

    ProvisionSUKResult provisionSuk(DcSuk suk);

    DC_CP getCardProfile(String cardHash);

    WipeSukResult wipeSuks(String cardId);

    int getMaxSukCount(String cardHash);

    int getSukFetchIndex(DcSuk suk);

    /**
     * The List and Map results are raw types, so the signatures do not fix the element types and
     * callers cast each element.
     */
    List getLogs(String cardId);

    List getCardSuks(String cardId);

    void markSukAdded(String cardId);

    Map getAllCardProfiles();

    String getDefaultContactlessCard();

    WipeCardResult wipeCard(String cardId);

    void refreshCard(String cardId);

    List getSuks(String mobileKey);

    DcSuk getSuk(String cardId);

    void deleteSuk(String cardId, String sukId);

    void clearLogs(String cardId);

    void clearLogState(String cardId);

    String getDefaultRemoteCard();

    String getCardId(ApduBuffer originalData);

    int getCardStatus(String cardId);

    void setKeyCountReport(String cardId, Integer maxSukCount);

    int getFetchIndex(String cardId);

    int getSendingReportStatus(String cardId);

    List getTransactionLogs(String cardId);

    void setDefaultRemoteCard(String cardId);
}
