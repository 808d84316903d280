/*
 * Supplies English texts for host registration, covering result messages, invalid-argument errors,
 * offline-registration limits, a command-line usage text and a header for the registration file,
 * as a ListResourceBundle. It implements SmAgentApiConstants so LINE_SEPARATOR can be used without
 * qualification when building the multi-line texts.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;

import java.util.ListResourceBundle;

public class SmRegHostMessages extends ListResourceBundle implements SmAgentApiConstants {

	/**
	 * Returns the bundle's base name, the class's fully qualified name as a literal that must be
	 * updated if the class is renamed or moved.
	 */
	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages";
	}
	
	@Override
	public Object[][] getContents() { 
		return messageTable;
	} 

	/**
	 * M_USAGE and M_HEADER each contain {0}, a java.text.MessageFormat placeholder the caller must
	 * fill; without formatting, the braces print as they are. Since MessageFormat treats a single
	 * quote as an escape, any apostrophe added to these two texts would need doubling. M_HEADER
	 * ends with LINE_SEPARATOR, so whatever is written after it starts on a new line.
	 * M_CANNOT_OFFLINE_FETCH and M_CANNOT_OVERRIDE_FETCH carry the same text, so only the key
	 * distinguishes them.
	 */
	static final Object[][] messageTable = {
		{ "M_SUCCESS", "Registration is successful."},
		{ "M_FAILURE", "Registration has failed."},
		{ "M_INVALID_ADDRESS", "Invalid server address."},
		{ "M_INVALID_FILENAME", "Invalid configuration filename."},
		{ "M_INVALID_HOSTNAME", "Invalid hostname."},
		{ "M_INVALID_HOSTCONFIG", "Invalid host configuration object."},
		{ "M_INVALID_SHARED_SECRET", "Invalid shared secret."},
		{ "M_INVALID_USERNAME", "Invalid administrator username."},
		{ "M_INVALID_PASSWORD", "Invalid administrator password."},
		{ "M_INVALID_FIPSMODE", "Invalid FIPS Mode, setting the mode to COMPAT"},
		{ "M_UNINITIALIZED_CONNECTION", "No connection is initialized."},
		{ "M_FAILED_REGISTER_HOST", "Failed to register a host config object."},
		{ "M_FAILED_SHSECRET_FIPSMODE", "Failed to set the shared secret config attribute for encryption to AES format"},
		{ "M_CANNOT_ROLLOVER", "Shared secret rollover cannot be enabled during offline registration."},
		{ "M_CANNOT_OFFLINE_FETCH", "Shared secret cannot be retrieved during offline registration."},
		{ "M_CANNOT_OVERRIDE_FETCH", "Shared secret cannot be retrieved during offline registration."},
		{ "M_FAILED_BACKUP", "Unable to back up the configuration file."},
		{ "M_FAILED_LOGIN", "Unable to login as an administrator."},
		{ "M_USAGE",  "Usage:" + LINE_SEPARATOR + "java {0}" + LINE_SEPARATOR +
				"    -i ipAddress[:port] -u username -p password -hn hostname -hc hostconfigobject" + LINE_SEPARATOR +
				"        -i  <ipAddress[:port]> " + LINE_SEPARATOR +
				"        -hn <Name for host to be registered>" + LINE_SEPARATOR +
				"        -hc <Name of host configuration object>" + LINE_SEPARATOR +
				"        [-sh <Shared secret for the host>]" + LINE_SEPARATOR +
				"        [-rs (enable shared secret rollover for host)]" + LINE_SEPARATOR +
				"        [-u <Administrator username>]" + LINE_SEPARATOR +
				"        [-p <Administrator password>]" + LINE_SEPARATOR +
				"        [-f <File to store registration data in (defaults to ./SmHost.conf)>]" + LINE_SEPARATOR +
				"        [-o <Overwrite existing Trusted Host>]" + LINE_SEPARATOR +
				"        [-cf <Crypto FIPS140 mode (COMPAT or MIGRATE or ONLY)>]" + LINE_SEPARATOR +
				"        [-fetch <Fetches shared secret of trusted host if exists, else creates trustedhost and fetches sharedsecret> ]" + LINE_SEPARATOR +
				"" + LINE_SEPARATOR +
				"NOTE: Any <value> that contains spaces should be surrounded by quotes." + LINE_SEPARATOR +
				"      Example: \"value with spaces\"" + LINE_SEPARATOR +
				"NOTE: To use a literal IPv6 address with a port number, the literal address must" + LINE_SEPARATOR +
				"be enclosed in \"[\" and \"]\" characters; e.g. [2001:db8::1428:57ab]:44442"
		},
		{ "M_HEADER",  "# Host Registration File - {0}" + LINE_SEPARATOR +
				"#" + LINE_SEPARATOR +
				"# This file contains bootstrap information required by" + LINE_SEPARATOR +
				"# the SiteMinder Agent API to connect to Policy Servers" + LINE_SEPARATOR +
				"# at startup.  Be sure the IP addresses and ports below" + LINE_SEPARATOR +
				"# identify valid listening Policy Servers.  Please do not" + LINE_SEPARATOR +
				"# hand edit the encrypted SharedSecret entry." + LINE_SEPARATOR
		}
	};
}
