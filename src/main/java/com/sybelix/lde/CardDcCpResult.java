package com.sybelix.lde;

import com.sybelix.core.profile.DC_CP_CBP;

public final class CardDcCpResult {
    public GetCardDC_CPResultCode resultCode;
    public DC_CP_CBP dcCp;
}
