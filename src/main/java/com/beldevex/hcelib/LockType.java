package com.beldevex.hcelib;

/**
 * Enumerates lock categories: NONE, ERROR, OTHER, PASSCODE, PATERN and FINGERPRINT.
 */
public enum LockType {
    NONE,
    ERROR,
    OTHER,
    PASSCODE,
    PATERN,
    FINGERPRINT
}
