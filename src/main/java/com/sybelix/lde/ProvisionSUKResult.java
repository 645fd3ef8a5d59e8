package com.sybelix.lde;

/**
 * enum that lists the codes returned by the Provision sessionKey method.
 * Describes the defined outcomes of the method
 */
public enum ProvisionSUKResult {
    /**
     *  Mobile keys provisioned successfully
     */
    OK,
    /**
     * Invalid DC SUK
     */
    ERROR_INVALID_DC_SUK,
    /**
     * Unable to find the card data on the mobile
     */
    ERROR_CARD_NOT_FOUND,
    /**
     * invalid dcId passed into method
     */
    ERROR_INVALID_DC_ID,
    /**
     * This operation cannot be performed given the current state of the LDE
     */
    ERROR_UNINITIALIZED_LDE,
    /**
     * Internal error
     */
    INTERNAL_ERROR;
}
