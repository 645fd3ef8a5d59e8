/*
 * Runs one remote-management session: it posts StartNewSession for the requested function code,
 * checks the MAC on the returned session data, decrypts that data and computes an authentication
 * code. It then picks the follow-up by function code: InitiateProvisioning for 108, wallet
 * unregister for 111, InitiateDelete for 114, InitiateReplenish for 128, InformTransactionHistory
 * for 134, and manager.manageWallet for any other code. Results reach the SessionStarterListener
 * as onSuccess, or as onError with ERROR_MCBP, ERROR_NETWORK or ERROR_URL, while the 134 path
 * reports through the manager's historyListener. Keys, configuration, the HTTP client and the LDE
 * context all come from the shared RemoteManager.
 */
package com.beldevex.mastercard.mcbp.core;

import com.google.gson.Gson;
import app.http.ApiException;
import app.http.RequestBuilder;
import app.http.ApiResponse;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteMarkerImpl;
import com.beldevex.mastercard.mcbp.remotemanagement.MacComputation;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteObserverImpl;
import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteManager;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteConstants;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionData;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionKeyDeriver;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;
import com.beldevex.mastercard.mcbp.remotemanagement.TransactionHistory;
import com.beldevex.mastercard.mcbp.remotemanagement.WsRequestState;
import com.sybelix.lde.LDEState;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

final class RemoteSessionStartTask implements Runnable {
	final HCExpertBusinessServices businessServices;
	/**
	 * Selects both the FunctionCode sent to StartNewSession and the branch taken after the session
	 * data is decrypted.
	 */
	final int functionCode;
	/**
	 * Sent as MobileCardId in StartNewSession for every code but 108. For 108 it is read as hex
	 * bytes that are encrypted and sent as EncPan, and for 134 it also keys the LDE key count and
	 * logs.
	 */
	final String mobileCardId;
	final SessionStarterListener sessionListener;

	RemoteSessionStartTask(HCExpertBusinessServices services, int code, String cardId, SessionStarterListener listener) {
		businessServices = services;
		functionCode = code;
		mobileCardId = cardId;
		sessionListener = listener;
	}

