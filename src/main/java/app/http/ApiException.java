/*
 * Checked exception carrying an error code and message, plus an optional extra code. Constructors
 * that take no code default it to 0x451. getMessage and getCause return this class's own fields,
 * not the superclass values.
 */
package app.http;

public final class ApiException extends Exception {

    /**
     * Set only by the message-and-cause constructor, so getCause returns null for the others.
     */
    private Throwable cause;
    private int errorCode;
    private String errorMessage;
    /**
     * Stays 0 unless the three-argument constructor is used.
     */
    private int extraCode;

    public ApiException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    public ApiException(int errorCode, String errorMessage,int extraCode) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.extraCode=extraCode;
    }

    public ApiException(String errorMessage) {
        super(errorMessage);
        this.errorCode = 0x451;
        this.errorMessage = errorMessage;
    }

    public ApiException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = 0x451;
        this.cause = cause;
        this.errorMessage = errorMessage;
    }

    @Override
    public final String getMessage() {
        return this.errorMessage;
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final int getExtraCode() {
        return this.extraCode;
    }

}
