/*
 * Declares shared SmConfigAttribute constants, each pairing a lowercase file attribute name with a
 * format prefix, null for all but sharedSecret. SmConfigFile reads and writes these constants by
 * key, and its setSharedSecret updates sharedSecret and sharedSecretTime together.
 */
package com.ca.siteminder.sdk.agentapi.config;

/**
 * List of supported attributes and designated encryption schemes.
 */
public interface SmConfigAttrDefinitions
{
	public static final SmConfigAttribute hostConfigFile = new SmConfigAttribute("hostconfigfile", null);

	public static final SmConfigAttribute hostConfigObject = new SmConfigAttribute("hostconfigobject", null);

	public static final SmConfigAttribute hostName = new SmConfigAttribute("hostname", null);

	/**
	 * agentName and policyServer are the only constants built with a third argument, true.
	 */
	public static final SmConfigAttribute agentName = new SmConfigAttribute("agentname", null, true);

	public static final SmConfigAttribute defaultAgentName = new SmConfigAttribute("defaultagentname", null);

	public static final SmConfigAttribute policyServer = new SmConfigAttribute("policyserver", null, true);

	public static final SmConfigAttribute fipsMode = new SmConfigAttribute("fipsmode", null);

	public static final SmConfigAttribute sharedSecret = new SmConfigAttribute("sharedsecret", SmConfigAttrFormats.rc2Format);

	/**
	 * Holds decimal long text; setSharedSecret treats missing or unparsable text as 0, so a stored
	 * 100 blocks a differing secret stamped 90.
	 */
	public static final SmConfigAttribute sharedSecretTime = new SmConfigAttribute("sharedsecrettime", null);

	public static final SmConfigAttribute enableFailover = new SmConfigAttribute("enablefailover", null);

	public static final SmConfigAttribute maxSocketsPerPort = new SmConfigAttribute("maxsocketsperport", null);

	public static final SmConfigAttribute minSocketsPerPort = new SmConfigAttribute("minsocketsperport", null);

	public static final SmConfigAttribute newSocketStep = new SmConfigAttribute("newsocketstep", null);

	public static final SmConfigAttribute requestTimeout = new SmConfigAttribute("requesttimeout", null);
}
