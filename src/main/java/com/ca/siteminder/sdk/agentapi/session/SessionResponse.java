package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;

import java.util.List;

/**
 * Represents the response returned from Session Management Transactions.
 * 
 */
public class SessionResponse extends AgentApiResponse
{
	/** is this a "UNRESOLVED" response */
	private boolean unresolved = false;
	
	/**
	 * Constructs a SessionResponse with the given boolean success.
	 * 
	 * @param success 
	 *  - is this a successful session management operation
	 */
	public SessionResponse(boolean success ) 
	{
		super(success );
	}
	
	public SessionResponse(boolean success, List tliResults )
	{
		super(success, tliResults );
	}
	
	public SessionResponse(boolean success, List tliResults, int reason )
	{
		super(success, tliResults, reason );
	}
	
	/**
	 * Only this constructor sets unresolved; the others leave it false. SessionManagementImpl uses
	 * it for reply type 5, with success false.
	 */
	public SessionResponse(boolean success, List tliResults, boolean unresolved )
	{
		super(success, tliResults );
		this.unresolved = unresolved;
	}
	
	public boolean isUnresolved( ) { return unresolved; }
	
}
