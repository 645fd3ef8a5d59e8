package com.sybelix.lde;

/**
 * Ordinals follow declaration order, so add new constants at the end.
 */
public enum GetSessionKeysReturnCodes {
    OK,
    /**
     * Invalid DCID
     */
    ERROR_INVALID_DC_ID,
    /**
     * Card has not been configured for the DCID
     */
    ERROR_CARD_NOT_FOUND,
    /**
     * No session keys available
     */
    ERROR_NO_SESSION_KEYS_AVAILABLE,
    /**
     * LDE library is not initialized
     */
    ERROR_UNINITIALIZED_LDE,

}
