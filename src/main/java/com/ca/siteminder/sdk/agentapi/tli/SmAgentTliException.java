package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Exception thrown for TLI Connection related issues<br>
 * <br>
 * SmAgentTliException adds no new data members to its parent class.<br><br>
 */
public class SmAgentTliException extends SmAgentApiException
{
    /**
     * The value is fixed so that serialized instances stay readable across builds. Change it only
     * when the serialized form is meant to stop matching.
     */
    private static final long serialVersionUID = 4216865658935307463l;

    /**
     * Creates an empty SmAgentTliException instance.<br>
     */
    public SmAgentTliException()
    {
        super();
    }

    /**
     * Creates a SmAgentTliException instance with the given message.<br>
     * @param message The detail message for the exception.
     */
    public SmAgentTliException( String message )
    {
        super( message );
    }

    /**
     * Creates a SmAgentTliException instance with the chained exception.<br>
     * @param cause The exception that caused this {@link com.ca.siteminder.sdk.agentapi.tli.SmAgentTliException SmAgentTliException}.
     */
    public SmAgentTliException( Throwable cause )
    {
        super( cause );
    }

    /**
     * Creates a SmAgentTliException instance with the thrown message and the chained exception.<br>
     * @param message The detail message for the exception.
     * @param cause The exception that caused this {@link com.ca.siteminder.sdk.agentapi.tli.SmAgentTliException SmAgentTliException}.
     */
    public SmAgentTliException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * These constructors pass the error code unchanged to SmAgentApiException, along with any
     * message and cause given.
     */
    public SmAgentTliException( int errorCode )
    { super( errorCode ); }
    
    public SmAgentTliException( int errorCode, String message )
    { super( errorCode, message ); }
    
    public SmAgentTliException( int errorCode, Throwable cause )
    { super( errorCode, cause ); }
    
    public SmAgentTliException( int errorCode, String message, Throwable cause )
    { super( errorCode, message, cause ); }
    
}
