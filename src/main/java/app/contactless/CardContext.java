package app.contactless;

import kernel.KernelContext;

// Kernel context that also holds the remote payment state.
public final class CardContext extends KernelContext {
    private RemoteState remoteState;

    /**
     * Created on first use; every later call returns the same instance, so values set by initCard
     * are still there when selectApplication runs.
     */
    public final RemoteState getRemoteState() {
        if (remoteState == null) {
            remoteState = new RemoteState();
        }
        return remoteState;
    }
}
