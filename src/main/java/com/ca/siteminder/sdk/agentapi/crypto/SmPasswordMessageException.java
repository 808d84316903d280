package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Thrown when there is a problem with a password message.
 */
public class SmPasswordMessageException extends SmAgentApiException
{
    private static final long serialVersionUID = 2793079094020499893L;

    /**
     * Constructor.
     * 
     */
    public SmPasswordMessageException()
    {
        super();
    }

    /**
     * Constructor that defines a String for the description of the exception.
     * 
     * @param s
     *             the exception description.
     */
    public SmPasswordMessageException(String s)
    {
        super(s);
    }

    /**
     * Constructor that defines a Throwable instance as a parameter.
     * 
     * @param t
     *             an instance of a Throwable to generate a stack trace in this exception.
     */
    public SmPasswordMessageException(Throwable t)
    {
        super(t);
    }

    /**
     * Constructor that defines a String for the description of the exception and a
     * Throwable instance as parameters.
     * 
     * @param s
     *             the exception description.
     * @param t
     *             an instance of a Throwable to generate a stack trace in this exception.
     */
    public SmPasswordMessageException(String s, Throwable t)
    {
        super(s, t);
    }

	/**
	 * Initializes the exception with a specified error code. 
	 * 
	 * @param errorCode exception code. 
	 */
    public SmPasswordMessageException(int errorCode)
    {
        super(errorCode);
    }
    
	/**
	 * Initializes the exception with a specified error code and description. 
	 * 
	 * @param errorCode exception code. 
	 * @param message Description of the exception. 
	 */
    public SmPasswordMessageException(int errorCode, String message)
    {
        super(errorCode, message);
    }
    
	/**
	 * Initializes the exception with a specified error code and nested cause. 
	 * 
	 * @param errorCode exception code. 
	 * @param t Throwable instance to generate a stack trace in this exception.
	 */
    public SmPasswordMessageException(int errorCode, Throwable t)
    {
        super(errorCode, t);
    }
    
	/**
	 * Initializes the exception with a specified error code, description and nested cause. 
	 * 
	 * @param errorCode exception code. 
	 * @param message Description of the exception.
	 * @param t Throwable instance to generate a stack trace in this exception.
	 */
    public SmPasswordMessageException(int errorCode, String message, Throwable t)
    {
        super(errorCode, message, t);
    }
}
