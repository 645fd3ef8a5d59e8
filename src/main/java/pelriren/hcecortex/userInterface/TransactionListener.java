package pelriren.hcecortex.userInterface;

import com.sybelix.userinterface.DisplayTransactionInfo;

public interface TransactionListener {

    void onContactLessReady();

    void onTransactionAbort(DisplayTransactionInfo displayTransactionInfo);

    void onTransactionCompleted(DisplayTransactionInfo displayTransactionInfo);
}
