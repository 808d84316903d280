/*
 * Supplies English texts for management-interface errors, covering uninitialized state, invalid
 * contexts, attributes, configuration objects and SSO tokens, and failed or unrecognized
 * responses, as a ListResourceBundle.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmManagementMessages extends ListResourceBundle {

	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages";
	}

	/**
	 * Returns the shared static array itself, not a copy; ListResourceBundle reads it once to
	 * build its key lookup.
	 */
	@Override
	public Object[][] getContents() { 
		return messageTable;
	} 

	/**
	 * Every text here is a complete sentence ending in a period, so none expects a value appended
	 * after it.
	 */
	static final Object[][] messageTable = {
		{ "M_UNINITIALIZED_MANAGEMENT", "The management interface is not initialized."},
		{ "M_UNINITIALIZED_CONNECTION", "No connection is initialized."},
		{ "M_INVALID_MANAGEMENT_CONTEXT", "Invalid management context."},
		{ "M_INVALID_RESOURCE_CONTEXT", "Invalid resource context."},
		{ "M_INVALID_USER_AGENT", "Invalid user agent definition."},
		{ "M_INVALID_REALM", "Invalid realm definition."},
		{ "M_INVALID_SESSION", "Invalid session definition."},
		{ "M_INVALID_LIST_ATTRIBUTES", "Invalid list of attributes."},
		{ "M_INVALID_AGENT_NAME", "Invalid agent name."},
		{ "M_INVALID_ATTRIBUTE", "Invalid attribute."},	
		{ "M_INVALID_CONFIG_NAME",  "Invalid configuration object name."},
		{ "M_INVALID_CONFIG_TYPE",  "Invalid configuration object type."},
		{ "M_INVALID_SSO_TOKEN",  "Invalid SSO token."},	
		{ "M_INVALID_RESPONSE", "Invalid response."},
		{ "M_INVALID_TOKEN_ATTRIBUTE", "Invalid SSO token attribute."},
		{ "M_FAILED_REQUEST", "Failed request."},
		{ "M_FAILED_DECRYPT_TOKEN", "Failed to decrypt an SSO token."},
		{ "M_UNRECOGNIZED_RESPONSE", "Unrecognized response code."},
		{ "M_INVALID_AGENT_INSTANCE", "Invalid agent discovery context."}
	};
}
