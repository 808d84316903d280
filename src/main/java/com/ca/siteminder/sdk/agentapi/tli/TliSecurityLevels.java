/*
 * Package-private security level constants 0, 1, 3 and 4; no name holds 2.
 */
package com.ca.siteminder.sdk.agentapi.tli;

interface TliSecurityLevels
{
    public static final int SECURITY_0 = 0;
    public static final int SECURITY_1 = 1;
    public static final int SECURITY_3 = 3;
    public static final int SECURITY_4 = 4;
}
