package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;

import java.util.List;

/**
 * This class represents result of PolicyServer informational response
 * optionally together with enabled flag.
 * 
 */
public class FlaggedResult extends AgentApiResponse {

    /**
     * This is false unless a constructor taking an enabled flag is used.
     */
    private boolean enabled;
    
    /**
     * Constructs a detailed <code>FlaggedResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     */
    public FlaggedResult(boolean success) {
        // No messages are passed on; the messages are whatever super(success) sets.
        super(success);
    }

    /**
     * Constructs a detailed <code>FlaggedResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param messages list of returned PolicyServer status messages
     */
    public FlaggedResult(boolean success, List messages) {
        super(success, messages);
    }
    
    /**
     * Constructs a detailed <code>FlaggedResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     */
    public FlaggedResult(boolean success, List messages, int errorCode) {
        // The enabled flag stays false here even though an error code is given.
        super(success, messages, errorCode);
    }
    
    /**
     * Constructs a detailed <code>FlaggedResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param enabled <code>boolean</code> enabled flag
     */
    public FlaggedResult(boolean success, List messages, boolean enabled) {
        super(success, messages);
        // This is the variant without an error code. The error code stays at whatever
        // super(success, messages) sets.
        this.enabled = enabled;
    }
    
    /**
     * Constructs a detailed <code>FlaggedResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     * @param enabled <code>boolean</code> enabled flag
     */
    public FlaggedResult(boolean success, List messages, int errorCode, boolean enabled) {
        super(success, messages, errorCode);
        // This is the only constructor that sets both the error code and the enabled flag.
        this.enabled = enabled;
    }
    
    /**
     * Returns enabled flag.
     * 
     * @return enabled flag.
     */
    public boolean isEnabled() { return enabled; }
    
    
}
