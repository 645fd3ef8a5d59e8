/*
 * Static helpers that turn payment data into display objects: a shared amount and currency
 * formatter, plus factories that wrap a context or log entry in its display adapter.
 */
package com.beldevex.mastercard.mcbp.userinterface;

import com.beldevex.mastercard.mobile_api.payment.CurrencyCodes;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.lde.TransactionLog;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.userinterface.DisplayTransactionInfo;
import com.sybelix.userinterface.DisplayTransactionLogInfo;

import app.core.ByteUtil;

public class UIMCBPHelper {
	public static String getDisplayableAmountAndCurrency(ApduBuffer amountValue, ApduBuffer currencyValue){
		String amount = ByteUtil.toBcdString(amountValue);
		// The currency is looked up by the short read from the start of the currency buffer.
		String currencyCode = CurrencyCodes.getCurrencyCode(ByteUtil.readLeadingShort(currencyValue));
		// An unknown currency yields the bare amount; otherwise the code is put directly before it
		// with no separator.
		if ( currencyCode == null ) return amount;
		return currencyCode+amount;
	}
	
	public static DisplayTransactionInfo getDisplayableTransactionInformation(TransactionContext src){
		return new CardTransactionInfo(src);
	}
	
	public static DisplayTransactionLogInfo getLogInfo(TransactionLog source){
		return new TransactionLogDisplayInfo(source);
	}
}
