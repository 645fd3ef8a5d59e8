package com.sybelix.lde;

import com.sybelix.lde.data.SessionKey;

public final class SessionKeyResult {
    public GetSessionKeysReturnCodes resultCode;
    public SessionKey sessionKey;
}
