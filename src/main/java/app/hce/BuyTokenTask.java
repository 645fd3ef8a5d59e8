package app.hce;

import app.http.ApiResponse;
import app.net.HttpException;
import app.net.HttpRequest;

import pelriren.hcecortex.userInterface.TicketOperationListener;
import pelriren.hcecortex.utils.ErrorMessages;

import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;

import org.json.JSONObject;

public final class BuyTokenTask implements Runnable {
    final HceCortexServiceImpl service;
    final TicketOperationListener ticketListener;

    public BuyTokenTask(HceCortexServiceImpl service, TicketOperationListener listener) {
        this.service = service;
        ticketListener = listener;
    }

    @Override
    public final void run() {
        try {
            this.service.authenticateWithLastSession();
            HttpRequest request = this.service.httpClient.createRequest(service.cmsConfiguration.urlInitOcean() + "/buyToken");
            final ApiResponse response = this.service.httpClient.execute(request);
            response.body.getString();
            try {
                JSONObject json = new JSONObject(response.body.getString());
                this.service.hceLib.getBusinessService().openRemoteSession(new DefaultByteArrayImpl(json.getString("Message")));
            } catch (Exception exception) {
                exception.getLocalizedMessage();
                this.ticketListener.onError(ErrorMessages.internalError, exception.getMessage(),"",0);
            }
        } catch (HttpException exception) {
            try {
                exception.getMessage();
                JSONObject jSONObj = new JSONObject(exception.getMessage());
                JSONObject errorJsonObj = jSONObj.getJSONObject("Error");
                String action;
                if (errorJsonObj.has("Action")) {
                    action = errorJsonObj.getString("Action");
                } else {
                    action = "";
                }
                this.ticketListener.onError(errorJsonObj.getString("ErrorCode"), errorJsonObj.getString("ErrorMessage"), action, exception.errorCode);
            } catch (Exception exceptionInner) {
                this.ticketListener.onError(ErrorMessages.internalError, exceptionInner.getMessage(),"",0);
            }
        }
    }
}
