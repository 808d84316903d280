/*
 * Gathers the constants of eleven interfaces into one type, so any class that implements it can
 * use every inherited constant by its simple name.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrFormats;
import com.ca.siteminder.sdk.agentapi.management.ManagementCommands;
import com.ca.siteminder.sdk.agentapi.tli.TliCodes;
import com.ca.siteminder.sdk.agentapi.tli.TliCommands;
import com.ca.siteminder.sdk.agentapi.tli.TliReturnCodes;
import com.ca.siteminder.sdk.agentapi.tli.TliStatusCodes;

/**
 * If two parent interfaces declare fields with the same name, an unqualified use of that name
 * through this interface is ambiguous and fails to compile.
 */
public interface SmAgentApiConstants
		extends ErrorCodes, SmConfigAttrDefinitions, SmConfigAttrFormats, BufferLimits, TunnelConstants, SessionConstants, ManagementCommands, TliCodes, 
		        TliStatusCodes, TliCommands, TliReturnCodes
{
}
