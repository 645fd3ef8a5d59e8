package app.hce;

import app.http.ApiResponse;
import app.net.HttpException;
import app.net.HttpRequest;

import pelriren.hcecortex.utils.ErrorMessages;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

final class CreateCardsTask implements Runnable {
    final HceCortexServiceImpl service;

    CreateCardsTask(HceCortexServiceImpl service) {
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            this.service.authenticateWithLastSession();
            HttpRequest request = this.service.httpClient.createRequest(service.cmsConfiguration.urlInitOcean() + "/createcards");
            request.put("walletId", this.service.hceLib.getBusinessService().getWalletId());
            final ApiResponse response = this.service.httpClient.execute(request);
            response.body.getString();
            try {
                JSONObject json = new JSONObject(response.body.getString());
                String message = json.getString("Message");
                String message2 = json.getString("Message2");
                this.service.activationListener.onCreateHceFinished();
                ArrayList arrayList = new ArrayList();
                arrayList.add(message);
                arrayList.add(message2);
                try {
                    this.service.provisionedCardCount = 0;
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        new Thread(new OpenSessionTask(this.service, (String) it.next())).start();
                    }
                } catch (Exception exception) {
                    this.service.activating = false;
                    this.service.activationListener.onActivationError(ErrorMessages.internalError, exception.getMessage(),"",0);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                exception.getLocalizedMessage();
                this.service.activating = false;
                this.service.activationListener.onActivationError(ErrorMessages.internalError, exception.getMessage(),"",0);
            }
        } catch (HttpException exception) {
            exception.printStackTrace();
            try {
                exception.getMessage();
                JSONObject JSONObj = new JSONObject(exception.getMessage());
                JSONObject errorJSONObj = JSONObj.getJSONObject("Error");
                String action;
                if (errorJSONObj.has("Action")) {
                    action = errorJSONObj.getString("Action");
                } else {
                    action = "";
                }
                this.service.activating = false;
                this.service.activationListener.onActivationError(errorJSONObj.getString("ErrorCode"), errorJSONObj.getString("ErrorMessage"), action,exception.errorCode);
            } catch (Exception exception2) {
                exception2.printStackTrace();
                this.service.activating = false;
                this.service.activationListener.onActivationError(ErrorMessages.internalError, exception2.getMessage(),"",0);
            }
        }
    }
}
