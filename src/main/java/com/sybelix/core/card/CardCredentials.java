package com.sybelix.core.card;

import com.sybelix.crypto.CryptoEngine;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

// Session credentials of one payment: primaryKey = UMD session key, secondaryKey = MD session key.
public final class CardCredentials {
    public ApduBuffer primaryKey;
    public ApduBuffer secondaryKey;
    public ApduBuffer ATC;
    public ApduBuffer IDN;

    public CardCredentials() {
    }

    public CardCredentials(ApduBuffer umdKey, ApduBuffer mdKey, ApduBuffer atc, ApduBuffer idn) {
        this.primaryKey = umdKey;
        this.secondaryKey = mdKey;
        this.ATC = atc;
        this.IDN = idn;
    }

    // No credentials passed: random keys, zero ATC and IDN
    public void reset() {
        primaryKey = CryptoEngine.INSTANCE.generateRandomBytes(16);
        secondaryKey = CryptoEngine.INSTANCE.generateRandomBytes(16);
        ATC = BufferFactory.INSTANCE.create(2);
        IDN = BufferFactory.INSTANCE.create(8);
    }
}
