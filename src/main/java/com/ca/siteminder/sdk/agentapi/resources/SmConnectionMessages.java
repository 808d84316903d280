/*
 * Supplies English texts for connection and cluster setup errors, such as bad server, agent or
 * secret settings and failed handshakes, as a ListResourceBundle.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmConnectionMessages extends ListResourceBundle {

	/**
	 * The name is a string literal, so renaming or moving the class needs this string changed too,
	 * or getBundle with it fails with MissingResourceException.
	 */
	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages";
	}

	@Override
	public Object[][] getContents() { 
		return messageTable;
	} 

	/**
	 * Keys such as M_INVALID_AGENT_NAME also appear in other bundles; each bundle is loaded under
	 * its own base name, so the shared keys do not clash.
	 */
	static final Object[][] messageTable = {
		{ "M_INVALID_CONFIG_INFO", "Invalid configuration info."},
		{ "M_INVALID_POLICY_SERVER", "Invalid policy server info."},
		{ "M_INVALID_AGENT_NAME", "Invalid agent name."},
		{ "M_INVALID_HOST_NAME", "Invalid host name."},
		{ "M_INVALID_SHARED_SECRET", "Invalid shared secret."},
		{ "M_INVALID_MAXIMAL_CONNECTION_COUNT", "Invalid maximal connection count."},
		{ "M_INVALID_DEFAULT_CONNECTION_COUNT", "Invalid default connection count."},
		{ "M_INVALID_CONNECTION_NUMBER", "Invalid number of connections."},
		{ "M_INVALID_TIMEOUT", "Invalid timeout value."},
		{ "M_INVALID_REQUEST_COUNTER", "Invalid request counter."},
		{ "M_INVALID_ATTRIBUTE_VALUE", "Invalid attribute value."},
		{ "M_FAILED_TO_ADD_SERVERS", "Unable to configure any servers."},
		{ "M_FAILED_ENABLING_ANY_CLUSTERS", "Failed to enable any clusters."},
		{ "M_CLUSTER_NOT_INITIALIZED", "Attempting operate on an uninitialized cluster"},
		{ "M_CLUSTER_ALREADY_INITIALIZED", "Attempting to initialize a configured cluster"},
		{ "M_INVALID_CONFIGURATION_PROPERTIES", "Invalid configuration properties used to create connections."},
		{ "M_FAILED_HANDSHAKE", "Failed to handshake with Policy Server ."}
	};
}
