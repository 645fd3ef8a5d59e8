package pelriren.hcecortex;

import com.beldevex.mastercard.mcbp.remotemanagement.InformTransactionHistoryListener;

final class SendReportLogListener implements InformTransactionHistoryListener {

    final HceCortexServices owner;

    SendReportLogListener(HceCortexServices hceCortexServices) {
        this.owner = hceCortexServices;
    }

    @Override
    public final void onFinish() {
        String str = this.owner.TAG;
    }
}
