/*
 * Card deletion outcome: success, general error, or uninitialized engine.
 */
package com.sybelix.lde;

public enum DeleteCardResult {
    OK,
    ERROR,
    ERROR_UNINITIALIZED_LDE
}
