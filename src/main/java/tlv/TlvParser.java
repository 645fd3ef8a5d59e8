/*
 * Walks the TLV records in a byte range. For each record it decodes the tag and length, then gives
 * the value's offset to a TagHandler, which reads the value itself. The loop stops once the offset
 * reaches position + length.
 */
package tlv;

import app.core.ByteUtil;

public final class TlvParser {

    public static void parse(final byte[] tlv, final int position, final int length,
        final TagHandler tagHandler)  throws TlvParseException {
        int currentPosition = position;
        int valueLength = 0;
        try {
        	while(currentPosition < position + length) {
                short tag2 = 0;
                final byte tag1 = tlv[currentPosition];
                // Low five bits all set marks a two-byte tag: for 9F 02 06, 0x9F & 0x1F is 0x1F,
                // so both tag bytes are read together and the value starts three bytes later.
                if((byte)(tag1 & 0x1f) == 31) {
                    tag2 = ByteUtil.readShort(tlv, currentPosition);
                    currentPosition += 2;
                } else {
                    currentPosition++;
                }

                valueLength = TlvLength.readLength(tlv, currentPosition);
                if(valueLength < 0) {
                	throw new TlvParseException();
                }
                // These skips match the bytes TlvLength reads: 1 for the short form, and 2 to 5
                // for 0x81 to 0x84.
                currentPosition += tlv[currentPosition] == (byte)0x81 ? 2 :
                    (tlv[currentPosition] == (byte)0x82 ? 3 :
                    (tlv[currentPosition] == (byte)0x83 ? 4 :
                    (tlv[currentPosition] == (byte)0x84 ? 5 : 1)));

                // A tag2 of zero means a one-byte tag, so the byte overload is called.
                if(tag2 == 0) {
                	tagHandler.parseTag(tag1, valueLength, tlv, currentPosition);
                } else {
                	tagHandler.parseTag(tag2, valueLength, tlv, currentPosition);
                }
                currentPosition += valueLength;
            }
        } catch(NullPointerException e) {
        	// A null array, or a read past the array's end here or in the handler, becomes
        	// TlvParseException, so truncated data reports as a parse error.
        	throw new TlvParseException();
        } catch(ArrayIndexOutOfBoundsException e) {
        	throw new TlvParseException();
        }
    }
}
