/*
 * Packs an expiry date into a three-byte buffer of six digits: two each for the year, the month
 * and the day, with month and day zero-padded.
 */
package app.expiry;

import app.core.ByteUtil;
import app.core.Date2;

import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

public final class ExpiryEncoder {
    public static ApduBuffer encodeExpiry(Date2 expiryDate) {
        //if yyyy > 2009 then year expression should be this: (yyyy % 2000)
        String str = (expiryDate.year < 2010 ? "0" : "") + (expiryDate.year % 2000);
        String str2 = (expiryDate.month < 10 ? str + "0" : str) + expiryDate.month;
        // For 7 March 2025 the year gives "25", the month gives "2503" and the day gives "250307",
        // which is passed to hexToBytes. For 2005 the year part is "0" plus 5, which is "05".
        byte[] byteStringToByteArray = ByteUtil.hexToBytes(expiryDate.day < 10 ? str2 + "0" + expiryDate.day : str2 + expiryDate.day);
        // YYMMDD as 3 bytes
        return BufferFactory.instance.wrap(byteStringToByteArray, 3);
    }
}
