package com.sybelix.lde;

/**
 * Ordinals follow declaration order, so add new constants at the end.
 */
public enum WipeWalletResult {
    OK,
    /**
     * LDE library is not initialized
     */
    ERROR_UNINITIALIZED_LDE,
    /**
     * Internal error
     */
    INTERNAL_ERROR
}
