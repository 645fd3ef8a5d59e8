/*
 * Contract pairing a transaction's amount, as a String, with its DisplayStatus outcome.
 */
package com.sybelix.userinterface;

public interface DisplayTransactionInfo {

    String getDisplayableAmount();
    DisplayStatus getStatus();

}
