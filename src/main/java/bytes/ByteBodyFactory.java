package bytes;

import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

public final class ByteBodyFactory {

    public static ApduBuffer create(byte[] content, int limit) {
        return BufferFactory.instance.wrap(content, limit);
    }
}
