/*
 * Status codes, buffer length limits, an encoding name and property names that implementing
 * classes can use unqualified.
 */
package com.ca.siteminder.sdk.agentapi;

/**
 * Defines buffer limit values and status codes used by
 * the SiteMinder agent API.
 */
public interface BufferLimits 
{
    public static final int MAX_VALUE_LENGTH = 1536; 
    public static final int MAX_BUFFER_LENGTH = 1536;
    public static final int INVALID_HANDLE = -4;
    public static final int NOCONNECTION = -3;
    public static final int TIMEOUT = -2;
    public static final int FAILURE = -1;
    public static final int SUCCESS = 0;
    public static final int YES = 1;
    public static final int NO = 2;
    public static final int CHALLENGE = 3;
    public static final int UNRESOLVED = 4;
    public static final int RESPONSE_SIZE = 11;
    public static final String SM_ENCODING = "UTF-8";
    /**
     * Read from the system property once, when the interface is initialised, so unlike the literal
     * constants here it is not inlined into callers.
     */
    public final static String LINE_SEPARATOR = System.getProperty("line.separator");
 
	public final static String JAVA_VERSION_PROPERTY = "java.version";
	public final static String FIPS140_PROPERTY = "CA_SM_PS_FIPS140";
	/**
	 * "1.4.1" also starts with "1.4", so a prefix test against JAVA_1_4 matches both versions.
	 */
	public final static String JAVA_1_4 = "1.4";
	public final static String JAVA_1_4_1 = "1.4.1";
}
