package com.sybelix.core.profile;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public class CardRiskManagementData {
    public ApduBuffer CRM_CountryCode;
    public ApduBuffer additionalCheckTable;

    public ApduBuffer getCRM_CountryCode() {
        return CRM_CountryCode;
    }

    public ApduBuffer getAdditionalCheckTable() {
        return additionalCheckTable;
    }
}
