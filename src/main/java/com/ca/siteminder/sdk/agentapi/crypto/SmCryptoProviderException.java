package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Thrown when a problem occurs when JTLI uses a cryptography provider class in
 * the {@link com.ca.siteminder.sdk.agentapi.crypto} package.
 */
public class SmCryptoProviderException extends SmAgentApiException
{
    private static final long serialVersionUID = 3551486986288297858L;

    /**
     * Constructor.
     * 
     */
    public SmCryptoProviderException()
    {
        super();
    }

    /**
     * Constructor that defines a String for the description of the exception.
     * 
     * @param message
     *             the exception description.
     */
    public SmCryptoProviderException(String message)
    {
        super(message);
    }

    /**
     * Constructor that defines a Throwable instance as a parameter.
     * 
     * @param cause
     *             an instance of a Throwable to generate a stack trace in this exception.
     */
    public SmCryptoProviderException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Constructor that defines a String for the description of the exception and a
     * Throwable instance as parameters.
     * 
     * @param message
     *             the exception description.
     * @param cause
     *             an instance of a Throwable to generate a stack trace in this exception.
     */
    public SmCryptoProviderException(String message, Throwable cause)
    {
        super(message, cause);
    }

	/**
	 * Initializes the exception with a specified error code. 
	 * 
	 * @param errorCode exception code. 
	 */
    public SmCryptoProviderException(int errorCode)
    {
        super(errorCode);
    }
    
	/**
	 * Initializes the exception with a specified error code and description. 
	 * 
	 * @param errorCode exception code. 
	 * @param message Description of the exception. 
	 */
    public SmCryptoProviderException(int errorCode, String message)
    {
        super(errorCode, message);
    }
    
	/**
	 * Initializes the exception with a specified error code and nested cause. 
	 * 
	 * @param errorCode exception code. 
	 * @param cause Throwable instance to generate a stack trace in this exception.
	 */
    public SmCryptoProviderException(int errorCode, Throwable cause)
    {
        super(errorCode, cause);
    }
    
	/**
	 * Initializes the exception with a specified error code, description and nested cause. 
	 * 
	 * @param errorCode exception code. 
	 * @param message Description of the exception.
	 * @param cause Throwable instance to generate a stack trace in this exception.
	 */
    public SmCryptoProviderException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
