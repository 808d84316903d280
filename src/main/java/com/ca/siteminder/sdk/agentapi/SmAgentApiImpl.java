/*
 * Acts as the single entry point of the agent API: it holds one connection and five delegates
 * built on it (access control, session management, management, services and advanced auth), and
 * each service call checks its delegate and passes the caller's arguments on to it. init or
 * initWithConnection must run first. Each of them opens a new connection, closes the previous one
 * and rebuilds the delegates on the new connection. Before any init, a service call throws its own
 * area's exception with code -1 and a message from that area's resource bundle. close releases the
 * connection but leaves the delegate fields set. checkAccessWithPassword is the one call with its
 * own logic: it decrypts the agent name through the management delegate before it runs the access
 * check.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlApi;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlImpl;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessDecisionResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AgentRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Credentials;
import com.ca.siteminder.sdk.agentapi.accesscontrol.FlaggedResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.KeyValueResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.PolicyInfo;
import com.ca.siteminder.sdk.agentapi.accesscontrol.PolicyResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceDescriptor;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.Subject;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControlException;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthResult;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthService;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthServiceImpl;
import com.ca.siteminder.sdk.agentapi.advancedauth.SaRequestToken;
import com.ca.siteminder.sdk.agentapi.advancedauth.SaResponseToken;
import com.ca.siteminder.sdk.agentapi.advancedauth.SmAgentApiAdvAuthException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionConfig;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.AgentConfig;
import com.ca.siteminder.sdk.agentapi.management.ManagementApi;
import com.ca.siteminder.sdk.agentapi.management.ManagementCommand;
import com.ca.siteminder.sdk.agentapi.management.ManagementResponse;
import com.ca.siteminder.sdk.agentapi.management.ManagementResponse2;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementImpl;
import com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages;
import com.ca.siteminder.sdk.agentapi.services.AgentApiServices;
import com.ca.siteminder.sdk.agentapi.services.AgentApiServicesImpl;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesException;
import com.ca.siteminder.sdk.agentapi.services.TunnelRequest;
import com.ca.siteminder.sdk.agentapi.services.TunnelResponse;
import com.ca.siteminder.sdk.agentapi.session.SessionManagementApi;
import com.ca.siteminder.sdk.agentapi.session.SessionManagementImpl;
import com.ca.siteminder.sdk.agentapi.session.SessionResponse;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagementException;
import com.talbevel.util.Fips140Mode;

import java.util.List;
import java.util.ResourceBundle;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AttributeList;

/**
 * Implementation for the AgentApiCore API
 * 
 * @see com.ca.siteminder.sdk.agentapi.AgentApiCore
 */

public class SmAgentApiImpl implements SmAgentApiConstants, AgentApiCore {

	/**
	 * Tag passed to Util.display so that log lines from this class can be told apart. Both init
	 * methods log under the method name "init".
	 */
	private static final String CLASS_NAME = "SmAgentApiImpl";
	/**
	 * Base names of the four message bundles, which supply the "not initialized" texts for access
	 * control, session, management and services. Advanced auth uses a literal English string
	 * instead.
	 */
	private static final String accessControlBundleName = SmAccessControlMessages.getName();
	private static final String sessionBundleName = SmSessionManagementMessages.getName();
	private static final String managementBundleName = SmManagementMessages.getName();
	private static final String servicesBundleName = SmServicesMessages.getName();
	/**
	 * Loaded once, when the class is initialised, using the default locale. If any bundle is
	 * missing, ResourceBundle.getBundle throws MissingResourceException during class
	 * initialisation, and then no instance can be created at all.
	 */
	private static ResourceBundle accessControlBundle = ResourceBundle.getBundle( accessControlBundleName );
	private static ResourceBundle sessionBundle = ResourceBundle.getBundle( sessionBundleName );
	private static ResourceBundle managementBundle = ResourceBundle.getBundle( managementBundleName );
	private static ResourceBundle servicesBundle = ResourceBundle.getBundle( servicesBundleName );

