/*
 * Enumerates the four outcome states a displayed transaction can report.
 */
package com.sybelix.userinterface;

public enum DisplayStatus {
    COMPLETED,
    FIRST_TAP,
    FAILED,
    CANCELLED;
}
