/*
 * Holds what one kernel run shares: the current CardKernel (in the field named state), the card
 * credentials, the loaded profile and a TransactionData made on demand.
 */
package kernel;

import app.core.ByteUtil;
import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.profile.DC_CP_CBP;

public class KernelContext
{

	public CardKernel state;
	public CardCredentials cardInfo;

	public DC_CP_CBP profile;
	private TransactionData transactionData;

	public final TransactionData getTransactionData()
	{
		// Created on first use, so this getter never returns null and later calls get the same
		// object.
		if (this.transactionData == null)
		{
			this.transactionData = new TransactionData();
		}
		return this.transactionData;
	}

	public final void wipeCardInfo()
	{
		// Passes the key, ATC and IDN buffers to clearBuffer before dropping the reference; once
		// cardInfo is null, a further call does nothing.
		if (this.cardInfo != null)
		{
			ByteUtil.clearBuffer(this.cardInfo.primaryKey);
			ByteUtil.clearBuffer(this.cardInfo.secondaryKey);
			ByteUtil.clearBuffer(this.cardInfo.ATC);
			ByteUtil.clearBuffer(this.cardInfo.IDN);
			this.cardInfo = null;
		}
	}
}
