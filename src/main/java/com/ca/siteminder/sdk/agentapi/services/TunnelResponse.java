/*
 * Carries a tunnel outcome to callers, and tunnel uses the two-argument form, with success true
 * only for reply type 2, plus the reply attributes.
 */
package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;

import java.util.List;

public class TunnelResponse extends AgentApiResponse
{

	public TunnelResponse(boolean success ) 
	{
		super(success );
	}
	
	public TunnelResponse(boolean success, List tliResults )
	{
		super(success, tliResults );
	}
	
	public TunnelResponse(boolean success, List tliResults, int reason )
	{
		super(success, tliResults, reason );
	}
}
