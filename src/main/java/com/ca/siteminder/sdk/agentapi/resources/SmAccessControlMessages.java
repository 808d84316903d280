/*
 * Supplies English texts for access-control errors as a ListResourceBundle: getContents hands the
 * key/text table to the bundle machinery, and getName returns the class's fully qualified name,
 * which is the base name ResourceBundle.getBundle needs to load it.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmAccessControlMessages extends ListResourceBundle {

	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages";
	}

	@Override
	public Object[][] getContents() { 
		return messageTable;
	} 

	/**
	 * Each row is a {key, text} pair; both must be non-null, and looking up a key absent from the
	 * table throws MissingResourceException.
	 */
	static final Object[][] messageTable = {
		{ "M_UNINITIALIZED_ACCESSCONTROL", "The access control interface is not initialized."},
		{ "M_UNINITIALIZED_CONNECTION", "No connection is initialized."},
		{ "M_INVALID_USER_AGENT", "Invalid user agent definition."},
		{ "M_INVALID_USER_CREDS", "Invalid user credentials."},
		{ "M_INVALID_RESOURCE_CONTEXT", "Invalid resource context."},
		{ "M_INVALID_REALM", "Invalid realm definition."},
		{ "M_INVALID_SESSION", "Invalid session definition."},
		{ "M_INVALID_AGENT_NAME", "Invalid agent name."},
		{ "M_INVALID_LIST_ATTRIBUTES", "Invalid list of attributes."},	
		{ "M_INVALID_RESPONSE", "Invalid response."},
		{ "M_INVALID_ATTRIBUTE_VALUE", "Invalid attribute value."},
		{ "M_FAILED_REQUEST", "Failed request."},
		{ "M_UNRECOGNIZED_RESPONSE", "Unrecognized response code."}
	};
}
