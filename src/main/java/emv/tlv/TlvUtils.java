package emv.tlv;

import app.core.ByteUtil;

public final class TlvUtils extends ByteUtil {
}
