package app.response;

import com.beldevex.mastercard.mcbp.remotemanagement.HCExpertRegistrationData;
import com.beldevex.mastercard.mcbp.remotemanagement.NotificationWSResponseData;
import com.sybelix.core.profile.DC_CP;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.mobile_api.bytes.ApduBuffer;

import base.SingletonBase;

/**
 * Turns the CMS responses and the payloads of its remote-management commands into objects.
 */
public abstract class ResponseDeserializer extends SingletonBase {

    public abstract HCExpertRegistrationData parseExpertRegistration(String json);

    public abstract NotificationWSResponseData parseNotification(String json);

    public abstract DC_CP parseDcCp(ApduBuffer cardProfile);

    public abstract DcSuk parseDcSuk(String json);

    public abstract String[] splitIssuerConfig(String sukList);
}
