package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * <p>
 * This exception is thrown if a requested access control service cannot be 
 * obtained.
 * 
 * @see AccessControlApi
 */
public class SmAgentApiAccessControlException extends SmAgentApiException {

    /**
     * Constructs a new <code>SmAgentApiAccessControlException</code> with null
     *  as its error detail message.
     */
    public SmAgentApiAccessControlException() {
        // Every constructor only delegates to SmAgentApiException, which holds the message, cause
        // and error code.
        super();
    }

    /**
     * Constructs a new <code>SmAgentApiAccessControlException</code> with the 
     * specified detail message.
     *
     * @param      message   the detail message. The detail message is saved 
     *                       for later retrieval by the {@link #getMessage()}
     *                       method.
     */
    public SmAgentApiAccessControlException(String message) {
        super(message);
    }
    
    /**
     * Constructs a new <code>SmAgentApiAccessControlException</code> with the 
     * specified cause.
     *
     * @param nestedException the cause (which is saved for later retrieval by 
     *                        the {@link #getCause()} method). (A 
     *                        <code>null</code> value is permitted, and 
     *                        indicates that the cause is nonexistent or 
     *                        unknown.)
     */
    public SmAgentApiAccessControlException(Throwable nestedException) {
        super(nestedException);
    }
    
    /**
     * Constructs a new <code>SmAgentApiAccessControlException</code> with the
     * specified detail message and cause.
     * 
     * @param message       the detail message (which is saved for later 
     *                      retrieval by the {@link #getMessage()} method).
     * @param nestedException the cause (which is saved for later retrieval by 
     *                        the {@link #getCause()} method). (A 
     *                        <code>null</code> value is permitted, and 
     *                        indicates that the cause is nonexistent or 
     *                        unknown.)
     */
    public SmAgentApiAccessControlException(String message,
        Throwable nestedException) {
        super(message, nestedException);
    }

    /**
     * Constructs a new access control exception with the 
     * specified error code.
     * 
     * @param code int error code
     */
    public SmAgentApiAccessControlException(int code) {
        // The error code is passed straight to the superclass. This class adds no state of its
        // own.
        super(code);
    }
    
    /**
     * Constructs a new access control exception with the 
     * specified error code and error message.
     * 
     * @param code int error code
     * @param message the error message.
     */
    public SmAgentApiAccessControlException(int code, String message) {
        super(code, message);
    }
    
    /**
     * Constructs a new access control exception with the 
     * specified error code and causing Throwable.
     * 
     * @param code int error code
     * @param t causing <code>Throwable</code>.
     */
    public SmAgentApiAccessControlException(int code, Throwable t) {
        // The cause is passed on unchanged, and a null cause is passed on as null.
        super(code, t);
    }
    
    /**
     * Constructs a new access control exception with the 
     * specified error code, error message and causing Throwable.
     * 
     * @param code int error code
     * @param message the error message.
     * @param t causing <code>Throwable</code>.
     */
    public SmAgentApiAccessControlException(int code,
         String message, Throwable t) {
        super(code, message, t);
    }

    /**
     * This value is fixed so that the serialized form stays stable. Changing it stops instances
     * written with the old value from being read back.
     */
    private static final long serialVersionUID = 6178199879113532315L;

}
