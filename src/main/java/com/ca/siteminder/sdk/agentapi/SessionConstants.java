/*
 * A registry key path and the lowercase value names under it for agent settings.
 */
package com.ca.siteminder.sdk.agentapi;

/**
 * Registry path and value names of the IIS web agent configuration.
 */
public interface SessionConstants 
{
	/**
	 * The doubled backslashes are Java escapes, so the path holds single backslashes;
	 * Util.getValueFromRegistry narrows each char to one byte and adds a zero terminator, so such
	 * strings must stay ASCII.
	 */
	public static final String REGISTRY_ROOT_PATH = "SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS";
    public static final String CONFIG_FILE_KEY = "configfile";
    public static final String AGENT_NAME_LIST_KEY = "agentnamelist";
    public static final String DEFAULT_AGENT_NAME_KEY = "defaultagentname";
    public static final String POLICY_SERVER_LIST_KEY = "policyserverlist";
    public static final String MAX_SOCKETS_PER_PORT_KEY = "maxsocketsperport";
    public static final String MIN_SOCKETS_PER_PORT_KEY = "minsocketsperport";
    public static final String NEW_SOCKET_STEP_KEY = "newsocketstep";
    public static final String REQUEST_TIMEOUT_KEY = "requesttimeout";
    public static final String SHARED_SECRET_KEY = "sharedsecret";
    public static final String AGENT_KEY_KEY = "agentkey";
    public static final String ENABLE_FAILOVER_KEY = "enablefailover";
}
