/*
 * Names the kinds of card update: provisioning, deletion, resume, suspend and replenishment.
 */
package com.beldevex.hcelib;

public enum CardUpdateResults {

    PROVISION_CARD,

    DELETE_CARD,

    RESUME,

    SUSPEND,

    REPLENISMENT
}
