package app.expiry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.core.Date2;

/** Example: an expiry date as the 3-byte YYMMDD the card data carries. */
public class ExpiryEncoderTest {

    private static String encode(int year, int month, int day) {
        Date2 date = new Date2();
        date.year = year;
        date.month = month;
        date.day = day;
        return ExpiryEncoder.encodeExpiry(date).getHexString();
    }

    @Test
    public void encodesYymmdd() {
        assertEquals("270305", encode(2027, 3, 5));
        assertEquals("091231", encode(2009, 12, 31));
    }
}
