/*
 * Carries a wallet id, remote URL, mobile keys and PIN base given to the constructor, together
 * with private PIN and secret fields, and wipe() blanks the PIN strings, zeroes the paired amounts
 * and clears the buffers and keys.
 */
package com.sybelix.lde;

import app.core.ByteUtil;
import com.sybelix.lde.data.MobileKeys;
import com.sybelix.mobile_api.bytes.ApduBuffer;

/**
 * Holds mobile keys and related values and wipes them on request
 */
public final class AdditionalCheckHelper {

    public String MobilePINBase;

    public MobileKeys mobileKeys;

    public String remoteUrl;

    public ApduBuffer walletId;

    private String pinValue;

    private ApduBuffer secretBytes;

    private SensitiveDoublePair sensitiveValues;

    private String sessionPin;

    private String pinCopy;

    public AdditionalCheckHelper(ApduBuffer walletId, String remoteUrl,
                                 MobileKeys mobileKeys, String MobilePinBase) {
        this.walletId = walletId;
        this.remoteUrl = remoteUrl;
        this.mobileKeys = mobileKeys;
        this.MobilePINBase = MobilePinBase;
    }

    /**
     * Leaves every field null, so a later wipe() skips the amount pair and the mobile keys.
     */
    public AdditionalCheckHelper() {
    }

    public final void wipe() {
        this.pinValue = "";
        ByteUtil.clearBuffer(this.walletId);
        if (this.sensitiveValues != null) {
            this.sensitiveValues.amountB = 0.0;
            this.sensitiveValues.amountA = 0.0;
        }
        this.sessionPin = "";
        if (this.mobileKeys != null) {
            // The keys clear themselves while this reference is kept.
            this.mobileKeys.wipe();
        }
        ByteUtil.clearBuffer(this.secretBytes);
        this.pinCopy = "";
    }
}
