package com.beldevex.mastercard.mobile_api.payment.cld;

import java.util.List;

public class CardSide {
    public List<Text> text;

    public List<Text> getText() {
        return text;
    }
}