	@Override
	public final void run() {
		RemoteManager manager = businessServices.cms;
		int requestedCode = functionCode;
		// Kept in a local because the 108 branch replaces it with the encrypted value; the field
		// itself is never changed.
		String cardId = mobileCardId;
		SessionStarterListener listener = sessionListener;

		try {
			// Set before the first request so that errorListener reports from this run carry this
			// code; it is set again after the start response.
			manager.functionType = requestedCode;
			String wspId = manager.serviceConfig.getWspId();
			String mcbpLicense = manager.serviceConfig.getServiceProviderId();
			String functionCodeText = String.valueOf(requestedCode);
			RequestBuilder startRequest = manager.httpClient.createRequest(manager.serviceConfig.urlInit() + "/StartNewSession");
			startRequest.put("WspId", wspId);
			startRequest.put("ServiceProviderId", mcbpLicense);
			startRequest.put("WalletId", manager.walletData.walletId.getHexString());
			startRequest.put("FunctionCode", functionCodeText);
			// Only code 108 sends an empty MobileCardId here; its card value is sent later,
			// encrypted, as EncPan.
			if (functionCodeText.equals(Integer.toString(108))) {
				startRequest.put("MobileCardId", "");
			} else {
				startRequest.put("MobileCardId", cardId);
			}

			startRequest.put("Token", manager.getToken(true));
			startRequest.put("Version", manager.deviceInfo.version);
			ApiResponse startResponse = manager.httpClient.send(startRequest);
			int startStatus = startResponse.statusCode;
			// A 200 is parsed below. A 404 falls through to the ERROR_URL call after this block,
			// and any other status gives ERROR_NETWORK.
			if (startStatus == 200) {
				try {
					JSONObject startJson = new JSONObject(startResponse.body.getString());
					if (startJson.getString("ResponseCode").equals("0000")) {
						// onSuccess fires before Data is read or checked, so any later failure in
						// this run arrives after it: through onError, through the errorListener,
						// or not at all.
						listener.onSuccess();
						String data = startJson.getString("Data");
						// Data is hex, and the offsets below reach byte 60.
						ApduBuffer d0 = manager.byteUtils.fromHexString(data);
						manager.functionType = requestedCode;
						// With the LDE still UNINITIALIZED the run ends here after onSuccess, with
						// no MAC check and no follow-up call.
						if (manager.ldeContext.lde.getState() != LDEState.UNINITIALIZED) {
							try {
								d0.copyOfRange(0, 14);
								// Layout read from Data: bytes 10-13 are the notification date,
								// 14-45 a 32-byte encrypted block, 46-53 an 8-byte MAC over that
								// block, and 54-59 a 6-byte reference number.
								ApduBuffer notificationDate = d0.copyOfRange(10, 14);
								ApduBuffer encryptedData = d0.copyOfRange(14, 46);
								ApduBuffer MAC = d0.copyOfRange(46, 54);
								ApduBuffer Refnum = d0.copyOfRange(54, 60);
								Objects.toString(manager.walletData.keys.getConfKey());
								encryptedData.getHexString();
								Objects.toString(manager.walletData.keys.getMacKey());
								ApduBuffer macRes = manager.cryptoService.computeMac(encryptedData, manager.walletData.keys.getMacKey());
								macRes.getHexString();
								MAC.getHexString();

								// The session data is only used when its MAC matches the one computed with the wallet's MAC key
								boolean isEqual = Arrays.equals(macRes.getBytes(), MAC.getBytes());
								if (isEqual) {

									ApduBuffer decryptedData = manager.cryptoService.decrypt(encryptedData, manager.walletData.keys.getConfKey().clone(), false);
									// The cipher text and the received MAC are cleared once used;
									// only the decrypted copy is kept.
									encryptedData.clear();
									MAC.clear();
									// The 32 decrypted bytes split into bytes 0-2, kept as
									// sessionData.stepCode, and bytes 3-31, kept as
									// sessionData.encKey and used as the key for the session-key
									// derivations. macKey and confKey hold these two parts until
									// the 108 and 134 branches overwrite them with derived keys.
									ApduBuffer macKey = decryptedData.copyOfRange(0, 3);

									ApduBuffer confKey = decryptedData.copyOfRange(3, 32);
									ApduBuffer keyIndexes = manager.ldeContext.getCredentials();

									confKey.getHexString();
									keyIndexes.getHexString();
									// The authentication code is a MAC built from the wallet id,
									// the 29-byte encKey and the LDE credential indexes. Each
									// follow-up passes it on: as AuthenticationCode in the
									// requests built here, and as sessionKeyBytes for
									// manageWallet.
									MacComputation macComp = new MacComputation();
									macComp.macCipher = manager.cryptoService;
									macComp.firstPart = manager.walletData.walletId;
									macComp.secondPart = confKey;
									macComp.thirdPart = keyIndexes;

									ApduBuffer authcode = macComp.buildMac();

									authcode.getHexString();
									BufferFactory.INSTANCE.parseHex(macKey.getHexString());
									SessionData sessionData = new SessionData();
									sessionData.stepCode = macKey;
									sessionData.encKey = confKey;
									// Built for every code but read only by manageWallet in the
									// final branch; it starts with zero attempts, recallFlag "0"
									// and empty Data.
									WsRequestState reqstate = new WsRequestState();

									reqstate.sessionKeyBytes = authcode;
									reqstate.URL = manager.walletData.url;
									reqstate.WalletId = manager.walletData.walletId.toString();
									reqstate.notificationDate = notificationDate.getHexString();
									reqstate.attempts = 0;
									reqstate.referenceNumber = Refnum.getHexString();

									reqstate.Data = "";
									reqstate.recallFlag = "0";
									String sessionKey;
									String refnum;
									SessionKeyDeriver enckey;
									if (requestedCode == 108) {
										if (!cardId.equals("")) {
											// Two session keys are derived from encKey, one from
											// the wallet's MAC key and one from getConfKey(). The
											// card bytes are encrypted with the second, and the
											// cipher text is MACed with the first. An empty cardId
											// skips all of this and sends an empty EncPan.
											SessionKeyDeriver mackey = new SessionKeyDeriver();
											{
												mackey.cipher = manager.cryptoService;
												mackey.key = sessionData.encKey;
												mackey.data = manager.walletData.keys.getMacKey();
											}

											macKey = mackey.deriveSessionKey();

											enckey = new SessionKeyDeriver();
											{
												enckey.cipher = manager.cryptoService;
												enckey.key = sessionData.encKey;
												enckey.data = manager.walletData.keys.getConfKey();
											}

											confKey = enckey.deriveSessionKey();
											ApduBuffer encPan =
													manager.cryptoService.encrypt(manager.byteUtils.fromHexString(cardId),
															confKey, sessionData.attemptCount, false,
															true);

											ApduBuffer mac = manager.cryptoService.computeMac(encPan, macKey);

											// EncPan is sent as the cipher text with its MAC
											// appended, as one hex string.
											encPan.append(mac);
											mac.clear();
											cardId = encPan.getHexString();
											encPan.clear();
										}

										sessionKey = authcode.getHexString();
										refnum = Refnum.getHexString();
										new RemoteObserverImpl(manager);
										try {
											wspId = manager.serviceConfig.getWspId();
											mcbpLicense = manager.serviceConfig.getServiceProviderId();
											RequestBuilder provisionRequest = manager.httpClient.createRequest(manager.serviceConfig.urlInit() + "/InitiateProvisioning");
											provisionRequest.put("WspId", wspId);
											provisionRequest.put("ServiceProviderId", mcbpLicense);
											provisionRequest.put("WalletId", manager.walletData.walletId.getHexString()/*walletId*/);
											provisionRequest.put("ProgramId", ""/*programId*/);
											provisionRequest.put("EncPan", cardId/*encPan*/);
											provisionRequest.put("AuthenticationCode", sessionKey);
											provisionRequest.put("RetrievalReferenceNumber", refnum);
											provisionRequest.put("Token", manager.getToken(true));
											provisionRequest.put("Version", manager.deviceInfo.version);
											ApiResponse provisionResponse = manager.httpClient.send(provisionRequest);
											int provisionStatus = provisionResponse.statusCode;
											// A 200 with ResponseCode "0000" ends the run with no
											// further callback, and another code gives ERROR_MCBP
											// with the server's ResponseMessage. An unparsable
											// body or a 404 gives ERROR_URL; any other status or
											// an ApiException gives ERROR_NETWORK.
											if (provisionStatus == 200) {
												try {
													JSONObject provisionJson = new JSONObject(provisionResponse.body.getString());
													if (provisionJson.getString("ResponseCode").equals("0000")) {
														return;
													}

													RegisterResultStatus mcbpError = RegisterResultStatus.ERROR_MCBP;
													listener.onError(mcbpError, provisionJson.getString("ResponseMessage"));
													return;
												} catch (JSONException e) {
													e.printStackTrace();
												}
											} else if (provisionStatus != 404) {
												RegisterResultStatus networkError = RegisterResultStatus.ERROR_NETWORK;
												listener.onError(networkError, "");
												return;
											}

											RegisterResultStatus urlError = RegisterResultStatus.ERROR_URL;
											listener.onError(urlError, "");
											return;
										} catch (ApiException e) {
											RegisterResultStatus networkError = RegisterResultStatus.ERROR_NETWORK;
											listener.onError(networkError, e.getMessage());
											return;
										}
									} else {
										if (requestedCode == 111) {
											sessionKey = authcode.getHexString();
											refnum = Refnum.getHexString();

											try {
												wspId = manager.serviceConfig.getWspId();
												mcbpLicense = manager.serviceConfig.getServiceProviderId();
												// The unregister response is not read. closeSession
												// runs whether the send succeeds or throws, and the
												// listener gets no callback on this path.
												RequestBuilder unregisterRequest = manager.unregisterWallet(wspId, mcbpLicense, sessionKey, refnum);
												ApiResponse unregisterResponse = manager.httpClient.send(unregisterRequest);
												manager.closeSession();
												return;
											} catch (Exception e) {
												manager.closeSession();
												return;
											}
										} else {
											if (requestedCode == 114) {
												sessionKey = authcode.getHexString();
												refnum = Refnum.getHexString();
												new RemoteMarkerImpl(manager);
												try {
													wspId = manager.serviceConfig.getWspId();
													mcbpLicense = manager.serviceConfig.getServiceProviderId();
													RequestBuilder deleteRequest = manager.httpClient.createRequest(manager.serviceConfig.urlInit() + "/InitiateDelete");
													deleteRequest.put("WspId", wspId);
													deleteRequest.put("ServiceProviderId", mcbpLicense);
													deleteRequest.put("WalletId", manager.walletData.walletId.getHexString()/*walletId*/);
													deleteRequest.put("MobileCardId", cardId /*mobileCardId*/);
													deleteRequest.put("AuthenticationCode", sessionKey);
													deleteRequest.put("RetrievalReferenceNumber", refnum);
													deleteRequest.put("Token", manager.getToken(true));
													deleteRequest.put("Version", manager.deviceInfo.version);
													ApiResponse deleteResponse = manager.httpClient.send(deleteRequest);
													int deleteStatus = deleteResponse.statusCode;
													// Outcomes map as for InitiateProvisioning: "0000"
													// ends silently, otherwise ERROR_MCBP, ERROR_URL or
													// ERROR_NETWORK.
													if (deleteStatus == 200) {
														try {
															JSONObject deleteJson = new JSONObject(deleteResponse.body.getString());
															if (deleteJson.getString("ResponseCode").equals("0000")) {
																return;
															}

															RegisterResultStatus mcbpError = RegisterResultStatus.ERROR_MCBP;
															listener.onError(mcbpError, deleteJson.getString("ResponseMessage"));
															return;
														} catch (JSONException e) {
															e.printStackTrace();
														}
													} else if (deleteStatus != 404) {
														RegisterResultStatus networkError = RegisterResultStatus.ERROR_NETWORK;
														listener.onError(networkError, "");
														return;
													}

													RegisterResultStatus urlError = RegisterResultStatus.ERROR_URL;
													listener.onError(urlError, "");
													return;
												} catch (ApiException e) {
													RegisterResultStatus networkError = RegisterResultStatus.ERROR_NETWORK;
													listener.onError(networkError, e.getMessage());
													return;
												}
											} else {
												if (requestedCode == 128) {
													sessionKey = authcode.getHexString();
													refnum = Refnum.getHexString();

													try {
														wspId = manager.serviceConfig.getWspId();
														mcbpLicense = manager.serviceConfig.getServiceProviderId();
														RequestBuilder replenishRequest = manager.httpClient.createRequest(manager.serviceConfig.urlInit() + "/InitiateReplenish");
														replenishRequest.put("WspId", wspId);
														replenishRequest.put("ServiceProviderId", mcbpLicense);
														replenishRequest.put("WalletId", manager.walletData.walletId.getHexString()/*walletId*/);
														replenishRequest.put("MobileCardId", cardId /*mobileCardId*/);
														replenishRequest.put("AuthenticationCode", sessionKey);
														replenishRequest.put("RetrievalReferenceNumber", refnum);
														replenishRequest.put("Token", manager.getToken(true));
														replenishRequest.put("Version", manager.deviceInfo.version);
														replenishRequest.put("PushNotificationMessageFlag", Boolean.toString(manager.sessionFlag));
														ApiResponse replenishResponse = manager.httpClient.send(replenishRequest);
														// Only a 200 is examined; any other status ends the
														// run with no callback.
														if (replenishResponse.statusCode == 200) {
															try {
																JSONObject replenishJson = new JSONObject(replenishResponse.body.getString());
																// A PushNotificationMessage that is present,
																// non-empty and not the text "null" is handed to
																// openRemoteSession. A body without that key makes
																// getString throw, which is reported as ERROR_URL.
																String msg = replenishJson.getString("PushNotificationMessage");
																if (msg != null && !msg.isEmpty() && !msg.equalsIgnoreCase("null")) {
																	DefaultByteArrayImpl pushMessage = new DefaultByteArrayImpl(msg);
																	manager.openRemoteSession(pushMessage);
																}
															} catch (JSONException e) {
																listener.onError(RegisterResultStatus.ERROR_URL, e.getMessage());
															}
														}
													} catch (ApiException e) {
														listener.onError(RegisterResultStatus.ERROR_NETWORK, e.getMessage());
													}

													return;
												} else {
													if (requestedCode == 134) {
														// Here sessionKey holds the encrypted history sent
														// as Data, not the authentication code, which
														// travels as sessionKey1. With an empty cardId, Data
														// is sent empty.
														sessionKey = "";
														if (!cardId.equals("")) {
															SessionKeyDeriver mackey = new SessionKeyDeriver();
															{
																mackey.cipher = manager.cryptoService;
																mackey.key = sessionData.encKey;
																mackey.data = manager.walletData.keys.getMacKey();
															}

															macKey = mackey.deriveSessionKey();

															enckey = new SessionKeyDeriver();
															{
																enckey.cipher = manager.cryptoService;
																enckey.key = sessionData.encKey;
																enckey.data = manager.walletData.keys.getConfKey();
															}

															confKey = enckey.deriveSessionKey();

															String historyJson = "";

															// Remaining key count as at least two hex digits
															String keyCount = Integer.toHexString(manager.ldeContext
																	.getKeyCount(cardId));
															if (keyCount.length() < 2) {
																keyCount = "0" + keyCount;
															}
															List listOfLogs =
																	manager.ldeContext.lde.store.getLogs(
																			cardId);
															// The history JSON holds the key count, the card's
															// stored logs and the card id. It is encrypted with
															// the session key derived from getConfKey() and
															// MACed in the same way as EncPan in the 108 branch.
															TransactionHistory history = new TransactionHistory();
															history.setRemainingKeyCount(
																	keyCount);
															history.setTransactionLogs(listOfLogs);
															history.setDcID(cardId);
															Gson gson = new Gson();
															historyJson = gson.toJson(history);
															ApduBuffer encPan =
																	manager.cryptoService.encrypt(manager.byteUtils.fromString(historyJson),
																			confKey,
																			sessionData.attemptCount, false,
																			true);

															ApduBuffer mac = manager.cryptoService.computeMac(encPan, macKey);
															encPan.append(mac);
															mac.clear();
															sessionKey = encPan.getHexString();
															encPan.clear();

														}

														String sessionKey1 = authcode
																.getHexString();
														String refnum1 = Refnum.getHexString();
														try {
															wspId = manager.serviceConfig.getWspId();
															mcbpLicense = manager.serviceConfig.getServiceProviderId();
															RequestBuilder req = manager.httpClient.createRequest(manager.serviceConfig.urlInit() + "/InformTransactionHistory");
															req.put("WspId", wspId);
															req.put("ServiceProviderId", mcbpLicense);
															req.put("WalletId", manager.walletData.walletId.getHexString()/*walletId*/);
															req.put("MobileCardId", cardId/*mobileCardId*/);
															req.put("AuthenticationCode", sessionKey1);
															req.put("RetrievalReferenceNumber", refnum1);
															req.put("Token", manager.getToken(true));
															req.put("Data", sessionKey);
															req.put("Version", manager.deviceInfo.version);
															ApiResponse historyResponse = manager.httpClient.send(req);
															if (historyResponse.statusCode == 200) {
																try {
																	JSONObject historyJson = new JSONObject(historyResponse.body.getString());
																	String responseCode = historyJson.getString("ResponseCode");

																	// Only a ResponseCode equal to
																	// RemoteConstants.secondaryCode sets the card's
																	// sending-report status to 0 and clears its stored
																	// logs and log state; any other code leaves them in
																	// place.
																	if (responseCode != null && responseCode.equals(RemoteConstants.secondaryCode)) {
																		manager.ldeContext.lde.setSendingReportStatus(cardId, 0);

																		manager.ldeContext.lde.store.clearLogs(cardId);
																		manager.ldeContext.lde.store.clearLogState(cardId);

																	}

																	// When a listener is set, historyListener.onFinish
																	// is called after every outcome of this request: any
																	// response code, a bad body, a non-200 status or an
																	// ApiException. The SessionStarterListener gets no
																	// error from this branch.
																	if (manager.historyListener != null) {
																		manager.historyListener.onFinish();
																	}

																} catch (JSONException e) {
																	if (manager.historyListener != null) {
																		manager.historyListener.onFinish();
																	}
																}
															} else if (manager.historyListener != null) {
																manager.historyListener.onFinish();
															}
														} catch (ApiException e) {
															if (manager.historyListener != null) {
																manager.historyListener.onFinish();
															}
														}

													} else {
														// Any function code without its own branch hands the
														// decrypted session data and the request state to
														// the manager.
														manager.manageWallet(sessionData, reqstate);
													}
												}
											}
										}
									}
								} else {
									// A MAC mismatch rejects the session data without decrypting
									// it and is reported as ERROR_MCBP with an empty message.
									listener.onError(RegisterResultStatus.ERROR_MCBP, "");
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (manager.errorListener != null) {
									manager.errorListener.onStatusMessage(manager.functionType, "EXCEPTION" + e.getMessage());
								}

								e.getMessage();
								return;
							}

							return;
						}

						return;
					}

					// A start ResponseCode other than "0000" gives ERROR_MCBP with the server's
					// ResponseMessage.
					listener.onError(RegisterResultStatus.ERROR_MCBP, startJson.getString("ResponseMessage"));
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (startStatus != 404) {
					listener.onError(RegisterResultStatus.ERROR_NETWORK, "");
					return;
				}
			}

			// Reached for a 404 start response or a 200 body that fails to parse, including a
			// missing Data field after onSuccess has already fired.
			listener.onError(RegisterResultStatus.ERROR_URL, "");
		} catch (ApiException e) {
			// An ApiException raised before the session data is handled gives ERROR_NETWORK with
			// its message.
			listener.onError(RegisterResultStatus.ERROR_NETWORK, e.getMessage());
		}

	}

}
