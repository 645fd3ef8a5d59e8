package app.hce;

import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;

final class OpenSessionTask implements Runnable {
    final HceCortexServiceImpl service;
    final String message;

    OpenSessionTask(HceCortexServiceImpl service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void run() {
        this.service.hceLib.getBusinessService().openRemoteSession(new DefaultByteArrayImpl(this.message));
    }
}
