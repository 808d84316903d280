/*
 * Names integer command constants, each equal to the number in its name; as interface fields they
 * are public, static and final, and implementing classes see them unqualified.
 */
package com.ca.siteminder.sdk.agentapi.tli;

public interface TliCommands
{
    /**
     * The low group starts at 1; no constant here holds 0.
     */
    public static final int COMMAND_1 = 1;
    public static final int COMMAND_2 = 2;
    public static final int COMMAND_3 = 3;
    public static final int COMMAND_4 = 4;
    public static final int COMMAND_5 = 5;
    public static final int COMMAND_6 = 6;
    public static final int COMMAND_7 = 7;
    public static final int COMMAND_8 = 8;
    public static final int COMMAND_9 = 9;
    public static final int COMMAND_10 = 10;
    public static final int COMMAND_11 = 11;
    public static final int COMMAND_12 = 12;
    public static final int COMMAND_13 = 13;
    public static final int COMMAND_14 = 14;
    public static final int COMMAND_15 = 15;
    public static final int COMMAND_16 = 16;
    public static final int COMMAND_17 = 17;
    /**
     * No names exist for 18 or 20, so 17 is followed by 19 and then 21.
     */
    public static final int COMMAND_19 = 19;
    public static final int COMMAND_21 = 21;
    /**
     * After 21 the values jump to 131, and 135 is skipped between 134 and 136.
     */
    public static final int COMMAND_131 = 131;
    public static final int COMMAND_132 = 132;
    public static final int COMMAND_133 = 133;
    public static final int COMMAND_134 = 134;
    public static final int COMMAND_136 = 136;
    public static final int COMMAND_137 = 137;
    public static final int COMMAND_138 = 138;
    public static final int COMMAND_139 = 139;
    public static final int COMMAND_140 = 140;
    public static final int COMMAND_141 = 141;
    public static final int COMMAND_142 = 142;
    public static final int COMMAND_143 = 143;
}
