package com.sybelix.lde;

/**
 * LDE State
 */
public enum LDEState {
    /**
     * Uninitialized LDE
     */
    UNINITIALIZED,
    /**
     * LDE initialized
     */
    INITIALIZED,
    /**
     * Registration step required
     */
    REGISTER,
}
