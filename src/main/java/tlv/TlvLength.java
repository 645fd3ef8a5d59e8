/*
 * Decodes a BER-TLV length field at a given offset.
 */
package tlv;

public final class TlvLength {

    public static int readLength(final byte[] tlv, final int position) {
        // 0x01 to 0x7F is the length itself; 0x81 to 0x84 mean 1 to 4 big-endian bytes follow, so
        // 82 01 00 gives 256.
        if(tlv[position] > 0 && (tlv[position] & 0xff) < 128) {
            return tlv[position] & 0xff;
        } else if(tlv[position] == (byte)0x81) {
            return tlv[position+1] & 0xff;
        } else if(tlv[position] == (byte)0x82) {
            return ((tlv[position+1] & 0xff) << 8) | (tlv[position+2] & 0xff);
        } else if(tlv[position] == (byte)0x83) {
            return ((tlv[position+1] & 0xff) << 16) | ((tlv[position+2] & 0xff) << 8) |
                    (tlv[position+3] & 0xff);
        } else if(tlv[position] == (byte)0x84) {
            // Four bytes can set the sign bit: 84 80 00 00 00 yields a negative int, which
            // TlvParser rejects.
            return ((tlv[position+1] & 0xff) << 24) | ((tlv[position+2] & 0xff) << 16) |
                    ((tlv[position+3] & 0xff) << 8) | (tlv[position+4] & 0xff);
        } else {
            // Any other first byte, such as 0x00 or 0x80, comes back as its unsigned value.
            return tlv[position] & 0xff;
        }
    }
}
