package com.sybelix.core.profile;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public class RemotePaymentData {
    public ApduBuffer track2_equivalentData;
    public ApduBuffer PAN;
    public ApduBuffer PAN_SequenceNumber;
    public ApduBuffer AIP;
    public ApduBuffer applicationExpiryDate;
    public ApduBuffer issuerApplicationData;
    public ApduBuffer CVR_MaskAnd;
    public ApduBuffer CIAC_Decline;

    public ApduBuffer getTrack2_equivalentData() {
        return track2_equivalentData;
    }

    public ApduBuffer getPAN() {
        return PAN;
    }

    public ApduBuffer getPAN_SequenceNumber() {
        return PAN_SequenceNumber;
    }

    public ApduBuffer getAIP() {
        return AIP;
    }

    public ApduBuffer getApplicationExpiryDate() {
        return applicationExpiryDate;
    }

    public ApduBuffer getIssuerApplicationData() {
        return issuerApplicationData;
    }

    public ApduBuffer getCVR_MaskAnd() {
        return CVR_MaskAnd;
    }

    public ApduBuffer getCIAC_Decline() {
        return CIAC_Decline;
    }
}
