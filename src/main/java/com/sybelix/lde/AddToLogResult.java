/*
 * Result codes for adding a log record: success or three failures.
 */
package com.sybelix.lde;

public enum AddToLogResult {
    OK,
    ERROR_INVALID_LOG_RECORD_FORMAT,
    ERROR_UNINITIALIZED_LDE,
    INTERNAL_ERROR
}
