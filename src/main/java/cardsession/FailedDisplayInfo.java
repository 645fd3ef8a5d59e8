/*
 * Describes a failed transaction for TransactionResultListener.onTransactionFailure; it always
 * reports FAILED status and an empty amount string.
 */
package cardsession;

import com.sybelix.userinterface.DisplayStatus;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class FailedDisplayInfo implements DisplayTransactionInfo {

    final TransactionResultListener parent;

    FailedDisplayInfo(TransactionResultListener parent) {
        this.parent = parent;
    }

    @Override
    public String getDisplayableAmount() {
        return "";
    }

    @Override
    public DisplayStatus getStatus() {
        return DisplayStatus.FAILED;
    }
}
