package com.beldevex.mastercard.mcbp.remotemanagement;

/**
 * Holds two four-digit code strings. The fields are not final, so any class can reassign them.
 */
public final class RemoteConstants {

    /**
     * The default code.
     */
    public static String defaultCode = "0000";

    /**
     * The secondary code.
     */
    public static String secondaryCode = "1996";
}
