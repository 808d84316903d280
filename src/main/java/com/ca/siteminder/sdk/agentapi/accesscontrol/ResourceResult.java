package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;

import java.util.List;

/**
 * This class represents result of PolicyServer response, optionally 
 * together with resource descriptor.
 * 
 */
public class ResourceResult extends AgentApiResponse {

    /**
     * This stays null unless a constructor taking a ResourceDescriptor is used.
     */
    private ResourceDescriptor resource = null;
    
    /**
     * Constructs a detailed <code>ResourceResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     */
    public ResourceResult(boolean success) {
        super(success);
    }
    
    /**
     * Constructs a detailed <code>ResourceResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param messages list of returned PolicyServer status messages
     */
    public ResourceResult(boolean success, List messages) {
        super(success, messages);
    }
    
    /**
     * Constructs a detailed <code>ResourceResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     */
    public ResourceResult(boolean success, List messages, int errorCode) {
        // The resource is left null here.
        super(success, messages, errorCode);
    }
    
    /**
     * Constructs a detailed <code>ResourceResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param errorCode int general Agent API error code
     * @param resource ResourceDescriptor
     */
    public ResourceResult(boolean success, List messages, 
        int errorCode, ResourceDescriptor resource) {
        super(success, messages, errorCode);
        // The descriptor is stored as given, not copied.
        this.resource = resource;
    }
    
    /**
     * Constructs a detailed <code>ResourceResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param messages list of returned PolicyServer status messages
     * @param resource ResourceDescriptor
     */
    public ResourceResult(boolean success, List messages, 
        ResourceDescriptor resource) {
        super(success, messages);
        this.resource = resource;
    }
    
    /**
     * Constructs a detailed <code>ResourceResult</code>.
     * 
     * @param success <code>boolean</code> value, indicating
     *        outcome of the operation/method
     * @param resource ResourceDescriptor
     */
    public ResourceResult(boolean success, ResourceDescriptor resource) {
        // No messages are passed on; the messages are whatever super(success) sets.
        super(success);
        this.resource = resource;
    }
    
    /**
     * Returns resource descriptor.
     * 
     * @return resource descriptor
     */
    public ResourceDescriptor getResource() { return resource; }
    
    
}
