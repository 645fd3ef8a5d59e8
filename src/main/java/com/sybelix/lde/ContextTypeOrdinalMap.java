/*
 * Maps each ContextType ordinal to a case number 1 to 6 for switching; unlisted constants keep 0.
 */
package com.sybelix.lde;

import com.sybelix.core.card.ContextType;

/**
 * Maps ContextType constants to switch case indices.
 */
final class ContextTypeOrdinalMap {
    /**
     * Sized from values() when the class loads, giving every ordinal a slot.
     */
    static final int[] CASE_INDEX = new int[ContextType.values().length];

    static {
        // Separate try blocks let a constant missing at run time fail alone, leaving its slot 0.
        try {
            CASE_INDEX[ContextType.MCHIP_COMPLETED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[ContextType.MAGSTRIPE_COMPLETED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[ContextType.CONTEXT_CONFLICT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[ContextType.UNSUPPORTED_TRANSIT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[ContextType.GET_PROCESSING_OPTION_MSD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CASE_INDEX[ContextType.GET_PROCESSING_OPTION_QVSDC.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
