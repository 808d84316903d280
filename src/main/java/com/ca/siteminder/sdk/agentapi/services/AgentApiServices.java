/*
 * Declares the tunnel service calls: two buffer size queries, and tunnel, which sends a resource,
 * action, optional query and data and returns a TunnelResponse. AgentApiServicesImpl first throws
 * SmAgentApiNotInitializedException if its connection is missing or closed.
 */
package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Subject;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;

public interface AgentApiServices
{
	public int getMaxBufferSize() throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
	
	public int getBufferSize() throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
	
	public TunnelResponse tunnel( String transactionId , Subject subject , AgentRequest resourceContext , TunnelRequest tunnelRequest ) throws SmAgentApiServicesException, SmAgentApiConnectionException, SmAgentApiNotInitializedException;
}
