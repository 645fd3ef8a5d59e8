/*
 * Display info passed to a TransactionListener's onTransactionAbort when activating a card throws.
 * It reports an empty amount string and the status FAILED.
 */
package pelriren.hcecortex;

import com.sybelix.userinterface.DisplayStatus;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class AbortedTransactionInfo implements DisplayTransactionInfo {

    final HceCortexServices owner;

    AbortedTransactionInfo(HceCortexServices hceCortexServices) {
        this.owner = hceCortexServices;
    }

    @Override
    public final String getDisplayableAmount() {
        return "";
    }

    @Override
    public final DisplayStatus getStatus() {
        return DisplayStatus.FAILED;
    }
}
