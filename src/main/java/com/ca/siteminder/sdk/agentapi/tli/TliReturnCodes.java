/*
 * Public return-code constants 2 to 5 and 238; no name holds 0 or 1.
 */
package com.ca.siteminder.sdk.agentapi.tli;

public interface TliReturnCodes
{
   public static final int RETURN_CODE_2 = 2;
   public static final int RETURN_CODE_3 = 3;
   public static final int RETURN_CODE_4 = 4;
   public static final int RETURN_CODE_5 = 5;
   public static final int RETURN_CODE_238 = 238;
}
