/*
 * Adapts a transaction context for display, formatting its amount with currency and mapping its
 * context type onto a failed, completed or first-tap status.
 */
package com.beldevex.mastercard.mcbp.userinterface;

import com.sybelix.core.card.TransactionContext;
import com.sybelix.userinterface.DisplayStatus;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class CardTransactionInfo implements DisplayTransactionInfo {

	final TransactionContext card;

	CardTransactionInfo(TransactionContext srcCard) {
		card = srcCard;
	}

	public final String getDisplayableAmount() {
		// With no context, the displayable amount is an empty string.
		if (card != null) {
			return UIMCBPHelper.getDisplayableAmountAndCurrency(card.amount,
					card.currencyCode);
		} else {
			return "";
		}
	}

	public final DisplayStatus getStatus() {
		// A missing context type is reported as failed.
		if (card.contextType == null)
			return DisplayStatus.FAILED;

		switch (card.contextType) {
		case CONTEXT_CONFLICT:
		case UNSUPPORTED_TRANSIT:
			return DisplayStatus.FAILED;
		case MAGSTRIPE_COMPLETED:
		case MCHIP_COMPLETED:
		case GET_PROCESSING_OPTION_QVSDC:
		case GET_PROCESSING_OPTION_MSD:
			return DisplayStatus.COMPLETED;
		case MAGSTRIPE_FIRST_TAP:
		case MCHIP_FIRST_TAP:
			return DisplayStatus.FIRST_TAP;
		// Any context type not listed above also reports failed.
		default:
			return DisplayStatus.FAILED;
		}
	}
}
