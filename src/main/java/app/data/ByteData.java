package app.data;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public class ByteData extends ApduBuffer {

    public ByteData(byte[] content) {
        super(content);
    }
}
