package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;
import com.ca.siteminder.sdk.agentapi.TliAttribute;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A handle for Session Management service requests.
 * 
 */
public class SessionManagementImpl implements SmAgentApiConstants, SessionManagementApi 
{
	private static final String MESSAGES_CLASSNAME = SmSessionManagementMessages.getName( );
	private static ResourceBundle messages = ResourceBundle.getBundle( MESSAGES_CLASSNAME );
	
	private SmAgentApiConnection connection = null;
	
	/**
	 * @param connection - connection for processing
	 */
	public SessionManagementImpl( SmAgentApiConnection connection ) 
	{
		this.connection = connection;
	}

	/**
	 * Creates a new session variable. Pass in the sessionId and set of new variables to be created.
	 * Response will contain which variables, if any, failed creation.
	 * 
	 * @param sessionId - sessionId for the new variables
	 * @param newVariables - new variables to be created
	 * @return a SessionResponse containing any variables that failed creation
	 */
	@Override
	public SessionResponse createSession( String transactionId , String sessionId , AgentRequest agent , List newVariables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{	
		// sendValues is false, so each new variable is sent only as its oid and flags, without a
		// value.
		return sendRequest( transactionId , sessionId , agent , newVariables , 137 , false );
	}
	
	/**
	 * Updates session variables. Pass in the sessionId and set of variables to be updated.
	 * Response will contain which variables, if any, failed to be updated.
	 * 
	 * @param sessionId - sessionId for the variables
	 * @param updateVariables - variables to be updated
	 * @return a SessionResponse containing any variables that failed to be updated
	 */
	@Override
	public SessionResponse updateSession( String transactionId , String sessionId , AgentRequest agent , List updateVariables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{
		// Unlike createSession and deleteSession, this sends each variable's value as well.
		return sendRequest( transactionId , sessionId , agent , updateVariables , 138 , true );
	}

	/**
	 * Deletes session variables. Pass in the sessionId and set of variables to be removed.
	 * Response will contain which variables, if any, failed to be removed
	 * 
	 * @param sessionId - sessionId for the variables
	 * @param deleteVariables - variables to be removed
	 * @return a SessionResponse containing any variables that failed to be removed
	 */
	@Override
	public SessionResponse deleteSession( String transactionId , String sessionId , AgentRequest agent , List deleteVariables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{
		// Only oids and flags are sent; values are not needed to remove variables.
		return sendRequest( transactionId , sessionId , agent , deleteVariables , 139 , false );
	}
	
	/**
	 * Common path for all six operations. requestType becomes the packet type, and sendValues adds
	 * attribute 141 for each variable. All input checks run before anything is sent, and any
	 * failure throws instead of sending a partial request.
	 */
	private SessionResponse sendRequest( String transactionId , String sessionId , AgentRequest agent , List variables , int requestType , boolean sendValues ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{
		// sanity check prerequisites before proceeding
		if( connection == null || connection.isClosed( ) )
		{
			throw new SmAgentApiNotInitializedException( -3 , messages.getString( "M_UNINITIALIZED_CONNECTION" ) );
		}
		if ( sessionId == null )
		{
			throw new SmAgentApiSessionManagementException( -4 , messages.getString( "M_INVALID_SESSION_ID" ) );
		}
		if( variables == null )
		{
			throw new SmAgentApiSessionManagementException( -4 , messages.getString( "M_INVALID_LIST_VARIABLES" ) );
		}
		// Unlike tunnel, the agent goes to getNameOrEmpty even when it is null; a null result
		// aborts with -4 before the packet is built.
		String name = connection.getNameOrEmpty( agent );
		if( name== null )
		{
			throw new SmAgentApiSessionManagementException( -4 , messages.getString( "M_INVALID_AGENT_NAME" ) );
		}
		// build request to send
		TliPacket reqPacket = new TliPacket();
		reqPacket.setType( requestType );
		try
		{
			// client application name, agent name and session id
			if ( transactionId != null )
			{
				reqPacket.setAttribute( 221, transactionId.getBytes( "UTF-8" ) );
			}
			reqPacket.setAttribute( 200, name.getBytes( "UTF-8" ) );
			reqPacket.setAttribute( 205 , sessionId.getBytes( "UTF-8" ) );
			// Variables are added in list order, each as 140, then 141 when values are sent, then
			// 142. An empty list sends only the header attributes.
			Iterator iter = variables.iterator( );
			while( iter.hasNext( ) )
			{
				// Any element that is not a TliAttribute throws ClassCastException. An invalid
				// element aborts the whole request, and attributes already added are discarded
				// unsent.
				TliAttribute attr = (TliAttribute)iter.next( );
				if( attr == null || attr.getOid() == null )
				{
					throw new SmAgentApiSessionManagementException( -4 , messages.getString( "M_INVALID_ATTRIBUTE" ) );
				}
				// each variable is sent as oid, optional value and flags
				reqPacket.setAttribute( 140, attr.getOid( ).getBytes( "UTF-8" ) );
				if ( sendValues )
				{
					reqPacket.setAttribute( 141, attr.getValue( ) );
				}
				// Flags are sent as decimal text: flags 3 becomes the one-byte UTF-8 string "3".
				reqPacket.setAttribute( 142 , String.valueOf( attr.getFlags( ) ).getBytes( "UTF-8" ) );
			}
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new SmAgentApiSessionManagementException( e );
		}
		int[] errorArray = new int[1];
		TliPacket repPacket = (TliPacket) connection.processRequest( reqPacket , errorArray );
		// A nonzero connection error takes precedence over a returned packet.
		if ( errorArray[0] != 0 )
		{
			throw new SmAgentApiSessionManagementException( errorArray[0] , messages.getString( "M_FAILED_REQUEST" ) );
		}
		else if ( repPacket == null )
		{
			throw new SmAgentApiSessionManagementException( -1, messages.getString( "M_INVALID_RESPONSE" ) );
		}
		// build Session Response from responding data: 2 success, 3 failed, 5 unresolved
		switch ( repPacket.getType( ) )
		{
		case 2:
			return new SessionResponse( true, repPacket.getAttributes( ) );
		case 3:
			return new SessionResponse( false, repPacket.getAttributes( ) );
		case 5:
			return new SessionResponse( false, repPacket.getAttributes( ) , true );
		default:
			throw new SmAgentApiSessionManagementException( -1 , messages.getString( "M_UNRECOGNIZED_RESPONSE" ) );
		}
	}
	
	@Override
	public SessionResponse setAttributes( String transactionId , String sessionId , AgentRequest agent , List<TliAttribute> variables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{
		// Sends type 141 with values included.
		return sendRequest( transactionId , sessionId , agent , variables , 141 , true );
	}
	
	/**
	 * Deletes session variables. Pass in the sessionId and set of variables to be removed.
	 * Response will contain which variables, if any, failed to be removed
	 * 
	 * @param sessionId - shared session id shared by all participants (apps, agents, etc...)
	 * @param variables - variables to be removed
	 * @return a SessionResponse containing any variables that failed to be removed
	 */
	@Override
	public SessionResponse deleteAttributes( String transactionId , String sessionId , AgentRequest agent , List<TliAttribute> variables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{
		// Unlike deleteSession, this sends each variable's value along with its oid and flags.
		return sendRequest( transactionId , sessionId , agent , variables , 143 , true );
	}

	/**
	 * Updates session variables. Pass in the sessionId and set of variables to be updated.
	 * Response will contain which variables, if any, failed to be updated.
	 * 
	 * @param sessionId - shared session id shared by all participants (apps, agents, etc...)
	 * @param variables - variables to be updated
	 * @return a SessionResponse containing any variables that failed to be updated
	 */
	@Override
	public SessionResponse updateAttributes( String transactionId , String sessionId , AgentRequest agent , List<TliAttribute> variables ) throws SmAgentApiSessionManagementException , SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{	
		// Sends type 142 with values included.
		return sendRequest( transactionId , sessionId , agent , variables , 142 , true );
	}
	
}
