package com.sybelix.lde;

import com.sybelix.core.profile.DC_CP_CBP;

public final class GetCardProfileResult {
    public GetCardDC_CPResultCode code;
    public DC_CP_CBP profile;
}
