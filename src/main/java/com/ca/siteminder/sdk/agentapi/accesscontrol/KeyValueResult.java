package com.ca.siteminder.sdk.agentapi.accesscontrol;

import java.util.List;

/**
 * This class represents result of PolicyServer informational response.
 * 
 */
public class KeyValueResult extends AccessDecisionResult {

    /**
     * Key and value stay null unless a constructor taking them is used. Policy and enabled are
     * inherited from AccessDecisionResult.
     */
    private String key = null;
    private String value = null;
    
    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     */
    public KeyValueResult(boolean success) {
        super(success);
    }

    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param messages list of returned PolicyServer status messages
     */
    public KeyValueResult(boolean success, List messages) {
        super(success, messages);
    }
    
    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     */
    public KeyValueResult(boolean success, List messages, int errorCode) {
        super(success, messages, errorCode);
    }
    
    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param policyInfo PolicyInfo
     */
    public KeyValueResult(boolean success, List messages, 
        PolicyInfo policyInfo) {
        // This goes through the policy constructor of the parent, so key, value and enabled keep
        // their defaults.
        super(success,messages,policyInfo);
    }

    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     * @param policyInfo PolicyInfo
     */
    public KeyValueResult(boolean success, List messages, 
        int errorCode, PolicyInfo policyInfo) {
        super(success,messages,errorCode, policyInfo);
    }
    
    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param key String 
     * @param value String
     */
    public KeyValueResult(boolean success, String key, String value) {
        // No messages are passed on; the messages are whatever super(success) sets.
        super(success);
        this.key = key;
        this.value = value;
    }
    
    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param key String 
     * @param value String
     */
    public KeyValueResult(boolean success, List messages, 
        String key, String value) {
        // The policy stays null and enabled stays false here.
        super(success,messages);
        this.key = key;
        this.value = value;
    }
    
    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     * @param key String 
     * @param value String
     */
    public KeyValueResult(boolean success, List messages, 
        int errorCode, String key, String value) {
        // No policy is set, so getPolicy returns null even though an error code is given.
        super(success,messages,errorCode);
        this.key = key;
        this.value = value;
    }
    
    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param policyInfo PolicyInfo
     * @param key String 
     * @param value String
     */
    public KeyValueResult(boolean success, List messages, 
        PolicyInfo policyInfo, String key, String value) {
        // The enabled flag stays false, because the parent constructor used here does not take it.
        super(success,messages, policyInfo);
        this.key = key;
        this.value = value;
    }
    
    /**
     * Constructs a detailed <code>KeyValueResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating outcome
     *        of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     * @param policyInfo PolicyInfo
     * @param key String 
     * @param value String
     * @param enabled <code>boolean</code> enabled flag
     */
    public KeyValueResult(boolean success, List messages, 
        int errorCode, PolicyInfo policyInfo, String key, 
        String value, boolean enabled) {
        // This is the only constructor in this class that sets the enabled flag. All the others
        // leave isEnabled false.
        super(success,messages,errorCode,policyInfo,enabled);
        this.key = key;
        this.value = value;
    }
        
    
    /**
     * Returns key.
     * 
     * @return key string.
     */
    public String getKey() { return key; }
    
    /**
     * Returns value.
     * 
     * @return value string.
     */
    public String getValue() { return value; }
    
}
