/*
 * Describes a failed transaction for ContactlessCard.notifyTransactionFailed to pass to the
 * listener; its status is always FAILED and its amount is empty.
 */
package cardsession;

import com.sybelix.userinterface.DisplayStatus;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class FailedTransactionInfo implements DisplayTransactionInfo {

    final ContactlessCard card;

    FailedTransactionInfo(ContactlessCard card) {
        this.card = card;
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
