package com.beldevex.mastercard.mcbp.remotemanagement;

/**
 * Gets one callback per remote command: onComplete with its parameters, or onError with only the
 * command name.
 */
public interface RemoteOperationListener {
    
    /**
     * Called upon the receipt of a command. 
     * @param command the command that was received
     * @param params the parameters used to execute the command
     */
    public void onComplete(String command, String params);
    
    /**
     * It's called in the case of an error happening during the execution of a command. 
     * @param command the command that caused the error
     */
    public void onError(String command);
}
