package com.sybelix.lde;

/**
 * enum to describe the Results from the Provision card
 */
public enum Provision_DC_CP_Result {
    /**
     * Card data provisioned successfully
     */
    OK_DC_CREATED,
    /**
     * Card data already provisioned and has been updated successfully.
     */
    OK_DC_CP_UPDATED,
    /**
     * No valid DCID provided
     */
    ERROR_INVALID_DC_ID,
    /**
     * No valid card profile provided
     */
    ERROR_INVALID_DC_CP,
    /**
     * Card profile activated
     */
    OK_DC_CP_ACTIVATED,
    /**
     * LDE library is not initialized
     */
    ERROR_UNINITIALIZED_LDE,

}
