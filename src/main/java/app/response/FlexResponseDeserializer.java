package app.response;

import com.beldevex.mastercard.mcbp.remotemanagement.HCExpertRegistrationData;
import com.beldevex.mastercard.mcbp.remotemanagement.NotificationWSResponseData;
import com.sybelix.core.profile.DC_CP;
import com.sybelix.lde.data.DcSuk;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * flexjson implementation: JSON keys are the field names of the bound classes,
 * byte fields (ApduBuffer) travel as hex strings.
 */
public final class FlexResponseDeserializer extends ResponseDeserializer {

    /** Binds a hex string to an ApduBuffer. */
    static final class HexBufferFactory implements ObjectFactory {
        @Override
        public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {
            return BufferFactory.instance.fromHex((String) value);
        }
    }

    private static <T> T bind(String json, Class<T> type) {
        return new JSONDeserializer<T>().use(ApduBuffer.class, new HexBufferFactory()).deserialize(json, type);
    }

    @Override
    public HCExpertRegistrationData parseExpertRegistration(String json) {
        return bind(json, HCExpertRegistrationData.class);
    }

    @Override
    public NotificationWSResponseData parseNotification(String json) {
        return bind(json, NotificationWSResponseData.class);
    }

    @Override
    public DC_CP parseDcCp(ApduBuffer cardProfile) {
        return bind(new String(cardProfile.getBytes(), StandardCharsets.UTF_8), DC_CP.class);
    }

    @Override
    public DcSuk parseDcSuk(String json) {
        return bind(json, DcSuk.class);
    }

    /** Splits a JSON array of DC_SUK objects into one JSON text per DC_SUK. */
    @Override
    public String[] splitIssuerConfig(String sukList) {
        List<Object> items = new JSONDeserializer<List<Object>>().deserialize(sukList);
        String[] result = new String[items.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new JSONSerializer().deepSerialize(items.get(i));
        }
        return result;
    }
}
