/*
 * Integer attribute ids, plus syntax and encoding values; TliAttribute implements this interface,
 * so these names are in scope there unqualified.
 */
package com.ca.siteminder.sdk.agentapi;

/**
 * Defines attribute ids and attribute syntax and encoding values.
 */
public interface ErrorCodes 
{
    /**
     * Ids are neither contiguous nor in numeric order; they fall in 151 to 164 and 200 to 229, and
     * every value is distinct, so a new id must avoid the ones already taken.
     */
    public final static int ATTR_AUTH_DIR_NAME = 213;
    public static final int ATTR_AUTH_DIR_SERVER = 214;
    public static final int ATTR_AUTH_DIR_NAMESPACE = 215;
    public final static int ATTR_USERMSG = 216;
    public final static int ATTR_USERDN = 218;
    public final static int ATTR_AUTH_DIR_OID = 151;
    public final static int ATTR_USERUNIVERSALID = 152;
    public final static int ATTR_IDENTITYSPEC = 156;
    public final static int ATTR_STATUS_MESSAGE = 158;
    public static final int ATTR_SERVICE_DATA = 164;
    public final static int ATTR_STARTSESSIONTIME = 154;
    public final static int ATTR_LASTSESSIONTIME = 155;
    public final static int ATTR_DEVICENAME = 200;
    public final static int ATTR_SESSIONID = 205;
    public static final int ATTR_CLIENTIP = 208;
    public final static int ATTR_SESSIONSPEC = 209;
    public final static int ATTR_USERNAME = 210;
    public final static int ATTR_IDLESESSIONTIMEOUT = 225;
    public final static int ATTR_MAXSESSIONTIMEOUT = 226;
    public final static int ATTR_SESSION_DOMAIN_PLACEHOLDER_227 = 227;
    public final static int ATTR_SSOZONE = 228;
    public final static int ATTR_SESSIONDOMAIN = 229;

    /**
     * SYNTAX_NONE and ENCODING_NONE are both 0, so an int alone cannot show which set a value came
     * from.
     */
    public static final int SYNTAX_NONE = 0;
    public static final int SYNTAX_STRING = 1;
    public static final int ENCODING_NONE = 0;
    public static final int ENCODING_BINARY = 2;
}
