package com.beldevex.mastercard.mobile_api.payment.cld;

public class Text {
    public String textValue;

    public String getTextValue() {
        return textValue;
    }
}
