/*
 * Checked exception for tunnel service failures, with every constructor passing straight to
 * SmAgentApiException. AgentApiServicesImpl throws it with -4 for bad arguments, -1 for a null or
 * unrecognized reply, or the connection's error code, and it wraps encoding errors with the
 * Throwable form.
 */
package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

public class SmAgentApiServicesException extends SmAgentApiException
{
	/**
	 * Kept fixed so that serialized instances stay compatible with this class.
	 */
	private static final long serialVersionUID = -7702127281221494768L;
	
	public SmAgentApiServicesException()
	{
		super();
	}
	
	public SmAgentApiServicesException( String message )
	{
		super( message );
	}
	
	public SmAgentApiServicesException( Throwable cause )
	{
		super( cause );
	}
	
	public SmAgentApiServicesException( String message, Throwable cause )
	{
		super( message, cause );
	}
	
	public SmAgentApiServicesException( int error )
	{
		super( error );
	}
	
	public SmAgentApiServicesException( int error , String message )
	{
		super( error , message );
	}
	
	public SmAgentApiServicesException( int error, Throwable cause )
	{
		super( error, cause );
	}
	
	public SmAgentApiServicesException( int error , String message , Throwable cause )
	{
		super( error, message, cause );
	}

}
