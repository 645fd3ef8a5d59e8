/*
 * Sends every request as a POST. It first merges the global custom-body entries into the request,
 * then appends the global URL suffix to the request's URL. Body, host and certificate go to a
 * fresh HttpSender, whose result is returned as is.
 */
package app.http;

import com.beldevex.hcelib.HCExpertInfo;

import java.util.Map;
import java.util.Set;

public final class HttpRequestSender implements HttpClient {

    /**
     * Public fields, read on every execute call, so changes affect later requests.
     */
    public byte[] certificate;
    public String hostName;

    @Override
    public final ApiResponse execute(RequestBuilder request) throws ApiException {
        if(HCExpertInfo.getCustomBody()!=null){
            // Added after the caller's parameters, so an entry with the same name replaces the
            // caller's value.
            for (Map.Entry<String,String> entry: (Set<Map.Entry<String,String>>) HCExpertInfo.getCustomBody().entrySet()) {
                request.put(entry.getKey(),entry.getValue());
            }

        }

        HttpSender sender = new HttpSender();

        sender.method = "POST";
        sender.url = request.getUrl()+ HCExpertInfo.getUrlSuffix();
        sender.body = request.toBodyString();
        sender.host = hostName;
        sender.certificate = certificate;

        return sender.execute();
    }

    @Override
    public final RequestBuilder createRequest(String url) {
        FormRequestBuilder builder = new FormRequestBuilder();
        builder.url = url;
        return builder;
    }
}
