package com.sybelix.core.profile;

// Payment profile of a card (contactless, remote, card risk management).
public class DC_CP_CBP {
    public ContactlessPaymentData contactlessPaymentData;
    public RemotePaymentData remotePaymentData;
    public CardRiskManagementData cardRiskManagementData;

    public ContactlessPaymentData getContactlessPaymentData() {
        return contactlessPaymentData;
    }

    public RemotePaymentData getRemotePaymentData() {
        return remotePaymentData;
    }

    public CardRiskManagementData getCardRiskManagementData() {
        return cardRiskManagementData;
    }
}
