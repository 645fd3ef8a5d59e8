/*
 * Registered as the transaction-history listener before each log-report session. Its onFinish does
 * nothing, so finishing a report has no effect here.
 */
package pelriren.hcecortex;

import com.beldevex.mastercard.mcbp.remotemanagement.InformTransactionHistoryListener;

final class TransactionLogListener implements InformTransactionHistoryListener {

    final HceCortexServices owner;

    TransactionLogListener(HceCortexServices hceCortexServices) {
        this.owner = hceCortexServices;
    }

    @Override
    public final void onFinish() {
    }
}
