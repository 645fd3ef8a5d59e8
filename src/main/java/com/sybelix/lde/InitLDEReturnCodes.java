package com.sybelix.lde;

/**
 * Ordinals follow declaration order, so add new constants at the end.
 */
public enum InitLDEReturnCodes {
    /**
     * Initialization OK
     */
    OK,

    /**
     * internal error occurred while initializing LDE
     */
    INTERNAL_ERROR,
    /**
     * invalid input to Init LDE function
     */
    ERROR_INVALID_INPUT,

    ACTIVATE_CL_RESULT_CODE,

    /**
     * LDE Library is already initialized
     */
    ERROR_LDE_ALREADY_INITIALIZED
}
