/*
 * Defines two integer result codes and hands out copies of their list.
 */
package com.beldevex.mastercard.mcbp.remotemanagement;

public final class ResultCode {

    public final static int SUCCESS = 0x01;
    public final static int FAILURE = 0x02;
    

    private final static int[] allValues = {SUCCESS, FAILURE};

    public static int[] getValues() {
        // Cloned so callers cannot change the shared array.
        return allValues.clone();
    }

    protected ResultCode() {
    }
}
