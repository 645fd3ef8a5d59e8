/*
 * Supplies display data for a failed transaction: an empty amount and the CANCELLED status.
 */
package com.beldevex.mastercard.mcbp.core.mcbpcards;

import com.sybelix.userinterface.DisplayStatus;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class CancelledTransactionInfo
	implements DisplayTransactionInfo
{
	final KernelTransactionCallback parent;

	CancelledTransactionInfo(KernelTransactionCallback callback) {
    	this.parent = callback;
    }

	/**
	 * Always empty; KernelTransactionCallback.onTransactionFailed passes this object to listeners.
	 */
	public final String getDisplayableAmount()
	{
		return "";
	}

	public final DisplayStatus getStatus()
	{
		return DisplayStatus.CANCELLED;
	}
}
