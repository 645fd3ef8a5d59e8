/*
 * Two package-visible amounts, which AdditionalCheckHelper.wipe resets to 0.0.
 */
package com.sybelix.lde;

public final class SensitiveDoublePair {
    double amountA;
    double amountB;
}
