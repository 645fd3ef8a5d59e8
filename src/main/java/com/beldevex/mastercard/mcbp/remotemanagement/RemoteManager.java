/*
 * Runs a wallet's remote-management session with a back-end service: registering the wallet,
 * building unregistration requests, and a ManageWallet exchange that receives numbered step
 * commands. Each command either changes the local data engine (card profiles, single-use keys,
 * card wipes, images) or answers with encrypted, MAC-protected data. openRemoteSession checks and
 * decrypts an incoming message, builds a SessionData and a WsRequestState, and calls manageWallet.
 * manageWallet posts to the server, verifies and decrypts the returned data, maps the
 * notification's function type and step to a command with prepareStep, and runs it through
 * processCommand, which reports through a RemoteOperationListener. The instance-wide functionType
 * set along the way steers later steps such as card status updates and error reporting. The
 * constructor runs device integrity checks and wipes the wallet when any of them trips.
 */
package com.beldevex.mastercard.mcbp.remotemanagement;

import android.os.Build;

import com.beldevex.hcelib.CardUpdateResults;
import com.beldevex.hcelib.PaymentNetwork;
import com.beldevex.mastercard.mcbp.core.DeviceInfo;
import com.beldevex.mastercard.mcbp.userinterface.UIListener;
import com.beldevex.mastercard.mcbp.userinterface.UINotificationListener;
import com.sybelix.core.profile.DC_CP;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.CryptoException;
import com.sybelix.lde.DeleteCardResult;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.LocalDataEngine;
import com.sybelix.lde.ProvisionSUKResult;
import com.sybelix.lde.Provision_DC_CP_Result;
import com.sybelix.lde.WipeCardResult;
import com.sybelix.lde.WipeSukResult;
import com.sybelix.lde.WipeWalletResult;
import com.sybelix.lde.containers.CardContainer;
import com.sybelix.lde.containers.BusinessProfileContainer;
import com.sybelix.lde.containers.WalletContainer;
import com.sybelix.lde.data.DC_ID;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;

import app.http.ApiException;
import app.http.ApiResponse;
import app.http.HttpClient;
import app.http.RequestBuilder;
import base.SingletonBase;
import app.card.LdeManagement;
import app.response.ResponseDeserializer;
import emv.tlv.SessionContext;
import support.ShortCodec;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener fields are public, are set by callers and may stay null; each listener this class
 * calls is null-checked at the call site, while the RemoteOperationListener handed to the private
 * steps is called directly.
 */
public final class RemoteManager {
    /**
     * Static, so the value is shared by every instance: manageWallet sets it when the server asks
     * for a recall, and it is passed to the PIN listener on the next onSetMobilePin call.
     */
    public static String recallMessage = "";
    /**
     * True after a notification with RecallWebService "1" and false after a plain failure; it goes
     * to onSetMobilePin together with recallMessage.
     */
    public static boolean recallPending;
    public String imei;
    public String macAddress;
    public SessionContext cardBuffer;
    public final CMSConfiguration serviceConfig;
    public final DeviceInfo deviceInfo;
    private final ResponseDeserializer responseParser;
    public final LdeManagement ldeContext;
    public WalletContainer walletData;
    public final CryptoEngine cryptoService;
    public UIListener uiListener;
    public ActivationCallback errorListener;
    public PinChangeListener pinChangeListener;
    public UnregisterWalletListener unregisterListener;
    public CompletionListener sessionTask;
    public InformTransactionHistoryListener historyListener;
    public UINotificationListener notificationListener;
    private BitmapFileSaver imageSaver;
    /**
     * Function type of the operation in progress, e.g. 107 during registration. registerWallet,
     * manageWallet and updateCardState set it. provisionSuks reads it (105 sets card status 0),
     * wipeSuks reads it (106 sets status 1), and the error paths read it and reset it to 0 after a
     * failed 107.
     */
    public int functionType;
    /**
     * Set to true by updateCardState for function types 104, 128 and 130; nothing in this class
     * sets it back to false.
     */
    public boolean pendingRefresh;
    public final HttpClient httpClient;
    public boolean sessionFlag;
    private String cachedText;
    /**
     * After construction this is true only when an integrity check tripped and the wallet wipe
     * returned OK; it is false on a device that passes every check, or when the wipe fails.
     */
    public boolean ready;
    public final BufferFactory byteUtils;
    public SessionContext pendingData;

    /**
     * The instance starts with empty SessionContext buffers and functionType 0, and the passed
     * sessionFlag replaces the false written first.
     */
    public RemoteManager(HttpClient httpClient, CMSConfiguration configuration, DeviceInfo deviceInfo, ResponseDeserializer responseParser, LdeManagement ldeContext, WalletContainer walletData, CryptoEngine cryptoService, BitmapFileSaver imageSaver, boolean sessionFlag) {
        // Same shared factory object that the static prepareStep uses directly.
        this.byteUtils = BufferFactory.factory;
        this.functionType = 0;
        this.pendingRefresh = false;
        this.sessionFlag = false;
        this.cachedText = "";
        this.cardBuffer = new SessionContext();
        this.httpClient = httpClient;
        this.serviceConfig = configuration;
        this.deviceInfo = deviceInfo;
        this.responseParser = responseParser;
        this.ldeContext = ldeContext;
        this.walletData = walletData;
        this.cryptoService = cryptoService;
        this.imageSaver = imageSaver;
        this.ready = false;
        this.pendingData = new SessionContext();
        this.sessionFlag = sessionFlag;
        // Five signals are checked: the DeviceInfo tampered flag, the probe file from
        // rootFileExists, the LDE shell test, a marker in Build.TAGS and the simulator test. Only
        // when all five pass does the constructor return early; otherwise it falls through to the
        // wallet wipe.
        if (!deviceInfo.tampered && !rootFileExists() && !LdeManagement.canRunShell()) {
            String tags = Build.TAGS;
            // Build.TAGS is null-guarded before the substring test, and the text searched for
            // comes from WalletContainer.getMethod().
            if (!(tags != null && tags.contains(WalletContainer.getMethod())) && !deviceInfo.isSimulator()) {
                this.ready = false;
                return;
            }
        }

        // On an OK wipe, the in-memory card map is replaced by an empty LinkedHashMap, so
        // containers for the wiped cards are dropped from memory as well.
        LocalDataEngine lde = ldeContext.lde;
        WipeWalletResult wipeResult = lde.store.wipeWallet();
        if (wipeResult == WipeWalletResult.OK) {
            lde.cardContainers = new LinkedHashMap<>();
        }

        if (this.sessionTask != null) {
            this.sessionTask.onComplete();
        }

        // ready mirrors the wipe result, so a failed wipe leaves it false.
        this.ready = wipeResult == WipeWalletResult.OK;
    }

    /**
     * Chooses the command code for the pair (function type, current step) and stores it in
     * session.stepCode as the bytes of tagHex(code). The same session object is always returned. A
     * pair with no match leaves stepCode as it was, so prepareStep(s, 0, 0) changes nothing.
     * Examples: type 104 at step 32 gives code 32; type 106 gives 15 at any step; types 118 and
     * 112 give 118; 121 gives 17; 103 at step 16 gives 8899.
     */
    private static SessionData prepareStep(SessionData session, int fType, int curState) {
        if (fType == 101) {
            // Type 101 acts only at step 12, where the code is 101 itself.
            if (curState != 12) {
                return session;
            }

            session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(101));
        } else if (fType != 102) {
            if (fType == 103) {
                // The separate ifs test the same fixed curState, so at most one of them matches.
                // Steps 16, 13, 14 and 25 give 8899, 13, 14 and 25.
                if (curState == 16) {
                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(8899));
                }

                if (curState == 13) {
                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(13));
                }

