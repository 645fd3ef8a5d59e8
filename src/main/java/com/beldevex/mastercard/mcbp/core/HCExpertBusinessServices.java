/*
 * Serves as the facade the app calls for wallet operations, passing most work to the shared
 * RemoteManager in cms and the card store behind ldeBusinessService. Many methods just set or
 * clear listener fields on cms that other tasks invoke later. Long operations, namely activation,
 * session start, notification dispatch and replenishment, each run on a new thread through a task
 * object that receives this instance. getCDCVMValue builds a transaction context from either an
 * override set by setCDCVMValue or the live lock and screen state, plus device security flags,
 * while setNotificationMessage checks and decrypts pushed messages with the wallet's MAC and
 * confidentiality keys before acting on them.
 */
package com.beldevex.mastercard.mcbp.core;

import com.beldevex.hcelib.CBPCard;
import com.beldevex.hcelib.LockType;
import com.beldevex.mastercard.mcbp.remotemanagement.ActivationCallback;
import com.beldevex.mastercard.mcbp.remotemanagement.CompletionListener;
import com.beldevex.mastercard.mcbp.remotemanagement.InformTransactionHistoryListener;
import com.beldevex.mastercard.mcbp.remotemanagement.PinChangeListener;
import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteManager;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteMarker;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteObserver;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;
import com.beldevex.mastercard.mcbp.remotemanagement.UnregisterWalletListener;
import com.beldevex.mastercard.mcbp.userinterface.CMSActivationListener;
import com.beldevex.mastercard.mcbp.userinterface.InitializationListener;
import com.beldevex.mastercard.mcbp.userinterface.MakeDefaultListener;
import com.beldevex.mastercard.mcbp.userinterface.UIListener;
import com.beldevex.mastercard.mcbp.userinterface.UINotificationListener;
import com.sybelix.core.DefaultCardsManager;
import com.sybelix.lde.GetAllCardResult;
import com.sybelix.lde.LDEState;
import com.sybelix.lde.WipeWalletResult;
import com.sybelix.lde.containers.WalletContainer;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import app.card.CardQuery;
import app.http.ApiException;
import app.http.RequestBuilder;
import app.http.ApiResponse;
import app.model.WalletMode;
import timer.ReplenishmentTimer;
import emv.tlv.SessionContext;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class HCExpertBusinessServices {

  private static final String NOT_YET_SUPPORTED = "Not yet supported";
  private static final String LDE_ERROR = "LDE Error";
  private static final String PLEASE_CHECK_URL = "Please check URL";
  /**
   * Package-private shared state (listeners, wallet data, HTTP client, service configuration,
   * pending override) that nearly every method here reads or writes.
   */
  final RemoteManager cms;
  final CardQuery ldeBusinessService;
  private final DefaultCardsManager defaultCardsManager;
  private ReplenishmentTimer replenishmentTimer;
  private CBPCard currentCard;
  /**
   * When false, checkReplenishment does nothing, so getCards never starts a replenishment thread.
   */
  private boolean activateReplenishment;

  public HCExpertBusinessServices(RemoteManager cms,
      CardQuery ldeBusinessService, DefaultCardsManager defaultCardsManager,
      boolean activateReplenishment) {
    this.cms = cms;
    this.ldeBusinessService = ldeBusinessService;
    this.defaultCardsManager = defaultCardsManager;
    this.activateReplenishment = activateReplenishment;

  }

  private CardQuery getLDEBusinessLogicService() {
    return ldeBusinessService;
  }

  /**
   * Stored in cms.errorListener, the same slot that setNotificationMessage reports exceptions to
   * and that unRegisterNotificationListener clears.
   */
  final void registerNotificationListener(ActivationCallback listener) {
    cms.errorListener = listener;
  }

  private void registerUnRegisterWallet(UnregisterWalletListener listener) {
    cms.unregisterListener = listener;
  }

  /**
   * Each call starts a fresh thread; the only throttle is the time window checked in
   * checkReplenishment.
   */
  private void startReplenishment() {
    new Thread(new LowKeyCardsTask(this)).start();
  }

  private void unRegisterNotificationListener() {
    cms.errorListener = null;
  }

  public void InitiateDelete(final String mobileCardId,
      final RemoteMarker marker) {
    try {
      String wspId = cms.serviceConfig.getWspId();
      String serviceProviderId = cms.serviceConfig.getServiceProviderId();
      RequestBuilder request = cms.httpClient.createRequest(cms.serviceConfig.urlInit() + "/InitiateDelete");
      request.put("WspId", wspId);
      request.put("ServiceProviderId", serviceProviderId);
      request.put("WalletId", cms.walletData.walletId.getHexString());
      request.put("MobileCardId", mobileCardId);
      request.put("Token", cms.getToken(true));
      request.put("Version", cms.deviceInfo.version);
      ApiResponse response = cms.httpClient.execute(request);
      int statusCode = response.statusCode;
      // A 200 reply is parsed as JSON, where ResponseCode "0000" ends the call and any other code
      // is classed ERROR_MCBP. A non-200 code other than 404 is classed ERROR_NETWORK, as is an
      // ApiException from building or executing the request.
      if (statusCode == 200) {
        try {
          JSONObject object = new JSONObject(response.body.getString());
          if (object.getString("ResponseCode").equals("0000")) {
            return;
          }
          RegisterResultStatus status = RegisterResultStatus.ERROR_MCBP;
          object.getString("ResponseMessage");
          return;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (statusCode != 404) {
        RegisterResultStatus status = RegisterResultStatus.ERROR_NETWORK;
        return;
      }
      // a 404 or an unreadable response both end up here
      RegisterResultStatus status = RegisterResultStatus.ERROR_URL;
      return;
    } catch (ApiException e) {
      RegisterResultStatus status = RegisterResultStatus.ERROR_NETWORK;
      e.getMessage();
      return;
    }
  }

  /**
   * Uses the same request fields and status classification as InitiateDelete, against
   * "/InitiateProvisioning", with ProgramId and EncPan sent as empty strings.
   */
  public void InitiateProvisioning(final RemoteObserver observer) {
    try {
      String wspId = cms.serviceConfig.getWspId();
      String serviceProviderId = cms.serviceConfig.getServiceProviderId();
      RequestBuilder request = cms.httpClient.createRequest(cms.serviceConfig.urlInit() + "/InitiateProvisioning");
      request.put("WspId", wspId);
      request.put("ServiceProviderId", serviceProviderId);
      request.put("WalletId", cms.walletData.walletId.getHexString());
      request.put("ProgramId", "");
      request.put("EncPan", "");
      request.put("Token", cms.getToken(true));
      request.put("Version", cms.deviceInfo.version);
      ApiResponse response = cms.httpClient.execute(request);
      int statusCode = response.statusCode;
      if (statusCode == 200) {
        try {
          JSONObject object = new JSONObject(response.body.getString());
          if (object.getString("ResponseCode").equals("0000")) {
            return;
          }
          RegisterResultStatus status = RegisterResultStatus.ERROR_MCBP;
          object.getString("ResponseMessage");
          return;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (statusCode != 404) {
        RegisterResultStatus status = RegisterResultStatus.ERROR_NETWORK;
        return;
      }
      // a 404 or an unreadable response both end up here
      RegisterResultStatus status = RegisterResultStatus.ERROR_URL;
      return;
    } catch (ApiException e) {
      RegisterResultStatus status = RegisterResultStatus.ERROR_NETWORK;
      return;
    }
  }

  /**
   * Throttles replenishment. InitiateTime starts at 0, so the first enabled call always starts it.
   * Every call then moves InitiateTime forward even when nothing starts, so calls at t, t+3 s and
   * t+6 s start nothing after the first; only a gap longer than waitTime does. A pending refresh
   * resets waitTime to 5 s and clears the flag.
   */
  public void checkReplenishment() {
    if (activateReplenishment) {
      long timeInMillis = Calendar.getInstance().getTimeInMillis();
      if (cms.pendingRefresh) {
        waitTime = 5 * 1000;
        cms.pendingRefresh = false;
      }

      if (timeInMillis - InitiateTime > waitTime) {
        startReplenishment();
      }
      InitiateTime = timeInMillis;
    }
  }

  /**
   * Time of the previous checkReplenishment call in epoch milliseconds; zero until the first call.
   */
  private long InitiateTime = 0;
  long waitTime = 5 * 1000;

  /**
   * Returns cms.ready unchanged; no detection runs in this method.
   */
  public boolean checkRootDetection() {
    return cms.ready;
  }

  public GetAllCardResult getAllCards() {
    return ldeBusinessService.getAllCards();
  }

  /**
   * Fills and returns the single cms.cardBuffer object, so every caller gets the same instance and
   * each call overwrites the last result. An override from setCDCVMValue wins unless its profile
   * is NONE. Otherwise the transport comes from the reflective lock-type lookup, and the profile
   * is MOBILE_DEVICE when the screen is unlocked and NONE when it is locked.
   */
  public SessionContext getCDCVMValue() {
    SessionContext buffer;
    if (cms.pendingData != null
        && cms.pendingData.profile != WalletMode.NONE) {
      cms.cardBuffer.transport = cms.pendingData.transport;
      buffer = cms.cardBuffer;
      buffer.profile = cms.pendingData.profile;
    } else {
      cms.cardBuffer.transport = cms.deviceInfo.getLockType();
      if (cms.deviceInfo.isScreenUnlocked()) {
        buffer = cms.cardBuffer;
        buffer.profile = WalletMode.MOBILE_DEVICE;
      } else {
        buffer = cms.cardBuffer;
        buffer.profile = WalletMode.NONE;
      }
    }

    // These four fields carry, in order, the tamper flag, debugger state, network connectivity and
    // the emulator result, whatever their names suggest.
    buffer.cvmRequired = cms.deviceInfo.tampered;
    buffer.recordsRead = cms.deviceInfo.isDebuggerAttached();
    buffer.processed = cms.deviceInfo.isNetworkConnected();
    buffer.selected = cms.deviceInfo.isEmulator();

    return buffer;
  }

  public CBPCard[] getCards() {
    // Listing cards can therefore start a background replenishment thread.
    checkReplenishment();
    return this.ldeBusinessService.getCards();
  }

  public CBPCard getCurrentCard() {
    return currentCard;
  }

  public DefaultCardsManager getDefaultCardsManager() {
    return this.defaultCardsManager;
  }

  public MakeDefaultListener getDefaultListener() {
    // The cast throws ClassCastException if the manager is any other DefaultCardsManager. The
    // result is the listener last stored by setAppAsDefault or setAsDefaultContactless, or null.
    return ((NfcDefaultCardsManager) getDefaultCardsManager()).makeDefaultListener;
  }

  public int getLastFunctionType() {

    return cms.functionType;
  }

  public LDEState getLdeState() {
    return this.ldeBusinessService.lde.getLdeState();
  }

  public boolean getReplenishmentFlag() {
    return cms.pendingRefresh;
  }

  public int getSendingReportStatus(String dsId) {
    return ldeBusinessService.lde.store.getSendingReportStatus(dsId);
  }

  public List getTransactionLogs(String mobileCardId) {
    return ldeBusinessService.lde.store.getTransactionLogs(mobileCardId);
  }

  public String getVersion() {
    // Matches the version string that DeviceInfoProvider sends in requests.
    return "1.9.9.9";
  }

  public String getWalletId() {
    return this.cms.walletData.walletId.getHexString();
  }

  public void initializeMPA(final InitializationListener initializationListener) {
    CardQuery ldeBusinessLogicService = getLDEBusinessLogicService();
    LDEState ldeState = ldeBusinessLogicService.lde.getLdeState();
    ldeState.name();

    // Runs synchronously; any state other than INITIALIZED is reported as needing registration.
    if (ldeState
        != LDEState.INITIALIZED) {
      initializationListener.onRegistrationNeeded();
    } else {
      initializationListener.onMPAReady();
    }
  }

  public void openRemoteSession(ApduBuffer buffer) {
    cms.openRemoteSession(buffer);
  }

  public void processHCENotificationMessage(final String message) {
    new Thread(new NotificationDispatchTask(this, message)).start();
  }

  public void registerHCEServiceStopListener(final CompletionListener completionListener) {
    cms.sessionTask = completionListener;
  }

  public void registerListener(final UIListener listener) {
    cms.uiListener = listener;
  }

  public void registerPinChangeListener(final PinChangeListener listener) {
    cms.pinChangeListener = listener;
  }

  /**
   * The arguments are handed to ActivationTask on a new thread, so the listener is called back
   * from that thread, not the caller's.
   */
  public void registerToCMS(final String xSerialNumber, final String mSisdn, final String xEmail,
      final CMSActivationListener cmsActivationListener) {
    new Thread(
        new ActivationTask(this, cmsActivationListener, xSerialNumber, mSisdn,
            xEmail)).start();
  }

  public void registerUINotificationListener(
      final UINotificationListener uINotificationListener) {
    cms.notificationListener = uINotificationListener;
  }

  public void setCDCVMValue(WalletMode profile, LockType transport) {
    // Replaces any earlier override. Passing WalletMode.NONE makes getCDCVMValue ignore the
    // override and use live device state.
    cms.pendingData = new SessionContext();
    cms.pendingData.profile = profile;
    cms.pendingData.transport = transport;
  }

  public void setCurrentCard(CBPCard card) {
    this.currentCard = card;
  }

  public void setInformTransactionHistoryListener(
      InformTransactionHistoryListener listener) {
    cms.historyListener = listener;
  }

  public void setLastFunctionType(int functionType) {
    cms.functionType = functionType;
  }

  /**
   * Expects data to hold a 16-byte encrypted block followed by an 8-byte MAC over it, and data2 to
   * hold an encrypted body followed by its own 8-byte MAC. Any failed check ends the method
   * silently. Exceptions, such as data shorter than 24 bytes, are reported to errorListener with
   * the current function type.
   */
  public void setNotificationMessage(ApduBuffer data, ApduBuffer data2) {

    try {

      ApduBuffer body = data.copyOfRange(0, 16);
      ApduBuffer body2 = data.copyOfRange(16, 24);

      Objects.toString(cms.walletData.keys.getConfKey());
      body.getHexString();

      Objects.toString(cms.walletData.keys.getMacKey());
      ApduBuffer mac = cms.cryptoService.computeMac(body, cms.walletData.keys.getMacKey());

      mac.getHexString();
      body2.getHexString();

      if (Arrays.equals(mac.getBytes(), body2.getBytes())) {

        ApduBuffer decrypted = cms.cryptoService
            .decrypt(
                body,
                cms.walletData.keys.getConfKey().clone(), false);

        // Both header buffers are cleared once the block has been decrypted, because they are not
        // used again.
        body.clear();
        body2.clear();

        ApduBuffer keyBlindedDeviceCode
            = BufferFactory.instance.wrap(decrypted.getBytes(),
            decrypted.getLength());

        // The decrypted block must equal the wallet id bytes exactly, which ties the message to
        // this wallet before its body is examined.
        if (Arrays.equals(keyBlindedDeviceCode.getBytes(),
            cms.walletData.walletId.getBytes())) {

          decrypted.clear();

          // A 40-byte data2 splits into a 32-byte body at 0–32 and a MAC at 32–40.
          ApduBuffer msgBody
              = data2
              .copyOfRange(0, data2.getLength() - 8);

          ApduBuffer msgMac
              = data2
              .copyOfRange(data2.getLength() - 8, data2.getLength());

          if (Arrays
              .equals(
                  cms.cryptoService.computeMac(msgBody, cms.walletData.keys.getMacKey())
                      .getBytes(),
                  msgMac.getBytes())) {

            ApduBuffer decryptedMessage = cms.cryptoService.decrypt(msgBody,
                cms.walletData.keys.getConfKey().clone(), false);

            ApduBuffer decryptedBody = BufferFactory.instance.wrap(decryptedMessage.getBytes(),
                decryptedMessage.getLength());

            String msg = RemoteManager.hexToUtf8(decryptedBody.getHexString());

            // A wipe marker anywhere in the text wipes the wallet and notifies sessionTask; the
            // wipe result is not checked here. Any other text goes to the notification listener,
            // or is dropped if none is registered.
            if (msg.contains("$(wipe)$")) {
              cms.ldeContext.wipeWallet();
              if (cms.sessionTask != null) {
                cms.sessionTask.onComplete();
              }
            } else {
              if (cms.notificationListener != null) {
                cms.notificationListener
                    .onMessageRecived(msg);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();

      if (cms.errorListener != null) {
        cms.errorListener.onStatusMessage(cms.functionType, "EXCEPTION" + e.getMessage());
      }
      e.getMessage();
    }

  }

  /**
   * Read and cleared by checkReplenishment, which then shortens the wait before the next run to 5
   * s.
   */
  public void setReplenishmentFlag(boolean refresh) {
    cms.pendingRefresh = refresh;
  }

  public void setSendingReportStatus(String s, Integer value) {
    CardQuery ldeBusinessLogicService = getLDEBusinessLogicService();
    ldeBusinessLogicService.lde.setSendingReportStatus(s, value);
  }

  public void startNewSession(final int requestReason, final String data,
      final SessionStarterListener listener) {
    new Thread(new RemoteSessionStartTask(this, requestReason, data, listener)).start();
  }

  public void unRegisterPinChangeListener() {
    cms.pinChangeListener = null;
  }

  public void unRegisterUIListener() {
    cms.uiListener = null;
  }

  public void unRegisterUINotificationListener() {
    cms.notificationListener = null;
  }

  public void unregisterWallet(UnregisterWalletListener listener) {
    registerUnRegisterWallet(listener);
    // The listener is not called here; it is stored in cms.unregisterListener for the session task
    // to reach, and the session starts with reason 111 and a SessionResetListener.
    startNewSession(111, null, new SessionResetListener(this));
  }

  /**
   * Runs synchronously. On OK it swaps in an empty WalletContainer so later reads of walletData
   * see no wallet, and notifies sessionTask before onSuccess. An exception thrown from onSuccess
   * itself is caught and also triggers onError.
   */
  public void wipeWallet(UnregisterWalletListener unregisterWalletListener) {
    try {
      if (cms.ldeContext.wipeWallet()
          == WipeWalletResult.OK) {
        cms.walletData = new WalletContainer();
        if (cms.sessionTask != null) {
          cms.sessionTask.onComplete();
        }
        unregisterWalletListener.onSuccess();
      } else {
        unregisterWalletListener.onError();
      }
    } catch (Exception e) {
      unregisterWalletListener.onError();
    }
  }
}
