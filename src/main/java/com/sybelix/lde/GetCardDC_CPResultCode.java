package com.sybelix.lde;

/**
 * Ordinals follow declaration order, so add new constants at the end.
 */
public enum GetCardDC_CPResultCode {
    OK,
    /**
     * Invalid DCID
     */
    ERROR_INVALID_DC_ID,
    /**
     * No card data found for DCID
     */
    ERROR_CARD_NOT_FOUND,
    /**
     * LDE library is not initialized
     */
    ERROR_UNINITIALIZED_LDE,

}
