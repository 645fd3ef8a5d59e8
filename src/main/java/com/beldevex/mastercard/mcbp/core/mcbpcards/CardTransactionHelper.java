package com.beldevex.mastercard.mcbp.core.mcbpcards;

final class CardTransactionHelper {

    // The payment is over: the card's listener is not told again.
    static void finishTransaction(McbpCoreCard card) {
        card.cardListener = null;
    }
}
