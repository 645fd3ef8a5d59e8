/*
 * Formats a stored transaction log entry's amount for display, using the same steps the helper
 * applies to live transaction amounts.
 */
package com.beldevex.mastercard.mcbp.userinterface;

import com.beldevex.mastercard.mobile_api.payment.CurrencyCodes;
import com.sybelix.lde.TransactionLog;
import com.sybelix.userinterface.DisplayTransactionLogInfo;

import app.core.ByteUtil;

/**
 * Provides the displayable amount of a transaction log entry.
 */
final class TransactionLogDisplayInfo implements DisplayTransactionLogInfo {
	final TransactionLog transactionLog;

	TransactionLogDisplayInfo(TransactionLog transactionLog) {
		this.transactionLog = transactionLog;
	}

	public final String getDisplayableAmount() {
		// The amount bytes are rendered as a BCD digit string.
		String amount = ByteUtil.toBcdString(transactionLog.getAmount());
		String currencyCode = CurrencyCodes.getCurrencyCode(ByteUtil
				.readLeadingShort(transactionLog.getCurrencyCode()));
		// When the currency lookup finds no code, only the digits are returned, with no prefix.
		if (currencyCode == null)
			return amount;
		return currencyCode + amount;
	}
}
