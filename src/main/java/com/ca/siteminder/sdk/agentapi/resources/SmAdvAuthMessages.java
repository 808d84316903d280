/*
 * Supplies English texts for advanced-authentication errors and response-processing notes as a
 * ListResourceBundle, found by the base name that getName returns.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmAdvAuthMessages extends ListResourceBundle {

	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmAdvAuthMessages";
	}

	@Override
	public Object[][] getContents() { 
		return messageTable;
	} 

	/**
	 * M_PROCESS_RESPONSE_ATTR and M_PROCESS_RESPONSE_UNKNOWN end in "= " and ": ", so a value
	 * appended after them, such as an attribute or a code, reads as part of the sentence.
	 */
	static final Object[][] messageTable = {
		{ "M_UNINITIALIZED_CONNECTION", "No connection is initialized."},
		{ "M_INVALID_RESOURCE_CONTEXT", "Invalid resource context."},
		{ "M_INVALID_USER_AGENT", "Invalid user agent definition."},
		{ "M_INVALID_AGENT_NAME", "Invalid agent name."},
		{ "M_UNSUPPORTED_ENCODING", "Unsupported encoding parsing attribute value"},
		{ "M_PROCESS_RESPONSE_ATTR", "Processing TLI response attribute = "},
		{ "M_PROCESS_RESPONSE_NULL", "Response contained null or empty attribute"},
		{ "M_PROCESS_RESPONSE_FAIL", "Did not receive SUCCESS from request"},
		{ "M_PROCESS_RESPONSE_UNKNOWN", "Unrecognized response code from request: "}
	};
}
