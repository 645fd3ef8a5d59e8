/*
 * Checks whether one particular package is installed and, if so, throws ThreatDetectedException.
 * The package name is not kept as readable text. getMethod decrypts a hex constant with a key from
 * CryptoProvider, decodes the result from hex twice and keeps the first 20 characters.
 * isCompromised then asks PackageManager for that name.
 */
package security;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sybelix.crypto.CryptoException;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;

import java.math.BigInteger;

public final class AppSecurityCheck {

    static AppSecurityCheck instance = new AppSecurityCheck();
    /**
     * Finding the package counts as compromised; NameNotFoundException means it is absent, so the
     * method returns false.
     */
    private static boolean isCompromised(Context context) {
        final String cp = getMethod();
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(cp, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // fall through
        }
        return false;
    }

    /**
     * There is no result value: returning normally is the only sign the check passed.
     */
    public static void assertNotCompromised(Context context) throws ThreatDetectedException {
        if (isCompromised(context)) {
            throw new ThreatDetectedException();
        }
    }

    private static String getMethod() {
        String ph = new String(new char[20]); // NULs: an undecodable constant names no package
        try {
            com.sybelix.crypto.CryptoProvider cp = new com.sybelix.crypto.CryptoProvider();
            ApduBuffer tmp = new DefaultByteArrayImpl("AC5CA2E2D279870BAF753C026586F9CE250B9148DB52DC6A329E4F21C8B2DF11DD7262D3D9EAD9A276E43250672D581084A173253D425C1290BFC1F4B" +
                    "553E864");
            byte ser[] = cp.getKey();
            ApduBuffer gmd = cp.decrypt(tmp,ser,false);
            // Two hex decodings: the decrypted bytes, read as one number, give text that is itself
            // hex, and that text is decoded again into the name.
            BigInteger bf = new BigInteger(gmd.getHexString(),16);
            String lp = new String(bf.toByteArray());
            String pgn = new String(new BigInteger(lp,16).toByteArray());
            ph = pgn;
        } catch (CryptoException | NumberFormatException e) {
            // A failure in either step is only printed, and ph keeps the placeholder set above.
            e.printStackTrace();
        }
        // Keeps the first 20 characters of whichever value ph holds.
        return ph.substring(0,20);
    }

}
