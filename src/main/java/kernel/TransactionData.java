/*
 * Scratch state for one transaction: the app's listener and payment constraints, terminal data
 * such as AIP, ARQC, TVR and CVR, and outcome flags. Each instance builds its own
 * TransactionContext, and wipe clears the terminal buffers and the context's fields.
 */
package kernel;

import app.core.ByteUtil;
import com.sybelix.mobile_api.bytes.ApduBuffer;

public final class TransactionData
{
	public com.sybelix.core.mobilekernel.KernelResponseListener responseListener;
	public com.sybelix.core.card.TransactionContext transactionContext;
	// the app's expected payment (null amount: no constraint) and the three startTransaction flags
	public ApduBuffer amount;
	public ApduBuffer currencyCode;
	public boolean exactAmount;
	public boolean contactMode;
	public boolean offlineOnly;
	public boolean extraOption;
	// the terminal selected the alternate AID
	public boolean alternateAid;
	public ApduBuffer aip;
	public ApduBuffer arqc;
	public ApduBuffer tvr;
	public ApduBuffer cvr;
	public ApduBuffer issuerAppData;
	public boolean declined;
	public boolean onlineAuthorized;
	public boolean offlinePinVerified;
	public boolean pinBypassed;
	public boolean cdaRequested;

	/**
	 * Creating the context here lets wipe use it without a null check.
	 */
	public TransactionData() {
		this.transactionContext = new com.sybelix.core.card.TransactionContext();
	}

	/**
	 * Keeps arqc.clone() rather than the caller's reference; a null argument throws
	 * NullPointerException, as in setAIP.
	 */
	public final void setArqc(final ApduBuffer arqc)
	{
		this.arqc = arqc.clone();
	}

	public final void setAIP(final ApduBuffer aip)
	{
		this.aip = aip.clone();
	}

	/**
	 * Resets only the five terminal buffers and alternateAid; amount, currencyCode, the listener,
	 * transactionContext and the other flags keep their values.
	 */
	public final void wipe() {
		ByteUtil.clearBuffer(this.aip);
		ByteUtil.clearBuffer(this.arqc);
		ByteUtil.clearBuffer(this.cvr);
		ByteUtil.clearBuffer(this.tvr);
		ByteUtil.clearBuffer(this.issuerAppData);
		this.aip = null;
		this.arqc = null;
		this.cvr = null;
		this.tvr = null;
		this.issuerAppData = null;
		this.alternateAid = false;
		// The context object itself stays: each of its fields is passed to clearBuffer but none is
		// set to null.
		final com.sybelix.core.card.TransactionContext context = this.transactionContext;
		ByteUtil.clearBuffer(context.ATC);
		ByteUtil.clearBuffer(context.amount);
		ByteUtil.clearBuffer(context.currencyCode);
		ByteUtil.clearBuffer(context.transactionDate);
		ByteUtil.clearBuffer(context.transactionType);
		ByteUtil.clearBuffer(context.unpredictableNumber);
		ByteUtil.clearBuffer(context.countryCode);
		ByteUtil.clearBuffer(context.applicationParameterIndex);
	}
}
