package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Fatal exception thrown by the Agent API classes when processing management requests
 */

public class SmAgentApiManagementException extends SmAgentApiException {
    /**
     * Fixed serialization id; changing it breaks deserialization of instances serialized with the
     * current value.
     */
    private static final long serialVersionUID = -2179493846733800287L;

    /**
     * Creates an SmAgentApiManagementException
     */
    public SmAgentApiManagementException() {
        super();
    }

    /**
     * Creates an SmAgentApiManagementException
     *
     * @param message the detailed message
     */
    public SmAgentApiManagementException(String message) {
        super(message);
    }

    /**
     * Creates an SmAgentApiManagementException
     *
     * @param cause the cause
     */
    public SmAgentApiManagementException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates an SmAgentApiManagementException
     *
     * @param message the detailed message
     * @param cause   the cause
     */
    public SmAgentApiManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates an SmAgentApiManagementException with a given status code
     *
     * @param status the status code
     */
    public SmAgentApiManagementException(int status) {
        // Status codes raised in this package include -1 for a missing or unrecognized response
        // and -4 for missing instance data. A nonzero connection status is passed through
        // unchanged.
        super(status);
    }

    /**
     * Creates an SmAgentApiManagementException with a given status code
     *
     * @param status  the status code
     * @param message detailed message
     */
    public SmAgentApiManagementException(int status, String message) {
        super(status, message);
    }

    /**
     * Creates an SmAgentApiManagementException with a given status code
     *
     * @param status the status code
     * @param cause  the cause
     */
    public SmAgentApiManagementException(int status, Throwable cause) {
        super(status, cause);
    }

    /**
     * Creates an SmAgentApiManagementException with a given status code
     *
     * @param status  the status code
     * @param message the detailed message
     * @param cause   the cause
     */
    public SmAgentApiManagementException(int status, String message, Throwable cause) {
        super(status, message, cause);
    }
}
