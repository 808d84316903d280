package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlApi;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthService;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionConfig;
import com.ca.siteminder.sdk.agentapi.management.ManagementApi;
import com.ca.siteminder.sdk.agentapi.services.AgentApiServices;
import com.ca.siteminder.sdk.agentapi.session.SessionManagementApi;

/**
 * Combines all API groups into one interface, so a single object serves access control,
 * authentication, management, services and sessions.
 */
public interface AgentApiCore extends
		AccessControlApi,
		AdvAuthService,
		ManagementApi,
		AgentApiServices,
		SessionManagementApi {

	/**
	 * Connect using the given connection configuration.
	 * @param con
	 * @throws SmAgentApiException
	 */
	public void initWithConnection(ConnectionConfig con) throws SmAgentApiException;

	/**
	 * Initialize from the given configuration file.
	 * @param configFile
	 * Full path to the configuration file
	 * @throws SmAgentApiException
	 */
	public void init(String configFile) throws SmAgentApiException;

	/**
	 * Close SiteMinder connection.
	 *
	 * @throws SmAgentApiException
	 */
	public void close() throws SmAgentApiException;

       /**
	 * Is this object currently connected to SiteMinder.
	 *
	 * @return true if connected to SiteMinder
	 *        false if not.
	 */
	public boolean isConnected();

	/**
	 * Returns the agent name.
	 * 
	 * @return String agent name
	 */
	public abstract String getAgentName();

	/**
	 * Nested in an interface, so it is implicitly public and static; call it as
	 * AgentApiCore.Factory.create().
	 */
	public class Factory {
		/**
		 * Get an Instance of this class.
		 *
		 * @return AgentApiCore implementation.
		 */
		static public AgentApiCore create() throws SmAgentApiException {
			// Every call builds a new, separate SmAgentApiImpl; no instance is shared.
			return new SmAgentApiImpl();
		}
	}
}
