package tlv;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.core.ByteUtil;

/** Example: walking a nested FCI with TlvParser, descending into the constructed tags. */
public class TlvParserTest {

    @Test
    public void parsesANestedTlv() throws TlvParseException {
        // 6F { 84 AID, A5 { 50 label, 9F38 PDOL, 53 with a long-form (81) length } }
        final byte[] fci = ByteUtil.hexToBytes("6F23" + "8407A0000000041010" + "A518" + "500A4D415354455243415244"
                + "9F38039F7E01" + "5381030102" + "03");
        final List<String> seen = new ArrayList<>();
        TlvParser.parse(fci, 0, fci.length, new TagHandler() {
            @Override
            public void parseTag(byte tag, int length, byte[] bytes, int valuePosition) throws TlvParseException {
                seen.add(String.format("%02X=%s", tag, hex(bytes, valuePosition, length)));
                if ((tag & 0x20) != 0) { // constructed
                    TlvParser.parse(bytes, valuePosition, length, this);
                }
            }

            @Override
            public void parseTag(short tag, int length, byte[] bytes, int valuePosition) {
                seen.add(String.format("%04X=%s", tag, hex(bytes, valuePosition, length)));
            }
        });
        assertEquals(Arrays.asList(
                "6F=8407A0000000041010A518500A4D4153544552434152449F38039F7E015381030102" + "03",
                "84=A0000000041010",
                "A5=500A4D4153544552434152449F38039F7E01538103010203",
                "50=4D415354455243415244",
                "9F38=9F7E01",
                "53=010203"), seen);
    }

    private static String hex(byte[] bytes, int from, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }
}