	/**
	 * The connection is null before the first init and again after close. isConnected,
	 * getAgentName and close test it for null. The service methods test their delegates instead.
	 */
	private SmAgentApiConnection connection = null;
	/**
	 * Each delegate stays null until the first successful init. close never resets these fields,
	 * so their null checks tell only whether init ever ran, not whether the connection is still
	 * open.
	 */
	private AccessControlApi accessControl = null;
	private SessionManagementApi session = null;
	private ManagementApi management = null;
	private AgentApiServices services = null;
	private AdvAuthService advancedAuth = null;

	/**
	 * Initializes this API for a given configuration file, and
	 * establishes its connection according to the configuration defined in it.
	 * @param path		an absolute or relative path to an existing configuration
	 * 					file
	 * @exception SmAgentApiConnectionException thrown if there is an error in
	 * establishing the connection
	 */
	@Override
	public void init(String path)
			throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException {

		// If opening throws, none of the fields below is assigned, so any connection and service
		// objects from an earlier init stay in place. Once the new one is open, the earlier
		// connection is closed.
		SmAgentApiConnection previous = connection;
		// The field is overwritten only if opening returns normally, so the old reference kept in
		// previous is the one that gets closed.
		connection = SmAgentApiConnection.openFromConfigFile(path);
		// The new connection is already in place when the old one closes. The delegates below
		// still hold the old connection until they are rebuilt a few lines later.
		if (previous != null) previous.close();
		// The host name is read only when logging is enabled, at level 4, so in that case a
		// connection without a host name costs nothing extra.
		if (Util.isLogEnabled()) {
			Util.display(4, CLASS_NAME, "init",
				"Initialized with connection hostname = " +
				connection.getHostName());
		}
		// All five delegates receive the same connection instance. They are recreated rather than
		// updated, so any state an earlier delegate kept is dropped on every init.
		accessControl = new AccessControlImpl(connection);
		session = new SessionManagementImpl(connection);
		management = new SmAgentApiManagementImpl(connection);
		services = new AgentApiServicesImpl(connection);
		advancedAuth = new AdvAuthServiceImpl(connection);

	}

	@Override
	public void initWithConnection(ConnectionConfig initDef )
			throws SmAgentApiConnectionException, SmCryptoProviderException, SmConfigException {

		// This is a shared mode object, not a per-instance value. It is set at most once, while it
		// is still unset, so a later initWithConnection with a different op mode leaves the first
		// mode in force.
		Fips140Mode fms = Fips140Mode.getFips140ModeObject();

		if ( fms.isUnset() )
		{
			// An op mode of 0 sends the choice to Util.resolveSetting(). Any other value goes to
			// setMode as it is. For example, an initDef whose getCryptoOpMode() returns 0 gets the
			// resolved setting, and one that returns a nonzero value gets that exact value,
			// provided no mode was set before.
			if ( 0 == initDef.getCryptoOpMode() )
			{
				// Checking for FIPS Crypto Operational Mode:
				fms.setMode( Util.resolveSetting() );
			}
			else
			{
				fms.setMode( initDef.getCryptoOpMode() );
			}
		}
		// The mode is fixed before the connection is opened, so the open and everything after it
		// run under the settled mode. An earlier connection is closed once the new one is open.
		SmAgentApiConnection previous = connection;
		// This opens from the in-memory definition instead of a file. As a result,
		// getConfigFilename may have no file to report for connections made this way.
		connection = SmAgentApiConnection.openFromInitDef( initDef );
		if (previous != null) previous.close();
		// The log line says "init" here too, so the log does not show which of the two init
		// methods ran.
		if (Util.isLogEnabled()) {
			Util.display(4, CLASS_NAME, "init",
				"Initialized with connection hostname = " +
				connection.getHostName());
		}
		// The delegates are rebuilt in the same order as in init, so both entry points leave the
		// object in the same shape.
		accessControl = new AccessControlImpl(connection);
		session = new SessionManagementImpl(connection);
		management = new SmAgentApiManagementImpl(connection);
		services = new AgentApiServicesImpl(connection);
		advancedAuth = new AdvAuthServiceImpl(connection);
	}

	/**
	 * Closes the connection of this API if it is still open
	 */
	@Override
	public void close() {

		// Calling close twice is harmless, because the second call sees null and does nothing. The
		// delegate fields are not touched, so calls made after close still reach delegates that
		// hold the closed connection.
		if (connection != null) {

			connection.close();
			connection = null;

		}

	}
	
