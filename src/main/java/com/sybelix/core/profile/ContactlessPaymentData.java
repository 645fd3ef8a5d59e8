package com.sybelix.core.profile;

import com.sybelix.mobile_api.bytes.ApduBuffer;

// Contactless answers of the card: FCIs, GPO response, records.
public class ContactlessPaymentData {
    public ApduBuffer PPSE_FCI;
    public ApduBuffer AID;
    public ApduBuffer paymentFCI;
    public ApduBuffer GPO_Response;
    public Records[] records;
    public AlternateContactlessPaymentData alternateContactlessPaymentData;
    // issuer application data (tag 9F10) returned by GENERATE AC
    public ApduBuffer issuerApplicationData;

    public ApduBuffer getPPSE_FCI() {
        return PPSE_FCI;
    }

    public ApduBuffer getAID() {
        return AID;
    }

    public ApduBuffer getPaymentFCI() {
        return paymentFCI;
    }

    public ApduBuffer getGPO_Response() {
        return GPO_Response;
    }

    public Records[] getRecords() {
        return records;
    }

    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
        return alternateContactlessPaymentData;
    }

    public ApduBuffer getIssuerApplicationData() {
        return issuerApplicationData;
    }
}
