package lde;

import com.sybelix.core.profile.DC_CP;
import com.sybelix.lde.AddToLogResult;
import com.sybelix.lde.InitLDEReturnCodes;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.LdeConfiguration;
import com.sybelix.lde.ProvisionSUKResult;
import com.sybelix.lde.Provision_DC_CP_Result;
import com.sybelix.lde.TransactionLog;
import com.sybelix.lde.WipeCardResult;
import com.sybelix.lde.WipeSukResult;
import com.sybelix.lde.WipeWalletResult;
import com.sybelix.lde.containers.LdeContainer;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.mobile_api.bytes.ApduBuffer;

import java.util.List;
import java.util.Map;

public interface LdeStorage {
    InitLDEReturnCodes initialize(LdeConfiguration ldeConfiguration);

    InitLDEReturnCodes reinitialize(LdeConfiguration ldeConfiguration);

    LDEState getState();

    void clearEnvironment();

    void storeCardData(String cardId, ApduBuffer cardData);

    ApduBuffer getCardData(String cardId);

    void updateCardState(String cardId);

    boolean isCardProvisioned(String cardId);

    String getCardId(String cardData);

    String getCardHash(String cardId);

    byte[] getCardAtc(String cardId);

    void storeMobileKey(ApduBuffer mobileKey);

    ApduBuffer getMobileKey();

    void setContainer(LdeContainer container);

    Provision_DC_CP_Result provisionCard(String cardId, String mobileKey, ApduBuffer keyBundle);

    Provision_DC_CP_Result provisionDcCp(String cardId);

    void setMaxSukCount(String cardId, Integer maxSukCount);

    WipeWalletResult wipeWallet();

    WipeWalletResult wipeAllWallets();

    AddToLogResult addTransactionLog(TransactionLog transactionLog);

    ProvisionSUKResult provisionSuk(DcSuk suk);

    DC_CP getDcCp(String cardHash);

    WipeSukResult wipeSuk(String cardId);

    int getMaxSukCount(String cardHash);

    int countUnusedSuks(DcSuk suk);

    List getCardTransactions(String cardId);

    List getPendingTransactions(String cardId);

    void removeCard(String cardId);

    Map getAllCardStatuses();

    String getServerUrl();

    WipeCardResult wipeCard(String cardId);

    void removeSuk(String cardId);

    List getSukList(String mobileKey);

    DcSuk getSuk(String cardId);

    void storeDefaultCards(String cardLimit, String rp);

    void clearSukList(String cardId);

    void removeDefaultCards(String cardId);

    String getMpaFingerprint();

    String computeHash(ApduBuffer originalData);

    int getCardStatus(String cardId);

    void setKeyCountReport(String cardId, Integer maxSukCount);

    int getKeyCountReport(String cardId);

    int getSendingReportStatus(String cardId);

    List getTransactionLogs(String cardId);

    void resetSukCount(String cardHash);
}
