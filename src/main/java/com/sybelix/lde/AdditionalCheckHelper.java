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

    public String mobileId;

    public ApduBuffer mobileKeyBytes;

    private String pinValue;

    private ApduBuffer secretBytes;

    private SensitiveDoublePair sensitiveValues;

    private String sessionPin;

    private String pinCopy;

    public AdditionalCheckHelper(ApduBuffer keyCopy, String mobileId,
                                 MobileKeys mobileKeysCopy, String MobilePinBase) {
        this.mobileKeyBytes = keyCopy;
        this.mobileId = mobileId;
        this.mobileKeys = mobileKeysCopy;
        this.MobilePINBase = MobilePinBase;
    }

    public AdditionalCheckHelper() {
    }

    public final void wipe() {
        this.pinValue = "";
        ByteUtil.clearBuffer(this.mobileKeyBytes);
        if (this.sensitiveValues != null) {
            this.sensitiveValues.amountB = 0.0;
            this.sensitiveValues.amountA = 0.0;
        }
        this.sessionPin = "";
        if (this.mobileKeys != null) {
            this.mobileKeys.wipe();
        }
        ByteUtil.clearBuffer(this.secretBytes);
        this.pinCopy = "";
    }
}
