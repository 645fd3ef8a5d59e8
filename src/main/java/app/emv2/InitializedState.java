/*
 * Holds the kernel state after a profile is loaded and before credentials or a transaction exist.
 * Only initCard and startTransaction do work here; every other call is refused with STATE_ERROR
 * or, for APDUs, a status word. All state objects share one KernelContext and move the kernel on
 * by assigning a new object to context.state. initCard leads to ReadyState and startTransaction to
 * NotSelectedState, so callers must route each later call through context.state rather than keep
 * this object.
 */
package app.emv2;

import app.core.ByteUtil;
import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.ApplicationSelectionData;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import kernel.CardKernel;
import kernel.KernelContext;
import kernel.KernelResult;

public final class InitializedState implements CardKernel {

	private final KernelContext context;
	private final EmvSession handler;

	/**
	 * Writes the profile into the shared context, so building this state replaces whatever profile
	 * the context held before.
	 */
	public InitializedState(KernelContext context, EmvSession handler, DC_CP_CBP profile) {
		this.context = context;
		this.handler = handler;
		context.profile = profile;
	}

	@Override
	public ReturnCode initCard(CardCredentials cardInfo) {
		// Card setup needs remote payment data in the profile, and secondaryKey and ATC must be
		// present; a missing primaryKey is filled in below instead of being rejected.
		if (context.profile.getRemotePaymentData() == null) {
			return ReturnCode.ERROR_INCOMPATIBLE_PROFILE;
		}

		if (cardInfo.secondaryKey == null) {
			return ReturnCode.ERROR_CREDENTIALS;
		}

		if (cardInfo.ATC == null) {
			return ReturnCode.ERROR_CREDENTIALS;
		}

		if (cardInfo.primaryKey == null) {
			// The 16 random bytes are written into the caller's own CardCredentials object before
			// that object is stored in the context.
			cardInfo.primaryKey = CryptoEngine.INSTANCE.generateRandomBytes(16);
		}

		context.cardInfo = cardInfo;
		context.state = new ReadyState(context, handler);

		return ReturnCode.OK;
	}

	@Override
	public ReturnCode startTransaction(final CardCredentials cardInfo,
			final KernelResponseListener responseListener, TransactionInformation information,
			boolean contactMode, boolean offlineOnly,
			boolean extraOption) {

		if (context.profile.getContactlessPaymentData() == null) {
			return ReturnCode.ERROR_INCOMPATIBLE_PROFILE;
		}

		// Credentials are optional only for an offline-only start outside contact mode. With
		// contactMode false and offlineOnly true, even a null cardInfo passes; with contactMode
		// true and a null cardInfo the call fails here. In every other case secondaryKey, IDN and
		// ATC must all be set.
		if (!((!contactMode && offlineOnly) || (cardInfo != null
				&& cardInfo.secondaryKey != null && cardInfo.IDN != null && cardInfo.ATC != null))) {
			return ReturnCode.ERROR_CREDENTIALS;
		}

		if (information == null) {
			return ReturnCode.ERROR_INVALID_INPUT;
		}

		// Every check runs before the context is touched, so a rejected call leaves the context as
		// it was. The currency is limited to three decimal digits and the amount to twelve,
		// matching the 2-byte and 6-byte fields filled below.
		int currency = information.getCurrencyCode();
		if (currency < 0 || currency > 999) {
			return ReturnCode.ERROR_INVALID_INPUT;
		}
		
		long integralAmount = information.getAmount();
		if (integralAmount < 0 || integralAmount > 999999999999L) {
			return ReturnCode.ERROR_INVALID_INPUT;
		}

		if (responseListener == null) {
			return ReturnCode.ERROR_INVALID_INPUT;
		}

		CardCredentials credentials = cardInfo;
		// The offline-only path can arrive with no credentials, so a fresh reset object is used
		// instead, which keeps context.cardInfo non-null.
		if (cardInfo == null) {
			credentials = new CardCredentials();
			credentials.reset();
		}

		context.cardInfo = credentials;
		// A zero amount clears both amount and currency rather than encoding zeros, and it leaves
		// exactAmount as an earlier transaction set it. An amount of 1250 in currency 5 takes the
		// else branch instead, and both values are converted with longToBcd.
		if (integralAmount == 0) {
			context.getTransactionData().amount = null;
			context.getTransactionData().currencyCode = null;
		} else {
			byte[] dest = ByteUtil.longToBcd(integralAmount, 6);
			context.getTransactionData().amount = BufferFactory.INSTANCE.fromBytes(dest, 6);

			dest = ByteUtil.longToBcd(currency, 2);
			context.getTransactionData().currencyCode = BufferFactory.INSTANCE.fromBytes(dest, 2);

			context.getTransactionData().exactAmount = information.isExactAmount();
		}

		context.getTransactionData().contactMode = contactMode;
		context.getTransactionData().offlineOnly = offlineOnly;
		context.getTransactionData().extraOption = extraOption;
		context.getTransactionData().responseListener = responseListener;
		// The state switches before onReady fires, so a listener that calls back into the kernel
		// from onReady reaches NotSelectedState.
		context.state = new NotSelectedState(context, handler);
		responseListener.onReady();

		return ReturnCode.OK;
	}

	@Override
	public ReturnCode loadProfile(DC_CP_CBP profile) {
		return ReturnCode.STATE_ERROR;
	}

	@Override
	public KernelResult selectApplication(ApplicationSelectionData selectionData) {
		return new KernelResult(ReturnCode.STATE_ERROR);
	}

	@Override
	public ReturnCode abort() {
		return ReturnCode.STATE_ERROR;
	}

	@Override
	public StateValue getState() {
		return StateValue.RPInitialized;
	}

	@Override
	public ApduBuffer processApdu(ApduBuffer commandAPDU) {
		// 0x6985: conditions of use not satisfied
		return BufferFactory.INSTANCE.fromStatusWord(27013);
	}
}
