package app.hce;

import app.http.ApiResponse;
import app.net.HttpException;
import app.net.HttpRequest;

import pelriren.hcecortex.userInterface.InitializationListener;
import pelriren.hcecortex.utils.ErrorMessages;

import org.json.JSONObject;

public final class MpaInitTask implements Runnable {
    final HceCortexServiceImpl service;
    final String walletId;
    final InitializationListener initListener;

    public MpaInitTask(HceCortexServiceImpl service, String walletId, InitializationListener listener) {
        this.service = service;
        this.walletId = walletId;
        this.initListener = listener;
    }

    @Override
    public final void run() {
        try {
            this.service.authenticateWithLastSession();
            HttpRequest request = this.service.httpClient.createRequest(service.cmsConfiguration.urlInitOcean() + "/createcards");
            request.put("walletId", this.walletId);
            final ApiResponse response = this.service.httpClient.execute(request);
            response.body.getString();
            if (response.statusCode == 200) {
                this.service.dataBase.saveUserId(this.walletId);
                this.initListener.onMPAReady();
                return;
            }
            this.initListener.onError(ErrorMessages.internalError, response.body.getString(),"",response.statusCode);
        } catch (HttpException exception) {
            exception.printStackTrace();
            try {
                exception.getMessage();
                JSONObject JSONObj = new JSONObject(exception.getMessage());
                JSONObject ErrorObject = JSONObj.getJSONObject("Error");
                String action;
                if (ErrorObject.has("Action")) {
                    action = ErrorObject.getString("Action");
                } else {
                    action = "";
                }
                this.initListener.onError(ErrorObject.getString("ErrorCode"), ErrorObject.getString("ErrorMessage"), action, exception.errorCode);
            } catch (Exception exception2) {
                exception.printStackTrace();
                this.initListener.onError(ErrorMessages.internalError, exception2.getMessage(),"",0);
            }
        }
    }
}
