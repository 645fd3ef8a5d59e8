package com.sybelix.core.mobilekernel;

import com.sybelix.core.card.TransactionContext;

// The kernel's outcome events: payment done (any context type), payment failed, armed and ready for a tap.
public interface KernelResponseListener {
    void onTransactionSuccess(TransactionContext context);

    void onTransactionFailure(TransactionContext context);

    void onReady();
}
