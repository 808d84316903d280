/*
 * Runs the tunnel service over one SmAgentApiConnection given at construction, and every public
 * method first checks that the connection exists and is open. The buffer size queries defer to the
 * connection. tunnel validates its arguments, encodes them as UTF-8 attributes of a type 8
 * TliPacket and sends it with processRequest. It then returns a TunnelResponse that is successful
 * only for reply type 2, or it throws on an error code, a null reply or any other type.
 */
package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Subject;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class AgentApiServicesImpl implements SmAgentApiConstants, AgentApiServices
{
	private static final String CLASS_NAME = "SmAgentApiServicesImpl";
	private static final String MESSAGES_CLASSNAME = SmServicesMessages.getName( );
	/**
	 * The bundle is loaded once when the class loads and is shared by all instances, and getString
	 * throws MissingResourceException for any key the bundle lacks.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle( MESSAGES_CLASSNAME );
	
	/**
	 * Only the constructor assigns this field, and a null value makes every call throw
	 * SmAgentApiNotInitializedException.
	 */
	private SmAgentApiConnection connection = null;
	
	public AgentApiServicesImpl( SmAgentApiConnection connection ) 
	{
		this.connection = connection;
	}

	/* (non-Javadoc)
	 * @see com.ca.siteminder.sdk.agentapi.services.AgentApiServices#getBufferSize()
	 */
	@Override
	public int getBufferSize( ) throws SmAgentApiServicesException , SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{
		// sanity check prerequisites before proceeding
		if( connection == null || connection.isClosed( ) )
		{
			throw new SmAgentApiNotInitializedException( -3 , messages.getString( "M_UNINITIALIZED_CONNECTION" ) );
		}
		return connection.getBufferSize( );
	}
	
	/* (non-Javadoc)
	 * @see com.ca.siteminder.sdk.agentapi.services.AgentApiServices#getMaxBufferSize()
	 */
	@Override
	public int getMaxBufferSize( ) throws SmAgentApiServicesException, SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{
		// sanity check prerequisites before proceeding
		if( connection == null || connection.isClosed( ) )
		{
			throw new SmAgentApiNotInitializedException( -3 , messages.getString( "M_UNINITIALIZED_CONNECTION" ) );
		}
		return connection.getMaxBufferSize( );
	}

	/* (non-Javadoc)
	 * @see com.ca.siteminder.sdk.agentapi.services.AgentApiServices#tunnel(java.lang.String, com.ca.siteminder.sdk.agentapi.accesscontrol.Subject, com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest, com.ca.siteminder.sdk.agentapi.services.TunnelRequest)
	 */
	@Override
	public TunnelResponse tunnel( String transactionId , Subject subject , AgentRequest resourceContext , TunnelRequest tunnelRequest ) throws SmAgentApiServicesException, SmAgentApiConnectionException , SmAgentApiNotInitializedException
	{
		// sanity check prerequisites before proceeding
		if( connection == null || connection.isClosed( ) )
		{
			throw new SmAgentApiNotInitializedException( -3 , messages.getString( "M_UNINITIALIZED_CONNECTION" ) );
		}
		// A null resourceContext is allowed and simply leaves out the agent and resource
		// attributes, but a context that is supplied must have its server, resource and action
		// set.
		if( resourceContext != null && ( resourceContext.getServer( ) == null || resourceContext.getResource( ) == null || resourceContext.getAction( ) == null ) )
		{
			throw new SmAgentApiServicesException( -4 , messages.getString( "M_INVALID_RESOURCE_CONTEXT" ) );
		}
		// Resource and action are required because they are encoded to UTF-8 below without further
		// null checks, while query and data may be null.
		if( tunnelRequest == null || ( tunnelRequest.getResource( ) == null || tunnelRequest.getAction( ) == null ) )
		{
			throw new SmAgentApiServicesException( -4 , messages.getString( "M_INVALID_TUNNEL_REQUEST" ) );
		}
		// Null or empty data is replaced on the caller's own TunnelRequest, so after the call the
		// object passed in holds a one-byte zero array.
		if( tunnelRequest.getData( ) == null || tunnelRequest.getData( ).length == 0 )
		{
			// empty data is sent as a single zero byte
			byte[] tempBuf = new byte[1];
			Arrays.fill(tempBuf, (byte)0x00);
			tunnelRequest.setData( tempBuf );
		}
		else if( tunnelRequest.getData( ).length > getMaxBufferSize( ) )
		{
			// Only non-empty data gets the size check, and getMaxBufferSize repeats the connection
			// check. For example, data exactly at the maximum passes and one byte more throws.
			throw new SmAgentApiServicesException( -4 , messages.getString( "M_INVALID_TUNNEL_REQUEST" ) );
		}
		
		// build tunnel request packet (type 8)
		TliPacket reqPacket = new TliPacket();
		reqPacket.setType( 8 );
		
		try
		{
			// add user
			if ( subject != null && subject.getUserName( ) != null )
			{
				reqPacket.setAttribute( 208, subject.getUserName( ).getBytes( "UTF-8" ) );
			}
			else
			{
				// Attribute 208 is always present, and it is sent as zero bytes when there is no
				// subject or user name.
				reqPacket.setAttribute( 208, "".getBytes( "UTF-8" ) );
			}
			
			// add client application name
			if ( transactionId != null )
			{
				// Unlike the user name, attribute 221 is left out entirely when transactionId is
				// null.
				reqPacket.setAttribute( 221, transactionId.getBytes( "UTF-8" ) );
			}
			
			// add resource context
			if( resourceContext != null )
			{
				// A null result from getNameOrEmpty aborts the call before anything is sent.
				String name = connection.getNameOrEmpty( resourceContext );
				if( name== null )
				{
					throw new SmAgentApiServicesException( -4 , messages.getString( "M_INVALID_AGENT_NAME" ));
				}
				reqPacket.setAttribute( 200 , name.getBytes( "UTF-8" ) );
				reqPacket.setAttribute( 217 , resourceContext.getServer( ).getBytes( "UTF-8" ) );
				reqPacket.setAttribute( 201 , resourceContext.getResource( ).getBytes( "UTF-8" ) );
				reqPacket.setAttribute( 202 , resourceContext.getAction( ).getBytes( "UTF-8" ) );
			}
			
			// add Tunnel resource value
			reqPacket.setAttribute( 161 , tunnelRequest.getResource( ).getBytes( "UTF-8" ) );
			
			// add tunnel action value
			reqPacket.setAttribute( 162 , tunnelRequest.getAction( ).getBytes( "UTF-8" ) );
			
			// add tunnel data value
			reqPacket.setAttribute( ATTR_SERVICE_DATA , tunnelRequest.getData( ) );
			
			// add resource query
			if( tunnelRequest.getQuery( ) != null )
			{
				reqPacket.setAttribute( 163 , tunnelRequest.getQuery( ).getBytes( "UTF-8" ) );
			}
		} 
		catch ( UnsupportedEncodingException e )
		{
			throw new SmAgentApiServicesException( e );
		}
		
		// process the request and get the response
		int[] errorArray = new int[1];
		// errorArray is a one-slot out-parameter that is read right after the call.
		TliPacket repPacket =
			(TliPacket) connection.processRequest( reqPacket , errorArray );
		
		// The error code is checked before the null reply, so a failed request reports its own
		// code rather than -1.
		if ( errorArray[0] != 0 )
		{
			throw new SmAgentApiServicesException( errorArray[0] , messages.getString( "M_FAILED_REQUEST" ) );
		}
		else if ( repPacket == null )
		{
			Util.display( 2 , CLASS_NAME , "tunnel" , "processRequest returned null response" );
			throw new SmAgentApiServicesException( -1, messages.getString( "M_INVALID_RESPONSE" ) );
		}
		
		// parse the response: 2 accepts, 3 rejects
		int respType = repPacket.getType( );
		// Any reply type other than 2 or 3 throws, and the type is logged only when logging is
		// enabled.
		if( respType != 2 && respType != 3 )
		{
			if ( Util.isLogEnabled( ) )
			{
				Util.display( 2 , CLASS_NAME , "tunnel" , "processRequest returned unknown response code " + respType );
			}
			throw new SmAgentApiServicesException( -1 , messages.getString( "M_UNRECOGNIZED_RESPONSE" ) );
		}
		
		boolean result = false;
		if( respType == 2 )
			result = true;
		
		// The reply's attributes go into the response for both accept and reject.
		List lResults = repPacket.getAttributes( );
		return new TunnelResponse( result , lResults );
	}
	
}
