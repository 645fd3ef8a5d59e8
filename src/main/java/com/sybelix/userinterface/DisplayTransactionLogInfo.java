/*
 * A log entry exposes only its amount string, with no DisplayStatus, unlike
 * DisplayTransactionInfo.
 */
package com.sybelix.userinterface;

public interface DisplayTransactionLogInfo {

    String getDisplayableAmount();

}
