package kernel;

import app.core.ByteUtil;
import com.sybelix.mobile_api.bytes.ApduBuffer;

public final class TransactionData
{
	public com.sybelix.core.mobilekernel.KernelRequest kernelRequest;
	public com.sybelix.core.card.TransactionValues cardState;
	public com.sybelix.core.card.CardData cardData;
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

	public TransactionData() {
		this.cardState = new com.sybelix.core.card.TransactionValues();
	}

	public final void setArqc(final ApduBuffer arqc)
	{
		this.arqc = arqc.clone();
	}

	public final void setAIP(final ApduBuffer aip)
	{
		this.aip = aip.clone();
	}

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
		final com.sybelix.core.card.TransactionValues st = this.cardState;
		ByteUtil.clearBuffer(st.ATC);
		ByteUtil.clearBuffer(st.amount);
		ByteUtil.clearBuffer(st.currencyCode);
		ByteUtil.clearBuffer(st.transactionDate);
		ByteUtil.clearBuffer(st.transactionType);
		ByteUtil.clearBuffer(st.unpredictableNumber);
		ByteUtil.clearBuffer(st.countryCode);
		ByteUtil.clearBuffer(st.applicationParameterIndex);
	}
}
