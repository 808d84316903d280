/*
 * Public status constants numbered 1 through 11 without gaps, each equal to its name's number; no
 * name holds 0, so a zero status matches none.
 */
package com.ca.siteminder.sdk.agentapi.tli;

public interface TliStatusCodes
{
    public static final int STATUS_1 = 1;
    public static final int STATUS_2 = 2;
    public static final int STATUS_3 = 3;
    public static final int STATUS_4 = 4;
    public static final int STATUS_5 = 5;
    public static final int STATUS_6 = 6;
    public static final int STATUS_7 = 7;
    public static final int STATUS_8 = 8;
    public static final int STATUS_9 = 9;
    public static final int STATUS_10 = 10;
    public static final int STATUS_11 = 11;
}
