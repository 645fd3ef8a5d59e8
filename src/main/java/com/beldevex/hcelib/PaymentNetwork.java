package com.beldevex.hcelib;

/**
 * The two networks a CBPCard can report; Mastercard is its field default.
 */
public enum PaymentNetwork {
    Mastercard,
    Visa
}
