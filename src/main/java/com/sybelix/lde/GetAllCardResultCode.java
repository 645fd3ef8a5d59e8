package com.sybelix.lde;

/**
 * Ordinals follow declaration order, so add new constants at the end.
 */
public enum GetAllCardResultCode {
    /**
     * Cards retrieved successfully
     */
    OK,
    /**
     * LDE library is not initialized
     */
    ERROR_UNINITIALIZED_LDE,
}