	/**
	 * Reports the file name of the connection's config file. Every exception maps to null. That
	 * covers a null connection before init or after close, and any failure inside getConfigFile or
	 * getFilename.
	 */
	public String getConfigFilename() {

		try {

			return connection.getConfigFile().getFilename();

		}
		catch (Exception ex) {

			return null;

		}

	}

	/**
	 * Returns the agent name the connection logs in with (its host name setting), or null
	 * before init and after close.
	 */
	@Override
	public String getAgentName() {

		// The null test makes the call valid in every state. After close it returns null, even
		// though the delegates remain.
		if (connection == null) return null;
		return connection.getHostName();

	}

	/**
	 * Checks to see whether this API is still connected
	 * @return true if the underlying connection has been initialized and not
	 * yet closed
	 */
	@Override
	public boolean isConnected() {

		// Returns false when the field is null, that is, before init or after close. Otherwise it
		// asks the connection itself, so a connection closed through another path also reports
		// false.
		if (connection == null) return false;
		return !connection.isClosed();

	}

	/**
	 * Lets garbage collection release an open connection. It runs at an unspecified time on the
	 * finalizer thread. Because close does nothing on a null field, an explicit close followed by
	 * finalization closes the connection only once.
	 */
	@Override
	protected void finalize() {
		
		close();
		
	}

	// Access Control API

