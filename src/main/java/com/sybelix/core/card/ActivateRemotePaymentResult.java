package com.sybelix.core.card;

public enum ActivateRemotePaymentResult {
    OK, INTERNAL_ERROR, ERROR_UNINITIALIZED
}
