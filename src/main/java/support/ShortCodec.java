package support;

public final class ShortCodec {

    /** Big-endian short at offset. */
    public static short getShort(byte[] data, short offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    /** Big-endian write; returns the offset after the short. */
    public static short setShort(byte[] data, short offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
        return (short) (offset + 2);
    }
}
