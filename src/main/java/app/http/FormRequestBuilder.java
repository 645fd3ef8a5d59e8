/*
 * Collects request parameters as name/value strings. On each call it reads the global request
 * type: for form-URL-encoded it stores the pair in a map, otherwise in a JSON payload.
 * toBodyString reads the type again when it serialises. If the type changes between put and
 * toBodyString, the other store is used.
 */
package app.http;

import com.beldevex.hcelib.HCExpertInfo;
import com.beldevex.hcelib.RequestType;

import app.json.JsonPayload;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

final class FormRequestBuilder implements RequestBuilder {

  private Map formParams;
  private JsonPayload jsonBody;
  /**
   * Package-private; HttpRequestSender.createRequest sets it just after construction.
   */
  String url;

    /**
     * Joins pairs as key=value with "&", encoding both in ISO-8859-9. Order follows the HashMap,
     * so it is unspecified. A null value yields "key=". A null key goes in through
     * StringBuilder.append(String), which writes "null".
     */
    private String encodeFormParams() {
        try {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            if(formParams != null && formParams.size()>0 ){
                for (Map.Entry<String, String> entry: (Set<Map.Entry<String, String>>)formParams.entrySet() ) {
                    if (first) {
                        first = false;
                    } else {
                        result.append("&");
                    }
                    result.append(entry.getKey() != null ? URLEncoder.encode(entry.getKey(), "ISO-8859-9"): (String)entry.getKey());
                    result.append("=");
                    if(entry.getValue()!=null)
                        result.append( URLEncoder.encode(entry.getValue(),"ISO-8859-9"));
                }
            }
            return result.toString();
        } catch (Exception ex) {
            // Any encoding failure makes the whole body the empty string returned below.
            ex.getLocalizedMessage();
            ex.printStackTrace();
        }
        return "";
    }

  @Override
  public final String getUrl() {
    return this.url;
  }

    @Override
    public final void put(String name, String value) {
        if (HCExpertInfo.getRequestType() == RequestType.FORM_URL_ENCODED) {
            if(this.formParams == null){
                this.formParams = new HashMap();
            }

            // A repeated name replaces the earlier value.
            this.formParams.put(name, value);
        } else {
            if (this.jsonBody == null) {
                this.jsonBody = new JsonPayload();
            }

            try {
                this.jsonBody.payload.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

  @Override
  public final String toBodyString() {
    if (HCExpertInfo.getRequestType() == RequestType.FORM_URL_ENCODED)
      return this.encodeFormParams();

    // If no JSON parameter was ever put, the body is null rather than an empty object.
    return this.jsonBody == null ? null : this.jsonBody.payload.toString();
  }

}
