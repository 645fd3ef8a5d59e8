package app.core;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public class ByteUtil {

    /** Zero-fills the buffer; null is allowed. */
    public static void clearBuffer(ApduBuffer buffer) {
        if (buffer != null) {
            buffer.clear();
        }
    }

    /** Right-aligned packed BCD of value in exactly n bytes (12345, 6 -> 00 00 00 01 23 45). */
    public static byte[] longToBcd(long value, int n) {
        byte[] out = new byte[n];
        for (int i = n - 1; i >= 0; i--) {
            int low = (int) (value % 10);
            value /= 10;
            int high = (int) (value % 10);
            value /= 10;
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static boolean isZero(ApduBuffer buffer) {
        for (byte b : buffer.getBytes()) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /** BCD amount with two minor digits as a display string (00 00 00 01 23 45 -> "123.45"). */
    public static String toBcdString(ApduBuffer amount) {
        String digits = amount.getHexString();
        int cut = digits.length() - 2;
        String major = digits.substring(0, cut).replaceFirst("^0+(?=.)", "");
        return major + "." + digits.substring(cut);
    }

    /** Unsigned big-endian value of bytes 0-1. */
    public static int readLeadingShort(ApduBuffer buffer) {
        return ((buffer.getByte(0) & 0xFF) << 8) | (buffer.getByte(1) & 0xFF);
    }

    public static byte[] hexToBytes(String hex) {
        return new ApduBuffer(hex).getBytes();
    }

    /** Big-endian short at offset. */
    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }
}