	@Override
	public ResourceResult checkAccess(String transactionId, 		/* Transaction id					*/
		Subject subject,											/* User information				*/
		AgentRequest request )										/* What the agent intends to do	*/

		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// This is the guard pattern shared by every access-control call: a null delegate means
		// init never ran, and the call fails with code -1 before anything is sent.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		// The transaction id, subject and request reach the delegate as passed. This class neither
		// checks nor copies them.
		return accessControl.checkAccess(transactionId, subject, request);

	}

	@Override
	public ResourceResult checkAccessWithPassword(String transactionId,
		Subject subject,
		AgentRequest request,
		char[] agentNameBuffer,
		int flags)
	throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException,
		SmCryptoProviderException,
		SmAgentApiManagementException {

		// Both delegates must exist. The access check needs accessControl, and decrypting the
		// agent name needs management. The management message is read from the access-control
		// bundle.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));

		if (management == null)
			throw new SmAgentApiManagementException(-1, accessControlBundle.getString("M_UNINITIALIZED_MANAGEMENT"));

		// The static helper takes the management delegate cast to its concrete type. The cast
		// holds because both init methods assign SmAgentApiManagementImpl. The encrypted name is
		// read from the request's current name.
		String agentName = SmAgentApiManagementImpl.decryptAgentName((SmAgentApiManagementImpl)management, request.getName());

		// A null decryption result ends the call with a null return, and no access check is made.
		// Callers must treat null as failure and must not call methods on the result.
		if ( agentName == null ) return null;

		// This changes the caller's request object. After the call, request.getName() returns the
		// decrypted name, and a second call with the same request would try to decrypt plain text.
		request.setName(agentName);

		// The access check runs with the decrypted name in place, through the same delegate method
		// that checkAccess uses.
		ResourceResult result = accessControl.checkAccess(transactionId, subject, request);
		// The name is copied back only when a result exists, the result carries a resource and the
		// caller supplied a buffer. In every other case the buffer is left as it was.
		if( result != null && result.getResource() != null && agentNameBuffer != null)
		{
			// The characters come from the request's name, which is now the decrypted one. The
			// buffer must be at least as long as that name, or the loop throws
			// ArrayIndexOutOfBoundsException. For example, an 8-character name into a char[20]
			// fills indexes 0 to 7 and leaves 8 to 19 untouched, with no terminator added.
			char[] agentNameChars = request.getName().toCharArray();
			for ( int i = 0; i < agentNameChars.length; i++ )
			{
				agentNameBuffer[i] = agentNameChars[i];
			}
		}

		// The result is returned whether or not the copy happened, so a non-null result does not
		// mean the buffer was filled.
		return result;

	}

	/**
	 * Goes to the delegate's verifyAccess, while checkAccess goes to the delegate's checkAccess.
	 */
	@Override
	public ResourceResult verifyAccess(String transactionId, 		/* Transaction id					*/
		Subject subject, 											/* User information				*/
		AgentRequest request )										/* What the agent intends to do	*/

		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The same guard as checkAccess applies. Only the delegate method differs.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.verifyAccess(transactionId, subject, request);

	}

	@Override
	public AccessDecisionResult getPolicyByLocation(String transactionId, 	/* Transaction id		*/
		Subject subject,												/* User information				*/
		AgentRequest request,											/* What the agent intends to do	*/
		ResourceDescriptor resource,
		Credentials credentials,
		int actionFlags )

		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Resource, credentials and action flags pass straight through. The flags are not
		// interpreted here.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getPolicyByLocation(transactionId, subject, request, resource, credentials, actionFlags);

	}

	@Override
	public AccessDecisionResult getPolicyByLocationInfo( String transactionId, /* Transaction id		*/
		Subject subject,												/* User information				*/
		AgentRequest request,											/* What the agent intends to do	*/
		ResourceDescriptor resource,
		Credentials credentials,
		PolicyInfo sessionInfo,
		int actionFlags )

		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The same call as getPolicyByLocation with a PolicyInfo added. sessionInfo is passed to
		// the delegate between credentials and actionFlags.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getPolicyByLocationInfo(
			transactionId, subject, request, resource, credentials, sessionInfo, actionFlags);

	}


	@Override
	public AccessDecisionResult getResourcePolicy(String transactionId, 	/* Transaction id		*/
		Subject subject,												/* User information				*/
		AgentRequest request,											/* What the agent intends to do	*/
		ResourceDescriptor resource,
		PolicyInfo sessionInfo )

		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Unlike the location variants, this one takes session info but no credentials or flags.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getResourcePolicy(transactionId, subject, request, resource, sessionInfo);

	}

	@Override
	public AccessDecisionResult getResourcePolicyCached(String transactionId, 	/* Transaction id		*/
		Subject subject,												/* User information				*/
		AgentRequest request,											/* What the agent intends to do	*/
		ResourceDescriptor resource,
		PolicyInfo sessionInfo )

		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// This guard also covers the cached path. A cached lookup still needs an initialised
		// delegate, even if it never reaches the connection.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		// The Cached variants in this class go to the cached delegate methods. The other
		// variants go to the uncached ones.
		return accessControl.getResourcePolicyCached(transactionId, subject, request, resource, sessionInfo);

	}


	@Override
	public KeyValueResult getResponseAttributes(String transactionId,
									   Subject subject,
                                                           AgentRequest request,
                                                           ResourceDescriptor resource,
                                                           PolicyInfo policyRequest,
                                                           int flags )
		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Flags and policyRequest reach the delegate unchanged, and the returned KeyValueResult is
		// passed back as it is.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getResponseAttributes(transactionId,
			 subject, request, resource, policyRequest, flags);

	}

	@Override
	public KeyValueResult getResponseAttributesByName(String transactionId,
                                                                    Subject subject,
                                                                    AgentRequest request,
                                                                    ResourceDescriptor resource,
                                                                    PolicyInfo policyRequest,
                                                                    int flags,
                                                                    String credObj,
                                                                    String password)
		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// credObj and password are handed to the delegate as plain strings. This class does not
		// encrypt, log or clear them.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getResponseAttributesByName(transactionId,
			 subject, request, resource, policyRequest, flags, credObj, password);

	}
		
		
	@Override
	public KeyValueResult getResponseAttributesCached(String transactionId,
									   Subject subject,
                                                           AgentRequest request,
                                                           ResourceDescriptor resource,
                                                           PolicyInfo policyRequest,
                                                           int flags )
		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// This is the cached counterpart of getResponseAttributes, with an identical argument
		// list.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getResponseAttributesCached(transactionId,
			 subject, request, resource, policyRequest, flags);

	}

	@Override
	public KeyValueResult getResponseAttributesCachedByName(String transactionId,
                                                                    Subject subject,
                                                                    AgentRequest request,
                                                                    ResourceDescriptor resource,
                                                                    PolicyInfo policyRequest,
                                                                    int flags,
                                                                    String credObj,
                                                                    String password)
		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// This is the cached counterpart of getResponseAttributesByName. The credential strings
		// are passed through the same way.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getResponseAttributesCachedByName(transactionId,
			 subject, request, resource, policyRequest, flags, credObj, password);

	}

	@Override
	public AgentApiResponse getAgentResult( String transactionId,
                                                           Subject subject,
                                                           PolicyInfo policyRequest,
                                                           int flags )

		throws SmAgentApiAccessControlException,
		SmAgentApiNotInitializedException {

		// It takes neither a request nor a resource, only the subject, policy request and flags.
		// Its declared exceptions leave out the connection exception the other lookups declare.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getAgentResult( transactionId, subject, policyRequest, flags );

	}

	@Override
	public PolicyResult getPolicyInfo(String transactionId, 		/* Transaction id					*/
		Subject subject,											/* User information				*/
		AgentRequest request,										/* What the agent intends to do	*/
		ResourceDescriptor resource,
		PolicyInfo policy )
		
		throws SmAgentApiAccessControlException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The PolicyResult comes straight from the delegate. There is no null check on the result.
		if (accessControl == null)
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return accessControl.getPolicyInfo(transactionId, subject, request, resource, policy);

	}


	// Session Mangement API

	@Override
	public SessionResponse createSession( String transactionId,
											String sessionId,
											AgentRequest request,
											List attributes )

		throws SmAgentApiSessionManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// This is the session guard. The message comes from the session bundle, and the pattern is
		// repeated in all six session calls.
		if (session == null)
			throw new SmAgentApiSessionManagementException(-1, sessionBundle.getString("M_UNINITIALIZED_SESSION"));
		return session.createSession( transactionId, sessionId, request, attributes );

	}

	/**
	 * Each public session method calls the delegate method of the same name, so each method does
	 * exactly what its name says.
	 */
	@Override
	public SessionResponse updateSession( String transactionId,
											String sessionId,
											AgentRequest request,
											List attributes )

		throws SmAgentApiSessionManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The attributes list is passed by reference. Whether the delegate reads or changes it is
		// up to the delegate.
		if (session == null)
			throw new SmAgentApiSessionManagementException(-1, sessionBundle.getString("M_UNINITIALIZED_SESSION"));
		return session.updateSession( transactionId, sessionId, request, attributes );

	}

	@Override
	public SessionResponse deleteSession( String transactionId,
											String sessionId,
											AgentRequest request,
											List attributes )

		throws SmAgentApiSessionManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Deleting a session uses the same four arguments as creating one, including the attribute
		// list.
		if (session == null)
			throw new SmAgentApiSessionManagementException(-1, sessionBundle.getString("M_UNINITIALIZED_SESSION"));
		return session.deleteSession( transactionId, sessionId, request, attributes );

	}

	@Override
	public SessionResponse setAttributes( String transactionId,
											String sessionId,
											AgentRequest request,
											List attributes )

		throws SmAgentApiSessionManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Replaces the session's attributes through the delegate. The raw List type means no
		// element type is checked at compile time.
		if (session == null)
			throw new SmAgentApiSessionManagementException(-1, sessionBundle.getString("M_UNINITIALIZED_SESSION"));
		return session.setAttributes( transactionId, sessionId, request, attributes );

	}

	@Override
	public SessionResponse updateAttributes( String transactionId,
											String sessionId,
											AgentRequest request,
											List attributes )

		throws SmAgentApiSessionManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The same argument shape as setAttributes, sent to the delegate's updateAttributes.
		if (session == null)
			throw new SmAgentApiSessionManagementException(-1, sessionBundle.getString("M_UNINITIALIZED_SESSION"));
		return session.updateAttributes( transactionId, sessionId, request, attributes );

	}

	@Override
	public SessionResponse deleteAttributes( String transactionId,
											String sessionId,
											AgentRequest request,
											List attributes )

		throws SmAgentApiSessionManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// This is the last session call. The guard and pass-through match the others.
		if (session == null)
			throw new SmAgentApiSessionManagementException(-1, sessionBundle.getString("M_UNINITIALIZED_SESSION"));
		return session.deleteAttributes( transactionId, sessionId, request, attributes );

	}


	// Management API

	@Override
	public ManagementResponse executeRequest( ManagementCommand command )

		throws SmAgentApiManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// This is the management guard, with its message from the management bundle. It repeats
		// for every management call, including generateToken and fetchDescriptor.
		if (management == null)
			throw new SmAgentApiManagementException(-1, managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
		return management.executeRequest( command );

	}


	@Override
	public ManagementResponse sendInstanceDef( AgentConfig agentinfo )

		throws SmAgentApiManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The agent configuration object goes to the delegate as it is.
		if (management == null)
			throw new SmAgentApiManagementException(-1, managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
		return management.sendInstanceDef( agentinfo );

	}

	@Override
	public ManagementResponse createObject( String transactionId,
												Subject subject,
												AgentRequest request,
												ResourceDescriptor resource,
												PolicyInfo sessionInfo,
												List attributes )

		throws SmAgentApiManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Takes the same subject, request, resource and session info as the access-control calls,
		// plus an attribute list.
		if (management == null)
			throw new SmAgentApiManagementException(-1, managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
		return management.createObject( transactionId, subject, request, resource, sessionInfo, attributes );

	}

	@Override
	public ManagementResponse getObject( String objectname )

		throws SmAgentApiManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Looks an object up by name only. The name string is not checked here.
		if (management == null)
			throw new SmAgentApiManagementException(-1, managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
		return management.getObject( objectname );

	}

	@Override
	public ManagementResponse deleteObject( String objectname )

		throws SmAgentApiManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Deletes by name through the delegate. The ManagementResponse is returned unchanged.
		if (management == null)
			throw new SmAgentApiManagementException(-1, managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
		return management.deleteObject( objectname );

	}


	@Override
	public String generateToken( PolicyInfo sessionInfo, List attributes )

		throws SmAgentApiManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException,
		SmCryptoProviderException {

		// This one can also fail with a crypto exception, which comes from the delegate because
		// nothing here does crypto.
		if (management == null)
			throw new SmAgentApiManagementException(-1, managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
		return management.generateToken( sessionInfo, attributes );

	}


	@Override
	public ManagementResponse2 fetchDescriptor( String ssoToken, boolean updateToken )

		throws SmAgentApiManagementException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException,
		SmCryptoProviderException {

		// The updateToken flag is passed to the delegate, which decides whether the token is
		// refreshed.
		if (management == null)
			throw new SmAgentApiManagementException(-1, managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
		return management.fetchDescriptor( ssoToken, updateToken );

	}


	// Services API

	@Override
	public int getBufferSize()

		throws SmAgentApiServicesException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// This is the services guard, with its message from the services bundle. It is shared by
		// the two buffer-size calls and tunnel.
		if (services == null)
			throw new SmAgentApiServicesException(-1, servicesBundle.getString("M_UNINITIALIZED_SERVICES"));
		// The size comes from the delegate's getBufferSize, and getMaxBufferSize below returns
		// the delegate's getMaxBufferSize.
		return services.getBufferSize();

	}

	@Override
	public int getMaxBufferSize()

		throws SmAgentApiServicesException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The value comes from the delegate each time it is called. This class keeps no copy of
		// it.
		if (services == null)
			throw new SmAgentApiServicesException(-1, servicesBundle.getString("M_UNINITIALIZED_SERVICES"));
		return services.getMaxBufferSize();

	}

	@Override
	public TunnelResponse tunnel( String transactionId,
											Subject subject,
											AgentRequest agentinfo,
											TunnelRequest request )

		throws SmAgentApiServicesException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The AgentRequest parameter is named agentinfo here, and request names the TunnelRequest.
		// They are passed to the delegate in the same order.
		if (services == null)
			throw new SmAgentApiServicesException(-1, servicesBundle.getString("M_UNINITIALIZED_SERVICES"));
		return services.tunnel( transactionId, subject, agentinfo, request );

	}

	// Advanced Auth

	@Override
	public AdvAuthResult setAdvAuthToken(
		String username,
		String apptype,
		String authtoken
	) throws SmAgentApiAdvAuthException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The advanced-auth guard uses a fixed English message rather than a resource bundle, so
		// this text is not localised.
		if ( advancedAuth == null )
			throw new SmAgentApiAdvAuthException(-1, "The advanced auth interface is not initialized.");
		// Each advanced auth method calls the delegate method of the same name and parameter
		// list: set, get, peek and delete of the token.
		return advancedAuth.setAdvAuthToken( username, apptype, authtoken );

	}

	@Override
	public String peekAdvAuthToken(
		String username,
		String apptype
	) throws SmAgentApiAdvAuthException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// A peek goes to a separate delegate method from getAdvAuthToken below. Any difference in
		// what each one does to the stored token lies in the delegate.
		if ( advancedAuth == null )
			throw new SmAgentApiAdvAuthException(-1, "The advanced auth interface is not initialized.");
		return advancedAuth.peekAdvAuthToken( username, apptype );

	}

	@Override
	public String getAdvAuthToken(
		String username,
		String apptype
	) throws SmAgentApiAdvAuthException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// Same guard and same two key arguments as peekAdvAuthToken.
		if ( advancedAuth == null )
			throw new SmAgentApiAdvAuthException(-1, "The advanced auth interface is not initialized.");
		return advancedAuth.getAdvAuthToken( username, apptype );

	}

	@Override
	public AdvAuthResult deleteAdvAuthToken(
		String username,
		String apptype
	) throws SmAgentApiAdvAuthException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException {

		// The AdvAuthResult of the delete comes back from the delegate unchanged.
		if ( advancedAuth == null )
			throw new SmAgentApiAdvAuthException(-1, "The advanced auth interface is not initialized.");
		return advancedAuth.deleteAdvAuthToken( username, apptype );

	}

	@Override
	public FlaggedResult getSessionInfo(
			String transactionId,
			Subject subject,
			AgentRequest request,
			ResourceDescriptor resource,
			Credentials credentials,
			int flag
	) throws SmAgentApiAccessControlException,
			SmAgentApiConnectionException,
			SmAgentApiNotInitializedException
	{
		// This sits among the advanced-auth methods but uses the access-control delegate and its
		// bundle message, so it depends on accessControl being set, not advancedAuth.
		if ( this.accessControl == null )
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
		return this.accessControl.getSessionInfo(
				transactionId,
				subject,
				request,
				resource,
				credentials,
				flag
		);
	}

	@Override
	public SaRequestToken getSARequestToken(
		String username,
		String apptype
	) throws SmAgentApiAdvAuthException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException
	{
		// Uses the same username and apptype key as the token calls above and returns the
		// delegate's request token.
		if ( this.advancedAuth == null )
			throw new SmAgentApiAdvAuthException(-1, "The advanced auth interface is not initialized.");
		return this.advancedAuth.getSARequestToken( username, apptype );
	}

	@Override
	public AdvAuthResult setSAResponseToken(
		String username,
		String apptype,
		SaResponseToken responseToken
	) throws SmAgentApiAdvAuthException,
		SmAgentApiConnectionException,
		SmAgentApiNotInitializedException
	{
		// The response token object goes to the delegate as passed, together with its username and
		// apptype key.
		if ( this.advancedAuth == null )
			throw new SmAgentApiAdvAuthException(-1, "The advanced auth interface is not initialized.");
		return this.advancedAuth.setSAResponseToken( username, apptype, responseToken );
	}


	@Override
	public AccessDecisionResult getPolicyWithAttributes(String transactionId,
			Subject subject,
			AgentRequest request,						// What the agent intends to do
			ResourceDescriptor resource,
			Credentials credentials,
			PolicyInfo sessionInfo,
			int actionFlags,
			AttributeList attrList)
	throws SmAgentApiAccessControlException,
			SmAgentApiConnectionException,
			SmAgentApiNotInitializedException
	{
		// The multi-line form is the same access-control guard, with code -1 and the bundle
		// message.
		if ( accessControl == null )
			throw new SmAgentApiAccessControlException(
					-1,
					accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL")
			);

		// Same as getPolicyByLocationInfo plus an attribute list, which is passed through unchanged.
		return accessControl.getPolicyWithAttributes(transactionId, subject, request, resource, credentials, sessionInfo, actionFlags, attrList);
	}

	@Override
	public String getStoreBootstrapInfo( Subject user,
										 AgentAPI.eStoreBootstrapInfoType infoType )
	throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
	{
		// The bootstrap info type is an enum from the Java agent API, passed as it is. The
		// returned string comes straight from the delegate.
		if ( null == this.accessControl )
			throw new SmAgentApiAccessControlException(-1, accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));

		return this.accessControl.getStoreBootstrapInfo( user, infoType );
	}

}
