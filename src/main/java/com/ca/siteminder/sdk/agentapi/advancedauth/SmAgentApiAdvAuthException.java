package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * The object of this class is thrown in the case of error occurred during 'Advanced
 * Authentication' operation.
 */
public class SmAgentApiAdvAuthException extends SmAgentApiException {

    /**
     * Keep this value fixed so that serialized instances stay readable by other builds of this
     * class. Changing it makes older serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 8012193890111584867L;

    /**
     * Default constructor.
     */
    public SmAgentApiAdvAuthException() {
        super();
    }

    /**
     * Constructor to create object with specified message.
     * 
     * @param message Specified message.
     */
    public SmAgentApiAdvAuthException(String message) {
        super(message);
    }

    /**
     * Constructor to create object with specified throwable.
     * 
     * @param throwable Specified throwable.
     */
    public SmAgentApiAdvAuthException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructor to create object with specified message and throwable.
     * 
     * @param message Specified message.
     * @param throwable Specified throwable.
     */
    public SmAgentApiAdvAuthException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Constructor to create object with specified error code.
     * 
     * @param errorCodeValue Specified error code.
     */
    public SmAgentApiAdvAuthException(int errorCodeValue) {
        // In AdvAuthServiceImpl the code is either the nonzero return code reported by the
        // connection, or -1 when the response or one of its attributes is missing or unrecognized.
        super(errorCodeValue);
    }

    /**
     * Constructor to create object with specified error code and message.
     * 
     * @param errorCodeValue Specified error code.
     * @param msg Specified message.
     */
    public SmAgentApiAdvAuthException(int errorCodeValue, String msg) {
        super(errorCodeValue, msg);
    }

    /**
     * Constructor to create object with specified error code and throwable.
     * 
     * @param errorCodeValue Specified error code.
     * @param throwable Specified throwable.
     */
    public SmAgentApiAdvAuthException(int errorCodeValue, Throwable throwable) {
        super(errorCodeValue, throwable);
    }

    /**
     * Constructor to create object with specified error code, message and throwable.
     * 
     * @param errorCodeValue Specified error code.
     * @param msg Specified message.
     * @param throwable Specified throwable.
     */
    public SmAgentApiAdvAuthException(int errorCodeValue, String msg, Throwable throwable) {
        super(errorCodeValue, msg, throwable);
    }
}
