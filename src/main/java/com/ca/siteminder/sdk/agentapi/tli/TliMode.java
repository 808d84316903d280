/*
 * Package-private mode constants 0, 1 and 2, usable only within this package.
 */
package com.ca.siteminder.sdk.agentapi.tli;

interface TliMode
{
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
}
