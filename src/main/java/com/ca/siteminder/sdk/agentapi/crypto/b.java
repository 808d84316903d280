/*
 * PasswordMessage counts the public constants here by reflection to size its field array. With
 * None and twelve ids there are 13 constants, so field indexes 0 to 12 are accepted, and adding a
 * constant widens that range.
 */
package com.ca.siteminder.sdk.agentapi.crypto;

public interface b {

    public static final int None = 0;

    public static final int FIELD_ID_1 = 1;
    public static final int FIELD_ID_2 = 2;
    public static final int FIELD_ID_3 = 3;
    public static final int FIELD_ID_4 = 4;
    public static final int FIELD_ID_5 = 5;
    public static final int FIELD_ID_6 = 6;
    public static final int FIELD_ID_7 = 7;
    public static final int FIELD_ID_8 = 8;
    public static final int FIELD_ID_9 = 9;
    public static final int FIELD_ID_10 = 10;
    public static final int FIELD_ID_11 = 11;
    public static final int FIELD_ID_12 = 12;

}
