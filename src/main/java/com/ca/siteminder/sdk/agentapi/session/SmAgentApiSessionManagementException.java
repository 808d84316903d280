/*
 * Checked exception for session management failures, with every constructor passing straight to
 * SmAgentApiException. SessionManagementImpl throws the int forms with -4 for bad arguments, -1
 * for a null or unrecognized reply, and the connection's code for a failed request, and it wraps
 * encoding errors with the Throwable form.
 */
package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

public class SmAgentApiSessionManagementException extends SmAgentApiException
{
	/**
	 * Kept fixed so that serialized instances stay compatible with this class.
	 */
	private static final long serialVersionUID = 7903748722096113657L;
	
	public SmAgentApiSessionManagementException()
	{
		super();
	}
	
	public SmAgentApiSessionManagementException( String message )
	{
		super( message );
	}
	
	public SmAgentApiSessionManagementException( Throwable cause )
	{
		super( cause );
	}
	
	public SmAgentApiSessionManagementException( String message, Throwable cause )
	{
		super( message, cause );
	}
	
	public SmAgentApiSessionManagementException( int error )
	{
		super( error );
	}
	
	public SmAgentApiSessionManagementException( int error , String message )
	{
		super( error , message );
	}
	
	public SmAgentApiSessionManagementException( int error, Throwable cause )
	{
		super( error, cause );
	}
	
	public SmAgentApiSessionManagementException( int error , String message , Throwable cause )
	{
		super( error, message, cause );
	}
}
