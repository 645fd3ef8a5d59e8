/*
 * Return code plus the session key; both public fields start null.
 */
package com.sybelix.lde;

import com.sybelix.lde.data.SessionKey;

public final class GetSessionKeysResult {
    public GetSessionKeysReturnCodes code;
    public SessionKey sessionKey;
}
