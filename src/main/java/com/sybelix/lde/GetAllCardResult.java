package com.sybelix.lde;

import com.beldevex.hcelib.CBPCard;

/**
 * Both fields stay null until set. The cards array is kept and returned as the same reference, not
 * a copy.
 */
public class GetAllCardResult {
    private CBPCard[] cards;
    private GetAllCardResultCode resultCode;

    public CBPCard[] getCards() {
        return cards;
    }

    public GetAllCardResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Sets the array of CBPCard objects held by this result
     * @param cards
     */
    public void setCards(CBPCard[] cards) {
        this.cards = cards;
    }

    public void setResultCode(GetAllCardResultCode resultCode) {
        this.resultCode = resultCode;
    }
}
