package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;

import java.util.List;

/**
 * This class represents result of PolicyServer PolicyResult response,
 * together with policy.
 *
 */
public class PolicyResult extends AgentApiResponse {

    /**
     * This stays null unless a constructor taking a PolicyInfo is used.
     */
    private PolicyInfo policy = null;
    
    /**
     * Constructs a detailed <code>PolicyResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     */
    public PolicyResult(boolean success) {
        super(success);
    }
    
    /**
     * Constructs a detailed <code>PolicyResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     */
    public PolicyResult(boolean success, List messages) {
        // The policy is left null here, so getPolicy returns null.
        super(success, messages);
    }
    
    /**
     * Constructs a detailed <code>PolicyResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     */
    public PolicyResult(boolean success, List messages, int errorCode) {
        super(success, messages, errorCode);
    }
    
    /**
     * Constructs a detailed <code>PolicyResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param policy policy
     */
    public PolicyResult(boolean success, List messages, PolicyInfo policy) {
        super(success, messages);
        // The reference is stored as given, so changes a caller makes to this PolicyInfo object
        // are visible through getPolicy.
        this.policy = policy;
    }
    
    /**
     * Constructs a detailed <code>PolicyResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome of 
     *                the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     * @param policy policy
     */
    public PolicyResult(boolean success, List messages, int errorCode,
        PolicyInfo policy) {
        super(success, messages, errorCode);
        // This is the only constructor that sets both an error code and a policy.
        this.policy = policy;
    }

    /**
    * Returns policy.
    *
    * @return PolicyInfo policy.
    */
    public PolicyInfo getPolicy() { return policy; }
}
