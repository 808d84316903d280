package com.ca.siteminder.sdk.agentapi.config;

/**
 * List of supported non-plain-text encryption formats used by the SmConfigFile to identify 
 * encrypted values.
 */
public interface SmConfigAttrFormats
{
	/**
	 * Prefix sits at the start of the quoted value and is kept in it.
	 */
	public static final String rc2Format = "{RC2}";
	
	public static final String des3Format = "{DES3}";
	
	public static final String aesFormat = "{AES}";
	
	public static final String[] allFormats = new String[] { rc2Format, des3Format, aesFormat };
}
