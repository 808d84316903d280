package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;
import com.ca.siteminder.sdk.agentapi.tli.ThreadLocalBuffer;
import com.ca.siteminder.sdk.agentapi.tli.TliMessage;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 *	This class is used to manage Smserver connections.   It is responsible for 
 *	establishing a new connection, pinging the connection, and closing
 *	a connection.   It also provides methods for grabbing a connection from the 
 *	connection pool and returning it to the pool when finished.
 *
 *	Connection states: 0 = idle, 1 = free, 2 = in use, 3 = timed out,
 *	4 = aborting.
 */
class SmServer extends ConnectionTarget 
	implements SmAgentApiConstants
{
	private static final String CLASS_NAME = "SmServer" ; 

	private static final String MESSAGES_CLASSNAME = 
		SmConnectionMessages.getName() ;

	private static ResourceBundle messages = 
		ResourceBundle.getBundle(MESSAGES_CLASSNAME) ;

	/** Default number of seconds to wait for a free connection */
	protected static final int DEFAULT_WAIT_SECONDS = 30 ;

	/** Default number of seconds before a server connection is closed */
	protected static final int DEFAULT_IDLE_SECONDS = 60 ;

	/*****
	 * To reduce the number of buffers created, each server object maintains
	 * a global buffer size, which reflects the maximal buffer size across all
	 * connections to a given server.
	 *****/
	protected int bufferSize = ThreadLocalBuffer.getSmallBufferLimit() ;

	/** Connection address */
	protected SocketAddress serverAddress ;

	/** Local configuration file, may be null */
	protected SmConfigFile configFile ;

	/** Initialization definition, is used for creating connections */
	protected ConnectionConfig initDef ;

	/** Host name of the Smserver these connections are to */
	protected String m_hostName ;

	protected String m_sharedSecret ;

	/** Maximum number of connections for this server */
	protected int maxConnections ;

	/** Default number of connections to maintain */
	protected int defaultConnections ;

	/** Number of connections to create when current pool exceeded */
	protected int connectionsPerCreate ;

	/** Number of milliseconds to wait before a read times out */
	protected long timeout ;

	/** Version of SM client */
	protected int clientVersion ;

	/** Pool of connections */
	protected ServerConnection connections [ ] = null ;

	/** Queue of waiters for free connections */
	protected Vector waiters = new Vector() ;

	/** Number of used connections */
	protected int connectionCount ;

	/** Lock object */
	private Object lock = new Object() ;

	/**
	 * Indicates a handshake failure during the last connection creation.
	 */
	private boolean handshakeFailed = false ;

	/**
	 *	Empty constructor
	 */
	SmServer( )
	{
		try
		{
			stats = new RateTracker( 20000L, true );
		}
		catch ( SmAgentApiConnectionException excep ) {
			// cannot happen with these arguments
		}
	}

	/**
	 *	Returns the shared secret
	 */
	String getSharedSecret( )
	{
		return m_sharedSecret ;
	}

	/**
	 *	Sets the shared secret
	 */
	void setSharedSecret( String sharedSecret )
	{
		m_sharedSecret = sharedSecret ;
	}

	/**
	 * Initializes the Smserver connections using the information in the 
	 * <code>initDef</code> configuration.  This method must be called
	 * before the <code>SmServer</code> will work properly.
	 * 
	 * @param address 		<i>SocketAddress</i> where Siteminder server is located.
	 * @param initDef  		Initialization definition which includes 
	 * 						configuration information.
	 * @param clientVersion	Version of API Client.
	 * @throws SmAgentApiConnectionException
	 */
	synchronized void init( SocketAddress address, ConnectionConfig initDef,
		int clientVersion )
		throws SmAgentApiConnectionException, SmCryptoProviderException,
			SmConfigException
{
		final String METHOD_NAME = "init" ; //$NON-NLS-1$

		if ( initDef == null )
		{
			//	no definition loaded, quit
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME, "Null initDef " ); //$NON-NLS-1$
			}
			throw new SmAgentApiConnectionException(
				messages.getString(
					"M_INVALID_CONFIG_INFO" ) ) ;
		}

		// Fields are assigned before validation, so a failing call leaves them changed while
		// connections keeps its previous array.
		this.initDef = initDef ;

		this.serverAddress = address ;
		this.clientVersion = clientVersion ;

		configFile = initDef.getConfigFile() ;
		if ( configFile != null )
		{
			// A config file's shared secret takes precedence over initDef's and is written back to
			// initDef.
			m_sharedSecret =
				configFile.getAttribute( sharedSecret ) ;
			this.initDef.setSharedSecret( m_sharedSecret ) ;
		}
		else
			m_sharedSecret = this.initDef.getSharedSecret() ;

		m_hostName = this.initDef.getHostName() ;
		maxConnections = this.initDef.getMaxConnections() ;
		defaultConnections = this.initDef.getMinConnections() ;
		connectionsPerCreate = this.initDef.getConnectionStep() ;
		// The timeout is configured in seconds and kept in milliseconds, so 75 becomes 75000.
		// getTimeout divides back, dropping any remainder.
		timeout = this.initDef.getTimeout() * 1000L ;



		if ( m_hostName == null
			|| m_hostName.length() == 0 )
		{
			//	no hostname, quit
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME,
						"Null or empty hostName" ) ; //$NON-NLS-1$
			}
			throw new SmAgentApiConnectionException(
				messages.getString(
					"M_INVALID_HOST_NAME" ) ) ;
		}

		if ( m_sharedSecret == null
			|| m_sharedSecret.length() == 0 )
		{
			//	no shared secret, quit
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME,
						"Null or empty shared secret" ) ; //$NON-NLS-1$
			}
			throw new SmAgentApiConnectionException(
				messages.getString(
					"M_INVALID_SHARED_SECRET" ) ) ;
		}

		if ( maxConnections <= 0 )
		{
			//	no connections
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME,
						"Max connection <= 0"  ) ; //$NON-NLS-1$
			}
			throw new SmAgentApiConnectionException(
				messages.getString(
					"M_INVALID_MAXIMAL_CONNECTION_COUNT" )
					) ;
		}

		if ( defaultConnections <= 0 )
		{
			//	no connections
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME,
						"Default connection count <= 0"  ) ; //$NON-NLS-1$
			}
			throw new SmAgentApiConnectionException(
				messages.getString(
					"M_INVALID_DEFAULT_CONNECTION_COUNT" )
					) ;
		}

		// A timeout of 0 passes this check, and the wait for a free connection is then without
		// limit.
		if ( timeout < 0 )
		{
			//	invalid timeout
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME,
						"Timeout < 0"  ) ; //$NON-NLS-1$
			}
			throw new SmAgentApiConnectionException(
				messages.getString(
					"M_INVALID_TIMEOUT" ) ) ;
		}

		if ( Util.isLogEnabled() ) {
			Util.display( 4, CLASS_NAME, METHOD_NAME,
					"Initialized server - " + "defaultConnections = " + //$NON-NLS-1$//$NON-NLS-2$
					defaultConnections + ", maxConnections = " + maxConnections ); //$NON-NLS-1$
		}
		// Every slot gets an object, so later loops call getState without a null check. The array
		// never grows, so maxConnections caps the pool.
		connections = new ServerConnection [ maxConnections ] ;
		for ( int index = 0 ; index < connections.length ; index++ )
			connections [ index ] = new ServerConnection ( ) ;
		if ( Util.isLogEnabled() ) {
			Util.display( 5, CLASS_NAME, METHOD_NAME,
					"Initialized server " + serverAddress ); //$NON-NLS-1$
		}
	}

	/**
	 * Invoked when a server connection is made available to client requests
	 * It tries to create the default number of connections.
	 *
	 * @return Whether the server has been successfully enabled.
	 */
	@Override
	boolean enable( )
		throws SmAgentApiConnectionException, SmCryptoProviderException,
			SmConfigException
	{
		final String METHOD_NAME = "enable" ; //$NON-NLS-1$

		if ( Util.isLogEnabled() ) {
			Util.display( 5, CLASS_NAME, METHOD_NAME, "started" ) ; //$NON-NLS-1$
		}

		//	try to create connections
		if ( createConnections( defaultConnections ) )
		{
			if ( Util.isLogEnabled() ) {
				Util.display( 5, CLASS_NAME, METHOD_NAME,
						"Setting server " + serverAddress + " to active" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return true ;
		}

		if ( Util.isLogEnabled() ) {
			Util.display( 2, CLASS_NAME, METHOD_NAME,
					"Failed to enable server " + serverAddress ) ; //$NON-NLS-1$
		}
		return false ;
	}

	/**
	 * Disable the server and free all the connections.
	 */
	@Override
	void disable( )
	{
		releaseAllConnections( ) ;
	}

	/**
	 *	Returns the connection timeout in seconds
	 */
	long getTimeout( )
	{
		return( timeout / 1000 ) ;
	}

	/**
	 * This method creates <code>number</code> of connections and establishes
	 * handshakes with the SMServer of each connection.
	 *
	 * @param number 	The number of server connections to build.
	 * @return			The success status of the creation of the connections.
	 *					This would be false if any of the requested connections 
	 *					fail to be created.
	 * @throws SmAgentApiConnectionException
	 */
	protected boolean createConnections( int number )
			throws SmAgentApiConnectionException, SmCryptoProviderException,
				SmConfigException
	{
		final String METHOD_NAME = "createConnections" ; 

		if ( number <= 0 )
		{
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME,
						"Attempt to start <= 0 connections" ) ; 
			}
			throw new SmAgentApiConnectionException(
				messages.getString(
					"M_INVALID_CONNECTION_NUMBER" ) ) ;
		}

		if ( Util.isLogEnabled() ) {
			Util.display( 5, CLASS_NAME, METHOD_NAME,
					"Attempt to create connections = " + number ) ;
		}

		//	return value
		boolean success = true ;

		//	retry any connections that have timed out
		retryTimedoutConnections( ) ;

		// index advances only when createConnection returns true, which includes the cases where
		// nothing is created. The loop therefore ends after number steps or at the first failure.
		for ( int index = 0 ; index < number ; )
		{
			//	create the connection
			if ( createConnection( ) )
				//	increment success count and continue
				index++ ;
			else
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 3, CLASS_NAME, METHOD_NAME,
							"Failed to create connection " + index + " of " + number ) ;
				}
				//	creation unsuccessful, set success false
				success = false ;
				//	get out of loop
				break ;
			}
		}
		return( success ) ;
	}


	/**
	 * Creates the actual new connection and initializes its values.
	 *
	 * @return Whether the connection has been successfully established.
	 */
	protected boolean createConnection( )
		throws SmAgentApiConnectionException, SmCryptoProviderException,
			SmConfigException
	{
		final String METHOD_NAME = "createConnection" ; 

		 // At the cap, success is reported so createConnections still counts the step. With
		 // defaultConnections above maxConnections, enable still succeeds once the cap is reached.
		 if ( getConnectionCount() >= maxConnections )
            {
                if ( Util.isLogEnabled() ) {
                        Util.display( 5, CLASS_NAME, METHOD_NAME,
                                        "Already at max connections, returning success" ) ; //$NON-NLS-1$
                }
                return( true ) ;
            }

		ServerConnection current = null ;

		if ( Util.isLogEnabled() ) {
			Util.display( 5, CLASS_NAME, METHOD_NAME,
					"Currently have " + getConnectionCount( ) + " connections to server." ) ;  //$NON-NLS-1$//$NON-NLS-2$
		}
		// Only the slot search and the count increment hold the lock. Connect and handshake run
		// outside it, so other threads can use free connections meanwhile. connectionCount rises
		// before connecting and is lowered again by releaseConnection on failure.
		synchronized( lock )
		{
			for ( int index = 0 ; index < connections.length ; index++ )
			{
				ServerConnection sc = connections [ index ] ;
				//	look for an idle slot
				if ( sc != null && sc.getState ( ) == ServerConnection.STATE_CLOSED )
				{
					//	check to see if a config file was used to initialize
					//	the connection
					if ( configFile != null )
						//	use the new shared secret in the config file
						m_sharedSecret =
							configFile.getAttribute(
								sharedSecret ) ;
					//	found connection that is ready to use
					current = sc ;
					if ( Util.isLogEnabled() ) {
						Util.display( 4, CLASS_NAME, METHOD_NAME,
								"Creating a server connection, index = " + //$NON-NLS-1$
							index ) ;
					}
					//	init the connection with shared secret
					current.initWithSecret( serverAddress, configFile,
						m_hostName, m_sharedSecret,
						clientVersion, timeout ) ;
					connectionCount++ ;
					break ;
				}
			}
		}
		//	if we didn't find a connection, it must be because at least one
		//	is in use, so we'll pretend we're successful to continue the loop
		if ( current == null )
		{
			if ( Util.isLogEnabled() ) {
				Util.display( 5, CLASS_NAME, METHOD_NAME,
						"All connections in use, returning success" ) ; //$NON-NLS-1$
			}
			return( true ) ;
		}
		//	connect with server
		if ( current.connect( ) == false )
		{
			//	could not connect to server, release connection
			releaseConnection( current ) ;
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME,
						"Failed to connect; release connection." ) ; //$NON-NLS-1$
			}
			return( false ) ;
		}
		// This is reset only after connect succeeds, so a connect failure keeps the value from the
		// previous attempt.
		handshakeFailed = false ;
		//	shake hands, using correct shared secret
		if ( current.handshake( ) == false )
		{
			//	could not shake hands with server, release connection
			releaseConnection( current ) ;
			if ( Util.isLogEnabled() ) {
				Util.display( 2, CLASS_NAME, METHOD_NAME,
						"Failed to handshake; release connection." ) ; //$NON-NLS-1$
			}
			handshakeFailed = true ;
			return( false ) ;
		}
		//	save shared secret
		String newSS = current.getSharedSecret( ) ;
		initDef.setSharedSecret( newSS ) ;
		setSharedSecret( newSS ) ;
		
		// processRequestOn ends by passing the connection to freeConnection, so after this call
		// the new connection is in the pool or held by a waiter. A failed negotiation is only
		// logged, and createConnection still reports success.
		if (!negotiateBufferSize(current) && Util.isLogEnabled()) {
			Util.display( 2, CLASS_NAME, METHOD_NAME,
					"Failed to negotiate the maximal buffer size." ) ; //$NON-NLS-1$
		}
		
		if ( Util.isLogEnabled() ) {
			Util.display( 4, CLASS_NAME, METHOD_NAME,
					"Connection successfully created. state = " + //$NON-NLS-1$
				current.getState( ) ) ;
		}
		return( true ) ;
	}


	/**
	 * This method returns a connection from the connection pool.
	 * 
	 * @param mayWait	Whether to wait for a connection when none
	 * 							is free.
	 * @return 					The free connection, now in use, or
	 * 							<i>null</i> if none was available.
	 * @throws SmAgentApiConnectionException
	 */
	ServerConnection getConnection( boolean mayWait )
		throws SmAgentApiConnectionException, SmCryptoProviderException,
			SmConfigException
	{
		final String METHOD_NAME = "getConnection" ; 

		ServerConnection connection = null ;
		ResponseHolder waiter = null ;

		synchronized( lock )
		{
			for ( int index = 0 ; index < connections.length ; index++ )
			{
				ServerConnection sc = connections [ index ] ;
				if ( sc.getState() == ServerConnection.STATE_FREE )
				{
					if ( Util.isLogEnabled() ) {
						Util.display( 4, CLASS_NAME, METHOD_NAME,
								"Found a free connection, index = " + index //$NON-NLS-1$
							) ;
					}
					connection = sc ;
					connection.setState ( ServerConnection.STATE_IN_USE ) ;
					break ;
				}
			}
			// mayWait controls only whether to wait and create more connections. Without
			// it, a missing free connection returns null at once.
			if ( connection == null && mayWait == true )
			{
				//	queue a waiter for the next freed connection
				waiter = new ResponseHolder( ) ;
				if ( Util.isLogEnabled() ) {
					Util.display( 5, CLASS_NAME, METHOD_NAME,
							"No free connections found, enqueuing waiter " + //$NON-NLS-1$
						Integer.toHexString( waiter.hashCode() ) ) ;
				}
				// The waiter is queued before more connections are created, so a connection freed
				// by another thread, or a new one freed at the end of its buffer size negotiation,
				// is handed straight to this caller.
				waiters.add( waiter ) ;
			}
		}

		//	no free connection and the caller wants to wait
		if ( waiter != null )
		{
			if ( Util.isLogEnabled() ) {
				Util.display( 4, CLASS_NAME, METHOD_NAME,
						"No free connections found, creating more within max." ) ; //$NON-NLS-1$
			}
			boolean created ;
			try
			{
				created = createConnections( connectionsPerCreate ) ;
			}
			catch ( Exception excep )
			{
				//	dequeue the waiter, and give back a connection already handed to it
				synchronized( lock )
				{
					waiters.remove( waiter ) ;
					if ( waiter.isSignaled() )
						freeConnection( waiter.getResponse() ) ;
				}
				throw excep ;
			}
			if ( created == false )
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 2, CLASS_NAME, METHOD_NAME,
							"Failed to create any connections, dequeueing waiter " +  //$NON-NLS-1$
						Integer.toHexString( waiter.hashCode() ) ) ;
				}
				synchronized( lock )
				{
					//	a waiter that has already been signalled holds a
					//	connection, so it is kept
					if ( waiter.isSignaled() == false )
					{
						waiters.remove( waiter ) ;
						waiter = null ;
					}
					else
					{
						if ( Util.isLogEnabled() ) {
							Util.display( 2, CLASS_NAME, METHOD_NAME,
									"Waiter is notified, no need to dequeue " + //$NON-NLS-1$
								Integer.toHexString( waiter.hashCode() ) ) ;
						}
					}
				}
			}
			if ( waiter != null )
			{
				//	take the handed connection, or wait for a free one
				if ( waiter.isSignaled( ) )
				{
					connection = waiter.getResponse() ;
					if ( Util.isLogEnabled() ) {
						Util.display( 5, CLASS_NAME, METHOD_NAME,
								"Done waiting, got connection " + //$NON-NLS-1$
								( connection == null
									? "<null>" : //$NON-NLS-1$
									Integer.toHexString( connection.hashCode() ) )
								+
								" from waiter " + //$NON-NLS-1$
								Integer.toHexString( waiter.hashCode() ) ) ;
					}
				}
				else
				{
					if ( Util.isLogEnabled() ) {
						Util.display( 4, CLASS_NAME, METHOD_NAME,
								"About to wait on waiter " +  //$NON-NLS-1$
							Integer.toHexString( waiter.hashCode() ) +
							" for a free connection." ) ; //$NON-NLS-1$
					}
					try
					{
						synchronized( waiter )
						{
							// The timeout is in milliseconds, and with a configured timeout of 0,
							// Object.wait(0) waits until signalled. On return the response is null
							// if the wait ran out or if releaseAllConnections woke this waiter.
							// A signal given since the check above is not waited for again.
							if ( waiter.isSignaled() == false )
								waiter.wait( timeout ) ;
						}
					}
					catch ( InterruptedException excep )	{ Thread.currentThread().interrupt() ; }
					if ( Util.isLogEnabled() ) {
						Util.display( 4, CLASS_NAME, METHOD_NAME,
								"Done waiting, dequeuing waiter " +  //$NON-NLS-1$
							Integer.toHexString( waiter.hashCode() ) ) ;
					}
					synchronized( lock )
					{
						//	now...dequeue us
						waiters.remove( waiter ) ;
						connection = waiter.getResponse() ;
					}
				}
			}
		}
		if ( Util.isLogEnabled() ) {
			Util.display( 5, CLASS_NAME, METHOD_NAME,
					"Returning connection " + //$NON-NLS-1$
				( connection == null
					? "<null>" : //$NON-NLS-1$
						Integer.toHexString( connection.hashCode() ) ) ) ;
		}
		return( connection ) ;
	}

	boolean freeConnection( ServerConnection connection )
	{
		final String METHOD_NAME = "freeConnection" ; 
		
		synchronized( lock )
		{
			//	If the connection is aborting, client side closes it. 
			if( connection != null && connection.getState() == ServerConnection.STATE_ABORTING
				)
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, METHOD_NAME,
						"Not freeing connection, Connection "  +  
						( connection == null
								? "<null>" : //$NON-NLS-1$
									Integer.toHexString( connection.hashCode() ) ) + ", is in state = " +  //$NON-NLS-1$
									(connection == null?-1:connection.getState()) ) ;
				}
				// State 4 is set by releaseAllConnections on connections that were in use at that
				// time. When their user hands them back they are released here, which is where
				// connectionCount drops for them.
				releaseConnection( connection );
				return( false );
			}
			else if ( connection == null
				|| ( connection.getState() != ServerConnection.STATE_IN_USE
					&& connection.getState() != ServerConnection.STATE_TIMED_OUT ) )
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, METHOD_NAME,
						"Nothing freed for connection + " + connection  +  //$NON-NLS-1$
							", state = " + (connection == null?-1:connection.getState()) ) ; //$NON-NLS-1$
				}
				return( false ) ;
			}
			
			/*
			 * update last activity time and the moving average of the server
			 * response time. 
			 */
			long now = System.currentTimeMillis();
			// sequence holds the send time stored by processRequestOn, so now minus sequence is
			// the round trip in milliseconds.
			long sequence = connection.getSequence() ;

			connection.setLastActivity( now );
			if ( stats != null && sequence > 0  ) {
				stats.recordSample( now, (now - sequence) );
			}

			ResponseHolder waiter = null ;
			if ( waiters.size() > 0 )
				waiter = (ResponseHolder) waiters.remove( 0 ) ;

			if ( waiter != null )
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, METHOD_NAME,
							"Handing connection " +  //$NON-NLS-1$
						Integer.toHexString( connection.hashCode() ) +
						" to waiter " + //$NON-NLS-1$
						Integer.toHexString( waiter.hashCode() ) ) ;
				}
				waiter.setResponse( connection ) ;
				waiter.signal() ;
			}
			else
			{
				connection.setState( ServerConnection.STATE_FREE ) ;
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, METHOD_NAME,
							"Freed connection " +  //$NON-NLS-1$
						Integer.toHexString( connection.hashCode() ) ) ;
				}
			}
		}
		return( true ) ;
	}

	void releaseConnection( ServerConnection connection )
	{
		final String METHOD_NAME = "releaseConnection" ; 
		
		synchronized( lock )
		{
			// Idle slots are never counted in connectionCount, which createConnection raises only
			// when it takes an idle slot, so they are skipped to keep the count matching.
			if ( connection == null
				|| connection.getState() == ServerConnection.STATE_CLOSED )
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, METHOD_NAME,
						"Nothing released for connection + " + connection  + ", state = " + (connection == null?-1:connection.getState()) ) ; //$NON-NLS-1$
				}
			}
			else
			{
				//	close the socket
				connection.release( ) ;
				connectionCount--;
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, METHOD_NAME,
							"Released connection " +  //$NON-NLS-1$
						Integer.toHexString( connection.hashCode() ) + ", count = " + connectionCount ) ;
				}
			}
		} //	synchronized
	}

	void releaseAllConnections( )
	{
		synchronized( lock )
		{
			while ( waiters.size() > 0 )
			{
				ResponseHolder waiter =
					(ResponseHolder) waiters.remove( 0 ) ;
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, "releaseAllConnections", //$NON-NLS-1$
							"Waking waiter " + Integer.toHexString( waiter.hashCode() ) ) ; //$NON-NLS-1$
				}
				// Waiters are woken with a null response first, so each pending getConnection
				// returns null instead of waiting out its timeout.
				waiter.setResponse( null ) ;
				waiter.signal() ;
			}
			for ( int index = 0 ; index < connections.length ; index++ )
			{
				if ( connections [ index ].getState() == ServerConnection.STATE_IN_USE )
				{
					/*
					 * Set state to be aborting. No matter this connection
					 * can be freed or not, it's not valid for use any
					 * more. Then close the connection.
					 */
					if ( Util.isLogEnabled() ) {
						Util.display( 4, CLASS_NAME, "releaseAllConnections", //$NON-NLS-1$
								"Setting connection " + //$NON-NLS-1$
								( connections [ index ] == null
								? "<null>" : //$NON-NLS-1$
									Integer.toHexString( connections [ index ].hashCode() ) )
								+ " to state STATE_CN_ABORTING"  ) ;  //$NON-NLS-1$
					}
					// In-use connections are closed but not released. connectionCount drops for
					// them later, when freeConnection sees state 4.
					connections [ index ].setState( ServerConnection.STATE_ABORTING ) ;
					connections [ index ].close( ) ;
				}
				else
					releaseConnection( connections [ index ] ) ;
			}
		} //	synchronized
	}

	void releaseExpiredConnections( boolean includeTimedOut )
	{
		synchronized( lock )
		{
			for ( int index = 0 ; index < connections.length ; index++ )
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, "releaseAllConnection", "enter" ) ;  //$NON-NLS-1$ //$NON-NLS-2$
				}

				ServerConnection sc = connections [ index ] ;
				if ( sc.getState() == ServerConnection.STATE_FREE )
				{
					long now = System.currentTimeMillis();
					// A free connection unused for more than 30 seconds is closed. For example,
					// last activity at 100000 ms and now 131000 ms gives 31000 > 30000.
					if ( (now - sc.getLastActivity()) > 30000L ) {
						if ( Util.isLogEnabled() ) {
							Util.display( 4, CLASS_NAME, "releaseAllConnection", "free" ) ;  //$NON-NLS-1$ //$NON-NLS-2$
						}

						releaseConnection( sc ) ;
					}
				}
				else if ( sc.getState() == ServerConnection.STATE_TIMED_OUT &&
					includeTimedOut )
				{
					if ( System.currentTimeMillis() - sc.getConnectTime() > 30000L + timeout ) {
						if ( Util.isLogEnabled() ) {
							Util.display( 4, CLASS_NAME, "releaseAllConnection", "timeout" ) ;  //$NON-NLS-1$ //$NON-NLS-2$
						}
						releaseConnection( sc ) ;
					}
				}
			}
		} //	synchronized
	}

	/**
	 * This method will iterate through the current pool of connections and 
	 * will retry any that have timed out.
	 *
	 *	@return		<code>0</code> -		all timed-out connections cleared
	 *				<code>-1</code> -		error clearing one or more timed-out
	 *									connection(s)
	 *				<code>-3</code> -		no live connection found to check
	 */
	int retryTimedoutConnections( )
	{
		final String METHOD_NAME = "retryTimedoutConnections" ;  //$NON-NLS-1$

		//	return value
		int returnValue = -3 ;

		//	to distinguish between timed-out connections and connections
		//	that have been released due to an error
        boolean foundLiveConnection = false ;

        //	to distinguish between not-timed-out connections and empty
        //	connections/errors
        boolean foundTimedoutConnection = false ;		

//      flush all of the timed out connections
        synchronized( lock )
        {
			// Only the first timed-out connection found is retried per call. Each outcome returns
			// at once, so later timed-out slots wait for the next call.
			for ( int index = 0 ; index < connections.length ; index++ )
			{
				//	retrieve the connection for this index
				ServerConnection sc = connections [ index ] ;
				if ( sc.getState() == ServerConnection.STATE_FREE )
				{

					//	this is a live connection
					foundLiveConnection = true ;
				}
				else if ( sc.getState() == ServerConnection.STATE_TIMED_OUT )
				{
					foundTimedoutConnection = true;

					try
					{
						//	change the state of the connection to in-use
						sc.setState ( ServerConnection.STATE_IN_USE ) ;
						
						//	retry the connection by flushing it
						int retryResult = sc.flush() ;
						
						if ( retryResult == 0 )
						{
							//	the retry was successful, the connection is now live again
							freeConnection( sc ) ;
							
							//	break out and return success
							returnValue = 0 ;
							return( returnValue ) ;
						}
						else if ( retryResult == -1 )
						{
							//	there was an error occurred
							if ( Util.isLogEnabled() ) {
								Util.display( 2, CLASS_NAME, METHOD_NAME,
										"Error retrying connection failed" ) ;  //$NON-NLS-1$
							}
							//	release the connection
							releaseConnection( sc ) ;
							
							//	break out and return error status
							returnValue = -1 ;

							return( returnValue ) ;					
						}
						else if ( retryResult == -2 )
						{
							//	this is an error, the connection wasn't able to be restarted
							//	due to a timeout, so we'll release it
							if ( Util.isLogEnabled() ) {
								Util.display( 2, CLASS_NAME, METHOD_NAME,
										"TIMEOUT1 Error retrying connection timed" ) ;  //$NON-NLS-1$ 
							}
							//	release the connection
							releaseConnection( sc ) ;
							
							//	break out and return error status
							returnValue = -1 ;
							
							return( returnValue ) ;
						}
					}
					catch ( Exception excep )
					{
						if ( Util.isLogEnabled() ) {
							Util.display( 2, CLASS_NAME, METHOD_NAME,
									"Error retrying connection = " + sc + //$NON-NLS-1$
									": " + excep ) ; //$NON-NLS-1$
						}
						//	release the connection
						releaseConnection( sc ) ;
						
						//	set the return value to indicate an error occurred
						returnValue = -1 ;
						
						return( returnValue ) ;
					} //	try/catch
				} //	if timed-out
			} //	for loop
			
	        // Without any timed-out connection and without a free one, the result stays -3.
	        if ( foundLiveConnection && !foundTimedoutConnection )
            {
                //     no timed-out connections found among the live ones,
                //	consider it successful
                returnValue = 0 ;
            }	    
	} //	synchronized
        
        if ( returnValue == -3 )
        {
            if ( Util.isLogEnabled() ) {
                Util.display( 2, CLASS_NAME, METHOD_NAME,
                        "Error retrying connection NO CONN" ) ; //$NON-NLS-1$
            }
        }

	    return( returnValue ) ;
	}


	/**
	 * Convenience method to process a request sent to an SmServer.
	 *
	 * @param request 	The request message in TLI format.
	 * @param status 	Success status
	 * @return			The result message received from the Smserver in TLI 
	 * 					format.
	 * @throws SmAgentApiConnectionException
	 */
	@Override
	TliMessage processRequest( TliMessage request, int[] status )
		throws SmAgentApiConnectionException, SmCryptoProviderException,
			SmConfigException
	{
		return( processRequestOn( request, null, status ) ) ;
	}

	/**
	 * This processRequestOn method is for connection affinity of an sdk client.
	 * 
	 * @param request	Request Message in TLI format.
	 * @param connection connection to perform the request and receive response
	 * @param status	Connection status value
	 * @return			Result message received from the Smserver in TLI format.
	 * @throws SmAgentApiConnectionException
	 */
	TliMessage processRequestOn( TliMessage request,
		ServerConnection connection, int status[] )
		throws SmAgentApiConnectionException, SmCryptoProviderException,
			SmConfigException
	{
		final String METHOD_NAME = "processRequest" ;  //$NON-NLS-1$

//		On a write or read error the connection is released and the
//		request is retried on another one.  If no free connection is
//		available after such an error, the next attempt waits once for
//		a connection.  A read timeout marks the connection as timed out
//		and reports the timeout to the caller.
		boolean mayWait = true ;
		boolean failOnce = false ;
		boolean hadError = false ;
		// Status codes are 0 for success, -1 for error and -2 for timeout, and status must have at
		// least one element. The first acquisition waits for a connection. After a write or read
		// error, the retry only takes an already free one, and if none is free it waits exactly
		// once more before failing with -1.
		for ( ; ; )
		{
			if ( connection == null )
			{
				connection = getConnection( mayWait ) ;
			}
			if ( connection == null )
			{
				if ( mayWait )
				{
					if ( Util.isLogEnabled() ) {
						Util.display( 2, CLASS_NAME, METHOD_NAME, 
							"Failed request as timeout, unable to get a connection." ) ;  //$NON-NLS-1$
					}
					status[0] = -2;
					return( null );
				}
				if ( !failOnce && hadError )
				{
					mayWait = true ;
					failOnce = true ;
					continue ;
				}
				else
				{
					status[0] = -1;
					return( null ) ;
				}
			}
			// From here on, retries take connections without waiting, until the failOnce branch
			// above allows one more wait.
			mayWait = false ;
			int readCode[] = new int [ 1 ] ;
			TliMessage response = null ;
			try
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 5, CLASS_NAME, METHOD_NAME,
							"Writing the request; type = " + request.getType() ) ;  //$NON-NLS-1$
				}

				// This is the send time, which freeConnection reads back to measure the response
				// time. For example, sent at 5000 and freed at 5250 gives a 250 ms sample.
				connection.setSequence( System.currentTimeMillis() );
				int writeCode = connection.write( request, timeout ) ;

				if ( Util.isLogEnabled() ) {
					Util.display( 5, CLASS_NAME, METHOD_NAME,
							"Writing the request; return code = " + writeCode ) ;  //$NON-NLS-1$
				}

				if ( writeCode == -1 )
				{
					//	error
					if ( Util.isLogEnabled() ) {
						Util.display( 5, CLASS_NAME, METHOD_NAME,
								"Error writing request to server." ) ;  //$NON-NLS-1$
					}
					// A connection passed in by the caller is also released here, so the retry
					// runs on a pooled connection and the affinity is lost.
					releaseConnection( connection ) ;
					connection = null ;
					hadError = true ;
					continue ;
				}
				response = connection.read( timeout, readCode ) ;
				if ( readCode[0] == -2 )
				{
					// timeout; mark the connection as timed out and
					// report the timeout to the caller.
					if ( Util.isLogEnabled() ) {
						Util.display( 5, CLASS_NAME, METHOD_NAME,
								"Timeout reading response from server." ) ;  //$NON-NLS-1$
					}
					// The timed-out connection is kept out of the pool. It is neither freed nor
					// released, and stays in state 3 until retryTimedoutConnections flushes it or
					// releaseExpiredConnections drops it.
					connection.setState( ServerConnection.STATE_TIMED_OUT ) ;
					connection.setConnectTime( System.currentTimeMillis() );
					/*
					 * Reset the sequence number, because a timeout is not
					 * a reply from the server.
					 */
					connection.setSequence( 0L );
					status[0] = -2;
					return( null ) ;
				}
				if ( readCode[0] == -1 )
				{
					//	error reading, release connection, get a new one
					if ( Util.isLogEnabled() ) {
						Util.display( 5, CLASS_NAME, METHOD_NAME,
								"Error reading response from server." ) ;  //$NON-NLS-1$
					}
					releaseConnection( connection ) ;
					connection = null ;
					hadError = true ;
					continue ;
				}
				if ( Util.isLogEnabled() ) {
					Util.display( 4, CLASS_NAME, METHOD_NAME,
							"Successfully read response." ) ;  //$NON-NLS-1$
				}
				status[0] = 0;
				freeConnection( connection ) ;
				return( response ) ;
			}
			catch ( IOException excep )
			{
				if ( Util.isLogEnabled() ) {
					Util.display( 5, CLASS_NAME, METHOD_NAME,
							"Exception reading server response." ) ;  //$NON-NLS-1$
					excep.printStackTrace() ;
				}
				//	error reading, release connection, get a new one
				releaseConnection( connection ) ;
				connection = null ;
				hadError = true ;
			} //	try/catch
		}	//	for (;;)
	}

	/**
	 * Method used to retrieve maximal client/server buffer size from Siteminder
	 * server. It sends an attribute request as a standard Siteminder message,
	 * in which buffer size is the value of the attribute.
	 * <p>
	 * This method may not be successful, because it is a value-add function.
	 * Even if it fails, Siteminder server may still work.
	 * </p>
	 * 
	 * @param connection	Connection to send request and receive buffer size.
	 * @return				True if successful, else no.
	 * @throws SmAgentApiConnectionException
	 */
	boolean negotiateBufferSize( ServerConnection connection )
			throws SmAgentApiConnectionException, SmCryptoProviderException,
				SmConfigException {
		TliPacket request = new TliPacket();
		// buffer size negotiation request
		request.setType(140);

		int processStatus[] = new int[1];
		// The request runs on this connection, and on success that connection is freed into the
		// pool.
		TliPacket response = (TliPacket) processRequestOn(request, connection,
				processStatus);
		boolean success = false;
		if (processStatus[0] == 0 && response != null) {
			/*
			 * Attribute results which contains the client/server buffer size is of
			 * TliPacket, not TliMessage.
			 */
			if ( response.getType() == 2 ) {
				// success response
				List attrList = response.getAttributes();
				if (attrList != null) {
					for ( Iterator it = attrList.iterator(); it.hasNext(); ) {
						TliAttribute attr = (TliAttribute) it.next();
						// buffer size attribute; only the first one is used
						if (attr != null
								&& attr.getId() == 168) {
							try {
								// The first four bytes are read as a big-endian int; for example,
								// bytes 00 00 40 00 give 16384.
								int newSize = ByteBuffer.wrap( attr.getValue() ).getInt();
								synchronized(lock) {
									// The shared size only grows, so a smaller value from another
									// connection is ignored.
									if (newSize > bufferSize)
										bufferSize = newSize;
								}
							} catch (NumberFormatException e) {
								throw new SmAgentApiConnectionException(
										-1
										, messages.getString(
											"M_INVALID_ATTRIBUTE_VALUE")
										, e ) ;
							}
							break;
						}
					} // for
				} // attrList!=null
				// success is true for any type 2 response, even one without the size attribute.
				success = true;
			} // response type
		}
		return success;
	}

	/**
	 * The method will immediately return the stored buffer size, which is the 
	 * maximal buffer size ever used by all connections to the server.
	 * However, it is possible there is no connection to the server.  In this 
	 * case, the current global buffer size is returned.
	 *
	 * @return The maximal buffer size across all connections to server.
	 */
	@Override
	int getMaxBufferSize( ) {
		int size = 0;
		synchronized(lock) {
			size = bufferSize;
		}
		return size;
	}

	/**
	 *	Returns the number of active connections
	 */
	int getConnectionCount( )
	{
		int size ;
		synchronized( lock )
		{
			size = connectionCount ;
		}
		return( size ) ;
	}

	/**
	 *	Prints the status of the server and its connections
	 */
	@Override
	void printStatus( OutputStream out )
	{
		int freeCount = 0, busyCount = 0, timedOutCount = 0 ;

		for ( int index = 0 ; index < connections.length ; index++ )
		{
			switch( connections [ index ].getState() )
			{
			case ServerConnection.STATE_FREE:
				freeCount++ ;
				break ;
			case ServerConnection.STATE_IN_USE:
			// Aborting connections are counted as busy, and idle slots (0) are left out of all
			// counts.
			case ServerConnection.STATE_ABORTING:
				busyCount++ ;
				break ;
			case ServerConnection.STATE_TIMED_OUT:
				timedOutCount++ ;
				break ;
			}
		}

		PrintStream printer = null ;
		if ( out instanceof PrintStream )
			printer = (PrintStream) out ;
		else
			printer = new PrintStream( out ) ;
		printer.println( "    Server [" + serverAddress.toString() + "]:" ) ;
		printer.println( "        state is " + getStateName() ) ;
		printer.println( "        average response time is " +
			stats.getMovingAverage() + " (msec)" ) ;
		printer.println( "        throughput is " +
			stats.getLastRate() + " (req/sec)" ) ;
		printer.println( "        max throughput is " +
			stats.getPeakRate() + " (req/sec)" ) ;
        printer.println( "        min throughput is " +
			stats.getMinRate() + " (req/sec)" ) ;
        printer.println( "        avg throughput is " +
			stats.getSmoothedRate() + " (req/sec)" ) ;
		printer.println( "        Connections:" ) ;
		printer.println( "            connection count is " +
			String.valueOf( freeCount + busyCount + timedOutCount ) ) ;
		printer.println( "            free connection count is " +
			String.valueOf( freeCount ) ) ;
		printer.println( "            busy connection count is " +
			String.valueOf( busyCount ) ) ;
		printer.println( "            timedout connection count is " +
			String.valueOf( timedOutCount ) ) ;
	}

	/**
	 * Whether handshake failed during last create connections operation.
	 * @return	True if the last handshake failed; otherwise, no.
	 */
	boolean isHandshakeFailed() {
		return handshakeFailed;
	}
}
