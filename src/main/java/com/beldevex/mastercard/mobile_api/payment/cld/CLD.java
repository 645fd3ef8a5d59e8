package com.beldevex.mastercard.mobile_api.payment.cld;

// Card layout description: the texts printed on the card's front side (text #2 = masked PAN).
public class CLD {
    public CardSide frontSide;

    public CLD() {
    }

    public CLD(CLD description) {
        this.frontSide = description.frontSide;
    }

    public CardSide getFrontSide() {
        return frontSide;
    }
}
