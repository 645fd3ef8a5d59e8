package com.sybelix.core.card;

import com.sybelix.userinterface.DisplayTransactionInfo;

public interface CardListener {
    void onContactLessReady();

    void onPINRequired(PINListener listener);

    void onTransactionAbort(DisplayTransactionInfo info);

    void onTransactionCompleted(DisplayTransactionInfo info);
}
