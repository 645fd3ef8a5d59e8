package com.sybelix.core.card;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public interface PINListener {
    void pinEntered(ApduBuffer pin);
}
