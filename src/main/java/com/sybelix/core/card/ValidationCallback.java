package com.sybelix.core.card;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public interface ValidationCallback {
    // umdKey: the UMD session key handed through the validator
    void onValidated(ApduBuffer umdKey);
}