                if (curState == 14) {
                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(14));
                }

                // In this branch and the ones like it, any other step returns before the shared
                // assignment below, so only the last listed step reaches it.
                if (curState != 25) {
                    return session;
                }

                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(25));
            } else if (fType == 104) {
                if (curState == 15) {
                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(15));
                }

                if (curState == 14) {
                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(14));
                }

                if (curState != 32) {
                    return session;
                }

                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(32));
            } else if (fType == 105) {
                if (curState == 15) {
                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(15));
                }

                if (curState != 14) {
                    return session;
                }

                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(14));
            } else if (fType == 106) {
                // Type 106 ignores curState and always gives 15.
                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(15));
            } else if (fType != 118 && fType != 112) {
                if (fType == 121) {
                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(17));
                } else if (fType == 110) {
                    if (curState == 15) {
                        session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(15));
                    }

                    if (curState != 14) {
                        return session;
                    }

                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(14));
                } else if (fType != 119) {
                    if (fType == 107) {
                        if (curState == 17) {
                            session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(17));
                        }

                        if (curState != 26) {
                            return session;
                        }

                        session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(26));
                    } else {
                        // Types 128 and 130 share one mapping: steps 15, 14 and 32 give
                        // themselves, and step 32 reaches the common assignment after the inner
                        // if.
                        if (fType != 128) {
                            if (fType != 130) {
                                return session;
                            }

                            if (curState == 15) {
                                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(15));
                            }

                            if (curState == 14) {
                                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(14));
                            }

                            if (curState != 32) {
                                return session;
                            }
                        } else {
                            if (curState == 15) {
                                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(15));
                            }

                            if (curState == 14) {
                                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(14));
                            }

                            if (curState != 32) {
                                return session;
                            }
                        }

                        session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(32));
                    }
                } else {
                    if (curState == 15) {
                        session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(15));
                    }

                    if (curState != 14) {
                        return session;
                    }

                    session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(14));
                }
            } else {
                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(118));
            }
        } else {
            // Type 102 maps step 15 to 15 and step 16 to 16.
            if (curState == 15) {
                session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(15));
            }

            if (curState != 16) {
                return session;
            }

            session.stepCode = BufferFactory.factory.fromHex(BufferFactory.factory.tagHex(16));
        }

        return session;
    }

    /**
     * Runs one step command and reports through handler.onComplete(data, code) or handler.onError.
     * A "0000" reply with code "1" acknowledges a step; encrypted replies carry code "2", "3", "4"
     * or "6". A code with no case returns without calling the handler at all.
     */
    private void processCommand(SessionData session, RemoteOperationListener handler) throws CryptoException {
        // The switch cases use the same numbers that prepareStep passes to tagHex.
        int FType = BufferFactory.factory.hexToInt(session.stepCode.getHexString());
        switch (FType) {
            case 13: {
                ApduBuffer cardProfile = session.stepData;
                // decryptBlock gets a clone of stepData. The still-encrypted stepData is what
                // parseDcCp and provisionCard receive as the profile, while the decrypted
                // payload's hex is passed as the second argument and, in slot 1, used as the key
                // for the card lookup.
                ApduBuffer payload = this.cryptoService.decryptBlock(cardProfile.clone());
                Provision_DC_CP_Result provisionResult;
                if (this.ldeContext.lde.getLdeState() == LDEState.UNINITIALIZED) {
                    provisionResult = Provision_DC_CP_Result.ERROR_UNINITIALIZED_LDE;
                } else {
                    payload.getHexString();
                    LocalDataEngine lde = this.ldeContext.lde;
                    // The profile is parsed by the shared SingletonBase.instance deserializer, not
                    // by the responseParser field.
                    DC_CP cp = ((ResponseDeserializer) SingletonBase.instance).parseDcCp(cardProfile);
                    provisionResult = lde.store.provisionCard(cp.getDC_ID().getHexString(), payload.getHexString(), cardProfile);
                    new DC_CP();
                }
                // The switch indexes a lookup table by the result's ordinal, so case numbers are
                // table slots, not enum ordinals; the same holds for every WsAllSwitchMaps switch
                // in the class.
                switch (WsAllSwitchMaps.$SwitchMap$com$shared$lde$Provision_DC_CP_Result[provisionResult.ordinal()]) {
                    case 1: {
                        // Slot 1 registers a CardContainer in the in-memory map from the stored
                        // data, then checks the stored profile again and reports from that second
                        // result.
                        String cardHash = payload.getHexString();
                        LocalDataEngine cardLde = this.ldeContext.lde;
                        String cardId = cardLde.store.getCardId(BufferFactory.factory.fromHex(cardHash));
                        int fetchIndex = cardLde.store.getFetchIndex(cardHash);
                        List suks = cardLde.store.getSuks(cardHash);
                        // getSukCount is used only when exactly one SUK is stored for the card;
                        // zero or several give a count of 0.
                        int sukCount = suks.size() == 1 ? cardLde.getSukCount((DcSuk) suks.get(0), cardId) : 0;
                        int cardStatus = cardLde.store.getCardStatus(cardId);
                        cardLde.cardContainers.put(cardId, new CardContainer(cardId, cardLde.store.getCardProfile(cardId), suks, fetchIndex, sukCount, cardStatus));
                        switch (WsAllSwitchMaps.$SwitchMap$com$shared$lde$Provision_DC_CP_Result[cardLde.store.checkCardProfile(cardId).ordinal()]) {
                            case 1:
                            case 2:
                            case 3:
                                handler.onComplete("0000", "1");
                                break;
                            case 4:
                                handler.onError(Provision_DC_CP_Result.ERROR_UNINITIALIZED_LDE.name());
                                break;
                            case 5:
                                handler.onError(Provision_DC_CP_Result.ERROR_INVALID_DC_CP.name());
                        }
                        break;
                    }
                    case 2:
                    case 3:
                        handler.onComplete("0000", "1");
                        break;
                    case 4:
                        handler.onError(Provision_DC_CP_Result.ERROR_UNINITIALIZED_LDE.name());
                        break;
                    case 5:
                        handler.onError(Provision_DC_CP_Result.ERROR_INVALID_DC_ID.name());
                        break;
                    case 6:
                        handler.onError(Provision_DC_CP_Result.ERROR_INVALID_DC_CP.name());
                }
                break;
            }
            case 14:
                this.provisionSuks(session.stepData, handler);
                break;
            case 15:
                this.wipeSuks(session.stepData, handler);
                break;
            case 16:
                // On the valid path, the container is removed before wipeCard runs, so it leaves
                // memory even if the wipe then reports an error. The uninitialized and invalid-id
                // cases skip both steps.
                String dcId = session.stepData.getHexString();
                WipeCardResult wipeCardResult;
                if (this.ldeContext.lde.getLdeState() == LDEState.UNINITIALIZED) {
                    wipeCardResult = WipeCardResult.ERROR_UNINITIALIZED_LDE;
                } else if (!DC_ID.isValid(dcId)) {
                    wipeCardResult = WipeCardResult.ERROR_INVALID_DC_ID;
                } else {
                    this.ldeContext.lde.cardContainers.remove(dcId);
                    wipeCardResult = this.ldeContext.lde.wipeCard(dcId);
                }
                switch (WsAllSwitchMaps.$SwitchMap$com$shared$lde$WipeCardResult[wipeCardResult.ordinal()]) {
                    case 1:
                        handler.onComplete("0000", "1");
                        break;
                    case 2:
                        handler.onError(WipeCardResult.ERROR_CARD_NOT_FOUND.name());
                        break;
                    case 3:
                        handler.onError(WipeCardResult.ERROR_INVALID_DC_ID.name());
                        break;
                    case 4:
                        handler.onError(WipeCardResult.ERROR_UNINITIALIZED_LDE.name());
                        break;
                    case 5:
                        handler.onError(WipeCardResult.INTERNAL_ERROR.name());
                }
                break;
            case 17:
                // Two session keys are derived from the session's encKey, one with the wallet MAC
                // key and one with the confidentiality key. The XOR block of stepData is encrypted
                // with the second key under the attempt count, the first key computes a MAC over
                // that cipher text, and the reply is the cipher text followed by the MAC, sent
                // with code "4". Cases 27, 32 and 101 follow the same encrypt-then-MAC pattern.
                SessionKeyDeriver sd1 = new SessionKeyDeriver();
                sd1.cipher = this.cryptoService;
                sd1.key = session.encKey;
                sd1.data = this.walletData.keys.getMacKey();
                ApduBuffer sk1 = sd1.deriveSessionKey();
                SessionKeyDeriver sd2 = new SessionKeyDeriver();
                sd2.cipher = this.cryptoService;
                sd2.key = session.encKey;
                sd2.data = this.walletData.keys.getConfKey();
                ApduBuffer sk2 = sd2.deriveSessionKey();
                ApduBuffer xr1 = this.makeXorBlock(session.stepData);
                ApduBuffer dat1 = this.cryptoService.encryptMessage(xr1, sk2, session.attemptCount, false, true);
                ApduBuffer enc1 = this.cryptoService.computeMac(dat1, sk1);
                dat1.append(enc1);
                enc1.clear();
                handler.onComplete(dat1.getHexString(), "4");
                break;
            case 25:
                // After toUtf8 the entry reads "name;base64": the name ends at the first ';' and
                // everything after it is the PNG data, so a non-empty entry without ';' makes
                // substring throw. An empty entry is acknowledged without saving anything.
                String imageEntry = this.byteUtils.toUtf8(session.stepData);
                if (!imageEntry.equals("")) {
                    String pictureName = imageEntry.substring(0, imageEntry.indexOf(";"));
                    String encodedImage = imageEntry.substring(imageEntry.indexOf(";") + 1);
                    if (!imageEntry.equals("")) {
                        int wResult = this.imageSaver.saveBase64Png(encodedImage, pictureName);
                        // saveBase64Png returns a 1-based value, hence wResult - 1 as the table
                        // index.
                        switch (WsAllSwitchMaps.imageSaveResults[wResult - 1]) {
                            case 1:
                                handler.onComplete("0000", "1");
                                break;
                            case 2:
                                handler.onError("Image cannot be saved!");
                        }
                    }

                    return;
                } else {
                    handler.onComplete("0000", "1");
                    return;
                }
            case 26:
                handler.onComplete("0000", "1");
                break;
            case 27:
                // Works like case 17, but the plaintext is the XOR block of stepData followed by
                // the XOR block of session.sessionKey, and the code is "3".
                SessionKeyDeriver sd3 = new SessionKeyDeriver();
                sd3.cipher = this.cryptoService;
                sd3.key = session.encKey;
                sd3.data = this.walletData.keys.getMacKey();
                ApduBuffer sk3 = sd3.deriveSessionKey();
                SessionKeyDeriver sd4 = new SessionKeyDeriver();
                sd4.cipher = this.cryptoService;
                sd4.key = session.encKey;
                sd4.data = this.walletData.keys.getConfKey();
                ApduBuffer sk4 = sd4.deriveSessionKey();
                ApduBuffer xr2 = this.makeXorBlock(session.stepData);
                ApduBuffer xr3 = this.makeXorBlock(session.sessionKey);
                ApduBuffer dat2 = this.cryptoService.encryptMessage(xr2.append(xr3), sk4, session.attemptCount, false, true);
                ApduBuffer enc2 = this.cryptoService.computeMac(dat2, sk3);
                dat2.append(enc2);
                enc2.clear();
                handler.onComplete(dat2.getHexString(), "3");
                break;
            case 28:
                handler.onComplete("0000", "1");
                break;
            case 29:
                handler.onComplete("0000", "1");
                break;
            case 32:
                SessionKeyDeriver sd7 = new SessionKeyDeriver();
                sd7.cipher = this.cryptoService;
                sd7.key = session.encKey;
                sd7.data = this.walletData.keys.getMacKey();
                ApduBuffer sk7 = sd7.deriveSessionKey();
                SessionKeyDeriver sd8 = new SessionKeyDeriver();
                sd8.cipher = this.cryptoService;
                sd8.key = session.encKey;
                sd8.data = this.walletData.keys.getConfKey();
                ApduBuffer sk8 = sd8.deriveSessionKey();
                // The device details use the same field names as the registerWallet request; the
                // JSON text is encrypted and MACed as in case 17 and sent with code "2".
                JSONObject dev = new JSONObject();

                try {
                    dev.put("OSName", this.deviceInfo.platform);
                    dev.put("OSVersion", this.deviceInfo.osVersion);
                    dev.put("OSFirmwareBuild", this.deviceInfo.osIncremental);
                    dev.put("Manufacturer", this.deviceInfo.manufacturer);
                    dev.put("Model", this.deviceInfo.model);
                    dev.put("Product", this.deviceInfo.product);
                    dev.put("OSMobileDeviceId", this.deviceInfo.androidId);
                    dev.put("Imei", this.deviceInfo.getImei());
                    dev.put("NFCSupport", this.deviceInfo.nfcAvailable);
                    dev.put("MacAddress", this.deviceInfo.macAddress);
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.onError(e.getMessage());
                }

                ApduBuffer enc4 = this.byteUtils.fromString(dev.toString());
                ApduBuffer dat4 = this.cryptoService.encryptMessage(enc4, sk8, session.attemptCount, false, true);
                ApduBuffer enc5 = this.cryptoService.computeMac(dat4, sk7);
                dat4.append(enc5);
                enc5.clear();
                handler.onComplete(dat4.getHexString(), "2");
                break;
            case 101:
                SessionKeyDeriver sd9 = new SessionKeyDeriver();
                sd9.cipher = this.cryptoService;
                sd9.key = session.encKey;
                sd9.data = this.walletData.keys.getMacKey();
                ApduBuffer sk9 = sd9.deriveSessionKey();
                SessionKeyDeriver sd10 = new SessionKeyDeriver();
                sd10.cipher = this.cryptoService;
                sd10.key = session.encKey;
                sd10.data = this.walletData.keys.getConfKey();
                ApduBuffer sk10 = sd10.deriveSessionKey();
                // Key count for the card whose id is stepData's hex, written in hex and padded to
                // at least two digits: 5 gives "05" and 26 gives "1a", while 300 gives "12c" with
                // no padding. The result is encrypted and sent with code "6".
                String cardSeq = Integer.toHexString(this.ldeContext.getKeyCount(session.stepData.getHexString()));
                if (cardSeq.length() < 2) {
                    cardSeq = "0" + cardSeq;
                }

                ApduBuffer tmp = new DefaultByteArrayImpl(cardSeq);
                ApduBuffer cipher1 = this.cryptoService.encryptMessage(tmp, sk10, session.attemptCount, false, true);
                ApduBuffer mac1 = this.cryptoService.computeMac(cipher1, sk9);
                cipher1.append(mac1);
                mac1.clear();
                handler.onComplete(cipher1.getHexString(), "6");
                break;
            case 8899:
                // The card's SUKs are wiped by its stored hash, then the card itself, then its
                // in-memory container. The result is OK only when both wipes return OK, and the
                // container is removed either way.
                String dcId2 = session.stepData.getHexString();
                DeleteCardResult deleteResult;
                if (this.ldeContext.lde.getLdeState() == LDEState.UNINITIALIZED) {
                    deleteResult = DeleteCardResult.ERROR_UNINITIALIZED_LDE;
                } else {
                    LocalDataEngine deleteLde = this.ldeContext.lde;
                    String deleteHash = deleteLde.store.getCardHash(dcId2);
                    WipeSukResult sukResult = deleteLde.store.wipeSuks(deleteHash);
                    WipeCardResult cardResult = deleteLde.wipeCard(dcId2);
                    deleteLde.cardContainers.remove(dcId2);
                    deleteResult = sukResult == WipeSukResult.OK && cardResult == WipeCardResult.OK ? DeleteCardResult.OK : DeleteCardResult.ERROR;
                }
                switch (WsAllSwitchMaps.$SwitchMap$com$shared$lde$DeleteCardResult[deleteResult.ordinal()]) {
                    case 1:
                        handler.onComplete("0000", "1");
                        break;
                    case 2:
                        handler.onError(DeleteCardResult.ERROR_UNINITIALIZED_LDE.name());
                        break;
                    case 3:
                        handler.onError(DeleteCardResult.ERROR.name());
                }
        }

    }

    /**
     * Runs a prepared session step through processCommand and adds nothing of its own.
     */
    final void submitPin(SessionData session, RemoteOperationListener handler) throws CryptoException { processCommand(session, handler); }

    /**
     * Stores each SUK carried in stepData in order. Processing stops at the first SUK that fails,
     * and SUKs stored before it stay stored. The handler gets one onError with that failure, or
     * one onComplete("0000", "1") when all succeed, which includes a message with no SUKs.
     */
    private void provisionSuks(ApduBuffer stepData, RemoteOperationListener handler) {
        // new String(byte[]) decodes with the platform default charset before splitIssuerConfig
        // splits the text into SUK messages.
        String data = new String(stepData.getBytes());
        String[] messageArr = this.responseParser.splitIssuerConfig(data);
        HashMap<String, String> uniqueSuks = new HashMap<>();
        String errMessage = "";
        boolean hasError = false;

        for (int i = 0; i < messageArr.length; ++i) {
            DcSuk suk = this.responseParser.parseDcSuk(messageArr[i]);
            // uniqueSuks tracks the hashes seen in this call. The first SUK for a hash calls
            // markSukAdded; each later one for that hash increments the stored fetch index and,
            // for a Mastercard card, copies the index into the container. Example: three SUKs for
            // one card mark once and increment twice.
            if (!uniqueSuks.containsKey(suk.getTEMP_KEY_CONTENT().getHash().getHexString())) {
                String hash = suk.getTEMP_KEY_CONTENT().getHash().getHexString();
                this.ldeContext.lde.store.markSukAdded(hash);
                uniqueSuks.put(suk.getTEMP_KEY_CONTENT().getHash().getHexString(), "");
            } else {
                String hash = suk.getTEMP_KEY_CONTENT().getHash().getHexString();
                LocalDataEngine lde = this.ldeContext.lde;
                lde.store.incrementFetchIndex(hash);
                String bundle = lde.store.getCardIdByHash(hash);
                int index = lde.store.getFetchIndex(hash);
                if (((CardContainer) lde.cardContainers.get(bundle)).paymentNetwork == PaymentNetwork.Mastercard) {
                    ((CardContainer) lde.cardContainers.get(bundle)).userInteractionContainer.fetchIndex = index;
                }
            }

            String cacheID = suk.getTEMP_KEY_CONTENT().getHash().getHexString();
            LocalDataEngine cardLde = this.ldeContext.lde;
            ApduBuffer cacheBytes = BufferFactory.factory.fromHex(cacheID);
            String cardKey = cardLde.store.getCardId(cacheBytes);
            String dcID = ((CardContainer) cardLde.cardContainers.get(cardKey)).dcID;
            // During function type 105 the card's status is set to 0 before the SUK is stored.
            if (this.functionType == 105) {
                this.ldeContext.updateCardStatus(dcID, 0);
            }

            // For Visa cards the IDN is changed before storing. Example: an IDN short of 0x0010
            // plus a counter of 0x0003 gives 0x0013. The sum is cast to short, so it wraps past
            // 0x7FFF. The counter is then cleared and the card refreshed.
            if (((CardContainer) this.ldeContext.lde.cardContainers.get(dcID)).paymentNetwork == PaymentNetwork.Visa) {
                byte[] idn = suk.getTEMP_KEY_CONTENT().getIDN().getBytes();
                byte[] counter = this.ldeContext.lde.getCounterBytes(dcID);
                // adds the stored counter to the short at offset 9 of the IDN
                ShortCodec.setShort(idn, (short) 9,
                        (short) (ShortCodec.getShort(BufferFactory.factory.fromBytes(counter, counter.length).getBytes(), (short) 0)
                        + ShortCodec.getShort(idn, (short) 9)));
                suk.getTEMP_KEY_CONTENT().setIDN(BufferFactory.factory.fromBytes(idn, 16));
                this.ldeContext.clearCounter(dcID);
                this.ldeContext.lde.store.refreshCard(dcID);
            }

            // The uninitialized and invalid-SUK checks run after the lookups above, so they are
            // only reached once the card's container has been found.
            ProvisionSUKResult wResult;
            if (this.ldeContext.lde.getLdeState() == LDEState.UNINITIALIZED) {
                wResult = ProvisionSUKResult.ERROR_UNINITIALIZED_LDE;
            } else if (!suk.getTEMP_KEY_CONTENT().isValid()) {
                wResult = ProvisionSUKResult.ERROR_INVALID_DC_SUK;
            } else {
                LocalDataEngine sukLde = this.ldeContext.lde;
                wResult = sukLde.store.provisionSuk(suk);
                String sukCardId = sukLde.store.getCardId(suk.getTEMP_KEY_CONTENT().getHash());
                List suks = sukLde.store.getSuks(suk.getTEMP_KEY_CONTENT().getHash().getHexString());
                ((CardContainer) sukLde.cardContainers.get(sukCardId)).liteProfile.cards = suks;
                if (((CardContainer) sukLde.cardContainers.get(sukCardId)).paymentNetwork == PaymentNetwork.Mastercard) {
                    ((CardContainer) sukLde.cardContainers.get(sukCardId)).userInteractionContainer.sukCount = suks.size();
                } else if (((CardContainer) sukLde.cardContainers.get(sukCardId)).paymentNetwork == PaymentNetwork.Visa) {
                    String visaDcId = ((CardContainer) sukLde.cardContainers.get(sukCardId)).dcID;
                    List visaSuks = new ArrayList<>();
                    visaSuks.add(suk);
                    ((CardContainer) sukLde.cardContainers.get(sukCardId)).liteProfile.cards = visaSuks;
                    ((CardContainer) sukLde.cardContainers.get(sukCardId)).userInteractionContainer.sukCount = sukLde.getSukCount(suk, visaDcId);
                    int sukFetchIndex = sukLde.store.getSukFetchIndex(suk);
                    ((CardContainer) sukLde.cardContainers.get(sukCardId)).userInteractionContainer.fetchIndex = sukFetchIndex;
                }
            }

            // Slots 2 to 6 are errors. Slot 1, and any slot without a case, leave hasError false
            // so the loop goes on.
            switch (WsAllSwitchMaps.$SwitchMap$com$shared$lde$ProvisionSUKResult[wResult.ordinal()]) {
                case 2:
                    errMessage = ProvisionSUKResult.ERROR_CARD_NOT_FOUND.name();
                    hasError = true;
                    break;
                case 3:
                    errMessage = ProvisionSUKResult.ERROR_INVALID_DC_ID.name();
                    hasError = true;
                    break;
                case 4:
                    errMessage = ProvisionSUKResult.ERROR_INVALID_DC_SUK.name();
                    hasError = true;
                    break;
                case 5:
                    errMessage = ProvisionSUKResult.ERROR_UNINITIALIZED_LDE.name();
                    hasError = true;
                    break;
                case 6:
                    errMessage = ProvisionSUKResult.INTERNAL_ERROR.name();
                    hasError = true;
            }

            if (hasError) {
                break;
            }
        }

        if (hasError) {
            handler.onError(errMessage);
        } else {
            handler.onComplete("0000", "1");
        }

    }

    /**
     * Records the function type, then notifies by type. 102, 103, 105 and 106 send a UI card
     * update. 104 completes the session task, sets pendingRefresh and sends a replenishment
     * update. 130 does the same without the UI update, and 128 only sets pendingRefresh. Other
     * types, such as 111 from wipeWallet, are only recorded.
     */
    private void updateCardState(int fType) {
        this.functionType = fType;
        switch (fType) {
            case 102:
                if (this.uiListener != null) {
                    this.uiListener.onCardUpdated(CardUpdateResults.DELETE_CARD);
                }
                break;
            case 103:
                if (this.uiListener != null) {
                    this.uiListener.onCardUpdated(CardUpdateResults.PROVISION_CARD);
                }
                break;
            case 104:
                if (this.sessionTask != null) {
                    this.sessionTask.onComplete();
                }

                this.pendingRefresh = true;
                if (this.uiListener != null) {
                    this.uiListener.onCardUpdated(CardUpdateResults.REPLENISMENT);
                }
                break;
            case 105:
                if (this.uiListener != null) {
                    this.uiListener.onCardUpdated(CardUpdateResults.RESUME);
                }
                break;
            case 106:
                if (this.uiListener != null) {
                    this.uiListener.onCardUpdated(CardUpdateResults.SUSPEND);
                }
                break;
            case 128:
                this.pendingRefresh = true;
                break;
            case 130:
                if (this.sessionTask != null) {
                    this.sessionTask.onComplete();
                }

                this.pendingRefresh = true;
        }

    }

    /**
     * stepData holds a run of 17-byte entries, and a trailing remainder is ignored: 40 bytes give
     * two entries and 6 leftover bytes. An uninitialized LDE reports an error and returns at once,
     * skipping the status update and the completion.
     */
    private void wipeSuks(ApduBuffer stepData, RemoteOperationListener responseHandler) throws CryptoException {
        int denomSize = 17;
        int numItems = stepData.getLength() / denomSize;

        for (int x = 0; x < numItems; ++x) {
            int startCol = x * denomSize;
            int endCol = startCol + denomSize;
            ApduBuffer sukBytes = stepData.copyOfRange(startCol, endCol);
            if (this.ldeContext.lde.getLdeState() == LDEState.UNINITIALIZED) {
                WipeSukResult wipeResult = WipeSukResult.ERROR_UNINITIALIZED_LDE;
                responseHandler.onError(wipeResult.name());
                return;
            } else {
                String sukHexString = sukBytes.getHexString();
                // Each entry's hex finds stored card data, which is decrypted with the shared
                // CryptoEngine.INSTANCE rather than the cryptoService field. The result is the
                // hash used both to wipe the SUKs and to find the card.
                ApduBuffer hashBytes = this.ldeContext.lde.store.getCardData(sukHexString);
                ApduBuffer suk = CryptoEngine.INSTANCE.decryptBlock(hashBytes);
                LocalDataEngine lde = this.ldeContext.lde;
                lde.store.wipeSuks(suk.getHexString());
                String cardId = lde.store.getCardId(suk);
                BusinessProfileContainer sukContainer = ((CardContainer) lde.cardContainers.get(cardId)).liteProfile;
                // The container's card list is emptied in place and sukCount is reloaded from the
                // store, so the count in memory follows whatever wipeSuks left behind.
                if (sukContainer.cards != null) {
                    sukContainer.cards.clear();
                }

                ((CardContainer) lde.cardContainers.get(cardId)).userInteractionContainer.sukCount = lde.store.getSuks(suk.getHexString()).size();
            }

            sukBytes.clear();
        }

        // For function type 106 the hex of the whole stepData, not of a single entry, is passed as
        // the card id with status 1. A message with zero entries still reaches this point and
        // completes.
        if (this.functionType == 106) {
            this.ldeContext.updateCardStatus(stepData.getHexString(), 1);
        }

        responseHandler.onComplete("0000", "1");
    }

    // decodes the path that rootFileExists() probes for
    private String getMethod() {
        // The constant is transformed with the token key and the false flag, then turned from hex
        // into bytes twice through BigInteger. If a CryptoException occurs, s is empty and
        // substring(0, 25) throws StringIndexOutOfBoundsException; the same happens for any
        // decoded text shorter than 25 characters. rootFileExists catches that and reports false.
        String s;
        try {
            DefaultByteArrayImpl encrypted = new DefaultByteArrayImpl("E80234FB16B25157C42FD116497F77AD6719C8EB5832E22D30FB7D37F9C0E4C372502F1165B737E654D71A78C1EF00214C9049D6D22AB7BB3BFB0101C051F39E");
            ApduBuffer clear = this.cryptoService.transform(encrypted, this.cryptoService.getTokenKey(), false);
            // BigInteger.toByteArray drops leading zero bytes and can prepend a 0x00 sign byte
            // when the top bit is set, so this is not a plain hex decode; the second pass reads
            // the first result as hex text.
            s = new String((new BigInteger(clear.getHexString(), 16)).toByteArray());
            s = new String((new BigInteger(s, 16)).toByteArray());
        } catch (CryptoException e) {
            e.printStackTrace();
            s = "";
        }

        return s.substring(0, 25);
    }

    /**
     * Builds two 16-hex-digit blocks and XORs them. The first block is "3", the byte length in
     * decimal, that many characters of hexBlock.getString(), then 'A' up to 16 characters: length
     * 4 with text "1234" gives "341234AAAAAAAAAA". The second block is "0000" plus characters 3 to
     * 14 of the wallet id hex. The layout holds only for one-digit lengths, and the text needs at
     * least as many characters as the buffer has bytes. Used by commands 17 and 27.
     */
    private ApduBuffer makeXorBlock(ApduBuffer hexBlock) {
        String blockKey = "3" + hexBlock.getLength();
        String blockValue = "0000" + this.walletData.walletId.getHexString().substring(3, 15);

        for (int i = 0; i < hexBlock.getLength(); ++i) {
            blockKey += hexBlock.getString().charAt(i);
        }

        // The fill starts at length + 2 because "3" and a one-digit length already take two
        // characters.
        for (int i = hexBlock.getLength() + 2; i < 16; ++i) {
            blockKey += "A";
        }

        ApduBuffer xorKey = this.byteUtils.fromHex(blockKey);
        ApduBuffer xorTar = this.byteUtils.fromHex(blockValue);
        return xorTar.makeXor(xorKey);
    }

    /**
     * True only when the decoded path names an existing file; any Throwable, including a failed
     * decode, gives false.
     */
    private boolean rootFileExists() {
        try {
            File text = new File(this.getMethod());
            return text.exists();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Sets function type 107, which routes later failures in manageWallet to errorListener and
     * resets the type after them. It then posts user data, device details and a token built
     * without a wallet id. HTTP 200 with code "0000" gives a success result wrapping the parsed
     * data, and another code gives ERROR_MCBP with that code and message. 404 gives ERROR_URL with
     * the body; any other status, or an ApiException, gives ERROR_NETWORK.
     */
    public final RegisterResult registerWallet(String userId, String verificationValue, String notificationId) {
        try {
            this.functionType = 107;
            RequestBuilder text = this.httpClient.createRequest(this.serviceConfig.urlInit() + "/RegisterWallet");
            text.put("UserId", userId);
            text.put("ServiceProviderId", this.serviceConfig.getServiceProviderId());
            text.put("NotificationId", notificationId);
            text.put("IsVerified", String.valueOf(this.serviceConfig.isVerified()));
            text.put("VerificationValue", verificationValue);
            text.put("OSName", this.deviceInfo.platform);
            text.put("OSVersion", this.deviceInfo.osVersion);
            text.put("OSFirmwareBuild", this.deviceInfo.osIncremental);
            text.put("Manufacturer", this.deviceInfo.manufacturer);
            text.put("Model", this.deviceInfo.model);
            text.put("Product", this.deviceInfo.product);
            text.put("OSMobileDeviceId", this.deviceInfo.androidId);
            // imei and macAddress are kept on the instance as well as sent.
            this.imei = this.deviceInfo.getImei();
            text.put("Imei", this.imei);
            text.put("NFCSupport", this.deviceInfo.nfcAvailable);
            this.macAddress = this.deviceInfo.macAddress;
            text.put("MacAddress", this.macAddress);
            text.put("WspId", this.serviceConfig.getWspId());
            text.put("Token", this.buildToken(false));
            text.put("Version", this.deviceInfo.version);
            ApiResponse response = this.httpClient.execute(text);
            String responseText = response.body.getString();
            switch (response.statusCode) {
                case 200:
                    HCExpertRegistrationData registerData = this.responseParser.parseExpertRegistration(response.body.getString());
                    return !registerData.getResponseCode().equals("0000") ? new RegisterResult(RegisterResultStatus.ERROR_MCBP, registerData.getResponseCode(), registerData.getResponseMessage()) : new RegisterResult(registerData);
                case 404:
                    return new RegisterResult(RegisterResultStatus.ERROR_URL, response.body.getString());
                default:
                    return new RegisterResult(RegisterResultStatus.ERROR_NETWORK);
            }
        } catch (ApiException e) {
            return new RegisterResult(RegisterResultStatus.ERROR_NETWORK, e.getMessage());
        }
    }

    /**
     * Only builds the UnregisterWallet request; the caller executes it. Any exception while
     * filling the fields is swallowed, so the returned builder can lack later fields such as Token
     * or Version.
     */
    public final RequestBuilder unregisterWallet(String wspId, String serviceProviderId, String authCode, String refNum) {
        RequestBuilder text = this.httpClient.createRequest(this.serviceConfig.urlInit() + "/UnregisterWallet");

        try {
            text.put("WspId", wspId);
            text.put("WalletId", this.walletData.walletId.getHexString());
            text.put("ServiceProviderId", serviceProviderId);
            text.put("RetrievalReferenceNumber", refNum);
            text.put("AuthenticationCode", authCode);
            String token = this.buildToken(true);
            text.put("Token", token);
            text.put("Version", this.deviceInfo.version);
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * The plain text is a local-time "yyyyMMddHHmmss" timestamp, then "80", then the wallet id's
     * string form when flag is true or a fixed 16-character value when false. The fixed variant is
     * 32 characters, which gives 64 hex digits.
     */
    public final String buildToken(boolean flag) {
        String tokenString = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()) + "80";
        if (flag) {
            tokenString = tokenString + this.walletData.walletId;
        } else {
            tokenString = tokenString + "A1B2C3D4E5F67890";
        }

        // The text starts with a digit (0x30 to 0x39), so the %x form of the BigInteger loses no
        // leading nibble.
        tokenString = String.format("%x", new BigInteger(1, tokenString.getBytes()));
        ApduBuffer byteArray = new DefaultByteArrayImpl(tokenString);
        ApduBuffer keys = null;
        ApduBuffer token = null;

        try {
            keys = this.cryptoService.transform(byteArray, this.cryptoService.getTokenKey(), true);
            token = this.cryptoService.sign(keys.toString(), this.cryptoService.getSigningKey().toString());
        } catch (CryptoException e) {
            e.printStackTrace();
        }

        // The token is the transformed text followed by the signature, or "" when a
        // CryptoException left either part null.
        return keys != null && token != null ? keys.toString() + token.toString() : "";
    }

    /**
     * Same result as buildToken(flag).
     */
    public final String getToken(boolean flag) { return buildToken(flag); }

    /**
     * Posts one ManageWallet request built from requestState and handles the reply.
     * AuthenticationCode is the session key in hex and SequenceNumber is the attempt count in
     * decimal. When the outer response code and the notification's own code both equal
     * RemoteConstants.defaultCode, the reply is turned into a command with prepareStep and run.
     */
    public final void manageWallet(SessionData sessionData, WsRequestState requestState) {
        int fType = 0;

        String URL;
        try {
            String errCode = "";
            String data = requestState.Data;
            String recallFlag = requestState.recallFlag;
            int attempts = requestState.attempts;
            URL = requestState.URL;
            String walletID = requestState.WalletId;
            String sesKey = requestState.sessionKeyBytes.getHexString();
            String data1 = requestState.Data;
            String dataId = requestState.recallFlag;
            String date = requestState.notificationDate;
            String refNo = requestState.referenceNumber;
            String sequence = Integer.valueOf(requestState.attempts).toString();
            String requestUrl = URL + "/ManageWallet";
            RequestBuilder httpRequest = this.httpClient.createRequest(requestUrl);
            httpRequest.put("WalletId", walletID);
            httpRequest.put("AuthenticationCode", sesKey);
            httpRequest.put("Data", data1);
            httpRequest.put("DataId", dataId);
            httpRequest.put("NotificationDate", date);
            httpRequest.put("SequenceNumber", sequence);
            httpRequest.put("RetrievalReferenceNumber", refNo);
            httpRequest.put("WspId", this.serviceConfig.getWspId());
            String token = this.buildToken(true);
            httpRequest.put("Token", token);
            httpRequest.put("Version", this.deviceInfo.version);
            ApiResponse response = this.httpClient.execute(httpRequest);
            switch (response.statusCode) {
                case 200:
                    JSONObject sbObj = new JSONObject(response.body.getString());
                    errCode = sbObj.getString("ResponseCode");
                    // getString throws JSONException when ResponseCode is absent, and that
                    // exception lands in the generic Exception handler at the end.
                    if (errCode.equals(RemoteConstants.defaultCode)) {
                        NotificationWSResponseData notificationData = this.responseParser.parseNotification(response.body.getString());
                        fType = notificationData.getFunctionType();
                        this.functionType = fType;
                        try {
                            // NotificationCallback gets this instance and the parsed notification,
                            // and it takes over retry and error reporting when the notification's
                            // code differs.
                            WsResultListener notificationCallback = new NotificationCallback(this, notificationData);
                            if (notificationData.getResponseCode().equals(RemoteConstants.defaultCode)) {
                                SessionData updSessionData = prepareStep(sessionData, notificationData.getFunctionType(), notificationData.getCurrentStep());
                                RemoteOperationListener responseHandler = new WsResponseHandler(this, requestState, notificationData, notificationCallback, updSessionData);
                                // Step 24 ends the exchange: the step is acknowledged and
                                // updateCardState sends the notifications for the function type.
                                if (notificationData.getCurrentStep() == 24) {
                                    responseHandler.onComplete("0000", "1");
                                    this.updateCardState(notificationData.getFunctionType());
                                    return;
                                }

                                // Codes 17, 118, 25 and 26 take their data without a MAC; every
                                // other code expects hex data with an 8-byte MAC at the end.
                                int command = BufferFactory.factory.hexToInt(updSessionData.stepCode.getHexString());
                                boolean hasSignedData = command != 17 && command != 118 && command != 25 && command != 26;
                                if (hasSignedData) {
                                    // Empty data is accepted only at steps 14 and 15, which are
                                    // acknowledged without running a command; any other step
                                    // reports "Data is invalid".
                                    if (notificationData.getData().equals("")) {
                                        if (notificationData.getCurrentStep() != 15 && notificationData.getCurrentStep() != 14) {
                                            responseHandler.onError("Data is invalid");
                                        } else {
                                            responseHandler.onComplete("0000", "1");
                                        }

                                        return;
                                    }

                                    ApduBuffer signedData = this.byteUtils.fromHex(notificationData.getData());
                                    // Everything but the last 8 bytes is data, and the last 8 are
                                    // the MAC; 40 bytes give 32 bytes of data. The MAC is
                                    // recomputed with a key derived from encKey and the wallet MAC
                                    // key and compared byte for byte; on a mismatch nothing runs.
                                    ApduBuffer dat = signedData.copyOfRange(0, signedData.getLength() - 8);
                                    ApduBuffer sig = signedData.copyOfRange(signedData.getLength() - 8, signedData.getLength());
                                    signedData.clear();
                                    SessionKeyDeriver macKeyDeriver = new SessionKeyDeriver();
                                    macKeyDeriver.cipher = this.cryptoService;
                                    macKeyDeriver.key = updSessionData.encKey;
                                    macKeyDeriver.data = this.walletData.keys.getMacKey();
                                    ApduBuffer macSessionKey = macKeyDeriver.deriveSessionKey();
                                    ApduBuffer sigD = this.cryptoService.computeMac(dat, macSessionKey);
                                    macSessionKey.clear();
                                    if (Arrays.equals(sigD.getBytes(), sig.getBytes())) {
                                        sigD.clear();
                                        SessionKeyDeriver confKeyDeriver = new SessionKeyDeriver();
                                        confKeyDeriver.cipher = this.cryptoService;
                                        confKeyDeriver.key = updSessionData.encKey;
                                        confKeyDeriver.data = this.walletData.keys.getConfKey();
                                        ApduBuffer confSessionKey = confKeyDeriver.deriveSessionKey();
                                        // The data goes through encryptMessage with the request's
                                        // attempt count and the flags true, false, the reverse of
                                        // the false, true pair used for outgoing replies. The
                                        // result becomes stepData.
                                        ApduBuffer cipher = this.cryptoService.encryptMessage(dat, confSessionKey, requestState.attempts, true, false);
                                        confSessionKey.clear();
                                        updSessionData.stepData = cipher.clone();
                                        // processCommand encrypts its reply under attemptCount, so
                                        // the reply uses the number after the request's own.
                                        updSessionData.attemptCount = requestState.attempts + 1;
                                        cipher.clear();
                                        this.processCommand(updSessionData, responseHandler);
                                    } else {
                                        responseHandler.onError("MAC is invalid");
                                    }
                                } else if (notificationData.getFunctionType() == 121) {
                                    if (notificationData.getCurrentStep() != 24) {
                                        if (this.pinChangeListener == null) {
                                            if (this.errorListener != null) {
                                                this.errorListener.onStatusMessage(notificationData.getFunctionType(), "Pin change listener is not registered!");
                                            }
                                            return;
                                        }

                                        this.pinChangeListener.onSetMobilePin(recallPending, recallMessage, new PinReturnHandler(this, updSessionData, requestState, responseHandler));
                                        return;
                                    }

                                    updSessionData.attemptCount = requestState.attempts + 1;
                                    this.processCommand(updSessionData, responseHandler);
                                } else if (notificationData.getFunctionType() == 107) {
                                    if (notificationData.getCurrentStep() == 17) {
                                        if (this.pinChangeListener == null) {
                                            if (this.errorListener != null) {
                                                this.errorListener.onStatusMessage(notificationData.getFunctionType(), "Pin change listener is not registered!");
                                            }
                                            return;
                                        }

                                        this.pinChangeListener.onSetMobilePin(recallPending, recallMessage, new PinRecallReturnHandler(this, updSessionData, requestState, responseHandler));
                                        return;
                                    }

                                    updSessionData.attemptCount = requestState.attempts + 1;
                                    this.processCommand(updSessionData, responseHandler);
                                } else {
                                    // The remaining commands without a MAC take the notification
                                    // data as plain text through fromString.
                                    updSessionData.stepData = this.byteUtils.fromString(notificationData.getData());
                                    updSessionData.attemptCount = requestState.attempts + 1;
                                    this.processCommand(updSessionData, responseHandler);
                                }
                            } else {
                                // Type 0 matches nothing in prepareStep, so the session passes
                                // through unchanged. The request is reset to Data "0000" and
                                // recallFlag "1", with one more attempt counted.
                                SessionData updSessionData1 = prepareStep(sessionData, 0, 0);
                                requestState.Data = "0000";
                                requestState.recallFlag = "1";
                                requestState.incrementAttempts();
                                // RecallWebService "1" stores the server message for the next PIN
                                // prompt and retries through the callback; any other value sends
                                // the message to the callback as an error.
                                if (notificationData.getRecallWebService().equals("1")) {
                                    recallPending = true;
                                    recallMessage = notificationData.getResponseMessage();
                                    notificationCallback.retry(updSessionData1, requestState);
                                } else {
                                    recallPending = false;
                                    notificationCallback.onError(notificationData.getResponseMessage());
                                }
                            }
                        } catch (CryptoException e) {
                            if (this.errorListener != null) {
                                this.errorListener.onStatusMessage(-1, "EXCEPTION" + e.getMessage());
                            }

                            e.getMessage();
                            e.printStackTrace();
                            return;
                        }
                    } else {
                        if (this.errorListener != null) {
                            this.errorListener.onStatusMessage(this.functionType, errCode + " - " + sbObj.getString("ResponseMessage"));
                        }

                        if (this.uiListener != null) {
                            this.uiListener.onCardError(errCode, sbObj.getString("ResponseMessage"));
                        }
                    }
                    break;
                // Every status other than 200 comes here, and the UI is told "HTTP 404" whatever
                // the actual status. During registration (type 107) the error goes to
                // errorListener, or to uiListener if there is none, and functionType is reset to
                // 0; otherwise only uiListener is told.
                case 404:
                default:
                    URL = Integer.toString(this.functionType);
                    String strError = Objects.toString(this.errorListener);
                    String uiError = Objects.toString(this.uiListener);
                    fType = this.functionType;
                    if (fType == 107) {
                        if (this.errorListener != null) {
                            this.errorListener.onStatusMessage(fType, "Connection Error");
                        } else if (this.uiListener != null) {
                            this.uiListener.onCardError("HTTP 404", "Connection Error");
                        }

                        this.functionType = 0;
                        return;
                    }

                    if (this.uiListener != null) {
                        this.uiListener.onCardError("HTTP 404", "Connection Error");
                    }
            }
        } catch (ApiException e) {
            e.printStackTrace();
            URL = Integer.toString(this.functionType);
            String httpRequest = Objects.toString(this.errorListener);
            String uiError = Objects.toString(this.uiListener);
            fType = this.functionType;
            if (fType == 107) {
                if (this.errorListener != null) {
                    this.errorListener.onStatusMessage(fType, "Connection Error");
                } else if (this.uiListener != null) {
                    this.uiListener.onCardError("HTTP 404", "Connection Error");
                }

                this.functionType = 0;
                return;
            }

            if (this.uiListener != null) {
                this.uiListener.onCardError("HTTP 404", "Connection Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            URL = Integer.toString(this.functionType);
            String httpRequest = Objects.toString(this.errorListener);
            String uiError = Objects.toString(this.uiListener);
            fType = this.functionType;
            if (fType == 107) {
                if (this.errorListener != null) {
                    this.errorListener.onStatusMessage(fType, e.getLocalizedMessage());
                }

                this.functionType = 0;
                return;
            }

            return;
        }

    }

    /**
     * Takes an incoming message of at least 60 bytes. Bytes 10 to 13 hold a date, 14 to 45 the
     * encrypted data, 46 to 53 its MAC and 54 to 59 a reference number. The message is silently
     * ignored while the LDE is uninitialized.
     */
    public final void openRemoteSession(ApduBuffer inputHexData) {
        if (this.ldeContext.lde.getLdeState() == LDEState.UNINITIALIZED) {
            ;
        } else {
            try {
                ApduBuffer sessionPrefix = inputHexData.copyOfRange(0, 14);
                ApduBuffer date = inputHexData.copyOfRange(10, 14);
                ApduBuffer dat = inputHexData.copyOfRange(14, 46);
                ApduBuffer sig = inputHexData.copyOfRange(46, 54);
                ApduBuffer referenceNumber = inputHexData.copyOfRange(54, 60);
                ApduBuffer sigD = null;
                ApduBuffer sesKey = null;
                ApduBuffer dec = null;
                Objects.toString(this.walletData.walletId);
                Objects.toString(this.walletData.keys.getConfKey());
                dat.getHexString();
                Objects.toString(this.walletData.keys.getMacKey());
                sigD = this.cryptoService.computeMac(dat, this.walletData.keys.getMacKey());
                // The MAC here is computed with the wallet MAC key itself, not a derived session
                // key; a mismatch drops the message without any callback.
                if (!Arrays.equals(sigD.getBytes(), sig.getBytes())) {
                    ;
                } else {
                    ApduBuffer clone = this.walletData.keys.getConfKey().clone();
                    dec = this.cryptoService.transform(dat, clone, false);
                    dat.clear();
                    sig.clear();
                    // Of the decrypted data, the first 3 bytes are the step code and bytes 3 to 31
                    // are encKey, which is later the base for every session key derivation in
                    // manageWallet and processCommand.
                    ApduBuffer stepCode = dec.copyOfRange(0, 3);
                    ApduBuffer encKey = dec.copyOfRange(3, 32);
                    ApduBuffer credentials = this.ldeContext.getCredentials();
                    MacComputation authCode = new MacComputation();
                    authCode.macCipher = this.cryptoService;
                    authCode.firstPart = this.walletData.walletId;
                    authCode.secondPart = encKey;
                    authCode.thirdPart = credentials;
                    // The ManageWallet AuthenticationCode is a MAC built from the wallet id,
                    // encKey and the LDE credentials.
                    sesKey = authCode.buildMac();
                    int pt = BufferFactory.factory.hexToInt(stepCode.getHexString());
                    SessionData sessionData = new SessionData();
                    sessionData.stepCode = stepCode;
                    sessionData.encKey = encKey;
                    // A new request starts at attempt 0 with empty Data and recallFlag "0", and it
                    // goes to the wallet's stored URL.
                    WsRequestState requestState = new WsRequestState();
                    requestState.sessionKeyBytes = sesKey;
                    requestState.URL = this.walletData.url;
                    requestState.WalletId = this.walletData.walletId.toString();
                    requestState.notificationDate = date.getHexString();
                    requestState.attempts = 0;
                    requestState.referenceNumber = referenceNumber.getHexString();
                    requestState.Data = "";
                    requestState.recallFlag = "0";
                    this.manageWallet(sessionData, requestState);
                }
            } catch (Exception e) {
                if (this.errorListener != null) {
                    this.errorListener.onStatusMessage(this.functionType, "EXCEPTION" + e.getMessage());
                }

                e.getMessage();
            }

        }
    }

    /**
     * On an OK wipe, function type 111 is recorded; updateCardState sends nothing for it.
     * walletData is then replaced by an empty WalletContainer, the session task completes and
     * unregisterListener is told of success. A non-OK result, or any exception, calls
     * unregisterListener.onError.
     */
    public final void wipeWallet() {
        try {
            WipeWalletResult wipeResult = this.ldeContext.wipeWallet();
            if (wipeResult == WipeWalletResult.OK) {
                this.updateCardState(111);
                this.walletData = new WalletContainer();
                if (this.sessionTask != null) {
                    this.sessionTask.onComplete();
                }

                if (this.unregisterListener != null) {
                    this.unregisterListener.onSuccess();
                }
            } else if (this.unregisterListener != null) {
                this.unregisterListener.onError();
            }
        } catch (Exception e) {
            if (this.unregisterListener != null) {
                this.unregisterListener.onError();
            }
        }

    }

    /**
     * Same as wipeWallet, so closing the session erases the wallet.
     */
    public final void closeSession() { wipeWallet(); }

    /**
     * Reads pairs of hex digits into bytes and decodes them as UTF-8: "414243" gives "ABC". An odd
     * length makes charAt(j + 1) throw. Every JVM must support UTF-8, so the catch branch is not
     * reached in practice.
     */
    public static String hexToUtf8(String s) {
        int i = s.length();
        byte[] data = new byte[i / 2];

        for (int j = 0; j < i; j += 2) {
            // Character.digit returns -1 for a non-hex character, which sets high bits of the
            // byte; an invalid second digit turns the whole byte into 0xFF.
            data[j / 2] = (byte) ((Character.digit(s.charAt(j), 16) << 4) | Character.digit(s.charAt(j + 1), 16));
        }

        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
