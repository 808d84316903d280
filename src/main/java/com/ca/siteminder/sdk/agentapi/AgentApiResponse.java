package com.ca.siteminder.sdk.agentapi;

import java.util.List;

/**
 * Wrapper object for response data 
 */
public class AgentApiResponse implements SmAgentApiConstants 
{
	/**
	 * The defaults are success true, no items and reason 0, and they stay for any field a
	 * constructor does not set. getResponseAttributes may return null.
	 */
	private boolean success = true;
	private List<TliAttribute> items = null;
	private int reason = 0;
    
	// constructor for 0 return values
    public AgentApiResponse(boolean success) {
    	this.success = success;
    }
    
	// constructor for function calls with single return value
    public AgentApiResponse(boolean success, List<TliAttribute> items) {
    	this.success = success;
    	// The list is stored as given, so later changes by the caller show through.
    	this.items = items;
    }

    // constructor for multiple return values
    public AgentApiResponse(boolean success, List<TliAttribute> items, int reason) {
    	this.success = success;
    	this.items = items;
    	this.reason = reason;
    }

    public boolean isSuccess() {
    	return success;
    }
    
    public List<TliAttribute> getResponseAttributes() {
    	return items;
    }
    
    public int getReason() {
    	return reason;
    }
}
