/*
 * Groups constants used in the management package: short attribute name keys, three separator
 * strings, attribute type codes and an HTTP status code for unauthorized requests.
 */
package com.ca.siteminder.sdk.agentapi.management;

/**
 * Package-private, so only classes in this package can reach these constants, either by
 * implementing the interface or by naming it.
 */
interface AgentAttribute {
	
	// Attribute names.
	public final static String VERSION_ATTR = "VER";
	public final static String NAME_ATTR = "NAME";
	public final static String DN_ATTR = "DN";
	public final static String IPADDRESS_ATTR = "IPADDRESS";
	public final static String SRVSESSIONID_ATTR = "SRVSESSIONID";
	public final static String SRVSESSIONSPEC_ATTR = "SRVSESSIONSPEC";
	public final static String SAVEID_ATTR = "SAVEID";
	public final static String SPC3_ATTR = "SPC3";
	public final static String AUTHTIME_ATTR = "AUTHTIME";
	public final static String LASTACCESSTIME_ATTR = "LASTACCESSTIME";
	public final static String MAXTIMEOUT_ATTR = "MAXTIMEOUT";
	public final static String IDLETIMEOUT_ATTR = "IDLETIMEOUT";
	public final static String SSOZONE_ATTR = "SSOZONE";
	public final static String TARGETH_ATTR = "TARGETH";
	
	// Formatting strings.
	public final static String EQUALS_SEPARATOR = "=";
	public final static String TAB_SEPARATOR = "\t";
	public final static String EMPTYSTRING = "";
	
	// Attribute type codes.
	public final static int TOKEN_ATTR_TYPE = 11;
	/**
	 * Both type codes are 11, so a comparison against either constant matches the same attribute
	 * type.
	 */
	public final static int DEFAULT_ATTR_TYPE = 11;
	
	// HTTP error codes.
	public final static int UNAUTHORIZED_CODE = 401;

}
