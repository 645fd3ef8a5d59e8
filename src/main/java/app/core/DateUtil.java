package app.core;

import com.sybelix.mobile_api.bytes.ApduBuffer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** Today as 3-byte BCD YYMMDD (EMV tag 9A). */
    public static ApduBuffer todayBcd() {
        return new ApduBuffer(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
    }
}
