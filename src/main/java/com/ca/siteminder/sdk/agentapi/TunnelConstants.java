/*
 * Fifty-one int message codes, MESSAGE_CODE_0 through MESSAGE_CODE_50, in which each name's suffix
 * equals its value, so the set runs from 0 to 50 with no gaps. Classes implementing this interface
 * get every name in scope unqualified.
 */
package com.ca.siteminder.sdk.agentapi;

/**
 * Sequential message code constants from 0 to 50.
 */
public interface TunnelConstants 
{
	/**
	 * Compile-time constants are inlined into the classes that read them, so a changed value here
	 * takes effect there only after those classes are recompiled.
	 */
	public static final int MESSAGE_CODE_0 = 0;
	public static final int MESSAGE_CODE_1 = 1;
	public static final int MESSAGE_CODE_2 = 2;
	public static final int MESSAGE_CODE_3 = 3;
	public static final int MESSAGE_CODE_4 = 4;
	public static final int MESSAGE_CODE_5 = 5;
	public static final int MESSAGE_CODE_6 = 6;
	public static final int MESSAGE_CODE_7 = 7;
	public static final int MESSAGE_CODE_8 = 8;
	public static final int MESSAGE_CODE_9 = 9;
	public static final int MESSAGE_CODE_10 = 10;
	public static final int MESSAGE_CODE_11 = 11;
	public static final int MESSAGE_CODE_12 = 12;
	public static final int MESSAGE_CODE_13 = 13;
	public static final int MESSAGE_CODE_14 = 14;
	public static final int MESSAGE_CODE_15 = 15;
	public static final int MESSAGE_CODE_16 = 16;
	public static final int MESSAGE_CODE_17 = 17;
	public static final int MESSAGE_CODE_18 = 18;
	public static final int MESSAGE_CODE_19 = 19;
	public static final int MESSAGE_CODE_20 = 20;
	public static final int MESSAGE_CODE_21 = 21;
	public static final int MESSAGE_CODE_22 = 22;
	public static final int MESSAGE_CODE_23 = 23;
	public static final int MESSAGE_CODE_24 = 24;
	/**
	 * The codes are plain ints with no type of their own, so a value from another constant set,
	 * such as BufferLimits.SUCCESS at 0, compiles in the same place.
	 */
	public static final int MESSAGE_CODE_25 = 25;
	public static final int MESSAGE_CODE_26 = 26;
	public static final int MESSAGE_CODE_27 = 27;
	public static final int MESSAGE_CODE_28 = 28;
	public static final int MESSAGE_CODE_29 = 29;
	public static final int MESSAGE_CODE_30 = 30;
	public static final int MESSAGE_CODE_31 = 31;
	public static final int MESSAGE_CODE_32 = 32;
	public static final int MESSAGE_CODE_33 = 33;
	public static final int MESSAGE_CODE_34 = 34;
	public static final int MESSAGE_CODE_35 = 35;
	public static final int MESSAGE_CODE_36 = 36;
	public static final int MESSAGE_CODE_37 = 37;
	public static final int MESSAGE_CODE_38 = 38;
	public static final int MESSAGE_CODE_39 = 39;
	public static final int MESSAGE_CODE_40 = 40;
	public static final int MESSAGE_CODE_41 = 41;
	public static final int MESSAGE_CODE_42 = 42;
	public static final int MESSAGE_CODE_43 = 43;
	public static final int MESSAGE_CODE_44 = 44;
	public static final int MESSAGE_CODE_45 = 45;
	public static final int MESSAGE_CODE_46 = 46;
	public static final int MESSAGE_CODE_47 = 47;
	public static final int MESSAGE_CODE_48 = 48;
	public static final int MESSAGE_CODE_49 = 49;
	/**
	 * The highest code; a new one would take the next value, 51, keeping each suffix equal to its
	 * value.
	 */
	public static final int MESSAGE_CODE_50 = 50;
}
