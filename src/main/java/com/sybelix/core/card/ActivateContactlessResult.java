package com.sybelix.core.card;

import kernel.TransactionBase;

public final class ActivateContactlessResult {
    private final ActivateCLResultCode code;
    public final TransactionBase session;

    public ActivateContactlessResult(ActivateCLResultCode code, TransactionBase session) {
        this.code = code;
        this.session = session;
    }

    public ActivateCLResultCode getCode() {
        return code;
    }
}
