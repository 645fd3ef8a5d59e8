package com.sybelix.core.card;

public enum StateValue {
    RPStoped, RPInitialized, RPReady, CLNotSelected, CLSelected,
    // Mastercard: after GPO (app.contactless.ContactlessCommandHandler)
    CLProcessing,
    // Visa: after GPO (app.emv2.CommandProcessState)
    CLCommandProcess
}
