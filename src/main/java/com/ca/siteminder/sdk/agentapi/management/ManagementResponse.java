package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.AgentApiResponse;

import java.util.List;

/**
 * This class represents a response from a management operation. It indicates whether the management
 * operation succeeded or not, and can optionally contain a list of response attributes. <br/>
 */

public class ManagementResponse extends AgentApiResponse {


    /**
     * The management request this response belongs to
     */
    private ManagementCommand request = null;

    /**
     * Create a ManagementResponse
     *
     * @param isSuccess boolean indicating whether the operation was successful
     */
    public ManagementResponse(boolean isSuccess) {
        // The request stays null with this constructor, so getRequest returns null.
        super(isSuccess);
    }

    /**
     * Create a ManagementResponse
     *
     * @param isSuccess  boolean indicating whether the operation was successful
     * @param attributes the list of attributes the server returned in its response
     */
    public ManagementResponse(boolean isSuccess, List attributes) {
        super(isSuccess, attributes);
    }

    /**
     * Create a ManagementResponse
     *
     * @param isSuccess   boolean indicating whether the operation was successful
     * @param retVal      the return value of a management operation
     * @param methodCount additional integer value of the response
     */
    public ManagementResponse(boolean isSuccess, List retVal, int methodCount) {
        // methodCount goes only to the superclass; this class does not read it.
        super(isSuccess, retVal, methodCount);
    }

    /**
     * Create a ManagementResponse
     *
     * @param isSuccess  boolean indicating whether the operation was successful
     * @param attributes the list of attributes the server returned in its response
     * @param request    the request to which the server is responding
     */
    public ManagementResponse(boolean isSuccess, List attributes, ManagementCommand request) {
        super(isSuccess, attributes);
        this.request = request;
    }

    /**
     * Create a ManagementResponse
     *
     * @param isSuccess   boolean indicating whether the operation was successful
     * @param retVal      the return value of a management operation
     * @param methodCount additional integer value of the response
     * @param request     the request to which the server is responding
     */
    public ManagementResponse(boolean isSuccess, List retVal, int methodCount,
                              ManagementCommand request) {
        super(isSuccess, retVal, methodCount);
        this.request = request;
    }

    /**
     * Returns null unless a constructor taking a ManagementCommand was used. AgentInstanceTask
     * builds its responses without one, so callers must not assume a request is present.
     */
    public ManagementCommand getRequest() {
        return request;
    }
}
