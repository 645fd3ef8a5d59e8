package com.beldevex.mastercard.mcbp.core.mcbpcards;

public enum SetValidatorResult {
    OK
}
