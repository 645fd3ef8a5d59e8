package com.beldevex.mastercard.mcbp.remotemanagement;

/**
 * Reports an operation's outcome: onStatus gives only the result code, and onStatusMessage gives
 * the code together with readable text.
 */
public interface ActivationCallback {

    /**
     * Indicates to the calling thread the outcome of the operation. If all is
     * well, then the application should continue with the normal control of the
     * flow.
     * 
     * @param result
     *            Operation result
     */
    
    public void onStatus(int result);

    /**
     * Provides to the calling application information as to what is happening.
     * E.g. "Operation performed successfully"
     * 
     * @param resultCode
     *            It indicates the success or failure of the operation
     * @param message
     *            The message informing of the success or failure of the
     *            performed operation
     */
    public void onStatusMessage(int resultCode, String message);
}
