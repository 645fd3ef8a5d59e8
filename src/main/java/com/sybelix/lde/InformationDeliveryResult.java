package com.sybelix.lde;

/**
 * Result of an information delivery
 */
public enum InformationDeliveryResult {
    /**
     * Complete with success
     */
    OK,

    /**
     * LDE library is not initialized
     */
    ERROR_UNINITIALIZED_LDE
}
