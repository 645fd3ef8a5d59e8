/*
 * Remote-payment CVR flag and working CVR mask, edited in place across states.
 */
package app.contactless;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public final class RemoteState {
    boolean cvrEnabled;
    ApduBuffer cvrMaskAnd;
}
