/*
 * Declares session management calls that each take a transaction id, a session id, an agent
 * request and a list of TliAttribute variables, and return a SessionResponse. In
 * SessionManagementImpl all six go through one request builder and differ only in packet type and
 * in whether variable values are sent. That builder rejects a null session id, a null list, and
 * any element that is null or lacks an oid.
 */
package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.TliAttribute;

import java.util.List;

public interface SessionManagementApi
{
	/**
	 * In SessionManagementImpl, createSession and deleteSession send only each variable's oid and
	 * flags, without its value.
	 */
	public SessionResponse createSession( String transactionId , String sessionId , AgentRequest agent , List newVariables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException;
	
	public SessionResponse updateSession( String transactionId , String sessionId , AgentRequest agent , List updateVariables )throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException;
	
	public SessionResponse deleteSession( String transactionId , String sessionId , AgentRequest agent , List deleteVariables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException;
	
	/**
	 * The three attribute calls send values for every variable, deleteAttributes included, which
	 * deleteSession does not do.
	 */
	public SessionResponse setAttributes( String transactionId , String sessionId , AgentRequest agent , List<TliAttribute> setVariables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException;
	
	public SessionResponse updateAttributes( String transactionId , String sessionId , AgentRequest agent , List<TliAttribute> updateVariables )throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException;
	
	public SessionResponse deleteAttributes( String transactionId , String sessionId , AgentRequest agent , List<TliAttribute> deleteVariables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException;
}
