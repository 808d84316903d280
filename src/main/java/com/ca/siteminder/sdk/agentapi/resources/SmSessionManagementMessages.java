/*
 * Supplies the English text for the error keys that SessionManagementImpl looks up with getString,
 * after loading this bundle under the base name that getName returns.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmSessionManagementMessages extends ListResourceBundle
{   
	static final Object[][] contents = {
        {"M_UNINITIALIZED_SESSION","The session management interface is not initialized."},
        {"M_UNINITIALIZED_CONNECTION","No connection is initialized."},
        {"M_INVALID_SESSION_ID","Invalid session ID."},
        {"M_INVALID_RESOURCE_CONTEXT","Invalid resource context."},
        {"M_INVALID_LIST_VARIABLES","Invalid list of variables."},
        {"M_INVALID_AGENT_NAME","Invalid agent name."},
        {"M_INVALID_ATTRIBUTE","Invalid attribute."},
        {"M_INVALID_RESPONSE","Invalid response."},
        {"M_FAILED_REQUEST","Failed request."},
        {"M_UNRECOGNIZED_RESPONSE","Unrecognized response code."}
	};

	@Override
	public Object[][] getContents()
	{
		return contents;
	}
	
	public static String getName( )
	{
		// This must match the class's fully qualified name so that ResourceBundle.getBundle can
		// find the bundle, so moving or renaming the class means updating it too.
		return "com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages";
	}
	
}
