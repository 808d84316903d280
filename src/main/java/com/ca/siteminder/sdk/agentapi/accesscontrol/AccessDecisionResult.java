package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;

import java.util.List;

/**
 * This class represents result of PolicyServer AccessDecisionResult 
 * response, 
 * optionally together with policy.
 *
 */
public class AccessDecisionResult extends AgentApiResponse {

    /**
     * This stays null unless a constructor taking a PolicyInfo is used.
     */
    private PolicyInfo policy = null;
    /**
     * This is false unless one of the two constructors taking an enabled flag is used. Every other
     * constructor leaves isEnabled false.
     */
    private boolean enabled;
    
    /**
     * Constructs a detailed <code>AccessDecisionResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     */
    public AccessDecisionResult(boolean success) {
        super(success);
    }
    
    /**
     * Constructs a detailed <code>AccessDecisionResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     */
    public AccessDecisionResult(boolean success, List messages) {
        super(success, messages);
    }
    
    /**
     * Constructs a detailed <code>AccessDecisionResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     */
    public AccessDecisionResult(boolean success, List messages, int errorCode) {
        super(success,messages,errorCode);
    }
    
    /**
     * Constructs a detailed <code>AccessDecisionResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param policy
     */
    public AccessDecisionResult(boolean success, List messages, PolicyInfo policy) {
        super(success,messages);
        // The enabled flag keeps its default of false here.
        this.policy = policy;
    }
    
    /**
     * Constructs a detailed <code>AccessDecisionResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param policy
     * @param enabled
     */
    public AccessDecisionResult(boolean success, List messages, 
        PolicyInfo policy, boolean enabled) {
        super(success,messages);
        this.policy = policy;
        // This is the variant without an error code. The error code stays at whatever
        // super(success, messages) sets.
        this.enabled = enabled; 
    }
    
    /**
     * Constructs a detailed <code>AccessDecisionResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     * @param policy
     */ 
    public AccessDecisionResult(boolean success, List messages, int errorCode,
        PolicyInfo policy) {
        super(success,messages, errorCode);
        this.policy = policy;
    }
    
    /**
     * Constructs a detailed <code>AccessDecisionResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     * @param policy
     * @param enabled
     */
    public AccessDecisionResult(boolean success, List messages, int errorCode, 
        PolicyInfo policy, boolean enabled) {
        super(success,messages,errorCode);
        this.policy = policy;
        // This is the only constructor that sets all of error code, policy and enabled.
        // KeyValueResult relies on it to pass its enabled flag on.
        this.enabled = enabled;
    }
    
    /**
     * Returns policy.
     * 
     * @return policy.
     */
    public PolicyInfo getPolicy() { return policy;}
    
    /**
     * Returns enabled flag.
     * 
     * @return enabled flag.
     */
    public boolean isEnabled() { return enabled; }
    
}
