/*
 * Package-private flag constants 0 and 1, visible only within this package.
 */
package com.ca.siteminder.sdk.agentapi.tli;

interface TliFlags
{
    public static final int FLAG_0 = 0;
    public static final int FLAG_1 = 1;
}
