package emv.tlv;

import com.beldevex.hcelib.LockType;

import app.model.WalletMode;

/**
 * CDCVM facts of the device handed to a contactless session.
 */
public class SessionContext {
    public WalletMode profile = WalletMode.NONE;
    public LockType transport;
    public boolean cvmRequired;
    public boolean recordsRead;
    public boolean processed;
    public boolean selected;
    public boolean paymentsExhausted;
}
