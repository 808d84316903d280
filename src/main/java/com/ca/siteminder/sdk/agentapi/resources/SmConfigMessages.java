/*
 * Supplies English texts for configuration-file errors, covering file locking, attribute types and
 * value formats, as a ListResourceBundle loaded by the base name from getName.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

public class SmConfigMessages extends ListResourceBundle {

	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmConfigMessages";
	}
	
	@Override
	public Object[][] getContents() { 
		return messageTable;
	} 

	/**
	 * Most texts end in ": " or start with a space, so they can be joined: M_INVALID_ATTRIBUTE +
	 * name + M_EXPECTED_TYPE + type reads as one sentence.
	 */
	static final Object[][] messageTable = {
		{ "M_FAILURE_OPEN_CHANNEL", "Failed to open file channel: " },
		{ "M_FAILURE_LOCK_SHARED", "Failed to obtain a shared lock on file: " },
		{ "M_FAILURE_LOCK_EXCLUSIVE", "Failed to obtain an exclusive lock on file: " },
		{ "M_INVALID_ATTRIBUTE", "Invalid configuration attribute: " },
		{ "M_RECEIVED_TYPE", " Received type: " },
		{ "M_EXPECTED_TYPE", " Expected type: " },
		{ "M_INVALID_TYPE", " Invalid type: " },
		{ "M_NOT_SUPPORTED_DES3", "Triple-DES encryption is not supported." },
		{ "M_NOT_SUPPORTED_FORMAT", "This attribute format is not supported: " },
		{ "M_MALFORMED_LINE_NO_QUOTES", "The property value lacks quotes: " },
		{ "M_MALFORMED_LINE_EMPTY_NAME", "The property name is empty: " },
		{ "M_NOT_MULTIVALUE", "Multi-value operation attempted on single-value attribute" },
		{ "M_NOT_SINGLEVALUE", "Single-value operation attempted on multi-value attribute" }
	};
}
