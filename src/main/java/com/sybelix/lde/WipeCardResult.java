package com.sybelix.lde;

/**
 * Ordinals follow declaration order, so add new constants at the end.
 */
public enum WipeCardResult {
    OK,
    /**
     * No card data found for DCID
     */
    ERROR_CARD_NOT_FOUND,
    /**
     * Invalid DCID
     */
    ERROR_INVALID_DC_ID,
    /**
     * LDE library is not initialized
     */
    ERROR_UNINITIALIZED_LDE,
    /**
     * Internal error
     */
    INTERNAL_ERROR,
}
