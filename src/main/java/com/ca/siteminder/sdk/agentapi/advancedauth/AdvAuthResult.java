package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;

import java.util.List;

/**
 * This class is the result receive from the Advanced Authentication  operation of the agent API.
 */
public class AdvAuthResult extends AgentApiResponse {

    /**
     * This constructor used to set the status flag.
     * 
     * @param status object of type boolean to set the status flag.
     */
    public AdvAuthResult(boolean status) {
        // AdvAuthServiceImpl builds results with this constructor only. Status is true only when
        // the response packet type is 2; a type 3 response gives false.
        super(status);
    }

    /**
     * This constructor used to set the status flag and the list of response attributes.
     * 
     * @param status boolean value to set the status flag.
     * @param listattribute Attribute list to be set.
     */
    public AdvAuthResult(boolean status, List listattribute) {
        super(status, listattribute);
    }

    /**
     * Constructor to set base class members.
     * 
     * @param status Result of operation (success/failed).
     * @param listattribute List of response attributes.
     * @param code Result code of operation.
     */
    public AdvAuthResult(boolean status, List listattribute, int code) {
        super(status, listattribute, code);
    }
}
