/*
 * Supplies English texts for services-interface errors, such as an uninitialized interface or
 * connection, an invalid tunnel request and failed or unrecognized responses, as a
 * ListResourceBundle.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmServicesMessages extends ListResourceBundle {

	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages";
	}

	@Override
	public Object[][] getContents() { 
		return messageTable;
	} 

	/**
	 * Keys here are looked up only in this bundle, so texts that share keys with other bundles can
	 * differ without conflict.
	 */
	static final Object[][] messageTable = {
		{ "M_UNINITIALIZED_SERVICES", "The services interface is not initialized."},
		{ "M_UNINITIALIZED_CONNECTION", "No connection is initialized."},
		{ "M_INVALID_TUNNEL_REQUEST", "Invalid tunnel request."},
		{ "M_INVALID_AGENT_NAME", "Invalid agent name."},
		{ "M_INVALID_RESPONSE", "Invalid response."},
		{ "M_FAILED_REQUEST", "Failed request."},
		{ "M_UNRECOGNIZED_RESPONSE", "Unrecognized response code."},
		{ "M_INVALID_RESOURCE_CONTEXT", "Invalid resource context."}
	};
}
