package com.sybelix.core.mobilekernel;

import com.sybelix.core.card.TransactionContext;

// KernelResponseListener under the event names its listeners use.
public abstract class TransactionListener implements KernelResponseListener {
    public abstract void onTransactionFinished(TransactionContext context);

    public abstract void onTransactionFailed(TransactionContext context);

    public abstract void onContactlessReady();

    @Override
    public void onTransactionSuccess(TransactionContext context) {
        onTransactionFinished(context);
    }

    @Override
    public void onTransactionFailure(TransactionContext context) {
        onTransactionFailed(context);
    }

    @Override
    public void onReady() {
        onContactlessReady();
    }
}
