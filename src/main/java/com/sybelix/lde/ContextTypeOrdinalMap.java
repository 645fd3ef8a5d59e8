package com.sybelix.lde;

import com.sybelix.core.card.ContextType;

/**
 * Maps ContextType constants to switch case indices.
 */
final class ContextTypeOrdinalMap {
    static final int[] $SwitchMap$com$shared$core$card$ContextType = new int[ContextType.values().length];

    static {
        try {
            $SwitchMap$com$shared$core$card$ContextType[ContextType.MCHIP_COMPLETED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$shared$core$card$ContextType[ContextType.MAGSTRIPE_COMPLETED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$shared$core$card$ContextType[ContextType.CONTEXT_CONFLICT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$shared$core$card$ContextType[ContextType.UNSUPPORTED_TRANSIT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$shared$core$card$ContextType[ContextType.GET_PROCESSING_OPTION_MSD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$shared$core$card$ContextType[ContextType.GET_PROCESSING_OPTION_QVSDC.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
