package app.hce;

import app.http.ApiResponse;
import app.net.HttpException;
import app.net.HttpRequest;

import pelriren.hcecortex.userInterface.TicketOperationListener;
import pelriren.hcecortex.utils.ErrorMessages;

import com.beldevex.hcelib.CBPCard;
import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;

import org.json.JSONObject;

public final class RefundTokenTask implements Runnable {
    final TicketOperationListener ticketListener;
    final HceCortexServiceImpl service;

    public RefundTokenTask(HceCortexServiceImpl service, TicketOperationListener listener) {
        this.service = service;
        this.ticketListener = listener;
    }

    @Override
    public final void run() {
        try {
            CBPCard transportCard = this.service.findTransportCard();
            int numberPaymentsLeft = 0;
            if (transportCard != null) {
                numberPaymentsLeft = transportCard.numberPaymentsLeft();
            }
            this.service.authenticateWithLastSession();
            HttpRequest request = this.service.httpClient.createRequest(service.cmsConfiguration.urlInitOcean() + "/refundToken");
            request.put("remainingKeyCount", Integer.toString(numberPaymentsLeft));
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
                JSONObject JSONObj = new JSONObject(exception.getMessage());
                JSONObject ErrorObj = JSONObj.getJSONObject("Error");
                String action;
                if(ErrorObj.has("Action")){
                    action = ErrorObj.getString("Action");
                }else{
                    action = "";
                }
                this.ticketListener.onError(ErrorObj.getString("ErrorCode"), ErrorObj.getString("ErrorMessage"), action,exception.errorCode);
            } catch (Exception exceptionInner) {
                this.ticketListener.onError(ErrorMessages.internalError, exceptionInner.getMessage(),"",0);
            }
        }
    }
}
